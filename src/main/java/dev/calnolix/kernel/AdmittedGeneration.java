/*
 * Runs one generation's load and close on a lifecycle lane and tears it down in a fixed order of
 * stages, recording progress in a shared GenerationState so a teardown that stops at a wait can be
 * run again and resume where it stopped. submit binds fresh state to the content, queues a load
 * that tears down on the worker if start fails, and returns a Submission whose await sorts the
 * lane result into an Outcome. adopt wraps content the caller already built in a Handle. Each
 * teardown pass fences first. When teardown is deferred or incomplete, retain hands the generation
 * to the retention registry with a callback that repeats teardown without the event wait.
 */
package dev.calnolix.kernel;

import dev.calnolix.core.event.RuntimeEventBroker;
import dev.calnolix.core.runtime.work.FatalErrors;
import dev.calnolix.sdk.plugin.DisposableScope;

import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Owns one plugin or shell generation through admitted startup, shared teardown,
 * and retained cleanup. The generic content contract keeps plugin and shell
 * specifics out of the shared lifecycle core.
 */
final class AdmittedGeneration {
    /** Why this generation is ending. */
    enum Cause { LOAD_FAILED, CLOSE }

    /** Names the wait that deferred teardown, or NONE when teardown ran through. */
    enum Gate { NONE, EVENT_QUIESCENCE, BACKUP_QUIESCENCE, SDK_DRAIN, OTHER_GENERATIONS }

    /**
     * Supplies everything specific to a generation. teardown calls unregisterHooks, quiesceBackup,
     * closeBody, closeScope, closeResources, finishDisposal and releaseExecutors in that order,
     * and fence calls claimExecutors until executors have been released.
     */
    interface Content<T> {
        String id();
        /**
         * When false, the retention check for attempted cleanup does not require releaseExecutors
         * to have run.
         */
        boolean claimsExecutors();
        void bind(GenerationState state);
        T start(GenerationState state, PluginLifecycleLease lease) throws Exception;
        void claimExecutors(GenerationState state, Cause cause);
        void unregisterHooks(GenerationState state);
        /**
         * Returning false defers teardown at BACKUP_QUIESCENCE, and the next pass calls this again
         * until it returns true.
         */
        boolean quiesceBackup(GenerationState state);
        void closeBody(GenerationState state, Cause cause);
        StageOutcome closeScope(GenerationState state);
        /**
         * Returning attempted=false leaves the stage unattempted, so the next teardown pass calls
         * this again.
         */
        StageOutcome closeResources(GenerationState state);
        void finishDisposal(GenerationState state);
        void releaseExecutors(GenerationState state, Cause cause);
        /**
         * A null message skips the error log for an incomplete teardown.
         */
        String incompleteMessage();
        String retainedMessage();
    }

    /**
     * attempted records that a stage ran and done records that it finished its work; only
     * closeResources keeps attempted separately, while closeScope keeps only done.
     */
    record StageOutcome(boolean attempted, boolean done) {
        static StageOutcome succeeded() {
            return new StageOutcome(true, true);
        }

        static StageOutcome failed() {
            return new StageOutcome(true, false);
        }
    }

    /**
     * complete is true only when every required close stage succeeded. disposalProven is true when
     * both scope and resources closed, even on a deferred pass.
     */
    record TeardownReport(boolean complete, Gate gate, boolean disposalProven) {
        TeardownReport {
            Objects.requireNonNull(gate, "gate");
        }

        boolean deferred() {
            return gate != Gate.NONE;
        }
    }

    record Admission(
            PluginLifecyclePolicy policy, PluginLifecycleLane lane,
            RetainedPluginGenerations retention, KernelLog log
    ) {
        Admission {
            Objects.requireNonNull(policy, "policy");
            Objects.requireNonNull(lane, "lane");
            Objects.requireNonNull(retention, "retention");
            Objects.requireNonNull(log, "log");
        }
    }

    /**
     * Volatile progress flags shared by the load worker, the close worker and retained passes.
     * Each attempted or done flag keeps its stage from running again, which is what lets teardown
     * be entered more than once. guard, eventOwner and scope are not assigned in this class; fence
     * and teardown treat null as nothing to fence or close.
     */
    static final class GenerationState {
        volatile PluginGenerationGuard guard;
        volatile RuntimeEventBroker.Owner eventOwner;
        volatile DisposableScope scope;
        /**
         * Zero until the load worker starts; await reads zero as not started.
         */
        volatile long workerStartedNanos;
        volatile long completedNanos;
        /**
         * Written by each full teardown pass; await skips retention when the load's own teardown
         * already completed.
         */
        volatile boolean cleanupComplete;
        volatile boolean eventOwnerQuiesced;
        volatile boolean hooksAttempted;
        volatile boolean backupAttempted;
        volatile boolean backupDone;
        volatile boolean bodyAttempted;
        volatile boolean scopeAttempted;
        volatile boolean scopeClosed;
        volatile boolean resourcesAttempted;
        volatile boolean resourcesClosed;
        volatile boolean disposalFinished;
        volatile boolean executorReleased;
        volatile boolean eventOwnerCloseAttempted;
        volatile boolean eventOwnerClosed;
        volatile boolean retentionLogged;
    }

    /**
     * Handle for one submitted generation. {@link #await()} waits within the startup
     * budget; rejected and timed-out outcomes fence the generation, and failed or
     * timed-out outcomes retain it until its worker exits unless cleanup completed.
     */
    static final class Submission<T> {
        private final AdmittedGeneration generation;
        private final PluginLifecycleLane.Invocation<T> invocation;
        private final PluginLifecycleLease lease;
        private final long startedNanos;

        private Submission(
                AdmittedGeneration generation, PluginLifecycleLane.Invocation<T> invocation,
                PluginLifecycleLease lease, long startedNanos
        ) {
            this.generation = generation;
            this.invocation = invocation;
            this.lease = lease;
            this.startedNanos = startedNanos;
        }

        Handle handle() {
            return new Handle(generation);
        }

        CompletableFuture<Void> workerDone() {
            return invocation.workerDone;
        }

        /**
         * Waits for the load, measures elapsed time from the worker's start (or from submission if
         * the worker never started) to its completion (or to now), and maps the lane result to an
         * Outcome, fencing and retaining where needed.
         */
        Outcome<T> await() {
            AdmittedGeneration.Admission admission = generation.admission;
            GenerationState state = generation.state;
            // Example: with a 10 s budget and a worker that started 4 s ago, the wait is 6 s; if
            // it started 12 s ago, the wait is 0 rather than negative.
            long workerStarted = state.workerStartedNanos;
            Duration budget = generation.deadline;
            // Once the worker has started, only the budget left since its start
            // is awaited; before that, the whole budget is.
            Duration awaitTimeout = workerStarted == 0L ? budget : Duration.ofNanos(Math.max(
                    0L, budget.toNanos() - (System.nanoTime() - workerStarted)
            ));
            PluginLifecycleLane.AwaitResult<T> result =
                    admission.lane().await(invocation, awaitTimeout, lease);
            long finishedNanos = state.completedNanos;
            // completedNanos is set in the worker's finally, so zero means the worker has not
            // finished and the current time is used instead.
            long effectiveStart = workerStarted == 0L ? startedNanos : workerStarted;
            Duration elapsed = Duration.ofNanos(Math.max(
                    0L, (finishedNanos == 0L ? System.nanoTime() : finishedNanos) - effectiveStart
            ));
            return switch (result.outcome) {
                case SUCCEEDED -> new Outcome<>(result.outcome, result.value, null, elapsed.toMillis());
                case FAILED -> {
                    // The load's catch block already ran teardown; retention is needed only if
                    // that pass left cleanup incomplete, and it retains with no other-generations
                    // gate.
                    if (!state.cleanupComplete) {
                        generation.retain(invocation.workerDone, Cause.LOAD_FAILED, () -> true, null);
                    }
                    yield new Outcome<>(result.outcome, null, result.failure, elapsed.toMillis());
                }
                case REJECTED -> {
                    // A rejected load is fenced but not handed to retention.
                    generation.fence(Cause.LOAD_FAILED);
                    yield new Outcome<>(result.outcome, null, null, elapsed.toMillis());
                }
                case TIMED_OUT -> {
                    // The worker may still be inside start, so the generation is fenced first and
                    // then retained with its worker's completion future.
                    generation.fence(Cause.LOAD_FAILED);
                    if (!state.cleanupComplete) {
                        generation.retain(invocation.workerDone, Cause.LOAD_FAILED, () -> true, null);
                    }
                    yield new Outcome<>(result.outcome, null, null, elapsed.toMillis());
                }
            };
        }
    }

    record Outcome<T>(PluginLifecycleLane.Outcome kind, T value, Throwable failure, long elapsedMillis) {
        Outcome {
            Objects.requireNonNull(kind, "kind");
        }
    }

    /**
     * Caller-facing operations on one generation; each delegates to the same AdmittedGeneration
     * and therefore works on the same GenerationState.
     */
    static final class Handle {
        private final AdmittedGeneration generation;

        private Handle(AdmittedGeneration generation) {
            this.generation = generation;
        }

        void fence(Cause cause) {
            generation.fence(cause);
        }

        /**
         * Runs a full teardown, with the event wait, as a lane invocation bounded by the close
         * timeout. The report is whatever teardown returned, and workerDone lets the caller retain
         * the generation if the close did not finish.
         */
        CloseAttempt close(BooleanSupplier otherGenerationsInert) {
            var invocation = generation.admission.lane().submit(
                    generation.content.id(), "close",
                    () -> generation.teardown(Cause.CLOSE, true, otherGenerationsInert)
            );
            var result = generation.admission.lane().await(
                    invocation, generation.admission.policy().closeTimeout(), null
            );
            return new CloseAttempt(
                    result.outcome, result.value, result.failure, invocation.workerDone
            );
        }

        void retain(
                CompletableFuture<Void> workerDone, Cause cause,
                BooleanSupplier otherGenerationsInert, Consumer<TeardownReport> onRetainedPass
        ) {
            generation.retain(workerDone, cause, otherGenerationsInert, onRetainedPass);
        }

        TeardownReport teardown(Cause cause, boolean awaitEvents, BooleanSupplier otherGenerationsInert) {
            return generation.teardown(cause, awaitEvents, otherGenerationsInert);
        }
    }

    record CloseAttempt(
            PluginLifecycleLane.Outcome outcome, TeardownReport report,
            Throwable failure, CompletableFuture<Void> workerDone
    ) {
        CloseAttempt {
            Objects.requireNonNull(outcome, "outcome");
            Objects.requireNonNull(workerDone, "workerDone");
        }
    }

    private final Content<?> content;
    private final Admission admission;
    private final GenerationState state;
    private final Duration deadline;

    private AdmittedGeneration(
            Content<?> content, Admission admission, GenerationState state, Duration deadline
    ) {
        this.content = content;
        this.admission = admission;
        this.state = state;
        this.deadline = deadline;
    }

    /**
     * Submits one generation's load to the lifecycle lane. A failed start tears the
     * generation down on the worker before the original failure is rethrown.
     */
    static <T> Submission<T> submit(
            Content<T> content, Admission admission, Duration deadline
    ) {
        Objects.requireNonNull(content, "content");
        Objects.requireNonNull(admission, "admission");
        Objects.requireNonNull(deadline, "deadline");
        // The state is bound before the load is queued, so the content holds it before start runs.
        GenerationState state = new GenerationState();
        content.bind(state);
        AdmittedGeneration generation = new AdmittedGeneration(
                content, admission, state, deadline
        );
        PluginLifecycleLease lease = new PluginLifecycleLease(content.id());
        long startedNanos = System.nanoTime();
        var invocation = admission.lane().submit(
                content.id(), "load", () -> {
                    // Recorded first so await can shorten its wait to the budget left since the
                    // worker's own start.
                    state.workerStartedNanos = System.nanoTime();
                    try {
                        return content.start(state, lease);
                    } catch (Throwable failure) {
                        // Fatal errors propagate at once, with no teardown.
                        FatalErrors.rethrowIfFatal(failure);
                        // First-failure cleanup runs on the admitted worker before
                        // the original failure is rethrown.
                        try {
                            // The supplier is always true here, so load-failure teardown never
                            // defers on OTHER_GENERATIONS.
                            generation.teardown(Cause.LOAD_FAILED, true, () -> true);
                        } catch (Throwable cleanupFailure) {
                            FatalErrors.rethrowIfFatal(cleanupFailure);
                            // A cleanup failure is attached to the load failure rather than
                            // replacing it.
                            failure.addSuppressed(cleanupFailure);
                        }
                        throw failure;
                    } finally {
                        // Set on success and on failure alike, which ends the elapsed-time
                        // measurement in await.
                        state.completedNanos = System.nanoTime();
                    }
                }
        );
        return new Submission<>(generation, invocation, lease, startedNanos);
    }

    /**
     * Builds a handle for a generation constructed by the caller. It has no load
     * deadline and is used only to fence, close and retain the generation.
     */
    static Handle adopt(Content<?> content, Admission admission) {
        Objects.requireNonNull(content, "content");
        Objects.requireNonNull(admission, "admission");
        GenerationState state = new GenerationState();
        content.bind(state);
        // Duration.ZERO fills the deadline, which only Submission.await reads.
        return new Handle(new AdmittedGeneration(
                content, admission, state, Duration.ZERO
        ));
    }

    /**
     * Runs the stages in order and returns a deferred report at the first gate that does not pass;
     * the flags keep later passes from repeating stages that already ran. Example: a first pass
     * whose backup is not quiesced returns BACKUP_QUIESCENCE with hooks already unregistered, and
     * a later pass skips the event wait and the hooks and retries the backup.
     */
    TeardownReport teardown(
            Cause cause, boolean awaitEvents, BooleanSupplier otherGenerationsInert
    ) {
        // Fencing repeats on every pass, including retained ones.
        fence(cause);
        // Retained passes send awaitEvents=false, so their quiescence check uses a zero bound.
        Duration quiescenceBound = awaitEvents
                ? admission.policy().eventQuiescenceTimeout()
                : Duration.ZERO;
        if (!state.eventOwnerQuiesced) {
            RuntimeEventBroker.Owner eventOwner = state.eventOwner;
            // With no event owner there is nothing to wait for.
            if (eventOwner == null) {
                state.eventOwnerQuiesced = true;
            } else if (eventOwner.awaitQuiescence(quiescenceBound)) {
                state.eventOwnerQuiesced = true;
            } else {
                return deferred(Gate.EVENT_QUIESCENCE);
            }
        }
        if (!state.hooksAttempted) {
            // The flag is set before the call, so an unregisterHooks that throws is not retried on
            // later passes; the same order holds for body, disposal and executor release.
            state.hooksAttempted = true;
            content.unregisterHooks(state);
        }
        if (!state.backupDone) {
            state.backupAttempted = true;
            if (!content.quiesceBackup(state)) {
                return deferred(Gate.BACKUP_QUIESCENCE);
            }
            state.backupDone = true;
        }
        // Body close waits until the SDK guard reports drained, and every pass stops here until
        // then.
        if (state.guard != null && !state.guard.drained()) {
            return deferred(Gate.SDK_DRAIN);
        }
        // A null supplier skips this gate.
        if (otherGenerationsInert != null && !otherGenerationsInert.getAsBoolean()) {
            return deferred(Gate.OTHER_GENERATIONS);
        }
        if (!state.bodyAttempted) {
            state.bodyAttempted = true;
            content.closeBody(state, cause);
        }
        if (!state.scopeAttempted) {
            // Only done is kept, so a failed scope close is not retried and leaves the teardown
            // incomplete.
            state.scopeAttempted = true;
            state.scopeClosed = content.closeScope(state).done();
        }
        if (!state.resourcesAttempted) {
            StageOutcome resources = content.closeResources(state);
            // resourcesAttempted comes from the outcome, so a stage that reports attempted=false
            // runs again on the next pass.
            state.resourcesAttempted = resources.attempted();
            state.resourcesClosed = resources.done();
        }
        if (!state.disposalFinished) {
            state.disposalFinished = true;
            content.finishDisposal(state);
        }
        if (!state.executorReleased) {
            state.executorReleased = true;
            content.releaseExecutors(state, cause);
        }
        // eventOwnerClosed is set only after close() returns, so if close throws, a later pass
        // calls it again.
        if (!state.eventOwnerClosed) {
            state.eventOwnerCloseAttempted = true;
            if (state.eventOwner != null) {
                state.eventOwner.close();
            }
            state.eventOwnerClosed = true;
        }
        // finishDisposal and executor release do not count toward completeness. A failed scope
        // close keeps complete false on every later pass, because that stage is not retried.
        boolean complete = state.eventOwnerQuiesced && state.hooksAttempted
                && state.backupDone && state.bodyAttempted && state.scopeClosed
                && state.resourcesClosed && state.eventOwnerClosed;
        state.cleanupComplete = complete;
        // retentionLogged limits the incomplete-teardown error to once per generation.
        if (!complete && !state.retentionLogged) {
            state.retentionLogged = true;
            String message = content.incompleteMessage();
            if (message != null) {
                admission.log().error(
                        content.id(), message, new IllegalStateException(message)
                );
            }
        }
        return new TeardownReport(
                complete, Gate.NONE, state.scopeClosed && state.resourcesClosed
        );
    }

    /**
     * Fences the SDK guard, starts closing the event owner, claims executors unless they have
     * already been released, and seals the scope. It runs on every teardown pass, so each step may
     * be repeated.
     */
    void fence(Cause cause) {
        PluginGenerationGuard guard = state.guard;
        if (guard != null) {
            guard.fence();
        }
        RuntimeEventBroker.Owner eventOwner = state.eventOwner;
        if (eventOwner != null) {
            // A non-fatal failure while starting to close is logged rather than thrown, so
            // executor claiming and scope sealing still run.
            try {
                eventOwner.beginClosing();
            } catch (Throwable failure) {
                FatalErrors.rethrowIfFatal(failure);
                admission.log().error(
                        content.id(), "Generation event owner fencing failed safely",
                        failure
                );
            }
        }
        if (!state.executorReleased) {
            content.claimExecutors(state, cause);
        }
        DisposableScope scope = state.scope;
        if (scope != null) {
            scope.seal();
        }
    }

    /**
     * Registers the generation with retention, supplying a check that every close stage was
     * attempted and a pass callback that runs teardown without the event wait and reports whether
     * cleanup completed.
     */
    private void retain(
            CompletableFuture<Void> workerDone, Cause cause,
            BooleanSupplier otherGenerationsInert,
            Consumer<TeardownReport> onRetainedPass
    ) {
        admission.retention().retain(new RetainedPluginGenerations.RetainedGeneration(
                content.id(), workerDone, state.eventOwner, state.guard,
                // Cleanup counts as attempted once every close stage ran and claimed
                // executors were released.
                () -> state.bodyAttempted && state.scopeAttempted && state.resourcesAttempted
                        && state.eventOwnerCloseAttempted
                        && (state.executorReleased || !content.claimsExecutors()),
                () -> {
                    TeardownReport report = teardown(cause, false, otherGenerationsInert);
                    // The callback receives every report, deferred ones included.
                    if (onRetainedPass != null) {
                        onRetainedPass.accept(report);
                    }
                    return report.complete();
                }
        ));
        // Each retain call logs a warning.
        admission.log().warn(content.id(), content.retainedMessage());
    }

    /**
     * Deferred reports still carry disposalProven from earlier passes.
     */
    private TeardownReport deferred(Gate gate) {
        return new TeardownReport(
                false, gate, state.scopeClosed && state.resourcesClosed
        );
    }
}
