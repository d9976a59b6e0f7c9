/*
 * Fixes the main-toolbar slice's adapter id and capability with an empty required-alias set. It
 * maps a reviewed host artifact to its pinned manifest through the catalog's "ui-main-toolbar"
 * rows, and any other artifact throws IllegalStateException.
 */
package dev.calnolix.mapping.verification;

import java.util.Set;

/**
 * Static main-toolbar reviewed-build authority: the slice's capabilities and required aliases, and one
 * reviewed record per reviewed host build the slice covers.
 */
public final class MainToolbarVerificationManifest {
    public static final String ADAPTER_SLICE_ID = "adapter.editor-ui.main-toolbar";
    public static final Set<String> CAPABILITY_IDS = Set.of("cubism.editor-ui.main-toolbar");
    /**
     * The tree has no alias table for this slice, so the manifest requires no alias; each alias
     * the record names is still checked statically before it can be used.
     */
    public static final Set<String> REQUIRED_ALIASES = Set.of();

    /**
     * Because the alias set is empty, the required-alias loop in
     * PinnedVerifiedResolverWorkflow.create passes trivially for this slice, while the artifact,
     * id, slice and version checks still apply.
     */
    private static final ReviewedSliceManifest REVIEWED = new ReviewedSliceManifest(
            "ui-main-toolbar", ADAPTER_SLICE_ID, CAPABILITY_IDS, REQUIRED_ALIASES,
            ReviewedSliceRecord.fromCatalog("ui-main-toolbar"));

    private MainToolbarVerificationManifest() {
    }

    /** The pinned manifest for a reviewed host artifact; any other artifact fails closed. */
    static PinnedVerifiedResolverWorkflow.Manifest forArtifact(HostArtifactDigest artifact) {
        return REVIEWED.forArtifact(artifact);
    }
}
