package dev.calnolix.task;

import dev.calnolix.core.runtime.RuntimeScheduler;
import dev.calnolix.core.runtime.RuntimeTimerHandle;
import dev.calnolix.core.runtime.RuntimeTimerSubmission;
import dev.calnolix.core.runtime.UncheckedThrowableException;
import dev.calnolix.core.runtime.contract.PluginTask;
import dev.calnolix.core.runtime.contract.RuntimeCancellationToken;
import dev.calnolix.core.runtime.work.PluginWorkStatus;
import dev.calnolix.core.runtime.work.PluginWorkSubmission;
import dev.calnolix.failure.RuntimeFailure;
import dev.calnolix.failure.RuntimeFailureDomain;
import dev.calnolix.failure.RuntimeFailureSink;
import dev.calnolix.sdk.plugin.TaskCanceledException;
import dev.calnolix.sdk.task.FixedDelayTaskRequest;
import dev.calnolix.sdk.task.PluginTaskKind;
import dev.calnolix.sdk.task.PluginTaskPriority;
import dev.calnolix.sdk.task.PluginTaskRequest;
import dev.calnolix.sdk.task.PluginTaskScheduler;
import dev.calnolix.sdk.task.PluginTaskWork;
import dev.calnolix.sdk.task.TaskHandle;
import dev.calnolix.sdk.task.TaskId;
import dev.calnolix.sdk.task.TaskSubmission;

import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One plugin's task scheduler on the runtime's lanes. Compute tasks run as heavy work
 * ({@code plugin.long.<priority>}), refresh tasks as lightweight work on the plugin's own lane
 * ({@code plugin.short.<priority>}). A task id stays taken while its task is pending, running or,
 * for a repeating task, scheduled; a failing run is recorded in the {@link RuntimeFailureDomain#TASK}
 * domain. Closing the scheduler cancels every task.
 */
public final class RuntimePluginTaskScheduler implements PluginTaskScheduler, AutoCloseable {

    private final String pluginId;
    private final RuntimeScheduler scheduler;
    private final RuntimeFailureSink failures;
    private final Clock clock;
    private final Map<TaskId, Task> tasks = new ConcurrentHashMap<>();
    private volatile boolean closed;

    public RuntimePluginTaskScheduler(String pluginId, RuntimeScheduler scheduler, RuntimeFailureSink failures,
            Clock clock) {
        this.pluginId = Objects.requireNonNull(pluginId, "pluginId");
        this.scheduler = Objects.requireNonNull(scheduler, "scheduler");
        this.failures = RuntimeFailureSink.require(failures);
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    @Override
    public boolean isAvailable() {
        return !closed && !scheduler.isClosed();
    }

    @Override
    public TaskSubmission submit(PluginTaskRequest request) {
        Objects.requireNonNull(request, "request");
        Task task = new Task(request.id(), pluginTask(request.id(), request.kind(), request.priority()),
                request.work(), null);
        TaskSubmission.RejectionReason refused = reserve(task);
        if (refused == null) {
            refused = task.runOnce();
        }
        return refused == null ? TaskSubmission.accepted(task) : TaskSubmission.rejected(refused);
    }

    @Override
    public TaskSubmission scheduleWithFixedDelay(FixedDelayTaskRequest request) {
        Objects.requireNonNull(request, "request");
        Task task = new Task(request.id(), pluginTask(request.id(), request.kind(), request.priority()),
                request.work(), request.delay());
        TaskSubmission.RejectionReason refused = reserve(task);
        if (refused == null) {
            refused = task.arm(request.initialDelay());
        }
        return refused == null ? TaskSubmission.accepted(task) : TaskSubmission.rejected(refused);
    }

    /** Cancels every task; later submissions are refused as unavailable. */
    @Override
    public void close() {
        closed = true;
        List<Task> open = new ArrayList<>(tasks.values());
        open.forEach(Task::close);
    }

    private TaskSubmission.RejectionReason reserve(Task task) {
        if (!isAvailable()) {
            return TaskSubmission.RejectionReason.UNAVAILABLE;
        }
        return tasks.putIfAbsent(task.id, task) == null ? null : TaskSubmission.RejectionReason.DUPLICATE_ID;
    }

    private PluginTask pluginTask(TaskId id, PluginTaskKind kind, PluginTaskPriority priority) {
        String lane = kind == PluginTaskKind.COMPUTE ? "plugin.long." : "plugin.short.";
        return new PluginTask(lane + priority.name().toLowerCase(Locale.ROOT), pluginId, id.value(), "none");
    }

    private static TaskSubmission.RejectionReason reason(PluginWorkStatus status) {
        return switch (status) {
            case REJECTED_BACKPRESSURE -> TaskSubmission.RejectionReason.BACKPRESSURE;
            case REJECTED_CIRCUIT_OPEN -> TaskSubmission.RejectionReason.CIRCUIT_OPEN;
            case POLICY_REJECTED -> TaskSubmission.RejectionReason.POLICY;
            default -> TaskSubmission.RejectionReason.UNAVAILABLE;
        };
    }

    /** One submitted task and its handle. */
    private final class Task implements TaskHandle {
        private final TaskId id;
        private final PluginTask pluginTask;
        private final PluginTaskWork work;
        private final Duration delay;
        private final RuntimeCancellationToken token = new RuntimeCancellationToken();
        private volatile RuntimeTimerHandle timer;

        private Task(TaskId id, PluginTask pluginTask, PluginTaskWork work, Duration delay) {
            this.id = id;
            this.pluginTask = pluginTask;
            this.work = work;
            this.delay = delay;
        }

        /** Hands one run to the scheduler; null when admitted, else why not (the task then ends). */
        private TaskSubmission.RejectionReason runOnce() {
            PluginWorkSubmission submission = scheduler.submit(pluginTask, token, this::run);
            if (submission.accepted()) {
                return null;
            }
            close();
            return reason(submission.rejection().orElse(PluginWorkStatus.RUNTIME_UNAVAILABLE));
        }

        /** Arms the next run of a repeating task; null when armed, else why not (the task then ends). */
        private TaskSubmission.RejectionReason arm(Duration wait) {
            if (token.isCancellationRequested()) {
                return null;
            }
            RuntimeTimerSubmission armed = scheduler.schedule(wait, () -> {
                TaskSubmission.RejectionReason refused = runOnce();
                if (refused != null) {
                    failures.record(RuntimeFailureDomain.TASK, RuntimeFailure.of(pluginId, "task.schedule:" + id.value(),
                            new IllegalStateException("Repeating task refused: " + refused), clock.instant()));
                }
            });
            if (!armed.accepted()) {
                close();
                return reason(armed.rejection().orElse(PluginWorkStatus.RUNTIME_UNAVAILABLE));
            }
            timer = armed.handle();
            return null;
        }

        private void run() {
            try {
                work.run(token);
            } catch (TaskCanceledException canceled) {
                // The task saw its own cancellation; nothing to report.
            } catch (Exception failure) {
                failures.record(RuntimeFailureDomain.TASK,
                        RuntimeFailure.of(pluginId, "task.run:" + id.value(), failure, clock.instant()));
                throw failure instanceof RuntimeException runtime ? runtime : new UncheckedThrowableException(failure);
            } finally {
                if (delay == null) {
                    tasks.remove(id, this);
                } else {
                    // A failed run does not end a repeating task; the lane's circuit stops a
                    // task that keeps failing.
                    arm(delay);
                }
            }
        }

        @Override
        public void close() {
            token.cancel();
            RuntimeTimerHandle pending = timer;
            if (pending != null) {
                pending.cancel();
            }
            tasks.remove(id, this);
        }
    }
}
