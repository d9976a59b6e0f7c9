/*
 * Defines a framework update flow that reports its progress as immutable Snapshot values. Callers
 * get these values from snapshot, from the stages that download and installOnExit return, and
 * through subscribed listeners. Unavailable is a shared singleton that answers every call with one
 * fixed UNAVAILABLE snapshot.
 */
package dev.calnolix.internal.core;

import dev.calnolix.sdk.plugin.Registration;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.Consumer;

public interface CoreFrameworkUpdates extends AutoCloseable {
    enum Phase {
        UNAVAILABLE, IDLE, DOWNLOADING, STAGED, APPLY_PENDING, CANCELLED, FAILED
    }

    record Snapshot(
            Phase phase,
            String version,
            long verifiedBytes,
            long totalBytes,
            String detail) {
        public Snapshot {
            Objects.requireNonNull(phase, "phase");
            Objects.requireNonNull(version, "version");
            Objects.requireNonNull(detail, "detail");
            // Progress must satisfy 0 <= verifiedBytes <= totalBytes; for example 0/0 passes,
            // while 5/4 or -1/0 throws.
            if (verifiedBytes < 0L || totalBytes < 0L || verifiedBytes > totalBytes) {
                throw new IllegalArgumentException("Invalid verified progress");
            }
        }
    }

    Snapshot snapshot();

    CompletionStage<Snapshot> download();

    void cancel();

    CompletionStage<Snapshot> installOnExit();

    Registration subscribe(Consumer<Snapshot> listener);

    /**
     * Closing does nothing unless an implementation overrides it.
     */
    @Override
    default void close() {
    }

    static CoreFrameworkUpdates unavailable() {
        return Unavailable.INSTANCE;
    }

    final class Unavailable implements CoreFrameworkUpdates {
        private static final Unavailable INSTANCE = new Unavailable();
        /**
         * Has an empty version and detail and zero progress, which passes the Snapshot checks.
         */
        private static final Snapshot STATE = new Snapshot(Phase.UNAVAILABLE, "", 0L, 0L, "");

        private Unavailable() {
        }

        @Override
        public Snapshot snapshot() {
            return STATE;
        }

        @Override
        public CompletionStage<Snapshot> download() {
            // Returns an already completed stage, so dependent actions run at once and no download
            // takes place.
            return CompletableFuture.completedFuture(STATE);
        }

        @Override
        public void cancel() {
        }

        @Override
        public CompletionStage<Snapshot> installOnExit() {
            return CompletableFuture.completedFuture(STATE);
        }

        @Override
        public Registration subscribe(Consumer<Snapshot> listener) {
            // A null listener throws NullPointerException; otherwise the listener gets the fixed
            // state once, and the returned Registration does nothing.
            Objects.requireNonNull(listener, "listener").accept(STATE);
            return () -> {
            };
        }
    }
}
