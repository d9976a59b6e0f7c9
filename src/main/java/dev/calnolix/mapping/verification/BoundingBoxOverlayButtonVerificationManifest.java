/*
 * Holds the bounding-box overlay button slice's id, capability set and the aliases from
 * UiBoundingBoxOverlayAliases. At class load it builds one ReviewedSliceManifest from the
 * "ui-bounding-box-overlay" catalog record, and forArtifact resolves through it.
 */
package dev.calnolix.mapping.verification;

import java.util.Set;

/**
 * Static bounding-box-overlay-button reviewed-build authority: the slice's capabilities and required aliases, and one
 * reviewed record per reviewed host build the slice covers.
 */
public final class BoundingBoxOverlayButtonVerificationManifest {
    public static final String ADAPTER_SLICE_ID = "adapter.editor-ui.bounding-box-overlay-button";
    public static final Set<String> CAPABILITY_IDS = Set.of("cubism.editor-ui.bounding-box-overlay-button");
    public static final Set<String> REQUIRED_ALIASES = UiBoundingBoxOverlayAliases.ALL;

    /**
     * Must stay below ADAPTER_SLICE_ID, CAPABILITY_IDS and REQUIRED_ALIASES, which it reads during
     * static initialization.
     */
    private static final ReviewedSliceManifest REVIEWED = new ReviewedSliceManifest(
            "ui-bounding-box-overlay", ADAPTER_SLICE_ID, CAPABILITY_IDS, REQUIRED_ALIASES,
            ReviewedSliceRecord.fromCatalog("ui-bounding-box-overlay"));

    private BoundingBoxOverlayButtonVerificationManifest() {
    }

    /** The pinned manifest for a reviewed host artifact; any other artifact fails closed. */
    static PinnedVerifiedResolverWorkflow.Manifest forArtifact(HostArtifactDigest artifact) {
        // Pure delegation; no check of its own.
        return REVIEWED.forArtifact(artifact);
    }
}
