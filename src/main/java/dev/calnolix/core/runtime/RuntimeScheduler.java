/*
 * Admits work by asking the policy for a budget and then handing the work to the lane of the
 * task's plugin id in the registry. Lightweight and heavy budgets both go through the lane; the
 * heavy flag picks the shared heavy executor. Refusals raised here, before a lane is involved, are
 * sent to the diagnostic sink. Timers live on a separate executor, and when one fires it only
 * resubmits its action as TIMER_TASK, so the timer thread never runs user code. close sets the
 * closed flag before it tears anything down, so racing submissions see the flag and are refused as
 * unavailable.
 */
package dev.calnolix.core.runtime;

import dev.calnolix.core.diagnostics.PluginWorkBudgetEvent;
import dev.calnolix.core.runtime.contract.PluginTask;
import dev.calnolix.core.runtime.contract.RuntimeCancellationToken;
import dev.calnolix.core.runtime.work.FatalErrors;
import dev.calnolix.core.runtime.work.PluginWorkExecutorRegistry;
import dev.calnolix.core.runtime.work.PluginWorkStatus;
import dev.calnolix.core.runtime.work.PluginWorkSubmission;
import dev.calnolix.runtime.exec.RuntimeThreads;
import dev.calnolix.sdk.plugin.WorkBudget;

import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * The runtime's work scheduler. Every submission is classified by the {@link WorkBudgetPolicy}
 * and then admitted to its owner's lane in the {@link PluginWorkExecutorRegistry}: lightweight
 * work (event delivery, UI callbacks, timers) runs on the owner's serial lane, heavy work on the
 * shared heavy lane. Timers are armed on one timer thread and, when they fire, run as core-owned
 * lightweight work, so a slow action never delays another timer.
 */
public final class RuntimeScheduler implements AutoCloseable {

    /** The owner id of the runtime's own work. */
    public static final String CORE_OWNER = "calnolix.core";

    /**
     * The type "runtime.*" makes the default policy classify this task as lightweight, and the
     * CORE_OWNER id routes every fired timer to the single core lane.
     */
    private static final PluginTask TIMER_TASK = new PluginTask("runtime.timer", CORE_OWNER, "timer", "none");

    private final WorkBudgetPolicy policy;
    private final PluginWorkExecutorRegistry executors;
    private final Consumer<PluginWorkBudgetEvent> diagnostics;
    private final ScheduledThreadPoolExecutor timer;
    /**
     * This flag is volatile so that schedule and admit on any thread see close without a lock.
     */
    private volatile boolean closed;

    public RuntimeScheduler(WorkBudgetPolicy policy, PluginWorkExecutorRegistry executors,
            Consumer<PluginWorkBudgetEvent> diagnostics) {
        this.policy = Objects.requireNonNull(policy, "policy");
        this.executors = Objects.requireNonNull(executors, "executors");
        this.diagnostics = Objects.requireNonNull(diagnostics, "diagnostics");
        // A single timer thread is enough because each firing only checks a token and submits.
        this.timer = RuntimeThreads.serialTimer(
                RuntimeThreads.daemonThreads(RuntimeThreads.THREAD_NAME_PREFIX + "-runtime-timer"));
    }

    /** The per-plugin lanes, for owners that open and end their generation's lane. */
    public PluginWorkExecutorRegistry executors() {
        return executors;
    }

    /**
     * Submits one drain of an event owner's mailbox. Event delivery must be lightweight: a policy
     * that classifies it otherwise refuses it.
     */
    public PluginWorkSubmission submitEventDelivery(PluginTask task, RuntimeCancellationToken token, Runnable delivery) {
        Objects.requireNonNull(task, "task");
        WorkBudget budget = policy.classify(task);
        if (budget != WorkBudget.LIGHTWEIGHT) {
            // For event delivery, SIDECAR reports RUNTIME_UNAVAILABLE like submit does, while
            // HEAVY is refused as POLICY_REJECTED instead of being run on the heavy lane.
            return refuse(task, budget == WorkBudget.SIDECAR
                    ? PluginWorkStatus.RUNTIME_UNAVAILABLE : PluginWorkStatus.POLICY_REJECTED);
        }
        return admit(task, token, delivery, false);
    }

    /** Submits plugin or runtime work under its work budget. */
    public PluginWorkSubmission submit(PluginTask task, RuntimeCancellationToken token, Runnable work) {
        Objects.requireNonNull(task, "task");
        // The switch covers every WorkBudget constant, so adding a budget makes this stop
        // compiling until it is handled.
        return switch (policy.classify(task)) {
            case LIGHTWEIGHT -> admit(task, token, work, false);
            case HEAVY -> admit(task, token, work, true);
            case SIDECAR -> refuse(task, PluginWorkStatus.RUNTIME_UNAVAILABLE);
            case REJECTED -> refuse(task, PluginWorkStatus.POLICY_REJECTED);
        };
    }

    /** Submits work that nobody cancels; returns whether it was admitted. */
    public boolean dispatch(PluginTask task, Runnable work) {
        // The fresh token is held by nobody, so this work can never be cancelled.
        return submit(task, new RuntimeCancellationToken(), work).accepted();
    }

    /**
     * Arms a one-shot timer. When it fires the action runs as core-owned lightweight work; a
     * failure of the action is reported to the diagnostic sink and does not affect other timers.
     *
     * @param delay non-negative delay
     * @return the armed timer, or a refusal once the scheduler is closed
     */
    public RuntimeTimerSubmission schedule(Duration delay, Runnable action) {
        Objects.requireNonNull(delay, "delay");
        Objects.requireNonNull(action, "action");
        // The negative-delay check comes before the closed check, so a negative delay throws even
        // after close.
        if (delay.isNegative()) {
            throw new IllegalArgumentException("delay must not be negative: " + delay);
        }
        if (closed) {
            return RuntimeTimerSubmission.rejected(PluginWorkStatus.RUNTIME_UNAVAILABLE);
        }
        RuntimeCancellationToken token = new RuntimeCancellationToken();
        ScheduledFuture<?> pending;
        try {
            // The lambda checks the token again when it fires, because a cancel may arrive after
            // the timer is armed but before it runs.
            pending = timer.schedule(() -> {
                if (!token.isCancellationRequested()) {
                    // The policy classifies the timer task at every firing, and a refused
                    // submission is reported by refuse or by the lane.
                    submit(TIMER_TASK, token, action);
                }
            }, delay.toNanos(), TimeUnit.NANOSECONDS);
        } catch (RejectedExecutionException shutDown) {
            return RuntimeTimerSubmission.rejected(PluginWorkStatus.RUNTIME_UNAVAILABLE);
        }
        return RuntimeTimerSubmission.accepted(new RuntimeTimerHandle(pending, token));
    }

    public boolean isClosed() {
        return closed;
    }

    /** Stops the timer thread and every lane; pending timers never fire. */
    @Override
    public void close() {
        closed = true;
        // shutdownNow discards timers that have not fired yet, so their actions are never
        // submitted.
        timer.shutdownNow();
        // Lanes are ended after the timer is stopped, so no late firing finds a live lane.
        executors.close();
    }

    private PluginWorkSubmission admit(PluginTask task, RuntimeCancellationToken token, Runnable work, boolean heavy) {
        Objects.requireNonNull(token, "token");
        Objects.requireNonNull(work, "work");
        // When closed, the registry is skipped; lane itself also returns null once the registry is
        // closed, and both cases map to RUNTIME_UNAVAILABLE.
        PluginWorkExecutorRegistry.Lane lane = closed ? null : executors.lane(task.pluginId());
        if (lane == null) {
            return refuse(task, PluginWorkStatus.RUNTIME_UNAVAILABLE);
        }
        return lane.submit(task, token, work, heavy);
    }

    private PluginWorkSubmission refuse(PluginTask task, PluginWorkStatus status) {
        try {
            // String.valueOf guards against a task with a null plugin id, which can reach this
            // point because the default policy rejects it instead of throwing.
            diagnostics.accept(new PluginWorkBudgetEvent(String.valueOf(task.pluginId()),
                    task.taskType() + "/" + task.payloadDescription(),
                    PluginWorkBudgetEvent.Phase.ADMISSION, status, null));
        } catch (Throwable sinkFailure) {
            // A sink failure that is not fatal is swallowed, so the caller still receives the
            // refusal.
            FatalErrors.rethrowIfFatal(sinkFailure);
        }
        return PluginWorkSubmission.rejected(status);
    }
}
