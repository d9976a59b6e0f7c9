/*
 * Fixes the protected-export slice's adapter id and capability with no required aliases. Its
 * records are derived from every reviewed host rather than from catalog rows, so each reviewed
 * artifact has a record whose id and profile come from its version. Any other artifact throws
 * IllegalStateException.
 */
package dev.calnolix.mapping.verification;

import java.util.Set;

/**
 * Static protected-export reviewed-build authority: the slice's capabilities and required aliases, and one
 * reviewed record per reviewed host build the slice covers.
 */
public final class ProtectedExportVerificationManifest {
    public static final String ADAPTER_SLICE_ID = "adapter.cubism.protected-export";
    public static final Set<String> CAPABILITY_IDS = Set.of("cubism.export.protected");
    /**
     * The tree has no alias table for this slice, so the manifest requires no alias; each alias
     * the record names is still checked statically before it can be used.
     */
    public static final Set<String> REQUIRED_ALIASES = Set.of();

    /**
     * For a reviewed host of version 5.3.04 this yields verification id
     * cubism-5.3.04.protected-export.static and profile cubism-5.3.04. An empty reviewed set gives
     * no records, so every lookup then fails.
     */
    private static final ReviewedSliceManifest REVIEWED = new ReviewedSliceManifest(
            "protected-export", ADAPTER_SLICE_ID, CAPABILITY_IDS, REQUIRED_ALIASES,
            ReviewedSliceRecord.forEveryReviewedHost("protected-export"));

    private ProtectedExportVerificationManifest() {
    }

    /** The pinned manifest for a reviewed host artifact; any other artifact fails closed. */
    static PinnedVerifiedResolverWorkflow.Manifest forArtifact(HostArtifactDigest artifact) {
        return REVIEWED.forArtifact(artifact);
    }
}
