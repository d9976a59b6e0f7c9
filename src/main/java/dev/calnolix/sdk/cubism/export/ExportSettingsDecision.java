package dev.calnolix.sdk.cubism.export;

import dev.calnolix.sdk.CubismEditor;

/** How an export treats the export settings recorded for the model. */
@CubismEditor({"5.1.00", "5.1.01", "5.1.02", "5.1.03", "5.2.00", "5.2.01", "5.2.02", "5.2.03",
        "5.3.00", "5.3.01", "5.3.02", "5.3.03", "5.3.04"})
public enum ExportSettingsDecision {
    /** Export as the recorded model, with its recorded settings. */
    REUSE,
    /** Export as a new model and record new settings. */
    REPLACE,
    /** Do not export. */
    CANCEL
}
