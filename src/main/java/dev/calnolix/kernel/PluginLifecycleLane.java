/*
 * Callers submit work and later await it with a deadline and an optional lease. submit reserves a
 * slot in the inFlight counter and starts a fresh daemon thread. When the thread leaves the work,
 * it frees the slot and completes workerDone. await maps the result future to an AwaitResult:
 * success, the work's own exception, rejection, or a timeout. On a timeout, await first tries to
 * expire the lease and yields to the result only if the worker had already committed. The
 * thread-local WORKER flag lets the SDK guard tell lifecycle work apart from plugin threads.
 */
package dev.calnolix.kernel;

import dev.calnolix.runtime.exec.RuntimeThreads;

import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs plugin and shell lifecycle work (load, close, retained cleanup) on dedicated daemon workers,
 * each invocation on its own thread, so one plugin that never returns cannot hold up the others.
 * A worker that overruns its deadline cannot be stopped; it keeps one of the lane's slots until it
 * exits, and once every slot is held, or after {@link #close()}, new work is rejected.
 */
final class PluginLifecycleLane implements AutoCloseable {
    /** How one awaited invocation ended. */
    enum Outcome { SUCCEEDED, FAILED, REJECTED, TIMED_OUT }

    /**
     * One submitted piece of lifecycle work. workerDone completes when the worker thread has left
     * the work, whatever its outcome; a rejected invocation has it completed from the start.
     */
    static final class Invocation<T> {
        final CompletableFuture<Void> workerDone = new CompletableFuture<>();
        private final CompletableFuture<T> result = new CompletableFuture<>();
        private final boolean rejected;

        private Invocation(boolean rejected) {
            this.rejected = rejected;
            if (rejected) {
                workerDone.complete(null);
            }
        }
    }

    /** The outcome of one await; value is set only on success and failure only on failure. */
    static final class AwaitResult<T> {
        final Outcome outcome;
        final T value;
        final Throwable failure;

        private AwaitResult(Outcome outcome, T value, Throwable failure) {
            this.outcome = outcome;
            this.value = value;
            this.failure = failure;
        }
    }

    /** Marks the lane's own worker threads. */
    private static final ThreadLocal<Boolean> WORKER = ThreadLocal.withInitial(() -> Boolean.FALSE);

    private final PluginLifecyclePolicy policy;
    /**
     * Counts live workers. reserveSlot raises it before a thread starts; it drops when the thread
     * ends or fails to start, so an overrunning worker holds its slot for as long as it runs.
     */
    private final AtomicInteger inFlight = new AtomicInteger();
    private volatile boolean closed;

    PluginLifecycleLane(PluginLifecyclePolicy policy) {
        this.policy = Objects.requireNonNull(policy, "policy");
    }

    /**
     * Starts the work on a new worker, or returns an already rejected invocation when the lane is
     * closed or every slot is held by a running worker.
     */
    <T> Invocation<T> submit(String id, String operation, Callable<T> work) {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(operation, "operation");
        Objects.requireNonNull(work, "work");
        // A closed or full lane yields a rejected invocation rather than an exception, and await
        // reports it as REJECTED without waiting.
        if (closed || !reserveSlot()) {
            return new Invocation<>(true);
        }
        Invocation<T> invocation = new Invocation<>(false);
        // The thread name is the runtime prefix, then -lifecycle-, the sanitized id and the
        // operation, so a stuck worker can be told apart in a thread dump.
        Thread worker = RuntimeThreads.daemonThreadsWithFixedName(
                RuntimeThreads.THREAD_NAME_PREFIX + "-lifecycle-"
                        + RuntimeThreads.sanitizeNameFragment(id) + "-" + operation)
                .newThread(() -> {
                    // Set inside the new thread, so onWorker() is true for code run by this work
                    // and false on plugin threads.
                    WORKER.set(Boolean.TRUE);
                    try {
                        invocation.result.complete(work.call());
                    } catch (Throwable failure) {
                        invocation.result.completeExceptionally(failure);
                    } finally {
                        // The slot is freed before workerDone completes, so code reacting to
                        // workerDone, such as a retention pass, already finds the slot free.
                        inFlight.decrementAndGet();
                        invocation.workerDone.complete(null);
                    }
                });
        try {
            worker.start();
        } catch (RuntimeException | Error failure) {
            // The thread never ran, so its slot is given back here.
            inFlight.decrementAndGet();
            invocation.workerDone.complete(null);
            // The prepared invocation is dropped and a rejected one returned, so the caller gets
            // REJECTED instead of waiting on a result nobody will set.
            return new Invocation<>(true);
        }
        return invocation;
    }

    /**
     * Waits up to timeout for the invocation. When the deadline passes first, the lease is
     * expired so the worker cannot commit any more; if the worker committed before that, the
     * commit wins and this waits for the result it is about to return. A null lease means the
     * work has no commit point and simply times out.
     */
    <T> AwaitResult<T> await(Invocation<T> invocation, Duration timeout, PluginLifecycleLease lease) {
        Objects.requireNonNull(invocation, "invocation");
        Objects.requireNonNull(timeout, "timeout");
        if (invocation.rejected) {
            return new AwaitResult<>(Outcome.REJECTED, null, null);
        }
        try {
            // A negative timeout is clamped to zero, so get times out at once unless the result is
            // already there.
            return completed(invocation.result.get(Math.max(0L, timeout.toNanos()), TimeUnit.NANOSECONDS));
        } catch (ExecutionException failure) {
            return failed(failure.getCause());
        } catch (TimeoutException expired) {
            return afterDeadline(invocation, lease, false);
        } catch (InterruptedException interrupted) {
            // An interrupt is handled like a passed deadline; afterDeadline restores the interrupt
            // flag.
            return afterDeadline(invocation, lease, true);
        }
    }

    private <T> AwaitResult<T> afterDeadline(
            Invocation<T> invocation, PluginLifecycleLease lease, boolean interrupted) {
        try {
            // With no lease, this is a plain timeout. Otherwise expire() runs first: a true
            // return, or a lease left uncommitted, gives TIMED_OUT. Only a worker that committed
            // before the expiry reaches the wait below.
            if (lease == null || lease.expire() || !lease.isCommitted()) {
                return new AwaitResult<>(Outcome.TIMED_OUT, null, null);
            }
            // Committed just before the deadline: the generation is live, so its result counts.
            while (true) {
                try {
                    return completed(invocation.result.get());
                } catch (ExecutionException failure) {
                    return failed(failure.getCause());
                } catch (InterruptedException again) {
                    // An interrupt here is remembered and the wait retried, because giving up
                    // would lose a live generation's result; finally sets the flag again.
                    interrupted = true;
                }
            }
        } finally {
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Whether the calling thread is one of the lanes' workers, running a load, close or cleanup. */
    static boolean onWorker() {
        return WORKER.get();
    }

    /** Rejects all later submissions; running workers go on to their end. */
    @Override
    public void close() {
        closed = true;
    }

    private boolean reserveSlot() {
        // A compare-and-set loop, so two concurrent submits can never both take the last slot.
        // With capacity 32 and 32 workers alive, every submit is rejected until one exits.
        while (true) {
            int current = inFlight.get();
            if (current >= policy.laneCapacity()) {
                return false;
            }
            if (inFlight.compareAndSet(current, current + 1)) {
                return true;
            }
        }
    }

    private static <T> AwaitResult<T> completed(T value) {
        return new AwaitResult<>(Outcome.SUCCEEDED, value, null);
    }

    private static <T> AwaitResult<T> failed(Throwable failure) {
        return new AwaitResult<>(Outcome.FAILED, null, failure);
    }
}
