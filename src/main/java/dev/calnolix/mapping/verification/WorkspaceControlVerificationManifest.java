/*
 * Fixed data of the workspace-control slice, built once at class initialization into a single
 * ReviewedSliceManifest that forArtifact delegates to.
 */
package dev.calnolix.mapping.verification;

import java.util.Set;

/**
 * Static workspace-control reviewed-build authority: the slice's capabilities and required aliases, and one
 * reviewed record per reviewed host build the slice covers.
 */
public final class WorkspaceControlVerificationManifest {
    public static final String ADAPTER_SLICE_ID = "adapter.workspace.control.v5_3";
    public static final Set<String> CAPABILITY_IDS = Set.of("cubism.workspace.control");
    public static final Set<String> REQUIRED_ALIASES = WorkspaceControlAliases.ALL;

    /**
     * Must stay below the fields it reads: static fields initialize in textual order, and the two
     * sets are not constants, so moving this line up would pass null for them.
     */
    private static final ReviewedSliceManifest REVIEWED = new ReviewedSliceManifest(
            "workspace-control", ADAPTER_SLICE_ID, CAPABILITY_IDS, REQUIRED_ALIASES,
            ReviewedSliceRecord.fromCatalog("workspace-control"));

    private WorkspaceControlVerificationManifest() {
    }

    /** The pinned manifest for a reviewed host artifact; any other artifact fails closed. */
    static PinnedVerifiedResolverWorkflow.Manifest forArtifact(HostArtifactDigest artifact) {
        return REVIEWED.forArtifact(artifact);
    }
}
