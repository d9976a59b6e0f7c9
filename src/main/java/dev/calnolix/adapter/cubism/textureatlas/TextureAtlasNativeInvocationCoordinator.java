/*
 * Counts the host's native layout runs in progress, so other runtime code can ask
 * nativeLayoutRunning() before writing. during() raises the count under the lock, runs the
 * supplier without it, and lowers the count afterwards. deactivate() and close() reset the count,
 * and close() also refuses later runs.
 */
package dev.calnolix.adapter.cubism.textureatlas;

import java.util.Objects;
import java.util.function.Supplier;

/**
 * Tracks the host's own (native) atlas layout runs. While the host lays out an atlas itself, the
 * runtime's layout writes are refused, so a plugin plan never interleaves with the native one.
 */
public final class TextureAtlasNativeInvocationCoordinator implements AutoCloseable {
    private int running;
    private boolean closed;

    /**
     * Runs one native layout. Nested runs count, so the runtime stays refused until the outermost
     * one finishes.
     *
     * @throws IllegalStateException when the coordinator is closed
     */
    public <T> T during(Supplier<T> nativeLayout) {
        Objects.requireNonNull(nativeLayout, "nativeLayout");
        synchronized (this) {
            if (closed) {
                throw new IllegalStateException("Native texture atlas layout is not available.");
            }
            running++;
        }
        try {
            return nativeLayout.get();
        } finally {
            synchronized (this) {
                // Clamped at zero because deactivate() or close() may reset the count while a run
                // is going: with one run, a reset leaves 0, and its finish computes max(0, -1) = 0
                // instead of -1.
                running = Math.max(0, running - 1);
            }
        }
    }

    /** True while a native layout runs. */
    public synchronized boolean nativeLayoutRunning() {
        return running > 0;
    }

    /** The host connection went away: native runs of that host no longer hold the runtime back. */
    public synchronized void deactivate() {
        running = 0;
    }

    @Override
    public synchronized void close() {
        closed = true;
        running = 0;
    }
}
