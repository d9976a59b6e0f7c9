/*
 * A closable per-generation flag in front of the shared workspace coordinator. It is available
 * only while not closed and while the coordinator reports availability.
 */
package dev.calnolix.ui.workspace;

import dev.calnolix.permissions.PermissionChecker;
import dev.calnolix.sdk.ui.workspace.WorkspaceService;

import java.util.Objects;

/** One plugin generation's view of the editor's workspaces; closed with the generation's scope. */
public final class RuntimeWorkspaceService implements WorkspaceService, AutoCloseable {
    private final WorkspaceCoordinator coordinator;
    /**
     * Volatile so a close on one thread is seen by isAvailable on another.
     */
    private volatile boolean closed;

    public RuntimeWorkspaceService(PermissionChecker permissions, WorkspaceCoordinator coordinator) {
        Objects.requireNonNull(permissions, "permissions");
        this.coordinator = Objects.requireNonNull(coordinator, "coordinator");
    }

    @Override
    public boolean isAvailable() {
        // The local flag is checked first, so a closed service never asks the coordinator.
        return !closed && coordinator.isAvailable();
    }

    @Override
    public void close() {
        closed = true;
    }
}
