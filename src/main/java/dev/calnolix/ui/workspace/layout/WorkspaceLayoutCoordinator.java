/*
 * Forwards one connection's layout reads to its provider on the EDT until closed.
 */
package dev.calnolix.ui.workspace.layout;

import dev.calnolix.sdk.ui.workspace.layout.WorkspaceLayoutSnapshot;
import dev.calnolix.ui.host.EdtDispatch;

import java.util.Objects;

/**
 * The dock layout of one host connection. The layout is read on the EDT, where the editor keeps
 * it; after the connection closes the coordinator reports itself unavailable.
 */
public final class WorkspaceLayoutCoordinator implements AutoCloseable {
    private final WorkspaceLayoutHostProvider provider;
    /**
     * Volatile since close and reads may happen on different threads.
     */
    private volatile boolean closed;

    public WorkspaceLayoutCoordinator(WorkspaceLayoutHostProvider provider) {
        this.provider = Objects.requireNonNull(provider, "provider");
    }

    /** The editor's layout as it is now. */
    public WorkspaceLayoutSnapshot readLayout() {
        // Reads after close fail instead of reaching the provider.
        if (closed) {
            throw new IllegalStateException("workspace layout connection is closed");
        }
        // A null layout from the provider fails with NullPointerException.
        return Objects.requireNonNull(EdtDispatch.call("workspace layout read", provider::readLayout), "layout");
    }

    public boolean isAvailable() {
        // Reports only whether this coordinator is closed; the provider is not asked.
        return !closed;
    }

    @Override
    public void close() {
        closed = true;
    }
}
