/*
 * Runs a supplier on the UI thread on behalf of a worker thread and blocks until it finishes or is
 * given up. Each call takes a lane slot, posts a task and polls a future. An atomic state shared
 * by the task and the waiter decides whether the work starts or is abandoned, so only one side
 * wins. The slot taken on entry is released by the posted task whether it runs the work or skips
 * it, or released at once when posting is rejected.
 */
package dev.calnolix.plugin.mcp;

import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * Moves tool work onto the editor's UI thread and waits for it. The request's session and
 * cancellation travel with the work. A bounded lane caps the work queued or running there: when it
 * is full a call fails at once instead of piling up behind a busy UI thread.
 */
final class McpExecutionBridge {
    /**
     * States for the compare-and-set race between the UI task (QUEUED to STARTED) and the waiter
     * (QUEUED to ABANDONED); whichever moves first wins.
     */
    private static final int QUEUED = 0;
    private static final int STARTED = 1;
    private static final int ABANDONED = 2;
    /**
     * How often the waiter wakes to recheck cancellation and the admission deadline.
     */
    private static final long POLL_NANOS = TimeUnit.MILLISECONDS.toNanos(50);

    private final Executor uiThread;
    private final BooleanSupplier onUiThread;
    private final McpHostWorkLane lane;
    private final Duration admissionTimeout;

    /**
     * @param uiThread         posts work to the UI thread
     * @param onUiThread       whether the calling thread is the UI thread
     * @param slots            most UI work items queued or running at once
     * @param admissionTimeout how long queued work may wait for the UI thread before the call gives
     *                         up on it; work that has started is always waited for
     */
    McpExecutionBridge(Executor uiThread, BooleanSupplier onUiThread, int slots, Duration admissionTimeout) {
        this.uiThread = Objects.requireNonNull(uiThread, "uiThread");
        this.onUiThread = Objects.requireNonNull(onUiThread, "onUiThread");
        this.lane = new McpHostWorkLane(slots);
        this.admissionTimeout = Objects.requireNonNull(admissionTimeout, "admissionTimeout");
    }

    /**
     * Runs work on the UI thread and returns its result; on the UI thread itself it runs at once.
     * Runtime exceptions and errors of the work are rethrown as they are.
     *
     * @throws CancellationException when the request is cancelled, or the UI thread does not take
     *                               the work up in time, before the work started; the work then
     *                               never runs
     * @throws IllegalStateException when the lane is full ({@code HOST_BUSY})
     */
    <T> T ui(Supplier<T> work) {
        Objects.requireNonNull(work, "work");
        // Work requested from the UI thread runs inline without a lane slot, because queueing it
        // would make that thread wait on itself.
        if (onUiThread.getAsBoolean()) {
            return work.get();
        }
        // A request that is already cancelled fails before it takes a slot.
        McpRequestRegistry.throwIfCancelled();
        if (!lane.tryEnter()) {
            throw new IllegalStateException("HOST_BUSY");
        }
        // Captured on the calling thread because the work later runs on the UI thread, where the
        // captured scope is passed in through within.
        var scope = McpRequestRegistry.capture();
        var cancellation = McpRequestRegistry.currentCancellation();
        var state = new AtomicInteger(QUEUED);
        var result = new CompletableFuture<T>();
        try {
            uiThread.execute(() -> {
                // Fails only when the waiter has already abandoned the call; the work is then
                // skipped, but the slot is still released.
                if (!state.compareAndSet(QUEUED, STARTED)) {
                    lane.exit();
                    return;
                }
                T value = null;
                Throwable failure = null;
                try {
                    value = McpRequestRegistry.within(scope, work);
                } catch (Throwable thrown) {
                    failure = thrown;
                }
                // The slot is free before the caller wakes, so its next call finds it free.
                lane.exit();
                if (failure == null) {
                    result.complete(value);
                } else {
                    result.completeExceptionally(failure);
                }
            });
        } catch (RuntimeException rejected) {
            lane.exit();
            throw rejected;
        }
        return await(result, state, cancellation);
    }

    private <T> T await(CompletableFuture<T> result, AtomicInteger state, McpRequestRegistry.Cancellation cancellation) {
        // The deadline only limits the wait for the work to start; once the work has started, the
        // loop keeps polling until it ends.
        long deadline = System.nanoTime() + admissionTimeout.toNanos();
        boolean interrupted = false;
        try {
            while (true) {
                try {
                    return result.get(POLL_NANOS, TimeUnit.NANOSECONDS);
                } catch (TimeoutException stillRunning) {
                    // Only work that has not started can be given up; the UI task then skips it
                    // and frees its lane slot.
                    boolean giveUp = cancellation.cancelled() || System.nanoTime() - deadline >= 0;
                    // The compare-and-set fails once the UI task has started, and the wait then
                    // goes on; e.g. with a 5 s admission timeout, a task started at 4 s that runs
                    // 10 s is waited for in full.
                    if (giveUp && state.compareAndSet(QUEUED, ABANDONED)) {
                        throw new CancellationException("UI work was not started");
                    }
                } catch (InterruptedException interrupt) {
                    // An interrupt after the work has started does not end the wait; the interrupt
                    // flag is restored in finally once the result is in.
                    interrupted = true;
                    if (state.compareAndSet(QUEUED, ABANDONED)) {
                        throw new CancellationException("Interrupted before the UI work started");
                    }
                } catch (ExecutionException failed) {
                    var cause = failed.getCause();
                    // The work's own exception is unwrapped so callers see what it threw; any
                    // other throwable is wrapped.
                    if (cause instanceof RuntimeException runtime) {
                        throw runtime;
                    }
                    if (cause instanceof Error error) {
                        throw error;
                    }
                    throw new IllegalStateException(cause);
                }
            }
        } finally {
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
