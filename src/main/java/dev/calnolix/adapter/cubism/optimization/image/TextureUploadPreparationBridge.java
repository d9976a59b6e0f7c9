/*
 * Holds the texture-upload preparation switch in one static ConfiguredPreference:
 * setConfiguredDefault records the startup plan's default, and enabledByPreference returns it
 * unless the ENABLE_PROPERTY system property says otherwise.
 */
package dev.calnolix.adapter.cubism.optimization.image;

import dev.calnolix.adapter.cubism.optimization.ConfiguredPreference;

/**
 * Bridge of the texture-upload preparation (needs the reviewed JOGL artifact, see {@link
 * TextureUploadPreparationTarget}). The tree holds no reviewed rewrite for this optimization, so
 * no build installs it (see the README); the bridge keeps the preference the startup plan
 * resolved, as the other bridges do.
 */
public final class TextureUploadPreparationBridge {
    public static final String ENABLE_PROPERTY = "calnolix.optimization.textureUploadPreparation";

    /**
     * Created once when the class initializes and shared by every caller.
     */
    private static final ConfiguredPreference PREFERENCE = new ConfiguredPreference(ENABLE_PROPERTY);

    private TextureUploadPreparationBridge() {
    }

    public static void setConfiguredDefault(boolean enabled) {
        PREFERENCE.setConfiguredDefault(enabled);
    }

    public static boolean enabledByPreference() {
        // Reads the property again on each call, so a later change takes effect immediately.
        return PREFERENCE.enabled();
    }
}
