/*
 * Fixes the status-bar slice's identity, claimed capability and required aliases, and builds one
 * ReviewedSliceManifest from the reviewed records catalogued under ui-status-bar, to which
 * forArtifact delegates.
 */
package dev.calnolix.mapping.verification;

import java.util.Set;

/**
 * Static status-bar reviewed-build authority: the slice's capabilities and required aliases, and one
 * reviewed record per reviewed host build the slice covers.
 */
public final class StatusBarVerificationManifest {
    public static final String ADAPTER_SLICE_ID = "adapter.editor-ui.status-bar";
    public static final Set<String> CAPABILITY_IDS = Set.of("cubism.editor-ui.status-bar");
    public static final Set<String> REQUIRED_ALIASES = UiStatusBarAliases.ALL;

    /**
     * Built once at class initialization; the name ui-status-bar serves as both the kernel slice
     * name and the catalog key.
     */
    private static final ReviewedSliceManifest REVIEWED = new ReviewedSliceManifest(
            "ui-status-bar", ADAPTER_SLICE_ID, CAPABILITY_IDS, REQUIRED_ALIASES,
            ReviewedSliceRecord.fromCatalog("ui-status-bar"));

    private StatusBarVerificationManifest() {
    }

    /** The pinned manifest for a reviewed host artifact; any other artifact fails closed. */
    static PinnedVerifiedResolverWorkflow.Manifest forArtifact(HostArtifactDigest artifact) {
        return REVIEWED.forArtifact(artifact);
    }
}
