/*
 * Represents the result of submitting work as one nullable rejection status, where null means
 * accepted. Every acceptance shares one constant instance, while each rejection is a new instance
 * whose status is checked to be a failure.
 */
package dev.calnolix.core.runtime.work;

import java.util.Objects;
import java.util.Optional;

/** The outcome of handing work to the scheduler: accepted, or refused with a reason. */
public final class PluginWorkSubmission {

    private static final PluginWorkSubmission ACCEPTED = new PluginWorkSubmission(null);

    private final PluginWorkStatus rejection;

    private PluginWorkSubmission(PluginWorkStatus rejection) {
        this.rejection = rejection;
    }

    /**
     * Package-private, so only code in this package can report an acceptance; callers outside it
     * can only build rejections.
     */
    static PluginWorkSubmission admitted() {
        return ACCEPTED;
    }

    /** A refusal; {@code status} names why and is never {@link PluginWorkStatus#SUCCEEDED}. */
    public static PluginWorkSubmission rejected(PluginWorkStatus status) {
        if (Objects.requireNonNull(status, "status") == PluginWorkStatus.SUCCEEDED) {
            throw new IllegalArgumentException("a rejection needs a failure status");
        }
        return new PluginWorkSubmission(status);
    }

    public boolean accepted() {
        return rejection == null;
    }

    /** Why the work was refused; empty when it was accepted. */
    public Optional<PluginWorkStatus> rejection() {
        return Optional.ofNullable(rejection);
    }
}
