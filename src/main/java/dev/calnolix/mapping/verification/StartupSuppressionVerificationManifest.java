/*
 * Holds the fixed data for a startup-suppression adapter slice: one slice id, one capability id, a
 * six-alias set, a five-alias legacy set without the show-information alias, and twenty per-build
 * records. authorizes() checks a resolver in two steps: it first needs some reviewed version the
 * resolver admits, then it tries the full alias set and after that the legacy set. forArtifact()
 * and versionForArtifact() both look up a record by artifact digest through
 * ReviewedSliceRecord.requireReviewed. Every field is a static final constant built with Set.of or
 * List.of, so nothing is shared mutably between calls.
 */
package dev.calnolix.mapping.verification;

import dev.calnolix.internal.ReviewedVersions;

import java.util.List;
import java.util.Set;

/**
 * Static startup-suppression reviewed-build authority.
 */
public final class StartupSuppressionVerificationManifest {
    /**
     * The slice id is the first argument of both resolver.authorizes calls and of every manifest
     * built by forArtifact.
     */
    public static final String ADAPTER_SLICE_ID = "adapter.cubism.startup-suppression";
    public static final String CAPABILITY_ID = "cubism.startup.suppression";
    /**
     * Set.of throws IllegalArgumentException on duplicate elements when the class initializes, so
     * every set here must hold distinct strings.
     */
    public static final Set<String> CAPABILITY_IDS = Set.of(CAPABILITY_ID);
    /**
     * The six-alias set is tried first in authorizes and is used by forArtifact for any record not
     * in LEGACY_RECORDS.
     */
    public static final Set<String> REQUIRED_ALIASES = Set.of(
            "cubism.startup-suppression.app.class",
            "cubism.startup-suppression.app.splash-factory",
            "cubism.startup-suppression.app.startup",
            "cubism.startup-suppression.app-controller.class",
            "cubism.startup-suppression.app-controller.show-information",
            "cubism.startup-suppression.app-controller.update-check"
    );
    /**
     * Same as REQUIRED_ALIASES without the show-information alias, leaving five entries.
     */
    public static final Set<String> LEGACY_REQUIRED_ALIASES = Set.of(
            "cubism.startup-suppression.app.class",
            "cubism.startup-suppression.app.splash-factory",
            "cubism.startup-suppression.app.startup",
            "cubism.startup-suppression.app-controller.class",
            "cubism.startup-suppression.app-controller.update-check"
    );

    /**
     * Property names and expected values read by admits5303ValidationCandidate(); the token, host
     * version and mode must equal these constants exactly, and the run-id property has no expected
     * value.
     */
    private static final String VALIDATION_PROPERTY = "calnolix.validation.startupSuppression";
    private static final String VALIDATION_TOKEN = "EXACT_5303_STARTUP_SUPPRESSION_CANDIDATE";
    private static final String VALIDATION_HOST_VERSION_PROPERTY = "calnolix.validation.hostVersion";
    private static final String VALIDATION_HOST_VERSION = "5303";
    private static final String VALIDATION_MODE_PROPERTY = "calnolix.validation.startupSuppression.mode";
    private static final String VALIDATION_MODE = "splash-update-information";
    private static final String VALIDATION_RUN_ID_PROPERTY = "calnolix.validation.runId";

    /**
     * Each version string is reused as the version field of the matching record, and 5.0.00 is
     * also the lower bound passed to ReviewedVersions.since.
     */
    public static final String CUBISM_VERSION_5_0_00 = "5.0.00";
    public static final String CUBISM_VERSION_5_0_01 = "5.0.01";
    public static final String CUBISM_VERSION_5_0_02 = "5.0.02";
    public static final String CUBISM_VERSION_5_0_03 = "5.0.03";
    public static final String CUBISM_VERSION_5_0_04 = "5.0.04";
    public static final String CUBISM_VERSION_5_0_05 = "5.0.05";
    public static final String CUBISM_VERSION_5_0_06 = "5.0.06";
    public static final String CUBISM_VERSION_5_1_00 = "5.1.00";
    public static final String CUBISM_VERSION_5_1_01 = "5.1.01";
    public static final String CUBISM_VERSION_5_1_02 = "5.1.02";
    public static final String CUBISM_VERSION_5_1_03 = "5.1.03";
    public static final String CUBISM_VERSION_5_2_00 = "5.2.00";
    public static final String CUBISM_VERSION_5_2_01 = "5.2.01";
    public static final String CUBISM_VERSION_5_2_02 = "5.2.02";
    public static final String CUBISM_VERSION_5_2_03 = "5.2.03";
    public static final String CUBISM_VERSION_5_3_00 = "5.3.00";
    public static final String CUBISM_VERSION_5_3_01 = "5.3.01";
    public static final String CUBISM_VERSION_5_3_02 = "5.3.02";
    public static final String CUBISM_VERSION_5_3_03 = "5.3.03";
    public static final String CUBISM_VERSION_5_3_04 = "5.3.04";

    /**
     * Every record follows one pattern: the digest constant, an id ending in
     * .startup-suppression.static, the version string, and a label built from that same version;
     * keep all four in step when adding a build.
     */
    public static final ReviewedSliceRecord RECORD_5_0_00 = new ReviewedSliceRecord(
            ReviewedHostArtifacts.CUBISM_5_0_00,
            "cubism-5.0.00.startup-suppression.static",
            CUBISM_VERSION_5_0_00,
            "cubism-5.0.00"
    );
    public static final ReviewedSliceRecord RECORD_5_0_01 = new ReviewedSliceRecord(
            ReviewedHostArtifacts.CUBISM_5_0_01,
            "cubism-5.0.01.startup-suppression.static",
            CUBISM_VERSION_5_0_01,
            "cubism-5.0.01"
    );
    public static final ReviewedSliceRecord RECORD_5_0_02 = new ReviewedSliceRecord(
            ReviewedHostArtifacts.CUBISM_5_0_02,
            "cubism-5.0.02.startup-suppression.static",
            CUBISM_VERSION_5_0_02,
            "cubism-5.0.02"
    );
    public static final ReviewedSliceRecord RECORD_5_0_03 = new ReviewedSliceRecord(
            ReviewedHostArtifacts.CUBISM_5_0_03,
            "cubism-5.0.03.startup-suppression.static",
            CUBISM_VERSION_5_0_03,
            "cubism-5.0.03"
    );
    public static final ReviewedSliceRecord RECORD_5_0_04 = new ReviewedSliceRecord(
            ReviewedHostArtifacts.CUBISM_5_0_04,
            "cubism-5.0.04.startup-suppression.static",
            CUBISM_VERSION_5_0_04,
            "cubism-5.0.04"
    );
    public static final ReviewedSliceRecord RECORD_5_0_05 = new ReviewedSliceRecord(
            ReviewedHostArtifacts.CUBISM_5_0_05,
            "cubism-5.0.05.startup-suppression.static",
            CUBISM_VERSION_5_0_05,
            "cubism-5.0.05"
    );
    public static final ReviewedSliceRecord RECORD_5_0_06 = new ReviewedSliceRecord(
            ReviewedHostArtifacts.CUBISM_5_0_06,
            "cubism-5.0.06.startup-suppression.static",
            CUBISM_VERSION_5_0_06,
            "cubism-5.0.06"
    );
    public static final ReviewedSliceRecord RECORD_5_1_00 = new ReviewedSliceRecord(
            ReviewedHostArtifacts.CUBISM_5_1_00,
            "cubism-5.1.00.startup-suppression.static",
            CUBISM_VERSION_5_1_00,
            "cubism-5.1.00"
    );
    public static final ReviewedSliceRecord RECORD_5_1_01 = new ReviewedSliceRecord(
            ReviewedHostArtifacts.CUBISM_5_1_01,
            "cubism-5.1.01.startup-suppression.static",
            CUBISM_VERSION_5_1_01,
            "cubism-5.1.01"
    );
    public static final ReviewedSliceRecord RECORD_5_1_02 = new ReviewedSliceRecord(
            ReviewedHostArtifacts.CUBISM_5_1_02,
            "cubism-5.1.02.startup-suppression.static",
            CUBISM_VERSION_5_1_02,
            "cubism-5.1.02"
    );
    public static final ReviewedSliceRecord RECORD_5_1_03 = new ReviewedSliceRecord(
            ReviewedHostArtifacts.CUBISM_5_1_03,
            "cubism-5.1.03.startup-suppression.static",
            CUBISM_VERSION_5_1_03,
            "cubism-5.1.03"
    );
    public static final ReviewedSliceRecord RECORD_5_2_00 = new ReviewedSliceRecord(
            ReviewedHostArtifacts.CUBISM_5_2_00,
            "cubism-5.2.00.startup-suppression.static",
            CUBISM_VERSION_5_2_00,
            "cubism-5.2.00"
    );
    public static final ReviewedSliceRecord RECORD_5_2_01 = new ReviewedSliceRecord(
            ReviewedHostArtifacts.CUBISM_5_2_01,
            "cubism-5.2.01.startup-suppression.static",
            CUBISM_VERSION_5_2_01,
            "cubism-5.2.01"
    );
    public static final ReviewedSliceRecord RECORD_5_2_02 = new ReviewedSliceRecord(
            ReviewedHostArtifacts.CUBISM_5_2_02,
            "cubism-5.2.02.startup-suppression.static",
            CUBISM_VERSION_5_2_02,
            "cubism-5.2.02"
    );
    public static final ReviewedSliceRecord RECORD_5_2_03 = new ReviewedSliceRecord(
            ReviewedHostArtifacts.CUBISM_5_2_03,
            "cubism-5.2.03.startup-suppression.static",
            CUBISM_VERSION_5_2_03,
            "cubism-5.2.03"
    );
    public static final ReviewedSliceRecord RECORD_5_3_00 = new ReviewedSliceRecord(
            ReviewedHostArtifacts.CUBISM_5_3_00,
            "cubism-5.3.00.startup-suppression.static",
            CUBISM_VERSION_5_3_00,
            "cubism-5.3.00"
    );
    public static final ReviewedSliceRecord RECORD_5_3_01 = new ReviewedSliceRecord(
            ReviewedHostArtifacts.CUBISM_5_3_01,
            "cubism-5.3.01.startup-suppression.static",
            CUBISM_VERSION_5_3_01,
            "cubism-5.3.01"
    );
    public static final ReviewedSliceRecord RECORD_5_3_02 = new ReviewedSliceRecord(
            ReviewedHostArtifacts.CUBISM_5_3_02,
            "cubism-5.3.02.startup-suppression.static",
            CUBISM_VERSION_5_3_02,
            "cubism-5.3.02"
    );
    public static final ReviewedSliceRecord RECORD_5_3_03 = new ReviewedSliceRecord(
            ReviewedHostArtifacts.CUBISM_5_3_03,
            "cubism-5.3.03.startup-suppression.static",
            CUBISM_VERSION_5_3_03,
            "cubism-5.3.03"
    );
    public static final ReviewedSliceRecord RECORD_5_3_04 = new ReviewedSliceRecord(
            ReviewedHostArtifacts.CUBISM_5_3_04,
            "cubism-5.3.04.startup-suppression.static",
            CUBISM_VERSION_5_3_04,
            "cubism-5.3.04"
    );

    /**
     * Only records listed here are offered to requireReviewed, so a record constant left out
     * cannot be found by forArtifact or versionForArtifact.
     */
    private static final List<ReviewedSliceRecord> RECORDS = List.of(
            RECORD_5_0_00,
            RECORD_5_0_01,
            RECORD_5_0_02,
            RECORD_5_0_03,
            RECORD_5_0_04,
            RECORD_5_0_05,
            RECORD_5_0_06,
            RECORD_5_1_00,
            RECORD_5_1_01,
            RECORD_5_1_02,
            RECORD_5_1_03,
            RECORD_5_2_00,
            RECORD_5_2_01,
            RECORD_5_2_02,
            RECORD_5_2_03,
            RECORD_5_3_00,
            RECORD_5_3_01,
            RECORD_5_3_02,
            RECORD_5_3_03,
            RECORD_5_3_04
    );

    /**
     * The seven 5.0.x records; forArtifact picks LEGACY_REQUIRED_ALIASES for these through
     * List.contains, which relies on ReviewedSliceRecord equality. Example: the 5.0.06 digest
     * gives five aliases, while 5.1.00 gives all six.
     */
    private static final List<ReviewedSliceRecord> LEGACY_RECORDS = List.of(
            RECORD_5_0_00,
            RECORD_5_0_01,
            RECORD_5_0_02,
            RECORD_5_0_03,
            RECORD_5_0_04,
            RECORD_5_0_05,
            RECORD_5_0_06
    );

    /**
     * The contents of the set come from ReviewedVersions.since, with 5.0.00 as the starting
     * version.
     */
    public static Set<String> reviewedCubismVersions() {
        return ReviewedVersions.since(CUBISM_VERSION_5_0_00);
    }

    public static boolean authorizes(final VerifiedMemberResolver resolver) {
        // A null resolver yields false instead of a NullPointerException.
        if (resolver == null) {
            return false;
        }
        // anyMatch stops at the first version the resolver admits and returns false for an empty
        // set.
        final boolean reviewedVersion = reviewedCubismVersions()
                .stream()
                .anyMatch(resolver::isAdmittedCubismVersion);
        // Because && and || short-circuit, no alias check runs without a reviewed version, and the
        // legacy set is tried only if the full set fails.
        return reviewedVersion
                && (resolver.authorizes(ADAPTER_SLICE_ID, CAPABILITY_IDS, REQUIRED_ALIASES)
                || resolver.authorizes(ADAPTER_SLICE_ID, CAPABILITY_IDS, LEGACY_REQUIRED_ALIASES));
    }

    /**
     * Package-private; the label "startup-suppression" goes to requireReviewed with the digest,
     * and the alias set is chosen by whether the found record is in LEGACY_RECORDS.
     */
    static PinnedVerifiedResolverWorkflow.Manifest forArtifact(final HostArtifactDigest artifact) {
        final ReviewedSliceRecord record = ReviewedSliceRecord.requireReviewed(RECORDS, artifact, "startup-suppression");
        final Set<String> aliases = LEGACY_RECORDS.contains(record) ? LEGACY_REQUIRED_ALIASES : REQUIRED_ALIASES;
        return record.toManifest(ADAPTER_SLICE_ID, CAPABILITY_IDS, aliases);
    }

    /**
     * Performs the same lookup as forArtifact but returns only the record's version string.
     */
    public static String versionForArtifact(final HostArtifactDigest artifact) {
        return ReviewedSliceRecord.requireReviewed(RECORDS, artifact, "startup-suppression").cubismVersion();
    }

    /**
     * Recognizes only the exact 5303 validation request.
     *
     * <p>The token, host version and mode system properties must match exactly;
     * {@code runId} may be any non-blank value but is not independently trusted by
     * this class.
     */
    public static boolean admits5303ValidationCandidate() {
        // The properties are read on every call, so values set after startup are seen; an unset
        // property gives null, which makes the result false.
        return admits5303ValidationCandidate(
                System.getProperty(VALIDATION_PROPERTY),
                System.getProperty(VALIDATION_HOST_VERSION_PROPERTY),
                System.getProperty(VALIDATION_MODE_PROPERTY),
                System.getProperty(VALIDATION_RUN_ID_PROPERTY));
    }

    /**
     * Package-private overload that takes the values directly, without system properties. Calling
     * equals on the constant makes a null token, host version or mode yield false, and runId is
     * null-checked before isBlank. Example: with matching token, host version and mode, a runId of
     * "  " gives false and "r1" gives true.
     */
    static boolean admits5303ValidationCandidate(
            final String token,
            final String hostVersion,
            final String mode,
            final String runId
    ) {
        return VALIDATION_TOKEN.equals(token)
                && VALIDATION_HOST_VERSION.equals(hostVersion)
                && VALIDATION_MODE.equals(mode)
                && runId != null
                && !runId.isBlank();
    }

    /**
     * Only static members exist, and the private constructor stops instantiation.
     */
    private StartupSuppressionVerificationManifest() {
    }
}
