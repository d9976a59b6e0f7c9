package dev.calnolix.sdk.cubism.export;

import dev.calnolix.sdk.CubismEditor;
import dev.calnolix.sdk.cubism.id.ModelId;

/**
 * Host callback that decides how export treats previously recorded export settings.
 */
@CubismEditor({"5.1.00", "5.1.01", "5.1.02", "5.1.03", "5.2.00", "5.2.01", "5.2.02", "5.2.03",
        "5.3.00", "5.3.01", "5.3.02", "5.3.03", "5.3.04"})
@FunctionalInterface
public interface ExportSettingsDecisionCallback {
    /**
     * Decides whether export may reuse the recorded model.
     *
     * @param settingsReusable whether the recorded settings identify a reusable model
     * @param displayName recorded display name
     * @param upstreamModelId recorded model ID
     * @return the decision for this export
     */
    ExportSettingsDecision decide(boolean settingsReusable, String displayName, ModelId upstreamModelId);
}
