/*
 * Admits a Cubism Editor host and returns its release string, throwing IllegalStateException
 * whenever admission cannot be proven. With a compatibility resolution,
 * requireAdmittedEditorRelease rejects REJECTED modes, resolutions with no runtime admission, and
 * artifacts whose digest no longer matches the probed identity. A COMPATIBLE resolution then
 * returns its declared version, while any other admitted mode falls back to the reviewed-artifact
 * path. Without a resolution, requireReviewedEditorRelease needs the detected release declaration
 * and the reviewed digest lookup to agree through requireReleaseAgreement. startupHostVersion and
 * editorSlice make the same split between having a resolution and having none.
 */
package dev.calnolix.kernel;

import dev.calnolix.adapter.HostVerificationEvidence;
import dev.calnolix.mapping.verification.CompatibilityResolution;
import dev.calnolix.mapping.verification.CubismEditorReleaseDetector;
import dev.calnolix.mapping.verification.EditorModelVerificationManifest;
import dev.calnolix.mapping.verification.HostArtifactDigest;
import dev.calnolix.mapping.verification.ReviewedHostArtifacts;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Objects;

/** Packaged ownership of compatibility-to-regular-release gates. */
final class KernelHostAdmission {
    private KernelHostAdmission() {}

    /** Requires one exact admitted Editor release, failing closed on rejected or changed hosts. */
    static String requireAdmittedEditorRelease(Path hostArtifact, CompatibilityResolution hostResolution)
            throws IOException {
        // A null resolution means no compatibility probing took place, so only the exact
        // reviewed-digest path can admit the host.
        if (hostResolution == null) return requireReviewedEditorRelease(hostArtifact);
        if (hostResolution.mode() == CompatibilityResolution.Mode.REJECTED) {
            throw new IllegalStateException("Cubism host identity rejected: " + hostResolution.detail());
        }
        // The REJECTED check comes first so that its detail text is reported. This check then
        // refuses any other mode that grants no base runtime.
        if (!hostResolution.runtimeAdmitted()) {
            throw new IllegalStateException("Cubism admission resolved no base runtime capability");
        }
        // The artifact's current digest must equal the one recorded when probing ran. If the
        // identity is absent, orElseThrow fails here rather than admitting the host.
        if (!HostArtifactDigest.cached(hostArtifact).equals(
                hostResolution.identity().orElseThrow().artifact())) {
            throw new IllegalStateException("Cubism host artifact changed since compatibility probing");
        }
        // COMPATIBLE returns the probed declared version without consulting the reviewed-artifact
        // list.
        if (hostResolution.mode() == CompatibilityResolution.Mode.COMPATIBLE) {
            return hostResolution.declaredVersion();
        }
        // Every other admitted mode must still be an exact reviewed artifact whose declaration
        // agrees.
        return requireReviewedEditorRelease(hostArtifact);
    }

    /** Resolves the startup host version from the compatibility resolution or the resource profile. */
    static String startupHostVersion(Path normalizedHostArtifact, CompatibilityResolution hostResolution)
            throws IOException {
        if (hostResolution != null) {
            // The declared version is returned without any mode check in this method.
            return hostResolution.declaredVersion();
        }
        // Without a resolution, the version comes from the verification manifest's resource
        // profile keyed by the artifact digest.
        return EditorModelVerificationManifest.resourceProfileForArtifact(
                HostArtifactDigest.cached(normalizedHostArtifact));
    }

    /** Builds one launch slice, carrying the compatibility contract when a resolution is present. */
    static HostVerificationEvidence.Slice editorSlice(
            Path record,
            Path artifact,
            ClassLoader hostClassLoader,
            CompatibilityResolution hostResolution,
            String sliceId) {
        if (hostResolution == null) {
            // Without a resolution, the slice carries no compatibility contract.
            return new HostVerificationEvidence.Slice(record, artifact, hostClassLoader);
        }
        var slice = hostResolution.slice(sliceId);
        // Under COMPATIBLE, an empty contract means admission excluded this slice, so a record for
        // it is refused.
        if (hostResolution.mode() == CompatibilityResolution.Mode.COMPATIBLE
                && slice.contract().isEmpty()) {
            throw new IllegalStateException("record passed for slice " + sliceId
                    + " that compatibility admission rejected");
        }
        // In the remaining cases the slice's contract is passed through as is, whether empty or
        // not.
        return new HostVerificationEvidence.Slice(
                record, artifact, hostClassLoader, slice.contract());
    }

    /** Resolves the version only from one exact platform-reviewed artifact identity. */
    static String requireReviewedEditorRelease(Path hostArtifact) throws IOException {
        // Normalizing gives detection and the digest cache the same absolute path. A null argument
        // fails with "hostArtifact".
        Path normalized = Objects.requireNonNull(hostArtifact, "hostArtifact")
                .toAbsolutePath()
                .normalize();
        var declaration = CubismEditorReleaseDetector.detect(normalized)
                .orElseThrow(() -> new IllegalStateException(
                        "Cubism host release declaration missing or ambiguous; admission failed closed"));
        String reviewedVersion = ReviewedHostArtifacts.cubismVersionOf(
                        HostArtifactDigest.cached(normalized))
                .orElseThrow(() -> new IllegalStateException(
                        "Cubism host artifact is not an exact reviewed identity; admission failed closed"));
        // The reviewed version is returned only if it matches the version the detector read from
        // the artifact itself.
        return requireReleaseAgreement(reviewedVersion, declaration.version());
    }

    /** Admits a host only when reviewed bytes and release declaration agree. */
    static String requireReleaseAgreement(String reviewedVersion, String declaredVersion) {
        String reviewed = Objects.requireNonNull(reviewedVersion, "reviewedVersion");
        String declared = Objects.requireNonNull(declaredVersion, "declaredVersion");
        // This is exact String equality, so any difference in formatting or case counts as a
        // mismatch.
        if (!reviewed.equals(declared)) {
            throw new IllegalStateException(
                    "Cubism host release/artifact mismatch; admission failed closed");
        }
        return reviewed;
    }
}
