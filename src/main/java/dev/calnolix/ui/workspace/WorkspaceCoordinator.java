/*
 * Holds at most one provider, guarded by the object's monitor.
 */
package dev.calnolix.ui.workspace;

import java.util.Objects;

/**
 * The workspace provider of the active host connection. A disconnect names the provider it ends,
 * so a late disconnect of an older connection leaves a newer one in place.
 */
public final class WorkspaceCoordinator implements AutoCloseable {
    private WorkspaceHostProvider provider;
    private boolean closed;

    public synchronized void connect(WorkspaceHostProvider next) {
        Objects.requireNonNull(next, "next");
        // After close, connect is ignored and the coordinator stays empty.
        if (!closed) {
            provider = next;
        }
    }

    public synchronized void disconnect(WorkspaceHostProvider ended) {
        // Compared by identity, so only the provider currently installed is removed.
        if (provider == ended) {
            provider = null;
        }
    }

    public boolean isAvailable() {
        WorkspaceHostProvider current;
        // Only the read happens under the lock. The provider's own check, which may wait on the
        // EDT, runs outside it.
        synchronized (this) {
            current = provider;
        }
        return current != null && current.isAvailable();
    }

    @Override
    public synchronized void close() {
        closed = true;
        provider = null;
    }
}
