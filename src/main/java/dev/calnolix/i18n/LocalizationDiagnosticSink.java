/*
 * Single-method callback that receives each localization diagnostic passed to it.
 */
package dev.calnolix.i18n;

/** Receives localization diagnostics. */
@FunctionalInterface
public interface LocalizationDiagnosticSink {
    void record(LocalizationDiagnostic diagnostic);
}
