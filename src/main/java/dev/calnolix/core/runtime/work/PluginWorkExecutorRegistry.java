/*
 * Runs plugin work on per-plugin Lane objects and a shared heavy executor, and keeps failure and
 * overrun accounting per lane. The lanes map holds only the current lane of each plugin id. open
 * swaps in a new lane, and a lane's end removes the mapping only if that lane is still the current
 * one. Every run, light or heavy, goes through Lane.run, so cancellation, the ended check, the
 * circuit counters and diagnostics apply to heavy work too. Admission and enqueueing happen under
 * the lane's lock, and diagnostics are always sent outside it.
 */
package dev.calnolix.core.runtime.work;

import dev.calnolix.core.diagnostics.PluginWorkBudgetEvent;
import dev.calnolix.core.runtime.contract.PluginTask;
import dev.calnolix.core.runtime.contract.RuntimeCancellationToken;
import dev.calnolix.runtime.exec.RuntimeThreads;

import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Consumer;

/**
 * One bounded work lane per plugin, plus a shared lane for heavy work.
 *
 * <p>A plugin's lane has a fixed number of workers and a bounded queue: a full queue refuses work
 * as {@link PluginWorkStatus#REJECTED_BACKPRESSURE}. After {@link #CIRCUIT_FAILURE_THRESHOLD}
 * failed runs in a row the lane refuses work as {@link PluginWorkStatus#REJECTED_CIRCUIT_OPEN}
 * for {@link #CIRCUIT_OPEN_TIME}; the next run that succeeds closes the circuit again. A
 * lightweight run that takes at least the overrun budget is reported as
 * {@link PluginWorkStatus#TIMED_OUT}; it is not interrupted. Every refusal, failure and overrun
 * goes to the diagnostic sink.</p>
 *
 * <p>Each plugin generation opens its own lane, so ending an old generation never stops the work
 * of the new one. Work is kept by the lane it was admitted to: once that lane is released or
 * discarded, its queued runs are dropped.</p>
 */
public final class PluginWorkExecutorRegistry implements AutoCloseable {

    /** Failed runs in a row that open a lane's circuit. */
    public static final int CIRCUIT_FAILURE_THRESHOLD = 5;
    /** How long an open circuit refuses work. */
    public static final Duration CIRCUIT_OPEN_TIME = Duration.ofSeconds(30);

    /**
     * The overrun threshold is compared against the clock difference measured around each
     * lightweight run.
     */
    private final long overrunMillis;
    private final int workersPerPlugin;
    private final int queueCapacity;
    private final Consumer<PluginWorkBudgetEvent> diagnostics;
    private final Clock clock;
    /**
     * Only the current lane per plugin id is stored here; older generations keep running unmapped
     * until they are released.
     */
    private final ConcurrentHashMap<String, Lane> lanes = new ConcurrentHashMap<>();
    private final ThreadPoolExecutor heavyLane;
    /**
     * This is read by lane() and by each Lane's admission, so setting it in close refuses all new
     * work at once.
     */
    private volatile boolean closed;

    /**
     * @param overrunMillis lightweight runs at least this long are reported as overruns
     * @param workersPerPlugin workers of each plugin's lane
     * @param queueCapacity queued runs each plugin's lane holds; the heavy lane holds four times as many
     * @param diagnostics receives refusals, failures and overruns
     * @param clock measures run time and the open-circuit period
     */
    public PluginWorkExecutorRegistry(long overrunMillis, int workersPerPlugin, int queueCapacity,
            Consumer<PluginWorkBudgetEvent> diagnostics, Clock clock) {
        // These checks run before any field is assigned, so a rejected configuration never starts
        // the heavy executor.
        if (overrunMillis <= 0L) {
            throw new IllegalArgumentException("overrunMillis must be positive: " + overrunMillis);
        }
        if (workersPerPlugin < 1 || queueCapacity < 1) {
            throw new IllegalArgumentException("workers and queue capacity must be positive");
        }
        this.overrunMillis = overrunMillis;
        this.workersPerPlugin = workersPerPlugin;
        this.queueCapacity = queueCapacity;
        this.diagnostics = Objects.requireNonNull(diagnostics, "diagnostics");
        this.clock = Objects.requireNonNull(clock, "clock");
        // The heavy lane is sized as half the processors with a minimum of one, and queues four
        // times the lane capacity; for example, 8 processors and a capacity of 64 give 4 workers
        // and 256 queued runs.
        this.heavyLane = RuntimeThreads.fixedLane(
                Math.max(1, Runtime.getRuntime().availableProcessors() / 2),
                queueCapacity * 4,
                RuntimeThreads.daemonThreads(RuntimeThreads.THREAD_NAME_PREFIX + "-plugin-heavy"));
    }

    /** The plugin's current lane, opened on first use; null once the registry is closed. */
    public Lane lane(String pluginId) {
        Objects.requireNonNull(pluginId, "pluginId");
        if (closed) {
            return null;
        }
        // computeIfAbsent creates at most one lane per id under concurrent callers. After a lane
        // ends and removes itself, the next call creates a fresh one.
        return lanes.computeIfAbsent(pluginId, Lane::new);
    }

    /**
     * Opens a fresh lane for a new generation of the plugin and makes it current. A previous lane
     * keeps running for its own generation until that generation releases it.
     */
    public Lane open(String pluginId) {
        Objects.requireNonNull(pluginId, "pluginId");
        if (closed) {
            throw new IllegalStateException("plugin work executors are closed");
        }
        Lane lane = new Lane(pluginId);
        // put replaces the old lane without ending it; the old lane's later remove(pluginId, this)
        // leaves this new lane in place.
        lanes.put(pluginId, lane);
        return lane;
    }

    /** Discards every lane and stops the heavy lane. */
    @Override
    public void close() {
        closed = true;
        // The snapshot is taken before discarding, because each discard removes its lane from the
        // map during the loop.
        List<Lane> open = new ArrayList<>(lanes.values());
        open.forEach(Lane::discard);
        // shutdownNow drops queued heavy runs and interrupts running ones for every plugin.
        heavyLane.shutdownNow();
    }

    /**
     * A sink failure that is not fatal is swallowed, so a broken sink cannot fail a run or an
     * admission.
     */
    private void report(PluginTask task, PluginWorkBudgetEvent.Phase phase, PluginWorkStatus decision, Throwable failure) {
        try {
            diagnostics.accept(new PluginWorkBudgetEvent(task.pluginId(), taskId(task), phase, decision, failure));
        } catch (Throwable sinkFailure) {
            FatalErrors.rethrowIfFatal(sinkFailure);
        }
    }

    private static String taskId(PluginTask task) {
        return task.taskType() + "/" + task.payloadDescription();
    }

    /** One plugin generation's lane. */
    public final class Lane {
        private final String pluginId;
        private final Object lock = new Object();
        /**
         * The executor is created lazily under lock, so a lane that only ever takes heavy work
         * never starts threads of its own.
         */
        private ThreadPoolExecutor executor;
        private boolean claimed;
        /**
         * This is volatile because run reads it on worker threads without taking the lock.
         */
        private volatile boolean ended;
        /**
         * This counter and circuitOpenUntilMillis are only read and written under the lock.
         */
        private int consecutiveFailures;
        /**
         * The deadline starts at Long.MIN_VALUE, so the clock comparison never holds before the
         * first opening.
         */
        private long circuitOpenUntilMillis = Long.MIN_VALUE;

        private Lane(String pluginId) {
            this.pluginId = pluginId;
        }

        public String pluginId() {
            return pluginId;
        }

        /**
         * Admits one run. {@code heavy} work runs on the shared heavy lane, everything else on this
         * lane. A run whose token is cancelled before it starts never starts.
         */
        public PluginWorkSubmission submit(PluginTask task, RuntimeCancellationToken token, Runnable work, boolean heavy) {
            Objects.requireNonNull(task, "task");
            Objects.requireNonNull(token, "token");
            Objects.requireNonNull(work, "work");
            PluginWorkStatus refusal;
            // The admission check and the enqueue share the lock, so a claim or an end cannot slip
            // in between them and admit work into an ended lane.
            synchronized (lock) {
                refusal = admission();
                if (refusal == null) {
                    // Heavy runs go to the shared executor but still call this lane's run, so
                    // their failures count toward this plugin's circuit.
                    try {
                        (heavy ? heavyLane : executor()).execute(() -> run(task, token, work, heavy));
                    } catch (RejectedExecutionException full) {
                        // The executor rejects both when it is full and when it is shut down; the
                        // flags tell the two apart, so an ended lane reports RUNTIME_UNAVAILABLE,
                        // not backpressure.
                        refusal = closed || ended
                                ? PluginWorkStatus.RUNTIME_UNAVAILABLE
                                : PluginWorkStatus.REJECTED_BACKPRESSURE;
                    }
                }
            }
            // The refusal is reported after the lock is released, so a slow sink never blocks
            // other submitters.
            if (refusal != null) {
                report(task, PluginWorkBudgetEvent.Phase.ADMISSION, refusal, null);
                return PluginWorkSubmission.rejected(refusal);
            }
            return PluginWorkSubmission.admitted();
        }

        /** Refuses new work from now on; queued and running work goes on. Repeated calls do nothing. */
        public void claim() {
            synchronized (lock) {
                claimed = true;
            }
        }

        /**
         * Ends the lane: new work is refused, queued runs are dropped, and a running one may finish.
         */
        public void release() {
            // shutdown still lets queued tasks start, but run returns at once because ended is
            // set, so they are dropped in effect.
            end().ifPresent(ThreadPoolExecutor::shutdown);
        }

        /** Ends the lane like {@link #release()} and also interrupts a running run. */
        public void discard() {
            // Queued tasks are discarded and running workers are interrupted; work that ignores
            // interruption still runs to its end.
            end().ifPresent(ThreadPoolExecutor::shutdownNow);
        }

        private java.util.Optional<ThreadPoolExecutor> end() {
            ThreadPoolExecutor current;
            synchronized (lock) {
                // claimed is set as well, so admission refuses immediately, without waiting for
                // the executor to reject.
                claimed = true;
                ended = true;
                current = executor;
            }
            // The two-argument remove only unmaps this lane, so ending an old generation after
            // open() leaves the new lane current.
            lanes.remove(pluginId, this);
            // The executor is empty when this lane never took lightweight work, and then there is
            // nothing to shut down.
            return java.util.Optional.ofNullable(current);
        }

        /** Null when the run may be admitted, otherwise why not. Called under the lock. */
        private PluginWorkStatus admission() {
            if (closed || claimed) {
                return PluginWorkStatus.RUNTIME_UNAVAILABLE;
            }
            // The circuit refuses only while the deadline is in the future. For example, if the
            // fifth failure is at 1000 ms, the deadline is 31000 ms, so a submission at 20000 ms
            // is refused and one at 31000 ms is admitted as a trial.
            if (consecutiveFailures >= CIRCUIT_FAILURE_THRESHOLD && clock.millis() < circuitOpenUntilMillis) {
                return PluginWorkStatus.REJECTED_CIRCUIT_OPEN;
            }
            return null;
        }

        private ThreadPoolExecutor executor() {
            if (executor == null) {
                // Threads are named from the sanitized plugin id, and the lane is sized by the
                // registry's per-plugin settings.
                executor = RuntimeThreads.fixedLane(workersPerPlugin, queueCapacity,
                        new PluginWorkThreadFactory(RuntimeThreads.sanitizeNameFragment(pluginId)));
            }
            return executor;
        }

        private void run(PluginTask task, RuntimeCancellationToken token, Runnable work, boolean heavy) {
            // Runs that were queued before the lane ended, or whose token was cancelled while they
            // waited, return here without counting as a success or a failure.
            if (ended || token.isCancellationRequested()) {
                return;
            }
            long startedMillis = clock.millis();
            try {
                work.run();
                synchronized (lock) {
                    // Any success resets the count to zero, which closes an open circuit at its
                    // next admission check.
                    consecutiveFailures = 0;
                }
            } catch (Throwable failure) {
                // Fatal errors propagate before any counting or reporting; only the overrun check
                // in finally still runs.
                FatalErrors.rethrowIfFatal(failure);
                report(task, PluginWorkBudgetEvent.Phase.EXECUTION, PluginWorkStatus.FAILED, failure);
                boolean opened;
                synchronized (lock) {
                    consecutiveFailures++;
                    // The circuit opens on exactly the fifth failure in a row, or reopens on a
                    // later failure once the deadline has passed. For example, if the trial at
                    // 31000 ms fails, the count of 6 reopens it until 61000 ms. A failure while
                    // the circuit is still open, from a run queued earlier, does not extend the
                    // deadline.
                    opened = consecutiveFailures == CIRCUIT_FAILURE_THRESHOLD
                            || (consecutiveFailures > CIRCUIT_FAILURE_THRESHOLD && clock.millis() >= circuitOpenUntilMillis);
                    if (opened) {
                        circuitOpenUntilMillis = clock.millis() + CIRCUIT_OPEN_TIME.toMillis();
                    }
                }
                if (opened) {
                    // The opening is reported only once per transition, and outside the lock.
                    report(task, PluginWorkBudgetEvent.Phase.EXECUTION, PluginWorkStatus.REJECTED_CIRCUIT_OPEN, failure);
                }
            } finally {
                // This sits in finally, so failed lightweight runs are checked for overrun too.
                // With an overrun of 50 ms, a run of exactly 50 ms is reported; heavy runs are
                // never checked.
                if (!heavy && clock.millis() - startedMillis >= overrunMillis) {
                    report(task, PluginWorkBudgetEvent.Phase.EXECUTION, PluginWorkStatus.TIMED_OUT, null);
                }
            }
        }
    }
}
