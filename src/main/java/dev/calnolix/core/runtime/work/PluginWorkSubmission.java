package dev.calnolix.core.runtime.work;

import dev.calnolix.core.runtime.contract.RuntimeCancellationToken;

import java.util.Objects;
import java.util.Optional;

/** The outcome of handing work to the scheduler: accepted with a way to cancel it, or refused. */
public final class PluginWorkSubmission {

    private final PluginWorkStatus rejection;
    private final RuntimeCancellationToken token;

    private PluginWorkSubmission(PluginWorkStatus rejection, RuntimeCancellationToken token) {
        this.rejection = rejection;
        this.token = token;
    }

    static PluginWorkSubmission accepted(RuntimeCancellationToken token) {
        return new PluginWorkSubmission(null, Objects.requireNonNull(token, "token"));
    }

    /** A refusal; {@code status} names why and is never {@link PluginWorkStatus#SUCCEEDED}. */
    public static PluginWorkSubmission rejected(PluginWorkStatus status) {
        if (Objects.requireNonNull(status, "status") == PluginWorkStatus.SUCCEEDED) {
            throw new IllegalArgumentException("a rejection needs a failure status");
        }
        return new PluginWorkSubmission(status, null);
    }

    public boolean accepted() {
        return rejection == null;
    }

    /** Why the work was refused; empty when it was accepted. */
    public Optional<PluginWorkStatus> rejection() {
        return Optional.ofNullable(rejection);
    }

    /**
     * Cancels accepted work: a run that has not started never starts, and a running one sees its
     * token cancelled. It is not interrupted. Does nothing for a refusal.
     */
    public void cancel() {
        if (token != null) {
            token.cancel();
        }
    }
}
