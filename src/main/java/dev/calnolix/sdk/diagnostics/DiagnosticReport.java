/*
 * Describes a diagnostic run's result as a creation instant and a list of coded problems. Problem
 * rejects a null code or message, but blank strings pass.
 */
package dev.calnolix.sdk.diagnostics;

import java.time.Instant;
import java.util.List;
import java.util.Objects;

/**
 * Problems found by a diagnostic run.
 */
public interface DiagnosticReport {
    /** @return when the report was made */
    Instant createdAt();

    /** @return the problems found; empty when none */
    List<Problem> problems();

    /**
     * One problem.
     *
     * @param code    stable problem code
     * @param message human-readable detail
     */
    record Problem(String code, String message) {
        public Problem {
            Objects.requireNonNull(code, "code");
            Objects.requireNonNull(message, "message");
        }
    }
}
