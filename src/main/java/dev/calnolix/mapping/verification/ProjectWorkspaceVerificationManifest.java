/*
 * Fixes the project-workspace slice's adapter id, read capability and alias set. It resolves a
 * host artifact to its pinned manifest through the catalog's "project-workspace" rows, and an
 * artifact with no reviewed record throws IllegalStateException.
 */
package dev.calnolix.mapping.verification;

import java.util.Set;

/**
 * Static project-workspace reviewed-build authority: the slice's capabilities and required aliases, and one
 * reviewed record per reviewed host build the slice covers.
 */
public final class ProjectWorkspaceVerificationManifest {
    public static final String ADAPTER_SLICE_ID = "adapter.project-workspace.readonly";
    public static final Set<String> CAPABILITY_IDS = Set.of("cubism.project-workspace.read");
    public static final Set<String> REQUIRED_ALIASES = ProjectWorkspaceAliases.ALL;

    /**
     * Built at class load, so a catalog with no project-workspace rows makes this class fail to
     * initialise.
     */
    private static final ReviewedSliceManifest REVIEWED = new ReviewedSliceManifest(
            "project-workspace", ADAPTER_SLICE_ID, CAPABILITY_IDS, REQUIRED_ALIASES,
            ReviewedSliceRecord.fromCatalog("project-workspace"));

    private ProjectWorkspaceVerificationManifest() {
    }

    /** The pinned manifest for a reviewed host artifact; any other artifact fails closed. */
    static PinnedVerifiedResolverWorkflow.Manifest forArtifact(HostArtifactDigest artifact) {
        return REVIEWED.forArtifact(artifact);
    }
}
