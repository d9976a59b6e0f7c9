/*
 * Static argument guards that return their argument, so a check can be written inline in an
 * assignment or a constructor. Failures are NullPointerException or IllegalArgumentException, and
 * each one carries the argument's name.
 */
package dev.calnolix.internal;

import java.util.Objects;

/** Argument checks shared by runtime value types; each failure names the argument. */
public final class Requirements {

    /**
     * Only static helpers are offered, so no instance is ever made.
     */
    private Requirements() {
    }

    /**
     * Requires non-null, non-empty text and returns it unchanged. Whitespace is not trimmed, so a
     * caller that rejects blank text checks that itself.
     */
    public static String text(String value, String name) {
        Objects.requireNonNull(value, name);
        // Only the empty string fails this check; " " passes.
        if (value.isEmpty()) {
            throw new IllegalArgumentException(name + " must not be empty");
        }
        return value;
    }

    /** Requires a finite value (not NaN or infinite) and returns it. */
    public static float finite(float value, String name) {
        // NaN fails as well, because Float.isFinite is false for it; a NaN scale gives "scale must
        // be finite: NaN".
        if (!Float.isFinite(value)) {
            throw new IllegalArgumentException(name + " must be finite: " + value);
        }
        return value;
    }

    /** Requires a finite value (not NaN or infinite) and returns it. */
    public static double finite(double value, String name) {
        // Same rule as the float overload, applied to doubles.
        if (!Double.isFinite(value)) {
            throw new IllegalArgumentException(name + " must be finite: " + value);
        }
        return value;
    }
}
