/*
 * A one-shot cancellation signal shared between whoever cancels a pending request and the code
 * waiting on it. A flag and a callback list sit under the object's monitor. cancel sets the flag
 * once and drains the list; onCancel either queues a callback or, once cancelled, runs it straight
 * away on the caller's thread.
 */
package dev.calnolix.plugin.acp;

import java.util.ArrayList;
import java.util.List;

/**
 * Withdraws a pending permission or question request, as when its turn is cancelled or its session
 * closes. Cancellation is one-way; callbacks registered after it run at once.
 */
final class AcpPermissionCancellation {
    /** Ends a callback registration; closing twice does nothing. */
    interface Registration extends AutoCloseable {
        @Override
        void close();
    }

    private final List<Runnable> callbacks = new ArrayList<>();
    private boolean cancelled;

    synchronized boolean isCancelled() {
        return cancelled;
    }

    /** Runs every registered callback once, outside the lock. */
    void cancel() {
        List<Runnable> run;
        synchronized (this) {
            if (cancelled) {
                return;
            }
            cancelled = true;
            // Copying and clearing under the lock lets the callbacks run unlocked, so other
            // threads can register or close while they run, and a second cancel finds the flag set
            // and runs nothing.
            run = List.copyOf(callbacks);
            callbacks.clear();
        }
        run.forEach(Runnable::run);
    }

    Registration onCancel(Runnable callback) {
        synchronized (this) {
            if (!cancelled) {
                callbacks.add(callback);
                return () -> {
                    synchronized (AcpPermissionCancellation.this) {
                        callbacks.remove(callback);
                    }
                };
            }
        }
        // This is reached only after cancellation, so there is nothing to remove and the returned
        // registration does nothing.
        callback.run();
        return () -> {
        };
    }
}
