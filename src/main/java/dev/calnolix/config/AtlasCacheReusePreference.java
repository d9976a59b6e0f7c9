package dev.calnolix.config;

import dev.calnolix.config.optimization.OptimizationCatalog;

import java.nio.file.Path;
import java.util.Objects;

/**
 * Reads the persisted Atlas Cache Reuse preference. Default off.
 */
public final class AtlasCacheReusePreference {
    /** Preference key. */
    public static final String KEY = "atlasCacheReuse";
    /** Default: off. */
    public static final boolean DEFAULT_ENABLED = false;

    private AtlasCacheReusePreference() {
    }

    /**
     * Read the persisted Atlas Cache Reuse preference from the native optimization config,
     * ignoring load errors.
     */
    public static boolean read(final Path calnolixHome) {
        // Load errors go to a no-op handler and are never reported, so this returns whatever
        // choice the loaded config yields.
        return NativeOptimizationConfig.load(calnolixHome, err -> {
                })
                .choice(OptimizationCatalog.ATLAS_CACHE_REUSE)
                .enabled();
    }

    /**
     * Normalize a proposed toggle value: only a genuine boolean is accepted, anything else falls
     * back to {@link #DEFAULT_ENABLED}.
     */
    public static boolean normalize(final Object proposed) {
        // Null throws instead of defaulting. A non-Boolean such as the string "true" falls back to
        // false.
        Objects.requireNonNull(proposed, "proposed");
        return proposed instanceof Boolean value ? value : DEFAULT_ENABLED;
    }
}
