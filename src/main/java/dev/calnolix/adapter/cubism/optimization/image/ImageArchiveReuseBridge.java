/*
 * Holds the image-archive reuse switch in one static ConfiguredPreference: setConfiguredDefault
 * stores the startup plan's default, and enabledByPreference returns it unless the ENABLE_PROPERTY
 * system property is set.
 */
package dev.calnolix.adapter.cubism.optimization.image;

import dev.calnolix.adapter.cubism.optimization.ConfiguredPreference;

/**
 * Bridge of the image-archive reuse (host image resources, see {@link ImageArchiveReuseTarget}).
 * The tree holds no reviewed rewrite for this optimization, so no build installs it (see the
 * README); the bridge keeps the preference the startup plan resolved, as the other bridges do.
 */
public final class ImageArchiveReuseBridge {
    public static final String ENABLE_PROPERTY = "calnolix.optimization.imageArchiveReuse";

    /**
     * Created once at class initialization and shared by all callers.
     */
    private static final ConfiguredPreference PREFERENCE = new ConfiguredPreference(ENABLE_PROPERTY);

    private ImageArchiveReuseBridge() {
    }

    public static void setConfiguredDefault(boolean enabled) {
        PREFERENCE.setConfiguredDefault(enabled);
    }

    public static boolean enabledByPreference() {
        // Reads the property again each call, so a later change counts at once.
        return PREFERENCE.enabled();
    }
}
