package dev.calnolix.mapping.verification;

import dev.calnolix.compatibility.policy.ReviewedReleaseTable;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The pinned-host registry: every reviewed Cubism executable this library maps against.
 *
 * <p>Each constant records the byte length and SHA-256 of a reviewed Cubism executable. {@link #all()} is the
 * ordered catalogue of reviewed hosts; {@link #cubismVersionOf(HostArtifactDigest)} resolves an artifact to its
 * reviewed Cubism version and {@link #isReviewed(HostArtifactDigest)} answers whether an artifact is a reviewed host.
 *
 * <p>SHA-256 values are stored in lowercase hex without separators.
 */
public final class ReviewedHostArtifacts {
    /** Reviewed Cubism version 5.0.00 (byte length 36,091,669). */
    public static final String CUBISM_5_0_00_VERSION = "5.0.00";
    /** Reviewed Cubism version 5.0.01 (byte length 36,099,677). */
    public static final String CUBISM_5_0_01_VERSION = "5.0.01";
    /** Reviewed Cubism version 5.0.02 (byte length 36,100,830). */
    public static final String CUBISM_5_0_02_VERSION = "5.0.02";
    /** Reviewed Cubism version 5.0.03 (byte length 36,098,490). */
    public static final String CUBISM_5_0_03_VERSION = "5.0.03";
    /** Reviewed Cubism version 5.0.04 (byte length 36,098,501). */
    public static final String CUBISM_5_0_04_VERSION = "5.0.04";
    /** Reviewed Cubism version 5.0.05 (byte length 36,644,752). */
    public static final String CUBISM_5_0_05_VERSION = "5.0.05";
    /** Reviewed Cubism version 5.0.06 (byte length 36,677,328). */
    public static final String CUBISM_5_0_06_VERSION = "5.0.06";
    /** Reviewed Cubism version 5.1.00 (byte length 38,664,130). */
    public static final String CUBISM_5_1_00_VERSION = "5.1.00";
    /** Reviewed Cubism version 5.1.01 (byte length 38,682,375). */
    public static final String CUBISM_5_1_01_VERSION = "5.1.01";
    /** Reviewed Cubism version 5.1.02 (byte length 38,910,839). */
    public static final String CUBISM_5_1_02_VERSION = "5.1.02";
    /** Reviewed Cubism version 5.1.03 (byte length 38,910,843). */
    public static final String CUBISM_5_1_03_VERSION = "5.1.03";
    /** Reviewed Cubism version 5.2.00 (byte length 40,625,430). */
    public static final String CUBISM_5_2_00_VERSION = "5.2.00";
    /** Reviewed Cubism version 5.2.01 (byte length 40,625,435). */
    public static final String CUBISM_5_2_01_VERSION = "5.2.01";
    /** Reviewed Cubism version 5.2.02 (byte length 40,626,770). */
    public static final String CUBISM_5_2_02_VERSION = "5.2.02";
    /** Reviewed Cubism version 5.2.03 (byte length 40,805,584). */
    public static final String CUBISM_5_2_03_VERSION = "5.2.03";
    /** Reviewed Cubism version 5.3.00 (byte length 41,859,315). */
    public static final String CUBISM_5_3_00_VERSION = "5.3.00";
    /** Reviewed Cubism version 5.3.01 (byte length 41,862,401). */
    public static final String CUBISM_5_3_01_VERSION = "5.3.01";
    /** Reviewed Cubism version 5.3.02 (byte length 41,922,739). */
    public static final String CUBISM_5_3_02_VERSION = "5.3.02";
    /** Reviewed Cubism version 5.3.03 (byte length 42,010,633). */
    public static final String CUBISM_5_3_03_VERSION = "5.3.03";
    /** Reviewed Cubism version 5.3.04 (byte length 42,203,164). */
    public static final String CUBISM_5_3_04_VERSION = "5.3.04";

    /**
     * Each digest pairs a byte length with a lowercase SHA-256. The length must agree with the
     * version constant's doc above. cubismVersionOf matches callers' digests against these with
     * equals.
     */
    public static final HostArtifactDigest CUBISM_5_0_00 = new HostArtifactDigest(
            36091669L,
            "42ee222a05478f48739bb1fbf7e7bc7350b21004e506e1b555d1d55c584d99cd");
    public static final HostArtifactDigest CUBISM_5_0_01 = new HostArtifactDigest(
            36099677L,
            "1aa93b1d9d8da88e8c28de06b680c41a73fc70243307d856d4a2967e6e487a0b");
    public static final HostArtifactDigest CUBISM_5_0_02 = new HostArtifactDigest(
            36100830L,
            "39e73c8238acba5270422a6e0f228c66a733177d009c710721381285ab0af072");
    public static final HostArtifactDigest CUBISM_5_0_03 = new HostArtifactDigest(
            36098490L,
            "05bc9b872527fed3dc2641ff833b03d86e6fdafbe6faa294eb3d0afcc0f88a66");
    public static final HostArtifactDigest CUBISM_5_0_04 = new HostArtifactDigest(
            36098501L,
            "7298c5731525a2bd5ac4e6d5246f1f08603651b0ec37cf5dc3e8ad1802ad8758");
    public static final HostArtifactDigest CUBISM_5_0_05 = new HostArtifactDigest(
            36644752L,
            "1225893a466d486415773b0a62ec61a75badb2cb5cb2fce8ae744b0123becec4");
    public static final HostArtifactDigest CUBISM_5_0_06 = new HostArtifactDigest(
            36677328L,
            "cbb9d9ecddb9be0252733ece055ecae7d709de5c56647b7226f6c44607e646f2");
    public static final HostArtifactDigest CUBISM_5_1_00 = new HostArtifactDigest(
            38664130L,
            "cdda37ed4105cf5e4ecb5811f7065df35b9b9a3319bcb74f8e9189d91e8d3f05");
    public static final HostArtifactDigest CUBISM_5_1_01 = new HostArtifactDigest(
            38682375L,
            "ddb1f5569bc8da49f3c9f6b6eaec3fe57e4f7abec67c9c44079233ea51056c02");
    public static final HostArtifactDigest CUBISM_5_1_02 = new HostArtifactDigest(
            38910839L,
            "0567130093015c969d32b91c6a48d4603c28c8224c6a14fa969491f8974f63ca");
    public static final HostArtifactDigest CUBISM_5_1_03 = new HostArtifactDigest(
            38910843L,
            "a3d916077bd7a176345233da95f1eb0a8bbdf8967fd08162776d5bf6d746009b");
    public static final HostArtifactDigest CUBISM_5_2_00 = new HostArtifactDigest(
            40625430L,
            "25c41c81ddb3af884b7f0d61a02eba9b09f0412bdc025997c419de7ab7158cf1");
    public static final HostArtifactDigest CUBISM_5_2_01 = new HostArtifactDigest(
            40625435L,
            "c1b70ca8c571c4f4df4ebce63b3381f6bed1b132ab0ed539046fd0609e2b00ac");
    public static final HostArtifactDigest CUBISM_5_2_02 = new HostArtifactDigest(
            40626770L,
            "ba1f31a1846490c3f111a4ae99887c36bcc0c1bc1a3cf970eb5a7aeed7902aff");
    public static final HostArtifactDigest CUBISM_5_2_03 = new HostArtifactDigest(
            40805584L,
            "bcc6e34f448be33d8964f2e17f4eb7fd3780e4a9b7f60525da377c9f35d2b3dd");
    public static final HostArtifactDigest CUBISM_5_3_00 = new HostArtifactDigest(
            41859315L,
            "c89dcaf17b6bfad7227db30bffc2f29cdf49b8e4b0cec1f12af2d85b1c13e767");
    public static final HostArtifactDigest CUBISM_5_3_01 = new HostArtifactDigest(
            41862401L,
            "694bb49c66ddcf15695dbd8f66e1cbaeb0097f651e2e77c327567244f801d2f4");
    public static final HostArtifactDigest CUBISM_5_3_02 = new HostArtifactDigest(
            41922739L,
            "988ef6a8b5fede84bd43c6dc3a9a045d9a6a974986c3f49fb6f567ccf8c84f21");
    public static final HostArtifactDigest CUBISM_5_3_03 = new HostArtifactDigest(
            42010633L,
            "bd0a23b9f21a56271d31e6f7f5aed0202661c4fe12444469d093bcdeb4cbf166");
    /**
     * Adding a reviewed host takes five edits that must agree: a version string, a digest
     * constant, an entry in REVIEWED_CUBISM_VERSION_SET, an entry in all(), and a branch in
     * cubismVersionOf. Missing one makes the lookups disagree.
     */
    public static final HostArtifactDigest CUBISM_5_3_04 = new HostArtifactDigest(
            42203164L,
            "c9bb3e9960bf49908a531b7010421c393a8dd5f9376745eb6fdb273f41a1cf5d");
    /**
     * Reviewed JOGL natives artifact paired with the Cubism 5.3.03 host. It is not a Cubism host itself, so it is not
     * part of {@link #all()}.
     */
    public static final HostArtifactDigest CUBISM_5_3_03_JOGL = new HostArtifactDigest(3616948L,
            "7dbedb4ba89d9744aa8f8e3710436ef349547058c78e5b3beb813b27b382b0b9");

    /**
     * This set is kept by hand in parallel with the digest constants. Set.of throws
     * IllegalArgumentException on a duplicate, so a repeated version string fails class
     * initialisation.
     */
    private static final Set<String> REVIEWED_CUBISM_VERSION_SET = Set.of(
            ReviewedHostArtifacts.CUBISM_5_0_00_VERSION,
            ReviewedHostArtifacts.CUBISM_5_0_01_VERSION,
            ReviewedHostArtifacts.CUBISM_5_0_02_VERSION,
            ReviewedHostArtifacts.CUBISM_5_0_03_VERSION,
            ReviewedHostArtifacts.CUBISM_5_0_04_VERSION,
            ReviewedHostArtifacts.CUBISM_5_0_05_VERSION,
            ReviewedHostArtifacts.CUBISM_5_0_06_VERSION,
            ReviewedHostArtifacts.CUBISM_5_1_00_VERSION,
            ReviewedHostArtifacts.CUBISM_5_1_01_VERSION,
            ReviewedHostArtifacts.CUBISM_5_1_02_VERSION,
            ReviewedHostArtifacts.CUBISM_5_1_03_VERSION,
            ReviewedHostArtifacts.CUBISM_5_2_00_VERSION,
            ReviewedHostArtifacts.CUBISM_5_2_01_VERSION,
            ReviewedHostArtifacts.CUBISM_5_2_02_VERSION,
            ReviewedHostArtifacts.CUBISM_5_2_03_VERSION,
            ReviewedHostArtifacts.CUBISM_5_3_00_VERSION,
            ReviewedHostArtifacts.CUBISM_5_3_01_VERSION,
            ReviewedHostArtifacts.CUBISM_5_3_02_VERSION,
            ReviewedHostArtifacts.CUBISM_5_3_03_VERSION,
            ReviewedHostArtifacts.CUBISM_5_3_04_VERSION);

    /**
     * Static lookups only; no instances.
     */
    private ReviewedHostArtifacts() {
    }

    /**
     * All reviewed pinned-host artifacts, in catalogue order.
     *
     * @return the immutable list of all reviewed pinned-host artifacts
     */
    public static List<HostArtifactDigest> all() {
        // Builds a new immutable list on each call, in version order. The JOGL natives digest is
        // left out. List.of rejects nulls, so this must not run before the constants are assigned.
        return List.of(
                CUBISM_5_0_00,
                CUBISM_5_0_01,
                CUBISM_5_0_02,
                CUBISM_5_0_03,
                CUBISM_5_0_04,
                CUBISM_5_0_05,
                CUBISM_5_0_06,
                CUBISM_5_1_00,
                CUBISM_5_1_01,
                CUBISM_5_1_02,
                CUBISM_5_1_03,
                CUBISM_5_2_00,
                CUBISM_5_2_01,
                CUBISM_5_2_02,
                CUBISM_5_2_03,
                CUBISM_5_3_00,
                CUBISM_5_3_01,
                CUBISM_5_3_02,
                CUBISM_5_3_03,
                CUBISM_5_3_04);
    }

    /**
     * Resolves a pinned-host artifact to its reviewed Cubism version.
     *
     * @param artifact the pinned-host artifact to resolve
     * @return the reviewed Cubism version, or empty when the artifact is not a reviewed host
     */
    public static Optional<String> cubismVersionOf(HostArtifactDigest artifact) {
        // A null artifact throws NullPointerException here, and isReviewed inherits that
        // behaviour.
        Objects.requireNonNull(artifact, "artifact");
        // Checks run in catalogue order and return on the first match. If two constants were ever
        // equal, the earlier version would win.
        if (CUBISM_5_0_00.equals(artifact)) {
            return Optional.of(ReviewedHostArtifacts.CUBISM_5_0_00_VERSION);
        }
        if (CUBISM_5_0_01.equals(artifact)) {
            return Optional.of(ReviewedHostArtifacts.CUBISM_5_0_01_VERSION);
        }
        if (CUBISM_5_0_02.equals(artifact)) {
            return Optional.of(ReviewedHostArtifacts.CUBISM_5_0_02_VERSION);
        }
        if (CUBISM_5_0_03.equals(artifact)) {
            return Optional.of(ReviewedHostArtifacts.CUBISM_5_0_03_VERSION);
        }
        if (CUBISM_5_0_04.equals(artifact)) {
            return Optional.of(ReviewedHostArtifacts.CUBISM_5_0_04_VERSION);
        }
        if (CUBISM_5_0_05.equals(artifact)) {
            return Optional.of(ReviewedHostArtifacts.CUBISM_5_0_05_VERSION);
        }
        if (CUBISM_5_0_06.equals(artifact)) {
            return Optional.of(ReviewedHostArtifacts.CUBISM_5_0_06_VERSION);
        }
        if (CUBISM_5_1_00.equals(artifact)) {
            return Optional.of(ReviewedHostArtifacts.CUBISM_5_1_00_VERSION);
        }
        if (CUBISM_5_1_01.equals(artifact)) {
            return Optional.of(ReviewedHostArtifacts.CUBISM_5_1_01_VERSION);
        }
        if (CUBISM_5_1_02.equals(artifact)) {
            return Optional.of(ReviewedHostArtifacts.CUBISM_5_1_02_VERSION);
        }
        if (CUBISM_5_1_03.equals(artifact)) {
            return Optional.of(ReviewedHostArtifacts.CUBISM_5_1_03_VERSION);
        }
        if (CUBISM_5_2_00.equals(artifact)) {
            return Optional.of(ReviewedHostArtifacts.CUBISM_5_2_00_VERSION);
        }
        if (CUBISM_5_2_01.equals(artifact)) {
            return Optional.of(ReviewedHostArtifacts.CUBISM_5_2_01_VERSION);
        }
        if (CUBISM_5_2_02.equals(artifact)) {
            return Optional.of(ReviewedHostArtifacts.CUBISM_5_2_02_VERSION);
        }
        if (CUBISM_5_2_03.equals(artifact)) {
            return Optional.of(ReviewedHostArtifacts.CUBISM_5_2_03_VERSION);
        }
        if (CUBISM_5_3_00.equals(artifact)) {
            return Optional.of(ReviewedHostArtifacts.CUBISM_5_3_00_VERSION);
        }
        if (CUBISM_5_3_01.equals(artifact)) {
            return Optional.of(ReviewedHostArtifacts.CUBISM_5_3_01_VERSION);
        }
        if (CUBISM_5_3_02.equals(artifact)) {
            return Optional.of(ReviewedHostArtifacts.CUBISM_5_3_02_VERSION);
        }
        if (CUBISM_5_3_03.equals(artifact)) {
            return Optional.of(ReviewedHostArtifacts.CUBISM_5_3_03_VERSION);
        }
        if (CUBISM_5_3_04.equals(artifact)) {
            return Optional.of(ReviewedHostArtifacts.CUBISM_5_3_04_VERSION);
        }
        // Reached for any unlisted digest, including CUBISM_5_3_03_JOGL.
        return Optional.empty();
    }

    /**
     * Answers whether an artifact is a reviewed pinned-host artifact.
     *
     * @param artifact the pinned-host artifact to check
     * @return {@code true} when the artifact is a reviewed host, {@code false} otherwise
     */
    public static boolean isReviewed(HostArtifactDigest artifact) {
        // True exactly when cubismVersionOf finds a version, so both methods always agree.
        return ReviewedHostArtifacts.cubismVersionOf(artifact).isPresent();
    }

    /**
     * The reviewed Cubism version corpus: every reviewed pinned-host version.
     *
     * @return the immutable set of reviewed Cubism version strings
     */
    public static Set<String> reviewedCubismVersions() {
        // Returns the shared Set.of instance, which callers cannot modify.
        return ReviewedHostArtifacts.REVIEWED_CUBISM_VERSION_SET;
    }

    /**
     * Admission of a host Cubism version for full-runtime activation, read from the deployed compatibility table. A
     * version is admitted only when the table lists it and marks it as full runtime.
     *
     * @param cubismVersion the Cubism version to admit
     * @return {@code true} when the deployed table admits full-runtime for the version
     */
    public static boolean admitsFullRuntime(String cubismVersion) {
        // Admission reads only ReviewedReleaseTable, never the reviewed sets here. A version can
        // be reviewed but not admitted, or admitted without being listed here.
        Objects.requireNonNull(cubismVersion, "cubismVersion");
        // A version absent from the table yields false rather than an exception.
        return ReviewedReleaseTable.find(cubismVersion)
                .map(ReviewedReleaseTable.Release::fullRuntime)
                .orElse(false);
    }

    /**
     * Built during static initialisation by calling all(). It must stay declared after the digest
     * constants, or all() would see nulls and List.of would throw. Hashes are deduplicated, so two
     * hosts sharing a hash would give fewer entries than all().
     */
    private static final Set<String> REVIEWED_SHA256_SET =
            Collections.unmodifiableSet(all().stream()
                    .map(HostArtifactDigest::sha256)
                    .collect(Collectors.toSet()));

    /**
     * The reviewed pinned-host SHA-256 corpus: the SHA-256 of every artifact in {@link #all()}.
     *
     * @return the immutable set of reviewed pinned-host SHA-256 hex strings
     */
    public static Set<String> reviewedSha256s() {
        // Unmodifiable view over a set nothing else holds; iteration order is unspecified.
        return REVIEWED_SHA256_SET;
    }

}
