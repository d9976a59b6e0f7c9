/*
 * Checked exception signalling that cancellation of a task was requested, so callers must catch it
 * or declare it; the no-arg form uses a fixed message.
 */
package dev.calnolix.sdk.plugin;

/**
 * Thrown by {@link CancellationToken#checkCanceled()} once cancellation was requested.
 */
public final class TaskCanceledException extends Exception {
    public TaskCanceledException() {
        super("Task was canceled");
    }

    /**
     * @param message detail message
     */
    public TaskCanceledException(final String message) {
        super(message);
    }
}
