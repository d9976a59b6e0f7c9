/*
 * Decides availability by walking the editor's object chain through verified aliased members on
 * the EDT and checking that the chain ends in a current workspace.
 */
package dev.calnolix.ui.workspace;

import dev.calnolix.core.runtime.work.FatalErrors;
import dev.calnolix.mapping.verification.VerifiedMemberResolver;
import dev.calnolix.mapping.verification.WorkspaceControlAliases;
import dev.calnolix.ui.host.EdtDispatch;

import java.util.Objects;
import java.util.Set;

/**
 * The editor's workspaces through the verified workspace-control members: they can be reached while
 * the main window's dock has a current workspace. The editor keeps them on the EDT, where they are
 * read.
 */
public final class VerifiedWorkspaceHostProvider implements WorkspaceHostProvider {
    /**
     * Every alias the chain walk below uses.
     */
    public static final Set<String> REQUIRED_ALIASES = Set.of(
            WorkspaceControlAliases.INSTANCE,
            WorkspaceControlAliases.MAIN_FRAME,
            WorkspaceControlAliases.DOCK,
            WorkspaceControlAliases.PALETTE_MANAGER,
            WorkspaceControlAliases.CURRENT);

    private final VerifiedMemberResolver resolver;

    public VerifiedWorkspaceHostProvider(VerifiedMemberResolver resolver) {
        this.resolver = Objects.requireNonNull(resolver, "resolver");
    }

    /** False also when the editor cannot be asked. */
    @Override
    public boolean isAvailable() {
        try {
            // The walk runs on the EDT and its result comes back here. A failed dispatch or any
            // non-fatal exception during the walk counts as unavailable.
            return EdtDispatch.call("workspace read", () -> currentWorkspace() != null);
        } catch (RuntimeException unreachable) {
            FatalErrors.rethrowIfFatal(unreachable);
            return false;
        }
    }

    private Object currentWorkspace() {
        // Each step runs only if the previous one returned non-null. A missing link anywhere, from
        // the instance down to the current workspace, yields null instead of an exception.
        Object app = resolver.invokeStatic(WorkspaceControlAliases.INSTANCE);
        Object frame = app == null ? null : resolver.invoke(WorkspaceControlAliases.MAIN_FRAME, app);
        Object dock = frame == null ? null : resolver.invoke(WorkspaceControlAliases.DOCK, frame);
        Object palettes = dock == null ? null : resolver.invoke(WorkspaceControlAliases.PALETTE_MANAGER, dock);
        return palettes == null ? null : resolver.invoke(WorkspaceControlAliases.CURRENT, palettes);
    }
}
