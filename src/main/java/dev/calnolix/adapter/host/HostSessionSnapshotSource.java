/*
 * Answers the runtime's questions about the editor from one project-workspace adapter plus a
 * selection supplier and a foreground test. The active project comes from the adapter on every
 * call, and the project id is derived from it. A failed adapter read and "no project open" both
 * come out as an empty Optional, and a null selection falls back to an empty one.
 */
package dev.calnolix.adapter.host;

import dev.calnolix.adapter.cubism.EditorForegroundState;
import dev.calnolix.adapter.cubism.HostSnapshotSource;
import dev.calnolix.adapter.cubism.ProjectWorkspaceAdapter;
import dev.calnolix.sdk.cubism.SelectionSnapshot;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * A snapshot source bound to the session's project-workspace adapter. A project read the adapter
 * cannot answer reads as no project, so a host in safe mode looks like an editor with nothing
 * open.
 */
public final class HostSessionSnapshotSource implements HostSnapshotSource {
    /**
     * A single shared empty selection, used both as the default supplier's value and as the
     * fallback when a supplier returns null.
     */
    private static final SelectionSnapshot NO_SELECTION = new SelectionSnapshot(List.of(), Optional.empty());

    private final ProjectWorkspaceAdapter projectWorkspace;
    private final Supplier<SelectionSnapshot> selection;
    private final BooleanSupplier foreground;

    private HostSessionSnapshotSource(ProjectWorkspaceAdapter projectWorkspace,
            Supplier<SelectionSnapshot> selection, BooleanSupplier foreground) {
        this.projectWorkspace = Objects.requireNonNull(projectWorkspace, "projectWorkspace");
        this.selection = Objects.requireNonNull(selection, "selection");
        this.foreground = Objects.requireNonNull(foreground, "foreground");
    }

    /** A source with no selection, in the foreground whenever a window of this process is active. */
    public static HostSessionSnapshotSource forSession(ProjectWorkspaceAdapter projectWorkspace) {
        // The default wiring never reports a selection, and takes foreground from
        // EditorForegroundState at each call rather than caching it.
        return forSession(projectWorkspace, () -> NO_SELECTION, EditorForegroundState::isForeground);
    }

    public static HostSessionSnapshotSource forSession(ProjectWorkspaceAdapter projectWorkspace,
            Supplier<SelectionSnapshot> selection, BooleanSupplier foreground) {
        return new HostSessionSnapshotSource(projectWorkspace, selection, foreground);
    }

    @Override
    public boolean isForeground() {
        return foreground.getAsBoolean();
    }

    @Override
    public Optional<String> activeProjectId() {
        // The id is derived from the same adapter read as activeProject, so it is empty exactly
        // when that read yields no project.
        return activeProject().map(HostProject::sessionId);
    }

    @Override
    public Optional<HostProject> activeProject() {
        ProjectWorkspaceAdapter.AdapterResult<Optional<HostProject>> result = projectWorkspace.activeProject();
        // value() is an Optional around the adapter's own Optional project; flatMap collapses the
        // two. An unanswered read (outer empty) and "no project open" (inner empty) therefore both
        // become Optional.empty().
        return result.value().flatMap(project -> project);
    }

    @Override
    public SelectionSnapshot selection() {
        SelectionSnapshot current = selection.get();
        // A supplier may return null; callers of selection() always get a non-null snapshot.
        return current == null ? NO_SELECTION : current;
    }
}
