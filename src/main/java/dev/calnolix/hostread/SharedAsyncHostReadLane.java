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
     * dropped; it does not stop the lane. When close drops the queued read, ifDropped runs instead.
     */
    public boolean offer(Runnable read, Runnable ifDropped) {
        Objects.requireNonNull(read, "read");
        try {
            lane.execute(new QueuedRead(read, ifDropped));
            return true;
        } catch (RejectedExecutionException refused) {
            return false;
        }
    }

    /**
     * Queues a session observation unless one is already queued or running; returns whether it
     * was queued.
     */
    public boolean offerSessionObservation(Runnable observation) {
        Objects.requireNonNull(observation, "observation");
        if (!observationPending.compareAndSet(false, true)) {
            return false;
        }
        boolean queued = offer(() -> {
            try {
                observation.run();
            } finally {
                observationPending.set(false);
            }
        }, () -> { });
        if (!queued) {
            observationPending.set(false);
        }
        return queued;
    }

    /** Refuses new reads and drops queued ones, running their ifDropped; a running read may finish. */
    @Override
    public void close() {
        for (Runnable dropped : lane.shutdownNow()) {
            runSafely(((QueuedRead) dropped).ifDropped());
        }
    }

    private record QueuedRead(Runnable read, Runnable ifDropped) implements Runnable {
        @Override
        public void run() {
            runSafely(read);
        }
    }

    private static void runSafely(Runnable read) {
        try {
            read.run();
        } catch (Throwable failure) {
            FatalErrors.rethrowIfFatal(failure);
        }
    }
}
