/*
 * Lets a plugin submit one-shot and fixed-delay tasks. Each call returns a TaskSubmission that
 * holds either a handle or a rejection reason, rather than throwing. unavailable returns a shared
 * enum singleton that reports itself unavailable and rejects every request, so code always has a
 * scheduler to call even where no tasks can run.
 */
package dev.calnolix.sdk.task;

import java.util.Objects;

/**
 * Runs plugin work off the UI thread, on lanes owned by the runtime. Tasks end with the plugin
 * generation that submitted them.
 */
public interface PluginTaskScheduler {
    /**
     * @param request one-shot task
     * @return acceptance with a handle, or the rejection reason
     */
    TaskSubmission submit(PluginTaskRequest request);

    /**
     * @param request repeating task
     * @return acceptance with a handle, or the rejection reason
     */
    TaskSubmission scheduleWithFixedDelay(FixedDelayTaskRequest request);

    /**
     * @return whether submissions can be accepted
     */
    default boolean isAvailable() {
        return true;
    }

    /**
     * @return scheduler that rejects every task
     */
    static PluginTaskScheduler unavailable() {
        return Unavailable.INSTANCE;
    }

    /**
     * Scheduler that rejects every task as {@link TaskSubmission.RejectionReason#UNAVAILABLE}.
     */
    enum Unavailable implements PluginTaskScheduler {
        /**
         * The single enum constant gives one shared instance that stays unique even across
         * serialization.
         */
        INSTANCE;

        @Override
        public boolean isAvailable() {
            return false;
        }

        @Override
        public TaskSubmission submit(final PluginTaskRequest request) {
            // A null request throws NullPointerException before the rejection is built, so null is
            // never quietly turned into a rejection.
            Objects.requireNonNull(request, "request");
            return TaskSubmission.rejected(TaskSubmission.RejectionReason.UNAVAILABLE);
        }

        @Override
        public TaskSubmission scheduleWithFixedDelay(final FixedDelayTaskRequest request) {
            Objects.requireNonNull(request, "request");
            return TaskSubmission.rejected(TaskSubmission.RejectionReason.UNAVAILABLE);
        }
    }
}
