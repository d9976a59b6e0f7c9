/*
 * Holds the auto-backup slice's id, capability set and alias set. At class load it builds one
 * ReviewedSliceManifest from the "autobackup" catalog record, and forArtifact passes every lookup
 * to it.
 */
package dev.calnolix.mapping.verification;

import java.util.Set;

/**
 * Static auto-backup reviewed-build authority: the slice's capabilities and required aliases, and one
 * reviewed record per reviewed host build the slice covers.
 */
public final class AutoBackupVerificationManifest {
    public static final String ADAPTER_SLICE_ID = "adapter.cubism.autobackup";
    public static final Set<String> CAPABILITY_IDS = Set.of("cubism.auto-backup.control");
    public static final Set<String> REQUIRED_ALIASES = AutoBackupAliases.ALL;

    /**
     * Reads the constants declared above it; static initializers run in source order, so moving
     * this field above them would pass nulls.
     */
    private static final ReviewedSliceManifest REVIEWED = new ReviewedSliceManifest(
            "autobackup", ADAPTER_SLICE_ID, CAPABILITY_IDS, REQUIRED_ALIASES,
            ReviewedSliceRecord.fromCatalog("autobackup"));

    private AutoBackupVerificationManifest() {
    }

    /** The pinned manifest for a reviewed host artifact; any other artifact fails closed. */
    static PinnedVerifiedResolverWorkflow.Manifest forArtifact(HostArtifactDigest artifact) {
        // Outcome depends entirely on REVIEWED's record for this artifact.
        return REVIEWED.forArtifact(artifact);
    }
}
