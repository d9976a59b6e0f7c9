/*
 * retain adds a generation to a copy-on-write list and, once its workerDone completes, schedules
 * an immediate pass on the timer. The timer thread submits the pass to the lifecycle lane and
 * awaits it for the close timeout, without a lease. A pass that returns true removes the
 * generation; any other outcome reschedules it after the retention interval. The exception is a
 * generation already inert after a pass that succeeded but returned false, which stays held
 * without retry. drainedExcept lets callers check that other ids' retained generations are inert.
 */
package dev.calnolix.kernel;

import dev.calnolix.core.event.RuntimeEventBroker;
import dev.calnolix.core.runtime.work.FatalErrors;
import dev.calnolix.runtime.exec.RuntimeThreads;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Keeps generations whose teardown could not finish (a worker still inside the plugin, callbacks
 * that did not quiesce, SDK calls that did not drain) and finishes their cleanup later: once the
 * generation's worker has exited, a teardown pass runs on the lifecycle lane, and passes repeat at
 * the policy's retention interval until one reports cleanup complete.
 */
final class RetainedPluginGenerations implements AutoCloseable {
    /**
     * One retained generation. cleanupAttempted tells whether every close stage has run, so no
     * later pass can change anything; pass runs one teardown pass and returns whether cleanup
     * completed.
     */
    record RetainedGeneration(
            String id,
            CompletableFuture<Void> workerDone,
            RuntimeEventBroker.Owner eventOwner,
            PluginGenerationGuard guard,
            BooleanSupplier cleanupAttempted,
            BooleanSupplier pass) {
        RetainedGeneration {
            Objects.requireNonNull(id, "id");
            Objects.requireNonNull(workerDone, "workerDone");
            Objects.requireNonNull(cleanupAttempted, "cleanupAttempted");
            Objects.requireNonNull(pass, "pass");
        }

        /** No more lifecycle work runs for it: the worker left and every close stage ran. */
        boolean inert() {
            return workerDone.isDone() && cleanupAttempted.getAsBoolean();
        }
    }

    private final PluginLifecycleLane lane;
    private final PluginLifecyclePolicy policy;
    private final KernelLog log;
    /**
     * Copy-on-write, so drainedExcept and retainedIds can iterate while passes remove entries;
     * insertion order gives the oldest-first ids.
     */
    private final List<RetainedGeneration> retained = new CopyOnWriteArrayList<>();
    /**
     * Every pass is scheduled here, and runPass blocks the thread that runs it for up to the close
     * timeout while awaiting the lane.
     */
    private final ScheduledExecutorService timer = RuntimeThreads.serialTimer(
            RuntimeThreads.daemonThreadsWithFixedName(
                    RuntimeThreads.THREAD_NAME_PREFIX + "-plugin-retention"));
    private volatile boolean closed;

    RetainedPluginGenerations(PluginLifecycleLane lane, PluginLifecyclePolicy policy, KernelLog log) {
        this.lane = Objects.requireNonNull(lane, "lane");
        this.policy = Objects.requireNonNull(policy, "policy");
        this.log = Objects.requireNonNull(log, "log");
    }

    /** Holds the generation until a pass after its worker's exit completes its cleanup. */
    void retain(RetainedGeneration generation) {
        Objects.requireNonNull(generation, "generation");
        retained.add(generation);
        // whenComplete fires at once if the worker has already exited, so the first pass never
        // starts while the worker is still inside the plugin.
        generation.workerDone().whenComplete((ignored, failure) -> schedule(generation, 0L));
    }

    /** Whether every retained generation other than those of id has become inert. */
    boolean drainedExcept(String id) {
        for (RetainedGeneration generation : retained) {
            // Entries for id itself are skipped, so a caller can check every other plugin's
            // leftovers while it handles that one.
            if (!generation.id().equals(id) && !generation.inert()) {
                return false;
            }
        }
        return true;
    }

    /** The ids of the generations still held, oldest first. */
    List<String> retainedIds() {
        return retained.stream().map(RetainedGeneration::id).toList();
    }

    /** Stops retrying; generations still held stay referenced until the process ends. */
    @Override
    public void close() {
        closed = true;
        // Setting closed first matters: a pass running now has its await interrupted, ends as
        // TIMED_OUT, and then finds schedule refusing to requeue it.
        timer.shutdownNow();
    }

    private void schedule(RetainedGeneration generation, long delayMillis) {
        if (closed) {
            return;
        }
        try {
            timer.schedule(() -> runPass(generation), delayMillis, TimeUnit.MILLISECONDS);
        } catch (java.util.concurrent.RejectedExecutionException stopped) {
            // The timer was shut down concurrently; the generation stays held.
        }
    }

    private void runPass(RetainedGeneration generation) {
        // A rejected submit, for example with every lane slot held, comes back as REJECTED and
        // falls through to a retry after the interval.
        var invocation = lane.submit(generation.id(), "retained-cleanup",
                () -> generation.pass().getAsBoolean());
        // No lease, so at the deadline this reports TIMED_OUT at once, even though the worker may
        // still be running the pass.
        var result = lane.await(invocation, policy.closeTimeout(), null);
        if (result.outcome == PluginLifecycleLane.Outcome.SUCCEEDED
                && Boolean.TRUE.equals(result.value)) {
            retained.remove(generation);
            log.info(generation.id(), "Plugin lifecycle: retained generation released");
            return;
        }
        // The failure goes to FatalErrors.rethrowIfFatal first; if that rethrows, the pass ends
        // before logging and no retry is scheduled.
        if (result.failure != null) {
            FatalErrors.rethrowIfFatal(result.failure);
            log.error(generation.id(), "Plugin lifecycle: retained cleanup pass failed", result.failure);
        }
        // Once every stage has run, further passes cannot change the outcome; the generation
        // stays held, inert, and is not retried.
        if (generation.inert() && result.outcome == PluginLifecycleLane.Outcome.SUCCEEDED) {
            log.warn(generation.id(), "Plugin lifecycle: generation stays retained; cleanup "
                    + "did not complete after every stage ran");
            return;
        }
        // With the production policy, the next pass comes 2000 ms later.
        schedule(generation, policy.retentionInterval().toMillis());
    }
}
