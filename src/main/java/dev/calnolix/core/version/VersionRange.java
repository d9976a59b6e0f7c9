/*
 * Parses the range syntax into alternatives, each a list of comparators that must all hold, and
 * answers membership by testing a version against them. parse splits on || and whitespace,
 * comparators turns each token into zero, one or two bound checks, and bound reads a possibly
 * partial version into a floor plus the number of parts written. Equality and hashing use only the
 * trimmed source text.
 */
package dev.calnolix.core.version;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A set of accepted {@link PluginVersion}s, written as in plugin.json's {@code calnolixApi},
 * dependency {@code version} and event-import {@code contractVersion} fields.
 *
 * <p>Grammar: alternatives separated by {@code ||}; each alternative is one or more comparators
 * separated by spaces, all of which must hold. A comparator is {@code *} (any version), a bare
 * version (exactly that version), {@code =V}, {@code >V}, {@code >=V}, {@code <V}, {@code <=V},
 * {@code ^V} (same major version, or for {@code 0.x} the same minor, at least V) or {@code ~V}
 * (same minor version, at least V). V may be partial: {@code 2.1} (or {@code 2.1.x}) stands for
 * {@code >=2.1.0 <2.2.0}, so {@code >=2.0} admits {@code 2.1.0} and {@code >2.0} means
 * {@code >=2.1.0}. Comparison is plain semantic-version precedence, so {@code <2.0.0} admits
 * {@code 2.0.0-rc.1}. Examples: {@code >=0.1.0 <0.2.0}, {@code ^1.4}, {@code 1.0.0 || 2.0.0}.</p>
 */
public final class VersionRange {

    private final String text;
    /**
     * An empty inner list stands for a wildcard alternative and accepts every version.
     */
    private final List<List<Comparator>> alternatives;

    private VersionRange(String text, List<List<Comparator>> alternatives) {
        this.text = text;
        this.alternatives = alternatives;
    }

    /**
     * Parses a range.
     *
     * @throws IllegalArgumentException with a message naming the fault when the text is not a range
     */
    public static VersionRange parse(String text) {
        Objects.requireNonNull(text, "range");
        String trimmed = text.strip();
        if (trimmed.isEmpty()) {
            throw new IllegalArgumentException("range is empty");
        }
        List<List<Comparator>> alternatives = new ArrayList<>();
        // The limit -1 keeps empty pieces, so 1.0.0 || and || 1.0.0 reach the empty-alternative
        // check instead of being dropped.
        for (String alternative : trimmed.split("\\|\\|", -1)) {
            String body = alternative.strip();
            if (body.isEmpty()) {
                throw new IllegalArgumentException("empty alternative in range: " + trimmed);
            }
            List<Comparator> comparators = new ArrayList<>();
            // body is stripped, so splitting on runs of whitespace yields no empty tokens; >=
            // 1.0.0 splits into >= and 1.0.0, and >= then fails as a comparator with no version.
            for (String token : body.split("\\s+")) {
                comparators.addAll(comparators(token));
            }
            alternatives.add(List.copyOf(comparators));
        }
        // text is kept trimmed, so ranges that differ only in outer spaces are equal, while >=1
        // and >=1.0.0 are unequal even though they accept the same versions.
        return new VersionRange(trimmed, List.copyOf(alternatives));
    }

    /** Whether {@code version} satisfies at least one alternative. */
    public boolean contains(PluginVersion version) {
        Objects.requireNonNull(version, "version");
        for (List<Comparator> alternative : alternatives) {
            // allMatch is true for an empty list, so a wildcard alternative always contains the
            // version.
            if (alternative.stream().allMatch(comparator -> comparator.test(version))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof VersionRange range && text.equals(range.text);
    }

    @Override
    public int hashCode() {
        return text.hashCode();
    }

    @Override
    public String toString() {
        return text;
    }

    private static List<Comparator> comparators(String token) {
        // A bare * or x adds no comparators; in an alternative such as * <2.0.0 only the other
        // comparators count.
        if (token.equals("*") || token.equalsIgnoreCase("x")) {
            return List.of();
        }
        // Two-character operators are tested first so >= is not read as >; a token with no
        // operator leaves its whole text as the version.
        String operator = token.startsWith(">=") || token.startsWith("<=") ? token.substring(0, 2)
                : token.startsWith(">") || token.startsWith("<") || token.startsWith("=")
                || token.startsWith("^") || token.startsWith("~") ? token.substring(0, 1) : "";
        Bound bound = bound(token.substring(operator.length()), token);
        PluginVersion floor = bound.floor();
        return switch (operator) {
            case ">=" -> List.of(new Comparator(Operator.AT_LEAST, floor));
            // A partial bound moves to its ceiling: >2.0 becomes >=2.1.0 and >2 becomes >=3.0.0.
            case ">" -> bound.exact()
                    ? List.of(new Comparator(Operator.ABOVE, floor))
                    : List.of(new Comparator(Operator.AT_LEAST, bound.ceiling()));
            case "<" -> List.of(new Comparator(Operator.BELOW, floor));
            // <=2.1 covers all of 2.1.x, so it becomes <2.2.0; <=2.1.0 stays an inclusive bound.
            case "<=" -> bound.exact()
                    ? List.of(new Comparator(Operator.AT_MOST, floor))
                    : List.of(new Comparator(Operator.BELOW, bound.ceiling()));
            // Traced: ^1.4 gives [1.4.0, 2.0.0), ^0.3 gives [0.3.0, 0.4.0), ^0.0.5 gives [0.0.5,
            // 0.0.6), ^0 gives [0.0.0, 1.0.0) and ^0.0 gives [0.0.0, 0.1.0).
            case "^" -> List.of(new Comparator(Operator.AT_LEAST, floor), new Comparator(Operator.BELOW,
                    floor.major() > 0 || bound.parts() == 1 ? PluginVersion.of(floor.major() + 1, 0, 0)
                            : floor.minor() > 0 || bound.parts() == 2 ? PluginVersion.of(0, floor.minor() + 1, 0)
                            : PluginVersion.of(0, 0, floor.patch() + 1)));
            // ~1 gives [1.0.0, 2.0.0), while ~1.2 and ~1.2.3 both stop below 1.3.0.
            case "~" -> List.of(new Comparator(Operator.AT_LEAST, floor), new Comparator(Operator.BELOW,
                    bound.parts() == 1 ? PluginVersion.of(floor.major() + 1, 0, 0)
                            : PluginVersion.of(floor.major(), floor.minor() + 1, 0)));
            // A full bare version must match exactly, build metadata ignored; a partial one such
            // as 2.1 becomes [2.1.0, 2.2.0).
            default -> bound.exact()
                    ? List.of(new Comparator(Operator.EXACTLY, floor))
                    : List.of(new Comparator(Operator.AT_LEAST, floor), new Comparator(Operator.BELOW, bound.ceiling()));
        };
    }

    /**
     * A full version, or a partial one such as {@code 2} or {@code 2.1} (trailing {@code .x} or
     * {@code .*} parts count as absent), which stands for every version from its floor
     * ({@code 2.1.0}) up to, not including, its ceiling ({@code 2.2.0}).
     */
    private static Bound bound(String text, String token) {
        if (text.isEmpty()) {
            throw new IllegalArgumentException("comparator '" + token + "' has no version");
        }
        String trimmed = text;
        // Repeated stripping turns 2.x.x into 2 and 1.2.* into 1.2.
        while (trimmed.endsWith(".x") || trimmed.endsWith(".X") || trimmed.endsWith(".*")) {
            trimmed = trimmed.substring(0, trimmed.length() - 2);
        }
        String[] parts = trimmed.split("\\.", -1);
        // Three or more dot-separated parts are a full version, pre-release dots included, as in
        // 1.0.0-rc.1; a wildcard after a full version, such as 1.2.3.x, is refused.
        if (parts.length >= 3) {
            if (!trimmed.equals(text)) {
                throw new IllegalArgumentException("bad version in comparator '" + token + "'");
            }
            try {
                return new Bound(PluginVersion.parse(text), 3);
            } catch (IllegalArgumentException invalid) {
                throw new IllegalArgumentException("bad version in comparator '" + token + "'", invalid);
            }
        }
        int[] numbers = new int[2];
        for (int index = 0; index < parts.length; index++) {
            // At most nine digits keeps parseInt and a ceiling's +1 within int range; the empty
            // parts left by 2. or .1 fail here.
            if (!parts[index].matches("0|[1-9][0-9]{0,8}")) {
                throw new IllegalArgumentException("bad version in comparator '" + token + "'");
            }
            numbers[index] = Integer.parseInt(parts[index]);
        }
        // With one part the minor is 0, so 2 yields floor 2.0.0 and 2.1 yields 2.1.0.
        return new Bound(PluginVersion.of(numbers[0], parts.length == 2 ? numbers[1] : 0, 0), parts.length);
    }

    /** A version bound and how many of its parts were written. */
    private record Bound(PluginVersion floor, int parts) {
        boolean exact() {
            return parts == 3;
        }

        /**
         * Only reached for partial bounds: one written part raises the major, two raise the minor.
         */
        PluginVersion ceiling() {
            return parts == 1 ? PluginVersion.of(floor.major() + 1, 0, 0)
                    : PluginVersion.of(floor.major(), floor.minor() + 1, 0);
        }
    }

    private enum Operator {
        EXACTLY, ABOVE, AT_LEAST, BELOW, AT_MOST
    }

    private record Comparator(Operator operator, PluginVersion bound) {
        boolean test(PluginVersion version) {
            // The test is plain precedence through PluginVersion.compareTo, so build metadata
            // never affects a match.
            int order = version.compareTo(bound);
            return switch (operator) {
                case EXACTLY -> order == 0;
                case ABOVE -> order > 0;
                case AT_LEAST -> order >= 0;
                case BELOW -> order < 0;
                case AT_MOST -> order <= 0;
            };
        }
    }
}
