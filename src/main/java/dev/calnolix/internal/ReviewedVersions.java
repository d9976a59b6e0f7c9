/*
 * Answers set queries over a fixed, ordered list of version strings, one per text-block line; each
 * query returns an unmodifiable set.
 */
package dev.calnolix.internal;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public final class ReviewedVersions {
    private static final List<String> VERSIONS = """
            5.0.00
            5.0.01
            5.0.02
            5.0.03
            5.0.04
            5.0.05
            5.0.06
            5.1.00
            5.1.01
            5.1.02
            5.1.03
            5.2.00
            5.2.01
            5.2.02
            5.2.03
            5.3.00
            5.3.01
            5.3.02
            5.3.03
            5.3.04
            """.lines().toList();

    /**
     * Runs from first through the last listed entry, so since("5.3.03") yields 5.3.03 and 5.3.04.
     */
    public static Set<String> since(String first) {
        return between(first, VERSIONS.get(VERSIONS.size() - 1));
    }

    /**
     * Adds a dot before prefix matching, so line("5.1") yields 5.1.00 through 5.1.03; an unmatched
     * line gives an empty set.
     */
    public static Set<String> line(String line) {
        return VERSIONS.stream()
                .filter(version -> version.startsWith(line + "."))
                .collect(Collectors.toUnmodifiableSet());
    }

    /**
     * Uses list positions, both ends inclusive; an unlisted first or last, or last before first,
     * throws IllegalArgumentException.
     */
    public static Set<String> between(String first, String last) {
        int start = VERSIONS.indexOf(first);
        int end = VERSIONS.indexOf(last);
        if (start < 0 || end < start) {
            throw new IllegalArgumentException("Invalid reviewed version range: " + first + ".." + last);
        }
        return Set.copyOf(VERSIONS.subList(start, end + 1));
    }

    private ReviewedVersions() {
    }
}
