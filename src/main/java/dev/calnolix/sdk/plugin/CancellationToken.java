/*
 * Declares a cancellation signal that work can poll, or check with a call that may throw
 * TaskCanceledException.
 */
package dev.calnolix.sdk.plugin;

/** Cooperative cancellation signal. */
public interface CancellationToken {
    boolean isCancellationRequested();
    void checkCanceled() throws TaskCanceledException;
}
