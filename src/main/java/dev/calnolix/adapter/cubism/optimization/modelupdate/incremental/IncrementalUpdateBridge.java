/*
 * Keeps two independent preferences: one for the incremental model update and one for its affecter
 * tracking. Each is a ConfiguredPreference under its own property name, and each setter and reader
 * pair touches only its own preference.
 */
package dev.calnolix.adapter.cubism.optimization.modelupdate.incremental;

import dev.calnolix.adapter.cubism.optimization.ConfiguredPreference;

/**
 * Bridge of the incremental model update and its affecter tracking. The tree holds no reviewed
 * rewrite for this optimization, so no build installs it (see the README); the bridge keeps the
 * preference the startup plan resolved, as the other bridges do.
 */
public final class IncrementalUpdateBridge {
    public static final String ENABLE_PROPERTY = "calnolix.optimization.incrementalUpdate";
    public static final String AFFECTERS_PROPERTY = "calnolix.optimization.incrementalUpdateAffecters";

    private static final ConfiguredPreference PREFERENCE = new ConfiguredPreference(ENABLE_PROPERTY);
    /**
     * Separate from PREFERENCE, so affecter tracking has its own default and its own property.
     * Nothing in this class ties it to the main switch being on.
     */
    private static final ConfiguredPreference AFFECTERS = new ConfiguredPreference(AFFECTERS_PROPERTY);

    private IncrementalUpdateBridge() {
    }

    public static void setConfiguredDefault(boolean enabled) {
        PREFERENCE.setConfiguredDefault(enabled);
    }

    public static boolean enabledByPreference() {
        return PREFERENCE.enabled();
    }

    /**
     * Writes only the affecter default; the main incremental-update preference keeps whatever it
     * was given.
     */
    public static void setAffecterConfiguredDefault(boolean enabled) {
        AFFECTERS.setConfiguredDefault(enabled);
    }

    public static boolean affectersEnabledByPreference() {
        return AFFECTERS.enabled();
    }
}
