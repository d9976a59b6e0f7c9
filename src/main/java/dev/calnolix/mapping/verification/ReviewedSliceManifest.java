/*
 * Pairs one slice's reviewed records with the capabilities and aliases shared by all of them, and
 * turns a digest into a pinned manifest. forArtifact and record both go through requireReviewed.
 * The lookup therefore scans the list, returns the first record whose artifact equals the digest,
 * and throws IllegalStateException otherwise.
 */
package dev.calnolix.mapping.verification;

import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * The reviewed records of one slice with the slice's capabilities and required aliases: the
 * shared body of the per-slice verification manifests.
 */
final class ReviewedSliceManifest {
    /**
     * Used only in the failure message of an unreviewed lookup.
     */
    private final String sliceName;
    private final String adapterSliceId;
    private final Set<String> capabilityIds;
    private final Set<String> requiredAliases;
    private final List<ReviewedSliceRecord> records;

    ReviewedSliceManifest(
            String sliceName,
            String adapterSliceId,
            Set<String> capabilityIds,
            Set<String> requiredAliases,
            List<ReviewedSliceRecord> records) {
        this.sliceName = Objects.requireNonNull(sliceName, "sliceName");
        this.adapterSliceId = Objects.requireNonNull(adapterSliceId, "adapterSliceId");
        // Set.copyOf and List.copyOf reject null collections and null elements, so a bad argument
        // fails at class initialisation of the owning manifest.
        this.capabilityIds = Set.copyOf(capabilityIds);
        this.requiredAliases = Set.copyOf(requiredAliases);
        this.records = List.copyOf(records);
    }

    /** The pinned manifest for a reviewed artifact; any other artifact fails closed. */
    PinnedVerifiedResolverWorkflow.Manifest forArtifact(HostArtifactDigest artifact) {
        // Combines the matched record's verification id, version, profile and artifact with the
        // slice-wide ids, capabilities and aliases.
        return record(artifact).toManifest(adapterSliceId, capabilityIds, requiredAliases);
    }

    ReviewedSliceRecord record(HostArtifactDigest artifact) {
        return ReviewedSliceRecord.requireReviewed(records, artifact, sliceName);
    }
}
