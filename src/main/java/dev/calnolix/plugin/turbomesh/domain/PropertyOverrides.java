/*
 * Reads integer and double overrides from JVM system properties, falling back when a value is
 * absent or unparsable and clamping it otherwise.
 */
package dev.calnolix.plugin.turbomesh.domain;

/**
 * Numeric tuning overrides read from system properties. A missing, blank or unparsable value
 * yields the fallback; a parsed value is clamped into {@code [min, max]}, so an override can never
 * leave the range the settings records accept.
 */
public final class PropertyOverrides {

    private PropertyOverrides() {
    }

    public static int intProperty(String name, int fallback, int min, int max) {
        final String raw = System.getProperty(name);
        if (raw == null) {
            return fallback;
        }
        try {
            // Surrounding spaces are trimmed, and a blank value fails to parse. Example: " 70 "
            // with min 0 and max 50 gives 50, and "-3" gives 0.
            return Math.max(min, Math.min(max, Integer.parseInt(raw.trim())));
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /** "NaN" and infinities count as unparsable and give the fallback. */
    public static double doubleProperty(String name, double fallback, double min, double max) {
        final String raw = System.getProperty(name);
        if (raw == null) {
            return fallback;
        }
        try {
            final double value = Double.parseDouble(raw.trim());
            // Double.parseDouble accepts "NaN" and "Infinity", so this finiteness check is what
            // sends them to the fallback.
            return Double.isFinite(value) ? Math.max(min, Math.min(max, value)) : fallback;
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }
}
