/*
 * A log service whose only state is whether the session has closed it; isAvailable stays true
 * until close.
 */
package dev.calnolix.adapter.cubism.service.log;

import dev.calnolix.sdk.runtime.CubismLogService;

/** The session's Cubism log service: available until the session closes it. */
public final class CubismLogServiceHost implements CubismLogService, AutoCloseable {
    /**
     * Volatile so that a close on one thread shows up in isAvailable on any other.
     */
    private volatile boolean closed;

    @Override
    public boolean isAvailable() {
        return !closed;
    }

    @Override
    public void close() {
        closed = true;
    }
}
