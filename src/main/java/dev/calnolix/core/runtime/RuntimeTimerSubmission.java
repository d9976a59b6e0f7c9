/*
 * Holds either a timer handle or a refusal status, never both. Only this package's scheduler
 * creates instances, through the two factories.
 */
package dev.calnolix.core.runtime;

import dev.calnolix.core.runtime.work.PluginWorkStatus;

import java.util.Objects;
import java.util.Optional;

/** The outcome of arming a timer: a handle when accepted, a reason when refused. */
public final class RuntimeTimerSubmission {

    private final RuntimeTimerHandle handle;
    private final PluginWorkStatus rejection;

    /**
     * Exactly one of the two fields is non-null, because the factories null-check their argument
     * and pass null for the other.
     */
    private RuntimeTimerSubmission(RuntimeTimerHandle handle, PluginWorkStatus rejection) {
        this.handle = handle;
        this.rejection = rejection;
    }

    static RuntimeTimerSubmission accepted(RuntimeTimerHandle handle) {
        return new RuntimeTimerSubmission(Objects.requireNonNull(handle, "handle"), null);
    }

    static RuntimeTimerSubmission rejected(PluginWorkStatus reason) {
        return new RuntimeTimerSubmission(null, Objects.requireNonNull(reason, "reason"));
    }

    public boolean accepted() {
        // accepted relies on the invariant that handle is null exactly when a rejection is
        // present.
        return handle != null;
    }

    /** @throws IllegalStateException when the timer was refused */
    public RuntimeTimerHandle handle() {
        if (handle == null) {
            // The refusal status is included in the message, so a caller that skipped accepted()
            // sees the reason.
            throw new IllegalStateException("Timer was refused: " + rejection);
        }
        return handle;
    }

    public Optional<PluginWorkStatus> rejection() {
        return Optional.ofNullable(rejection);
    }
}
