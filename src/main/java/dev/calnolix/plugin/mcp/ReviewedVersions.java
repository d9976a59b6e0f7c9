/*
 * Holds a fixed, ordered list of reviewed versions and returns subsets of it. since and between
 * take a contiguous slice by list position, while line selects versions by prefix.
 */
package dev.calnolix.plugin.mcp;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

final class ReviewedVersions {
    /**
     * List position defines range order for between, so entries must stay in release sequence.
     */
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
     * Runs from first to the last listed version, e.g. since("5.2.00") yields the nine entries
     * 5.2.00 through 5.3.04.
     */
    static Set<String> since(String first) {
        return between(first, VERSIONS.get(VERSIONS.size() - 1));
    }

    static Set<String> line(String line) {
        // The appended dot keeps "5.1" from matching a longer line such as "5.10"; e.g.
        // line("5.1") returns the four 5.1 versions.
        return VERSIONS.stream().filter(v -> v.startsWith(line + "."))
                .collect(Collectors.toUnmodifiableSet());
    }

    static Set<String> between(String first, String last) {
        int start = VERSIONS.indexOf(first);
        int end = VERSIONS.indexOf(last);
        // An unknown first, an unknown last (index -1 is below start) or reversed bounds all
        // throw.
        if (start < 0 || end < start) throw new IllegalArgumentException("Invalid reviewed version range: " + first + ".." + last);
        // The returned set is unordered, so callers that need order sort it, as tools() does.
        return Set.copyOf(VERSIONS.subList(start, end + 1));
    }

    private ReviewedVersions() {}
}
