/*
 * Fixes the embedded-panel slice's adapter id, single capability and alias set. It resolves a host
 * artifact to its pinned manifest through a ReviewedSliceManifest built from the catalog's
 * "ui-embedded-panel" rows, and an artifact with no reviewed record throws IllegalStateException.
 */
package dev.calnolix.mapping.verification;

import java.util.Set;

/**
 * Static embedded-panel reviewed-build authority: the slice's capabilities and required aliases, and one
 * reviewed record per reviewed host build the slice covers.
 */
public final class EmbeddedPanelVerificationManifest {
    public static final String ADAPTER_SLICE_ID = "adapter.editor-ui.embedded-panel";
    public static final Set<String> CAPABILITY_IDS = Set.of("cubism.editor-ui.embedded-panel");
    public static final Set<String> REQUIRED_ALIASES = UiEmbeddedPanelAliases.ALL;

    /**
     * The first argument appears only in the failure message of an unreviewed lookup. Construction
     * fails at class load when the catalog has no rows for that name.
     */
    private static final ReviewedSliceManifest REVIEWED = new ReviewedSliceManifest(
            "ui-embedded-panel", ADAPTER_SLICE_ID, CAPABILITY_IDS, REQUIRED_ALIASES,
            ReviewedSliceRecord.fromCatalog("ui-embedded-panel"));

    private EmbeddedPanelVerificationManifest() {
    }

    /** The pinned manifest for a reviewed host artifact; any other artifact fails closed. */
    static PinnedVerifiedResolverWorkflow.Manifest forArtifact(HostArtifactDigest artifact) {
        return REVIEWED.forArtifact(artifact);
    }
}
