/*
 * Holds the control-appearance slice's id, capability set and the aliases from
 * UiControlAppearanceAliases. At class load it builds one ReviewedSliceManifest from the
 * "ui-control-appearance" catalog record, and forArtifact resolves through it.
 */
package dev.calnolix.mapping.verification;

import java.util.Set;

/**
 * Static control-appearance reviewed-build authority: the slice's capabilities and required aliases, and one
 * reviewed record per reviewed host build the slice covers.
 */
public final class ControlAppearanceVerificationManifest {
    public static final String ADAPTER_SLICE_ID = "adapter.editor-ui.control-appearance";
    public static final Set<String> CAPABILITY_IDS = Set.of("cubism.editor-ui.control-appearance");
    public static final Set<String> REQUIRED_ALIASES = UiControlAppearanceAliases.ALL;

    /**
     * Reads the constants above during static initialization, so it must stay after them.
     */
    private static final ReviewedSliceManifest REVIEWED = new ReviewedSliceManifest(
            "ui-control-appearance", ADAPTER_SLICE_ID, CAPABILITY_IDS, REQUIRED_ALIASES,
            ReviewedSliceRecord.fromCatalog("ui-control-appearance"));

    private ControlAppearanceVerificationManifest() {
    }

    /** The pinned manifest for a reviewed host artifact; any other artifact fails closed. */
    static PinnedVerifiedResolverWorkflow.Manifest forArtifact(HostArtifactDigest artifact) {
        // Pure delegation; no check of its own.
        return REVIEWED.forArtifact(artifact);
    }
}
