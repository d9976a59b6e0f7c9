/*
 * Holds a non-negative three-part version and orders it numerically, part by part.
 */
package dev.calnolix.update;

import java.util.Comparator;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The numeric {@code MAJOR.MINOR.PATCH} core of an installed or offered framework version.
 * Pre-release and build suffixes are not part of it: {@code 1.4.0-rc.2} parses as {@code 1.4.0},
 * and {@link #toString()} gives back only the core, so callers can take the suffix as the rest
 * of the text.
 */
public record UpdateVersion(int major, int minor, int patch) implements Comparable<UpdateVersion> {
    /**
     * Each part is 0 or up to nine digits without a leading zero, so it always fits an int (at
     * most 999999999). DOTALL lets a suffix after - or + contain line breaks.
     */
    private static final Pattern CORE = Pattern.compile(
            "(0|[1-9][0-9]{0,8})\\.(0|[1-9][0-9]{0,8})\\.(0|[1-9][0-9]{0,8})(?:[-+].*)?",
            Pattern.DOTALL);
    /**
     * Ordering is numeric per part, so 1.10.0 sorts after 1.9.0. Versions differing only in suffix
     * compare equal.
     */
    private static final Comparator<UpdateVersion> ORDER = Comparator.comparingInt(UpdateVersion::major)
            .thenComparingInt(UpdateVersion::minor)
            .thenComparingInt(UpdateVersion::patch);

    public UpdateVersion {
        if (major < 0 || minor < 0 || patch < 0) {
            throw new IllegalArgumentException("version components must not be negative");
        }
    }

    /**
     * Parses the numeric core of {@code text}; anything after it must start with {@code -} or
     * {@code +}. Leading zeros are refused.
     *
     * @throws IllegalArgumentException when the text does not start with a numeric core
     */
    public static UpdateVersion parseInstalled(String text) {
        Objects.requireNonNull(text, "text");
        Matcher matcher = CORE.matcher(text);
        // matches() covers the whole text. "1.4.0-rc.2" parses as 1.4.0, while "1.4", "01.4.0" and
        // "1.4.0rc" are refused.
        if (!matcher.matches()) {
            throw new IllegalArgumentException("not a framework version: " + text);
        }
        return new UpdateVersion(Integer.parseInt(matcher.group(1)),
                Integer.parseInt(matcher.group(2)), Integer.parseInt(matcher.group(3)));
    }

    @Override
    public int compareTo(UpdateVersion other) {
        return ORDER.compare(this, other);
    }

    @Override
    public String toString() {
        return major + "." + minor + "." + patch;
    }
}
