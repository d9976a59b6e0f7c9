package dev.calnolix.compatibility.policy;

import java.util.Objects;

/**
 * Release-support check against the reviewed release table: a release is reviewed exactly when
 * its version is in the table <b>and</b> its build equals the reviewed build for that version.
 */
public final class ReviewedCubismReleases {
    private ReviewedCubismReleases() {
    }

    /**
     * Whether the observed core is a reviewed Cubism release, i.e. its
     * {@code (version, build)} pair is the reviewed pair for that version.
     */
    public static boolean isReviewed(final String version, final int build) {
        // An unknown version yields false. A known version matches only on an exact build.
        Objects.requireNonNull(version, "version");
        return ReviewedReleaseTable.find(version).map(release -> release.build() == build).orElse(false);
    }
}
