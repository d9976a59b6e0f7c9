/*
 * Holds the warp-position projection's switch in one static ConfiguredPreference: the startup plan
 * sets the default through setConfiguredDefault, and enabledByPreference reads it, letting the
 * ENABLE_PROPERTY system property override it.
 */
package dev.calnolix.adapter.cubism.optimization.geometry;

import dev.calnolix.adapter.cubism.optimization.ConfiguredPreference;

/**
 * Bridge of the warp-position projection (warp deformer point positions projected through the
 * host's interpolation helper, see {@link WarpPositionProjectionTarget}). The tree holds no
 * reviewed rewrite for this optimization, so no build installs it (see the README); the bridge
 * keeps the preference the startup plan resolved, as the other bridges do.
 */
public final class WarpPositionProjectionBridge {
    public static final String ENABLE_PROPERTY = "calnolix.optimization.warpPositionProjection";

    /**
     * Created once when the class initializes and shared by every caller of this class.
     */
    private static final ConfiguredPreference PREFERENCE = new ConfiguredPreference(ENABLE_PROPERTY);

    private WarpPositionProjectionBridge() {
    }

    public static void setConfiguredDefault(boolean enabled) {
        PREFERENCE.setConfiguredDefault(enabled);
    }

    public static boolean enabledByPreference() {
        // Reads the property again on each call, so a later change takes effect at the next check.
        return PREFERENCE.enabled();
    }
}
