/*
 * Resolves one optimization's on/off switch afresh on every call, so a system property set after
 * startup overrides the configured default at the next check.
 */
package dev.calnolix.adapter.cubism.optimization;

import java.util.Objects;

/**
 * The on/off preference of one optimization as its bridge reads it: an explicit system property
 * first, then the default the startup plan configured. A security manager that denies the read
 * turns the optimization off.
 */
public final class ConfiguredPreference {
    private final String property;
    /**
     * Volatile, so a default set by the startup thread is seen by whichever thread later calls
     * enabled().
     */
    private volatile boolean configuredDefault;

    /** @param property the optimization's {@code calnolix.optimization.*} property */
    public ConfiguredPreference(String property) {
        this.property = Objects.requireNonNull(property, "property");
    }

    public void setConfiguredDefault(boolean enabled) {
        configuredDefault = enabled;
    }

    public boolean enabled() {
        try {
            String explicit = System.getProperty(property);
            // Any explicit value other than a case-insensitive "true", such as "yes" or "1", turns
            // the optimization off; only an unset property falls back to the default.
            return explicit != null ? Boolean.parseBoolean(explicit) : configuredDefault;
        } catch (SecurityException denied) {
            return false;
        }
    }
}
