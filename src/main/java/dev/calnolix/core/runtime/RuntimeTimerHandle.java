/*
 * Pairs the future of a scheduled timer with the token that its firing checks. Cancelling sets
 * both, which covers every stage: before firing, after handing off to the lane, and while waiting
 * in the lane's queue.
 */
package dev.calnolix.core.runtime;

import dev.calnolix.core.runtime.contract.RuntimeCancellationToken;

import java.util.Objects;
import java.util.concurrent.ScheduledFuture;

/** A pending one-shot timer; cancelling it before it fires keeps the action from running. */
public final class RuntimeTimerHandle {

    private final ScheduledFuture<?> pending;
    private final RuntimeCancellationToken token;

    RuntimeTimerHandle(ScheduledFuture<?> pending, RuntimeCancellationToken token) {
        this.pending = Objects.requireNonNull(pending, "pending");
        this.token = Objects.requireNonNull(token, "token");
    }

    /**
     * Cancels the timer. An action already handed to its lane but not started does not start; one
     * already running is not interrupted. Returns whether the timer had not fired yet.
     */
    public boolean cancel() {
        // The token is set first, so a timer that has already fired still finds cancellation when
        // the lambda or the lane run checks it.
        token.cancel();
        // With false, a firing already in progress is not interrupted, and the result is false
        // once the timer has fired or was already cancelled.
        return pending.cancel(false);
    }
}
