/*
 * Wraps a layout coordinator with its own closed flag; it is available only while neither has been
 * closed.
 */
package dev.calnolix.ui.workspace.layout;

import dev.calnolix.permissions.PermissionChecker;
import dev.calnolix.sdk.ui.workspace.layout.WorkspaceLayoutService;

import java.util.Objects;

/** One plugin generation's view of the editor's dock layout; closed with the generation's scope. */
public final class RuntimeWorkspaceLayoutService implements WorkspaceLayoutService, AutoCloseable {
    private final WorkspaceLayoutCoordinator coordinator;
    /**
     * Volatile so a close made on one thread is seen by readers on another.
     */
    private volatile boolean closed;

    public RuntimeWorkspaceLayoutService(PermissionChecker permissions, WorkspaceLayoutCoordinator coordinator) {
        Objects.requireNonNull(permissions, "permissions");
        this.coordinator = Objects.requireNonNull(coordinator, "coordinator");
    }

    @Override
    public boolean isAvailable() {
        // Closing this service leaves the shared coordinator open.
        return !closed && coordinator.isAvailable();
    }

    @Override
    public void close() {
        closed = true;
    }
}
