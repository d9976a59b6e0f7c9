/*
 * Moves work onto the EDT in three ways. call blocks for a result through a Handoff, post always
 * queues, and runEventually runs inline when already on the EDT. A Handoff goes PENDING, RUNNING,
 * DONE when the EDT takes it, or PENDING, WITHDRAWN when the waiting caller gives up. Both sides
 * change the state under the Handoff's monitor, so exactly one of them wins, and a withdrawn
 * task's run returns without touching the task. Two thread-locals hold per-thread state: the
 * default accept bound that scopes install, and the counters behind threadContention.
 */
package dev.calnolix.ui.host;

import dev.calnolix.core.runtime.work.FatalErrors;
import dev.calnolix.runtime.log.RuntimeDiagnostics;

import java.awt.EventQueue;
import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/// Runs work on the Swing event dispatch thread (EDT) under a label that names it in diagnostics.
///
/// `call` runs inline on the EDT and otherwise queues the task and waits for its result. The wait
/// has two parts: until the EDT accepts (starts) the task, and until the task ends. Only the first
/// part is bounded, by an explicit bound or by the calling thread's default accept timeout
/// ([#defaultAcceptTimeoutScope]); a task still queued when the bound passes or the caller is
/// interrupted is withdrawn, never runs, and [EdtDispatchException] is thrown. A task that started
/// is always awaited to its end. `post` and `runEventually` never wait; their failures are reported
/// to [RuntimeDiagnostics] instead of reaching the EDT's uncaught-exception handler.
public final class EdtDispatch {
    /**
     * Diagnostics category for failures of posted and eventually run tasks.
     */
    private static final String DIAGNOSTIC = "ui.edt";

    /** The calling thread's default accept bound; null waits without bound. */
    private static final ThreadLocal<Duration> ACCEPT_TIMEOUT = new ThreadLocal<>();
    /** Per thread: waited calls and the total milliseconds they waited. */
    private static final ThreadLocal<long[]> CONTENTION = ThreadLocal.withInitial(() -> new long[2]);

    private EdtDispatch() {
    }

    /**
     * How much one thread has waited for the EDT so far: the number of calls that had to hop to the
     * EDT and the milliseconds spent waiting for them. Two snapshots subtracted give the contention
     * of the work between them.
     */
    public record Contention(long calls, long waitMillis) {
    }

    /** Restores the previous default accept timeout of the thread that opened it. */
    public interface Scope extends AutoCloseable {
        @Override
        void close();
    }

    /**
     * Runs the task on the EDT and returns its result, bounded by the calling thread's default
     * accept timeout. A runtime exception or error of the task is rethrown unchanged.
     */
    public static <T> T call(String label, Supplier<T> task) {
        // With no scope open, the thread-local is null and the accept wait is unbounded.
        return call(label, ACCEPT_TIMEOUT.get(), task);
    }

    /**
     * Runs the task on the EDT and returns its result. The EDT must start the task within
     * acceptTimeout (null for no bound); otherwise the task is withdrawn and
     * {@link EdtDispatchException} is thrown.
     */
    public static <T> T call(String label, Duration acceptTimeout, Supplier<T> task) {
        Objects.requireNonNull(label, "label");
        Objects.requireNonNull(task, "task");
        // On the EDT the task runs inline, without a bound and without counting contention.
        // Queuing and then waiting here would block the EDT on itself.
        if (EventQueue.isDispatchThread()) {
            return task.get();
        }
        Handoff<T> handoff = new Handoff<>(task);
        long started = System.nanoTime();
        try {
            EventQueue.invokeLater(handoff);
            handoff.await(label, acceptTimeout);
        } finally {
            // This runs in finally, so timeouts and interruptions are counted too. The time spans
            // queuing and running: a task queued for 20 ms that runs 5 ms adds 25, truncated to
            // whole milliseconds.
            long[] contention = CONTENTION.get();
            contention[0]++;
            contention[1] += TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started);
        }
        // Reached only after await returned, when the state is DONE, so the value or failure is
        // final.
        return handoff.result();
    }

    /** Queues the task on the EDT without waiting, even when called on the EDT. */
    public static void post(String label, Runnable task) {
        Objects.requireNonNull(label, "label");
        Objects.requireNonNull(task, "task");
        // On the EDT too, the task is queued behind the current event instead of running inline.
        EventQueue.invokeLater(() -> runReported(label, task));
    }

    /**
     * Runs the task now when called on the EDT, and queues it otherwise. Meant for cleanup that
     * must happen on the EDT but need not be awaited.
     */
    public static void runEventually(String label, Runnable task) {
        Objects.requireNonNull(label, "label");
        Objects.requireNonNull(task, "task");
        if (EventQueue.isDispatchThread()) {
            runReported(label, task);
        } else {
            EventQueue.invokeLater(() -> runReported(label, task));
        }
    }

    /**
     * Bounds the accept wait of every {@link #call(String, Supplier)} made by this thread until the
     * returned scope closes. Scopes nest; closing one restores the bound that was in force before
     * it opened.
     */
    public static Scope defaultAcceptTimeoutScope(Duration acceptTimeout) {
        Objects.requireNonNull(acceptTimeout, "acceptTimeout");
        // Zero is allowed: the deadline is already past at the first check, so the call succeeds
        // only if the EDT accepted the task before await took the monitor.
        if (acceptTimeout.isNegative()) {
            throw new IllegalArgumentException("acceptTimeout must not be negative");
        }
        Thread owner = Thread.currentThread();
        // The previous bound is captured so close can put back exactly what this scope replaced.
        Duration previous = ACCEPT_TIMEOUT.get();
        ACCEPT_TIMEOUT.set(acceptTimeout);
        return new Scope() {
            // Only the owner thread ever sets this flag, so a plain field is enough. A repeated
            // close returns early.
            private boolean closed;

            @Override
            public void close() {
                // The bound is thread-local, so only the opening thread can restore it.
                if (closed || Thread.currentThread() != owner) {
                    return;
                }
                closed = true;
                if (previous == null) {
                    // remove is used instead of setting null, which leaves the thread with no
                    // bound and no stored entry.
                    ACCEPT_TIMEOUT.remove();
                } else {
                    ACCEPT_TIMEOUT.set(previous);
                }
            }
        };
    }

    /** The calling thread's EDT waits so far. */
    public static Contention threadContention() {
        long[] contention = CONTENTION.get();
        // The values are copied into an immutable record, so later calls do not change this
        // snapshot.
        return new Contention(contention[0], contention[1]);
    }

    private static void runReported(String label, Runnable task) {
        try {
            task.run();
        } catch (Throwable failure) {
            // Failures that FatalErrors deems fatal propagate. Every other failure is logged under
            // the task's label, and the EDT keeps running.
            FatalErrors.rethrowIfFatal(failure);
            RuntimeDiagnostics.error(DIAGNOSTIC, label + " failed on the EDT", failure);
        }
    }

    /** One queued call: PENDING until the EDT takes it or the caller withdraws it. */
    private static final class Handoff<T> implements Runnable {
        private enum State { PENDING, RUNNING, DONE, WITHDRAWN }

        private final Supplier<T> task;
        /**
         * state, value and failure are read and written only under this Handoff's monitor.
         */
        private State state = State.PENDING;
        private T value;
        private Throwable failure;

        private Handoff(Supplier<T> task) {
            this.task = task;
        }

        @Override
        public void run() {
            // Checking and claiming happen under one lock, so a task withdrawn by await is never
            // started.
            synchronized (this) {
                if (state != State.PENDING) {
                    return;
                }
                state = State.RUNNING;
            }
            T result = null;
            Throwable thrown = null;
            // The task runs outside the monitor, so the waiter can still take the lock and see
            // RUNNING while it runs.
            try {
                result = task.get();
            } catch (Throwable taskFailure) {
                thrown = taskFailure;
            }
            synchronized (this) {
                value = result;
                failure = thrown;
                state = State.DONE;
                notifyAll();
            }
        }

        private synchronized void await(String label, Duration acceptTimeout) {
            // The deadline is fixed once, so spurious wakeups do not extend the bound. With a 100
            // ms bound and a wakeup at 40 ms, the next wait is about 60 ms.
            long deadline = acceptTimeout == null ? 0L : System.nanoTime() + acceptTimeout.toNanos();
            boolean interrupted = false;
            try {
                // The loop re-checks the state after every wakeup, spurious ones included.
                while (state == State.PENDING) {
                    try {
                        if (acceptTimeout == null) {
                            wait();
                        } else {
                            long remaining = deadline - System.nanoTime();
                            if (remaining <= 0) {
                                state = State.WITHDRAWN;
                                throw new EdtDispatchException(label, EdtDispatchException.Reason.TIMEOUT);
                            }
                            // timedWait releases the monitor, which lets run claim the task
                            // meanwhile.
                            TimeUnit.NANOSECONDS.timedWait(this, remaining);
                        }
                    } catch (InterruptedException interruption) {
                        interrupted = true;
                        // If the EDT claimed the task while this thread was interrupted, the wait
                        // goes on to its end and the interrupt is kept for later.
                        if (state == State.PENDING) {
                            state = State.WITHDRAWN;
                            throw new EdtDispatchException(label, EdtDispatchException.Reason.INTERRUPTED);
                        }
                    }
                }
                // Accepted: the task runs to its end whatever happens to the caller meanwhile.
                while (state != State.DONE) {
                    try {
                        wait();
                    } catch (InterruptedException interruption) {
                        interrupted = true;
                    }
                }
            } finally {
                if (interrupted) {
                    // wait clears the interrupt flag when it throws, so it is set again for the
                    // caller.
                    Thread.currentThread().interrupt();
                }
            }
        }

        private synchronized T result() {
            // Unchecked failures are rethrown as they are. A checked Throwable, which a Supplier
            // can only throw by bypassing the compiler's checks, is wrapped in an
            // IllegalStateException.
            if (failure instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (failure instanceof Error error) {
                throw error;
            }
            if (failure != null) {
                throw new IllegalStateException("EDT task failed", failure);
            }
            return value;
        }
    }
}
