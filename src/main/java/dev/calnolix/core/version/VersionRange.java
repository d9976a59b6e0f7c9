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
 * (same minor version, at least V). Comparison is plain semantic-version precedence, so
 * {@code <2.0.0} admits {@code 2.0.0-rc.1}. Examples: {@code >=0.1.0 <0.2.0}, {@code ^1.4.0},
 * {@code 1.0.0 || 2.0.0}.</p>
 */
public final class VersionRange {

    private final String text;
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
        for (String alternative : trimmed.split("\\|\\|", -1)) {
            String body = alternative.strip();
            if (body.isEmpty()) {
                throw new IllegalArgumentException("empty alternative in range: " + trimmed);
            }
            List<Comparator> comparators = new ArrayList<>();
            for (String token : body.split("\\s+")) {
                comparators.addAll(comparators(token));
            }
            alternatives.add(List.copyOf(comparators));
        }
        return new VersionRange(trimmed, List.copyOf(alternatives));
    }

    /** Whether {@code version} satisfies at least one alternative. */
    public boolean contains(PluginVersion version) {
        Objects.requireNonNull(version, "version");
        for (List<Comparator> alternative : alternatives) {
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
        if (token.equals("*")) {
            return List.of();
        }
        if (token.startsWith(">=")) {
            return List.of(new Comparator(Operator.AT_LEAST, version(token.substring(2), token)));
        }
        if (token.startsWith("<=")) {
            return List.of(new Comparator(Operator.AT_MOST, version(token.substring(2), token)));
        }
        if (token.startsWith(">")) {
            return List.of(new Comparator(Operator.ABOVE, version(token.substring(1), token)));
        }
        if (token.startsWith("<")) {
            return List.of(new Comparator(Operator.BELOW, version(token.substring(1), token)));
        }
        if (token.startsWith("=")) {
            return List.of(new Comparator(Operator.EXACTLY, version(token.substring(1), token)));
        }
        if (token.startsWith("^")) {
            PluginVersion floor = version(token.substring(1), token);
            PluginVersion ceiling = floor.major() > 0 ? PluginVersion.of(floor.major() + 1, 0, 0)
                    : floor.minor() > 0 ? PluginVersion.of(0, floor.minor() + 1, 0)
                    : PluginVersion.of(0, 0, floor.patch() + 1);
            return List.of(new Comparator(Operator.AT_LEAST, floor), new Comparator(Operator.BELOW, ceiling));
        }
        if (token.startsWith("~")) {
            PluginVersion floor = version(token.substring(1), token);
            return List.of(new Comparator(Operator.AT_LEAST, floor),
                    new Comparator(Operator.BELOW, PluginVersion.of(floor.major(), floor.minor() + 1, 0)));
        }
        return List.of(new Comparator(Operator.EXACTLY, version(token, token)));
    }

    private static PluginVersion version(String text, String token) {
        try {
            return PluginVersion.parse(text);
        } catch (IllegalArgumentException invalid) {
            throw new IllegalArgumentException("bad version in comparator '" + token + "'", invalid);
        }
    }

    private enum Operator {
        EXACTLY, ABOVE, AT_LEAST, BELOW, AT_MOST
    }

    private record Comparator(Operator operator, PluginVersion bound) {
        boolean test(PluginVersion version) {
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
