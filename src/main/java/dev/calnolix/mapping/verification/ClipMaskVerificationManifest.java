/*
 * Holds the read-only clip-mask slice's id, its single capability and the ClipmaskAliases set. At
 * class load it builds one ReviewedSliceManifest from the "clipmask" catalog record, and
 * forArtifact resolves through it.
 */
package dev.calnolix.mapping.verification;

import java.util.Set;

/**
 * Static clip-mask reviewed-build authority: the slice's capabilities and required aliases, and one
 * reviewed record per reviewed host build the slice covers.
 */
public final class ClipMaskVerificationManifest {
    public static final String ADAPTER_SLICE_ID = "adapter.clipmask.readonly";
    public static final Set<String> CAPABILITY_IDS = Set.of("cubism.clipmask.read");
    public static final Set<String> REQUIRED_ALIASES = ClipmaskAliases.ALL;

    /**
     * Static initialization order matters: the constants this reads are declared first.
     */
    private static final ReviewedSliceManifest REVIEWED = new ReviewedSliceManifest(
            "clipmask", ADAPTER_SLICE_ID, CAPABILITY_IDS, REQUIRED_ALIASES,
            ReviewedSliceRecord.fromCatalog("clipmask"));

    private ClipMaskVerificationManifest() {
    }

    /** The pinned manifest for a reviewed host artifact; any other artifact fails closed. */
    static PinnedVerifiedResolverWorkflow.Manifest forArtifact(HostArtifactDigest artifact) {
        // Pure delegation; no check of its own.
        return REVIEWED.forArtifact(artifact);
    }
}
