/*
 * Pairs an option's config identifier and label key with the callback and planner that serve it.
 * Construction checks that both keys follow the lowercase key grammar and that neither handler is
 * null.
 */
package dev.calnolix.sdk.cubism.export;

import dev.calnolix.sdk.CubismEditor;

import java.util.Objects;

/**
 * One protected-export option with its callback and planner.
 *
 * @param optionId option identifier
 * @param labelKey UI label key
 * @param callback settings-reuse callback
 * @param planner structural planner
 */
@CubismEditor({"5.1.00", "5.1.01", "5.1.02", "5.1.03", "5.2.00", "5.2.01", "5.2.02", "5.2.03",
        "5.3.00", "5.3.01", "5.3.02", "5.3.03", "5.3.04"})
public record ProtectedExportContribution(
        String optionId,
        String labelKey,
        ExportSettingsDecisionCallback callback,
        ProtectedExportPlanner planner) {
    private static final int MAX_KEY_LENGTH = 128;

    public ProtectedExportContribution {
        optionId = requireKey(optionId, "optionId");
        labelKey = requireKey(labelKey, "labelKey");
        callback = Objects.requireNonNull(callback, "callback");
        planner = Objects.requireNonNull(planner, "planner");
    }

    // Length is checked before the pattern. The pattern demands a lowercase letter or digit first,
    // then only lowercase letters, digits, dots, underscores or hyphens, so export.protected
    // passes while Export and -export fail.
    private static String requireKey(String value, String name) {
        Objects.requireNonNull(value, name);
        if (value.isBlank() || value.length() > MAX_KEY_LENGTH) {
            throw new IllegalArgumentException(name + " must contain 1-128 characters");
        }
        if (!value.matches("[a-z0-9][a-z0-9._-]{0,127}")) {
            throw new IllegalArgumentException(name + " must be a lowercase config key");
        }
        return value;
    }
}
