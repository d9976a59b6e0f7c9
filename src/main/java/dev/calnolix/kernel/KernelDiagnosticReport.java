/*
 * Diagnostic report that always lists no problems, stamped with the instant it was created.
 */
package dev.calnolix.kernel;

import dev.calnolix.sdk.diagnostics.DiagnosticReport;

import java.time.Instant;
import java.util.List;

/** Diagnostic report with no problems. */
record KernelDiagnosticReport(Instant createdAt) implements DiagnosticReport {
    KernelDiagnosticReport() {
        this(Instant.now());
    }

    @Override
    public List<Problem> problems() {
        return List.of();
    }
}
