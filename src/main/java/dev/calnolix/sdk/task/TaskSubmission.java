/*
 * Holds the outcome of handing a task to the scheduler. Exactly one of handle and rejection reason
 * is non-null, because the private constructor is reached only through accepted and rejected, each
 * of which refuses null. accepted() tests the handle, handle() throws when the task was rejected,
 * and rejectionReason() is empty when it was accepted.
 */
package dev.calnolix.sdk.task;

import java.util.Objects;
import java.util.Optional;

/**
 * Outcome of handing a task to the {@link PluginTaskScheduler}: a handle when accepted, a reason
 * when rejected.
 */
public final class TaskSubmission {
    private final TaskHandle handle;
    private final RejectionReason rejectionReason;

    private TaskSubmission(final TaskHandle handle, final RejectionReason rejectionReason) {
        this.handle = handle;
        this.rejectionReason = rejectionReason;
    }

    /**
     * @param handle handle of the accepted task
     * @return an accepted submission
     */
    public static TaskSubmission accepted(final TaskHandle handle) {
        // Refusing a null handle here means that whenever accepted() is true, handle() returns
        // without throwing.
        return new TaskSubmission(Objects.requireNonNull(handle, "handle"), null);
    }

    /**
     * @param reason why the task was refused
     * @return a rejected submission
     */
    public static TaskSubmission rejected(final RejectionReason reason) {
        // Requiring a reason means a rejected submission always says why, and the message in
        // handle() never prints null.
        return new TaskSubmission(null, Objects.requireNonNull(reason, "reason"));
    }

    /** @return whether the task was accepted */
    public boolean accepted() {
        return handle != null;
    }

    /**
     * @return handle of the accepted task
     * @throws IllegalStateException when the task was rejected
     */
    public TaskHandle handle() {
        if (handle == null) {
            // The message carries the reason, such as "Task was rejected: BACKPRESSURE", so a
            // caller that skipped accepted() still sees why.
            throw new IllegalStateException("Task was rejected: " + rejectionReason);
        }
        return handle;
    }

    /** @return why the task was rejected; empty when accepted */
    public Optional<RejectionReason> rejectionReason() {
        // ofNullable turns the null reason of an accepted submission into empty.
        return Optional.ofNullable(rejectionReason);
    }

    /** Why the scheduler refused a task. */
    public enum RejectionReason {
        /** The scheduler is not available in this runtime or is closed. */
        UNAVAILABLE,
        /** The plugin's queue is full. */
        BACKPRESSURE,
        /** Recent failures of this plugin's tasks opened the circuit. */
        CIRCUIT_OPEN,
        /** The work budget policy refused the task. */
        POLICY,
        /** A task with the same id is still scheduled. */
        DUPLICATE_ID
    }
}
