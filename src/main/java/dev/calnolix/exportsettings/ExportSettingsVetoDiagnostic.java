/*
 * Carries a stopped export's reason code, its source and a message; ExportSettingsVetoDialog shows
 * all three.
 */
package dev.calnolix.exportsettings;

import java.util.Objects;

/**
 * Why an export was stopped before it wrote anything: a plugin's export-settings decision
 * cancelled it, or a protected export could not be planned or verified.
 *
 * @param code stable reason code, such as {@code EXPORT_SETTINGS_CANCELLED}
 * @param source the plugin or framework part that stopped the export
 * @param message human-readable detail
 */
public record ExportSettingsVetoDiagnostic(String code, String source, String message) {
    /**
     * All three parts are required, so the dialog never prints null for any of them.
     */
    public ExportSettingsVetoDiagnostic {
        Objects.requireNonNull(code, "code");
        Objects.requireNonNull(source, "source");
        Objects.requireNonNull(message, "message");
    }
}
