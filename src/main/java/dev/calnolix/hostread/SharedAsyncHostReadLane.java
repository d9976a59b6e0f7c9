/*
 * Wraps an executor built by RuntimeThreads.serialLane, with a bounded array queue and daemon
 * threads sharing one fixed name. offer turns executor refusal into a false return and wraps each
 * task so that a throw does not escape to the worker. offerSessionObservation adds a pending flag
 * on top: the flag is claimed before queuing and released when the observation finishes or fails
 * to queue.
 */
package dev.calnolix.hostread;

import dev.calnolix.core.runtime.work.FatalErrors;
import dev.calnolix.runtime.exec.RuntimeThreads;

import java.util.Objects;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The one worker every asynchronous host read runs on, so reads of host state never run on the
 * editor's event thread and never run two at a time. The queue is bounded: a full lane refuses a
 * read instead of blocking the caller. Periodic session observations are coalesced: while one is
 * queued or running, another is refused.
 */
public final class SharedAsyncHostReadLane implements AutoCloseable {

    private final ThreadPoolExecutor lane;
    private final AtomicBoolean observationPending = new AtomicBoolean();

    /** @param capacity how many reads may wait */
    public SharedAsyncHostReadLane(int capacity) {
        lane = RuntimeThreads.serialLane(RuntimeThreads.arrayQueue(capacity),
                RuntimeThreads.daemonThreadsWithFixedName(RuntimeThreads.THREAD_NAME_PREFIX + "-host-read"));
    }

    /**
     * Queues one read; returns false when the lane is full or closed. A read that throws is
     * dropped; it does not stop the lane.
     */
    public boolean offer(Runnable read) {
        Objects.requireNonNull(read, "read");
        try {
            // Wrapping the read in runSafely keeps a throwing read from propagating into the
            // executor, so the worker goes on serving the queue.
            lane.execute(() -> runSafely(read));
            return true;
        } catch (RejectedExecutionException refused) {
            // A refused execute is reported as false instead of throwing to the caller.
            return false;
        }
    }

    /**
     * Queues a session observation unless one is already queued or running; returns whether it
     * was queued.
     */
    public boolean offerSessionObservation(Runnable observation) {
        Objects.requireNonNull(observation, "observation");
        // Only the caller that flips the flag from false to true may queue; a concurrent second
        // caller sees true and is refused at once.
        if (!observationPending.compareAndSet(false, true)) {
            return false;
        }
        boolean queued = offer(() -> {
            try {
                observation.run();
            } finally {
                // Releasing the flag in finally lets the next observation in even when this one
                // throws.
                observationPending.set(false);
            }
        });
        // When the lane refuses, the wrapper never runs and its finally never fires, so the flag
        // is released here; otherwise observations would stay blocked for good.
        if (!queued) {
            observationPending.set(false);
        }
        return queued;
    }

    /** Refuses new reads and drops queued ones; a running read may finish. */
    @Override
    public void close() {
        // shutdownNow interrupts the running read and returns the tasks it dropped, which are
        // discarded here.
        lane.shutdownNow();
    }

    private static void runSafely(Runnable read) {
        try {
            read.run();
        } catch (Throwable failure) {
            // Throwables that FatalErrors.rethrowIfFatal lets pass are dropped, and the lane keeps
            // no record of them.
            FatalErrors.rethrowIfFatal(failure);
        }
    }
}
