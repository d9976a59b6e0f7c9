/*
 * Holds the on/off preference for the float-array parse cache, keyed by one system-property name,
 * and leaves storage and resolution to a single ConfiguredPreference.
 */
package dev.calnolix.adapter.cubism.optimization.serialization;

import dev.calnolix.adapter.cubism.optimization.ConfiguredPreference;

/**
 * Bridge of the float-array parse cache of model loading. The tree holds no reviewed rewrite for
 * this optimization, so no build installs it (see the README); the bridge keeps the preference
 * the startup plan resolved, as the other bridges do.
 */
public final class FloatArrayParseBridge {
    public static final String ENABLE_PROPERTY = "calnolix.optimization.floatArrayParseCache";

    /**
     * One instance per process, so the default set here and the value enabledByPreference reads
     * come from the same object.
     */
    private static final ConfiguredPreference PREFERENCE = new ConfiguredPreference(ENABLE_PROPERTY);

    private FloatArrayParseBridge() {
    }

    public static void setConfiguredDefault(boolean enabled) {
        PREFERENCE.setConfiguredDefault(enabled);
    }

    public static boolean enabledByPreference() {
        return PREFERENCE.enabled();
    }
}
