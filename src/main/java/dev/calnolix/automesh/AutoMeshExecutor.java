/*
 * Wraps one compute run in an Execution that is both the result future and the cancellation token
 * passed to the algorithm. start copies the requests and submits one task to the lane, which
 * computes the requests in order and completes the future with an immutable list. Cancellation is
 * cooperative: the flag is read between requests and exposed to the algorithm through the token,
 * and a request that is already computing is not interrupted.
 */
package dev.calnolix.automesh;

import dev.calnolix.core.runtime.work.FatalErrors;
import dev.calnolix.sdk.cubism.mesh.automesh.AutoMeshAlgorithm;
import dev.calnolix.sdk.cubism.mesh.automesh.AutoMeshRequest;
import dev.calnolix.sdk.cubism.mesh.automesh.AutoMeshResult;
import dev.calnolix.sdk.plugin.CancellationToken;
import dev.calnolix.sdk.plugin.TaskCanceledException;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs a plugin algorithm's compute function over the requests of one Auto Mesh run, off the UI
 * thread on the given lane. Requests are computed in order; the run stops at the first result that
 * is not a success, and cancellation is checked before each request.
 */
public final class AutoMeshExecutor {
    private final Executor lane;

    public AutoMeshExecutor(final Executor lane) {
        this.lane = Objects.requireNonNull(lane, "lane");
    }

    /**
     * Hands the run to the lane. A lane that refuses it throws here, and nothing runs.
     *
     * @param algorithm a plugin algorithm (one with a compute function)
     * @param requests one request per target, in target order
     */
    public Execution start(final AutoMeshAlgorithm algorithm, final List<AutoMeshRequest> requests) {
        Objects.requireNonNull(algorithm, "algorithm");
        // Native algorithms have no compute function for this executor to call, so they are
        // refused before anything is queued.
        if (algorithm.isNative()) {
            throw new IllegalArgumentException("the native algorithm runs in the host, not here");
        }
        // Copied so the caller cannot change the list while the lane works on it; List.copyOf also
        // rejects null elements.
        final List<AutoMeshRequest> work = List.copyOf(requests);
        final Execution execution = new Execution();
        // If the lane throws, the Execution is never returned, so no caller waits on a future that
        // would never complete.
        this.lane.execute(() -> execution.run(algorithm, work));
        return execution;
    }

    /** One run: its results and its cancellation. */
    public static final class Execution implements CancellationToken {
        private final CompletableFuture<List<AutoMeshResult>> results = new CompletableFuture<>();
        private final AtomicBoolean cancelled = new AtomicBoolean();

        private Execution() {
        }

        /**
         * Completes with one result per request computed: all successes, or successes followed by
         * the one rejection or cancellation that stopped the run. A compute failure completes it
         * exceptionally.
         */
        public CompletableFuture<List<AutoMeshResult>> results() {
            return this.results;
        }

        /** Asks the run to stop; false when it has already finished or was already asked. */
        public boolean cancel() {
            // Refuses once results are done, so a late cancel neither sets the flag nor reports
            // success; compareAndSet lets only the first caller return true.
            return !this.results.isDone() && this.cancelled.compareAndSet(false, true);
        }

        @Override
        public boolean isCancellationRequested() {
            return this.cancelled.get();
        }

        @Override
        public void checkCanceled() throws TaskCanceledException {
            if (this.cancelled.get()) {
                throw new TaskCanceledException("Auto Mesh run was cancelled");
            }
        }

        private void run(final AutoMeshAlgorithm algorithm, final List<AutoMeshRequest> requests) {
            final List<AutoMeshResult> computed = new ArrayList<>();
            try {
                for (final AutoMeshRequest request : requests) {
                    // A cancel seen between requests appends the Cancelled marker, so the list
                    // ends with the result the dispatcher checks.
                    if (this.cancelled.get()) {
                        computed.add(AutoMeshResult.Cancelled.INSTANCE);
                        break;
                    }
                    // Passing this as the token lets the algorithm poll for cancellation
                    // mid-request; a TaskCanceledException it throws lands in the catch and
                    // completes the future exceptionally.
                    final AutoMeshResult result = algorithm.compute().compute(request, this);
                    // A null result breaks the compute contract and fails the whole run instead of
                    // being counted.
                    if (result == null) {
                        throw new IllegalStateException("algorithm " + algorithm.id()
                                + " returned no result for " + request.targetId());
                    }
                    computed.add(result);
                    // Example: with requests A, B and C where B is rejected, the list is Success
                    // then Rejected and C never runs.
                    if (!(result instanceof AutoMeshResult.Success)) {
                        break;
                    }
                }
                this.results.complete(List.copyOf(computed));
            } catch (final Throwable failure) {
                // Completed first, so a fatal error still settles the run before it propagates.
                this.results.completeExceptionally(failure);
                FatalErrors.rethrowIfFatal(failure);
            }
        }
    }
}
