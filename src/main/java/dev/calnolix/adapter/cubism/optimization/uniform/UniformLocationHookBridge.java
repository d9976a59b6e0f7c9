/*
 * Holds the on/off preference for the uniform-location cache, keyed by one system-property name,
 * and leaves storage and resolution to a single ConfiguredPreference.
 */
package dev.calnolix.adapter.cubism.optimization.uniform;

import dev.calnolix.adapter.cubism.optimization.ConfiguredPreference;

/**
 * Bridge of the uniform-location cache; the installed form of this cache is the shader uniform
 * hook ({@code adapter.cubism.shader}). The tree holds no reviewed rewrite for this optimization,
 * so no build installs it (see the README); the bridge keeps the preference the startup plan
 * resolved, as the other bridges do.
 */
public final class UniformLocationHookBridge {
    public static final String ENABLE_PROPERTY = "calnolix.optimization.uniformLocationCache";

    /**
     * One instance per process, so the default written by setConfiguredDefault and the value read
     * by enabledByPreference go through the same object.
     */
    private static final ConfiguredPreference PREFERENCE = new ConfiguredPreference(ENABLE_PROPERTY);

    private UniformLocationHookBridge() {
    }

    public static void setConfiguredDefault(boolean enabled) {
        PREFERENCE.setConfiguredDefault(enabled);
    }

    public static boolean enabledByPreference() {
        return PREFERENCE.enabled();
    }
}
