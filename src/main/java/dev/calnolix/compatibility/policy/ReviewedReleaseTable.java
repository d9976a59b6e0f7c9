/*
 * Holds a fixed, ordered table of reviewed editor releases. Each row pairs a version string with a
 * build number, three core version numbers and a fullRuntime flag. versions supplies
 * CubismEditorAvailabilityPolicy, and find supplies the build lookup used by
 * ReviewedCubismReleases.
 */
package dev.calnolix.compatibility.policy;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

public final class ReviewedReleaseTable {

    public record Release(
            String version,
            int build,
            int coreMajor,
            int coreMinor,
            int corePatch,
            boolean fullRuntime
    ) {
    }

    /**
     * Rows are listed in ascending version order, and each version string appears once, so find
     * returns the only match.
     */
    private static final List<Release> RELEASES = List.of(
            new Release("5.0.00", 500000005, 5, 0, 0, true),
            new Release("5.0.01", 500010000, 5, 0, 0, true),
            new Release("5.0.02", 500020000, 5, 0, 0, true),
            new Release("5.0.03", 500030001, 5, 0, 0, true),
            new Release("5.0.04", 500040000, 5, 0, 0, true),
            new Release("5.0.05", 500050001, 5, 0, 0, true),
            new Release("5.0.06", 500060001, 5, 0, 0, true),
            new Release("5.1.00", 501000004, 5, 0, 0, true),
            new Release("5.1.01", 501010000, 5, 0, 0, true),
            new Release("5.1.02", 501020001, 5, 0, 0, true),
            new Release("5.1.03", 501030000, 5, 0, 0, true),
            new Release("5.2.00", 502000003, 5, 0, 256, true),
            new Release("5.2.01", 502010000, 5, 0, 256, true),
            new Release("5.2.02", 502020000, 5, 0, 256, true),
            new Release("5.2.03", 502030002, 5, 0, 256, true),
            new Release("5.3.00", 503000005, 6, 0, 257, true),
            new Release("5.3.01", 503010000, 6, 0, 257, true),
            new Release("5.3.02", 503020001, 6, 0, 257, true),
            new Release("5.3.03", 503030001, 6, 0, 257, true),
            new Release("5.3.04", 503040001, 6, 0, 513, true)
    );

    public static List<Release> all() {
        return RELEASES;
    }

    public static List<String> versions() {
        // Returns an unmodifiable list of version strings in table order.
        return RELEASES.stream().map(Release::version).toList();
    }

    public static Optional<Release> find(final String version) {
        Objects.requireNonNull(version, "version");
        // Linear scan by exact string match, so "5.0.1" finds nothing even though 5.0.01 is
        // present. A null version throws before the scan.
        return RELEASES.stream().filter(release -> release.version().equals(version)).findFirst();
    }

    private ReviewedReleaseTable() {
    }
}
