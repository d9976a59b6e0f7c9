/*
 * Parses, orders and prints semantic versions. parse matches the whole text against one regular
 * expression, then checks pre-release numbers for leading zeros and core numbers for int overflow
 * before building an immutable instance; of builds release versions directly. compareTo holds the
 * precedence rules, and equals and hashCode both leave build metadata out so they stay consistent
 * with it.
 */
package dev.calnolix.core.version;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A semantic version {@code MAJOR.MINOR.PATCH[-PRERELEASE][+BUILD]}.
 *
 * <p>Ordering is semantic-version precedence: numeric core first, then a version with a
 * pre-release sorts before the same core without one. Build metadata is kept for display but
 * ignored by {@link #compareTo} and {@link #equals}, so {@code 1.0.0+a} equals {@code 1.0.0+b}.</p>
 */
public final class PluginVersion implements Comparable<PluginVersion> {

    /**
     * Core numbers are zero or start with a nonzero digit, which is how 01.0.0 is refused;
     * identifiers are letters, digits and hyphens.
     */
    private static final String NUMBER = "0|[1-9][0-9]*";
    private static final String IDENTIFIER = "[0-9A-Za-z-]+";
    /**
     * Groups 1 to 3 capture major, minor and patch, group 4 the dotted pre-release text and group
     * 5 the dotted build text; matches() needs the whole string, so trailing text fails.
     */
    private static final Pattern FORM = Pattern.compile(
            "(" + NUMBER + ")\\.(" + NUMBER + ")\\.(" + NUMBER + ")"
                    + "(?:-(" + IDENTIFIER + "(?:\\." + IDENTIFIER + ")*))?"
                    + "(?:\\+(" + IDENTIFIER + "(?:\\." + IDENTIFIER + ")*))?");
    /**
     * Decides whether an identifier is numeric, both for the leading-zero check and for ordering.
     */
    private static final Pattern NUMERIC = Pattern.compile("[0-9]+");

    private final int major;
    private final int minor;
    private final int patch;
    private final List<String> preRelease;
    private final String build;

    private PluginVersion(int major, int minor, int patch, List<String> preRelease, String build) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        // The copy is unmodifiable, so preRelease() can hand it out directly.
        this.preRelease = List.copyOf(preRelease);
        this.build = build;
    }

    /** A release version without pre-release or build parts. */
    public static PluginVersion of(int major, int minor, int patch) {
        if (major < 0 || minor < 0 || patch < 0) {
            throw new IllegalArgumentException("version numbers must not be negative");
        }
        return new PluginVersion(major, minor, patch, List.of(), "");
    }

    /**
     * Parses a semantic version.
     *
     * @throws IllegalArgumentException when the text is not a semantic version, for example
     *     {@code 1.0}, {@code 01.0.0} or {@code 1.0.0-01}
     */
    public static PluginVersion parse(String text) {
        Objects.requireNonNull(text, "version");
        Matcher matcher = FORM.matcher(text);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Not a MAJOR.MINOR.PATCH version: " + text);
        }
        List<String> preRelease = new ArrayList<>();
        // The regex accepts digit strings such as 01 as identifiers, so this loop is what refuses
        // them: 1.0.0-rc.0 passes, 1.0.0-rc.01 does not.
        if (matcher.group(4) != null) {
            for (String identifier : matcher.group(4).split("\\.")) {
                // Numeric pre-release identifiers must not carry leading zeros.
                if (NUMERIC.matcher(identifier).matches() && identifier.length() > 1 && identifier.charAt(0) == '0') {
                    throw new IllegalArgumentException("Pre-release number has a leading zero: " + text);
                }
                preRelease.add(identifier);
            }
        }
        // An absent build is stored as the empty string, which toString and release() treat as no
        // build.
        return new PluginVersion(number(matcher.group(1), text), number(matcher.group(2), text),
                number(matcher.group(3), text), preRelease, matcher.group(5) == null ? "" : matcher.group(5));
    }

    /** Whether {@code text} parses as a version. */
    public static boolean isValid(String text) {
        try {
            parse(text);
            return true;
        } catch (IllegalArgumentException | NullPointerException invalid) {
            return false;
        }
    }

    public int major() {
        return major;
    }

    public int minor() {
        return minor;
    }

    public int patch() {
        return patch;
    }

    /** Pre-release identifiers, empty for a release. */
    public List<String> preRelease() {
        return preRelease;
    }

    /** This version without pre-release and build parts. */
    public PluginVersion release() {
        // Returns this when there is nothing to strip; otherwise 1.2.0-rc.1+abc becomes 1.2.0.
        return !preRelease.isEmpty() || !build.isEmpty() ? of(major, minor, patch) : this;
    }

    @Override
    public int compareTo(PluginVersion other) {
        int result = Integer.compare(major, other.major);
        if (result == 0) {
            result = Integer.compare(minor, other.minor);
        }
        if (result == 0) {
            result = Integer.compare(patch, other.patch);
        }
        if (result != 0) {
            return result;
        }
        // Example: 1.0.0-alpha against 1.0.0 gives Boolean.compare(false, true) = -1; with both
        // lists empty the result is 0.
        if (preRelease.isEmpty() || other.preRelease.isEmpty()) {
            // A release outranks every pre-release of the same core.
            return Boolean.compare(preRelease.isEmpty(), other.preRelease.isEmpty());
        }
        // Identifiers are compared pairwise up to the shorter list, so 1.0.0-alpha.1 against
        // 1.0.0-alpha.beta compares 1 with beta and returns -1.
        for (int index = 0; index < Math.min(preRelease.size(), other.preRelease.size()); index++) {
            result = compareIdentifier(preRelease.get(index), other.preRelease.get(index));
            if (result != 0) {
                return result;
            }
        }
        // When all shared identifiers are equal, the longer list ranks higher, so 1.0.0-alpha <
        // 1.0.0-alpha.1.
        return Integer.compare(preRelease.size(), other.preRelease.size());
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PluginVersion version && compareTo(version) == 0;
    }

    @Override
    public int hashCode() {
        // Build is left out, as in equals, so 1.0.0+a and 1.0.0+b hash alike.
        return Objects.hash(major, minor, patch, preRelease);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder().append(major).append('.').append(minor).append('.').append(patch);
        if (!preRelease.isEmpty()) {
            text.append('-').append(String.join(".", preRelease));
        }
        if (!build.isEmpty()) {
            text.append('+').append(build);
        }
        return text.toString();
    }

    private static int compareIdentifier(String left, String right) {
        boolean leftNumeric = NUMERIC.matcher(left).matches();
        boolean rightNumeric = NUMERIC.matcher(right).matches();
        if (leftNumeric && rightNumeric) {
            // Compared as numbers of any length without overflow: longer is larger, since there are
            // no leading zeros.
            int byLength = Integer.compare(left.length(), right.length());
            // Example: 9 against 10 is decided by length, 1 < 2; 12 against 19 ties on length and
            // falls back to character order.
            return byLength != 0 ? byLength : left.compareTo(right);
        }
        if (leftNumeric != rightNumeric) {
            // Numeric identifiers sort before alphanumeric ones.
            return leftNumeric ? -1 : 1;
        }
        // Two alphanumeric identifiers compare by String.compareTo, so alpha < beta and uppercase
        // letters sort before lowercase.
        return left.compareTo(right);
    }

    private static int number(String digits, String text) {
        try {
            // The regex lets only digits reach here, so the only failure is overflow:
            // 2147483648.0.0 is refused with the whole version text in the message.
            return Integer.parseInt(digits);
        } catch (NumberFormatException tooLarge) {
            throw new IllegalArgumentException("Version number out of range: " + text, tooLarge);
        }
    }
}
