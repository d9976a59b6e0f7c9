/*
 * Creates and looks up the per-artifact records behind the reviewed slice manifests. fromCatalog
 * makes one record per catalog candidate and binds it to the reviewed artifact of the candidate's
 * version. forEveryReviewedHost derives ids from each reviewed artifact's own version.
 * requireReviewed finds the record for a digest, and toManifest expands it into a
 * PinnedVerifiedResolverWorkflow.Manifest. The list builders run from the manifests' static
 * initialisers, so their exceptions surface when those classes load.
 */
package dev.calnolix.mapping.verification;

import dev.calnolix.mapping.verification.selector.CubismSliceCatalog;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Ties one reviewed host artifact to the verification id, Cubism version and mapping profile of
 * one slice. The artifacts always come from {@link ReviewedHostArtifacts}; nothing here adds a
 * digest.
 *
 * @param artifact       the reviewed host artifact
 * @param verificationId the verification id the slice's record must carry
 * @param cubismVersion  the reviewed Cubism version
 * @param profileId      the mapping profile, for example {@code cubism-5.3.04}
 */
public record ReviewedSliceRecord(
        HostArtifactDigest artifact,
        String verificationId,
        String cubismVersion,
        String profileId) {

    public ReviewedSliceRecord {
        Objects.requireNonNull(artifact, "artifact");
        Objects.requireNonNull(verificationId, "verificationId");
        Objects.requireNonNull(cubismVersion, "cubismVersion");
        Objects.requireNonNull(profileId, "profileId");
    }

    /**
     * The record of {@code records} for exactly this artifact. An artifact none of them names
     * fails closed with an {@link IllegalStateException}.
     */
    public static ReviewedSliceRecord requireReviewed(
            List<ReviewedSliceRecord> records, HostArtifactDigest artifact, String sliceName) {
        Objects.requireNonNull(records, "records");
        Objects.requireNonNull(artifact, "artifact");
        // The first record whose artifact equals the digest wins, so a later duplicate for the
        // same artifact is never returned. An empty list always throws.
        for (ReviewedSliceRecord record : records) {
            if (record.artifact().equals(artifact)) {
                return record;
            }
        }
        throw new IllegalStateException("Cubism host artifact has no reviewed " + sliceName
                + " record; admission failed closed");
    }

    /** The pinned manifest of this record for one slice. */
    public PinnedVerifiedResolverWorkflow.Manifest toManifest(
            String sliceId, Set<String> capabilityIds, Set<String> requiredAliases) {
        // artifact is never null here, so a manifest built from a reviewed record always pins its
        // artifact. PinnedVerifiedResolverWorkflow.create therefore never takes its branch that
        // demands a pin from the record.
        return new PinnedVerifiedResolverWorkflow.Manifest(sliceId, verificationId, cubismVersion, profileId,
                artifact, capabilityIds, requiredAliases);
    }

    /**
     * One record per catalog row of {@code catalogSlice}, each bound to the reviewed artifact of
     * the row's version. The verification ids are the catalog's own.
     */
    static List<ReviewedSliceRecord> fromCatalog(String catalogSlice) {
        List<ReviewedSliceRecord> records = new ArrayList<>();
        // reviewedArtifact throws IllegalArgumentException when no reviewed artifact has the
        // candidate's version, so every catalog row must have a reviewed host.
        for (CubismSliceCatalog.Candidate candidate : CubismSliceCatalog.candidates(catalogSlice)) {
            records.add(new ReviewedSliceRecord(reviewedArtifact(candidate.cubismVersion()),
                    candidate.verificationId(), candidate.cubismVersion(), candidate.profileId()));
        }
        // With no rows the slice would refuse every artifact, so an empty catalog is treated as a
        // setup error at class load.
        if (records.isEmpty()) {
            throw new IllegalArgumentException("no catalog rows for slice " + catalogSlice);
        }
        return List.copyOf(records);
    }

    /**
     * One record per reviewed host, for a slice the catalog does not list: verification id
     * {@code cubism-<version>.<slice>.static}, profile {@code cubism-<version>}.
     */
    static List<ReviewedSliceRecord> forEveryReviewedHost(String sliceName) {
        List<ReviewedSliceRecord> records = new ArrayList<>();
        for (HostArtifactDigest artifact : ReviewedHostArtifacts.all()) {
            // orElseThrow throws NoSuchElementException if all() yields an artifact with no
            // reviewed version.
            String version = ReviewedHostArtifacts.cubismVersionOf(artifact).orElseThrow();
            records.add(new ReviewedSliceRecord(artifact, "cubism-" + version + "." + sliceName + ".static",
                    version, "cubism-" + version));
        }
        // Unlike fromCatalog, an empty reviewed set produces an empty list without error.
        return List.copyOf(records);
    }

    private static HostArtifactDigest reviewedArtifact(String version) {
        // The first reviewed artifact with a matching version is returned, so if two reviewed jars
        // shared a version, catalog records would bind only to the first one.
        for (HostArtifactDigest artifact : ReviewedHostArtifacts.all()) {
            if (ReviewedHostArtifacts.cubismVersionOf(artifact).orElseThrow().equals(version)) {
                return artifact;
            }
        }
        throw new IllegalArgumentException("no reviewed host artifact for Cubism " + version);
    }
}
