/*
 * Classifies a host jar for kernel admission by combining its digest, its declared release and
 * per-slice record checks into one CompatibilityResolution. probe runs the host-level gates in
 * order and returns at the first rejection. It then calls probeSlice on each record in slice-name
 * order. probeSlice reads the record before any other check, so an unreadable or malformed record
 * aborts the whole probe with IOException instead of refusing one slice. The slice results then
 * decide the mode and runtime admission, and failures joins the refused slices into the detail
 * text.
 */
package dev.calnolix.mapping.verification;

import dev.calnolix.compatibility.policy.ReviewedReleaseTable;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

/**
 * Probes a host artifact against the verification records the agent was given and produces the
 * {@link CompatibilityResolution} that kernel admission consumes.
 *
 * <ol>
 *     <li>The artifact is fingerprinted and its declared release read
 *     ({@link CubismEditorReleaseDetector}); a missing or ambiguous declaration, or a release the
 *     reviewed release table does not know, is REJECTED.</li>
 *     <li>A reviewed artifact must declare its reviewed version and is EXACT: its slices get no
 *     contract and take the pinned, reviewed path.</li>
 *     <li>Every record is checked against the class files of its artifact (the core jar for
 *     {@value #CORE_SLICE}, the host jar otherwise). A record made for another version or pinned
 *     to other bytes is ARTIFACT_MISMATCH; otherwise the slice takes the first failing selector's
 *     status, or VERIFIED_STATIC.</li>
 *     <li>A host that is not reviewed is COMPATIBLE when at least one slice verified, each such
 *     slice with a {@link SliceContract}; otherwise REJECTED.</li>
 * </ol>
 * {@link CompatibilityResolution#runtimeAdmitted()} holds when every base slice verified and the
 * release table admits the declared release for full runtime.
 */
public final class HostCompatibilityProbe {
    /** The slices without which no runtime starts. */
    public static final Set<String> BASE_SLICES = Set.of("project-workspace", "editor-model");
    /** The slice verified against the Live2D Core jar instead of the host jar. */
    public static final String CORE_SLICE = "core-model-read";
    /**
     * Compared with the record map's key, not with the record's own slice id, to decide which
     * slice gets the editor-model runtime scope.
     */
    private static final String EDITOR_MODEL_SLICE = "editor-model";

    private HostCompatibilityProbe() {
    }

    /**
     * Probes {@code hostArtifact}. {@code records} maps the kernel's slice names (for example
     * {@code editor-model}) to record files; {@code coreArtifact} may be null when no core jar
     * is present. An unreadable or malformed record throws {@link IOException}.
     */
    public static CompatibilityResolution probe(Path hostArtifact, Path coreArtifact, Map<String, Path> records)
            throws IOException {
        // Only the host path is made absolute and normalised; coreArtifact is passed on exactly as
        // given.
        Path host = Objects.requireNonNull(hostArtifact, "hostArtifact").toAbsolutePath().normalize();
        Objects.requireNonNull(records, "records");
        final HostArtifactDigest digest;
        final Optional<CubismEditorReleaseDetector.Declaration> declaration;
        // Only an IOException from hashing or release detection becomes a rejection. The identity
        // is null here because no digest or version is known yet.
        try {
            digest = HostArtifactDigest.cached(host);
            declaration = CubismEditorReleaseDetector.detect(host);
        } catch (IOException unreadable) {
            return CompatibilityResolution.rejected("host artifact is not a readable jar", null);
        }
        // The identity stays null because it needs a declared version.
        if (declaration.isEmpty()) {
            return CompatibilityResolution.rejected("host release declaration missing or ambiguous", null);
        }
        String declared = declaration.get().version();
        CompatibilityResolution.Identity identity = new CompatibilityResolution.Identity(digest, declared);
        // From here on, rejections carry the identity, so the caller still sees the digest and the
        // declared version.
        if (ReviewedReleaseTable.find(declared).isEmpty()) {
            return CompatibilityResolution.rejected("host declares unknown Cubism release " + declared, identity);
        }
        // A digest that is in the reviewed table but declares a different version is rejected. For
        // example, bytes reviewed as 5.3.04 that declare any other release are refused outright,
        // before any slice is checked.
        Optional<String> reviewed = ReviewedHostArtifacts.cubismVersionOf(digest);
        if (reviewed.isPresent() && !reviewed.get().equals(declared)) {
            return CompatibilityResolution.rejected("reviewed artifact of " + reviewed.get()
                    + " declares " + declared, identity);
        }
        // exact does not skip slice verification. It only removes the contracts and fixes the
        // final mode as EXACT.
        boolean exact = reviewed.isPresent();
        // Unlike the host reads above, an IOException while hashing the core jar is not caught and
        // propagates out of probe.
        HostArtifactDigest coreDigest = coreArtifact == null ? null : HostArtifactDigest.cached(coreArtifact);
        List<CompatibilityResolution.Slice> slices = new ArrayList<>();
        // Sorted by slice name so the resolution and its detail do not depend on map order.
        for (Map.Entry<String, Path> entry : new TreeMap<>(records).entrySet()) {
            String sliceId = entry.getKey();
            // The core slice gets coreArtifact and coreDigest, both null when no core jar was
            // given. probeSlice turns that null artifact into ARTIFACT_MISMATCH.
            boolean core = CORE_SLICE.equals(sliceId);
            slices.add(probeSlice(sliceId, entry.getValue(), core ? coreArtifact : host,
                    core ? coreDigest : digest, declared, exact));
        }
        // Each base slice must both have a record and have verified; a base slice with no record
        // in the map counts as not verified. This check applies to reviewed hosts too.
        boolean baseVerified = BASE_SLICES.stream()
                .allMatch(slice -> slices.stream().anyMatch(probed -> probed.sliceId().equals(slice)
                        && probed.verified()));
        // With both base slices verified but a release the table does not admit for full runtime,
        // the mode stays EXACT or COMPATIBLE while runtimeAdmitted is false.
        boolean runtimeAdmitted = baseVerified && ReviewedHostArtifacts.admitsFullRuntime(declared);
        // This returns before the no-verified-slice check, so a reviewed host stays EXACT even
        // when every one of its slices is refused.
        if (exact) {
            return new CompatibilityResolution(CompatibilityResolution.Mode.EXACT,
                    "reviewed Cubism " + declared, identity, slices, runtimeAdmitted);
        }
        String refused = failures(slices);
        // With an empty records map noneMatch is true, so a host that is not reviewed and has no
        // records is REJECTED.
        if (slices.stream().noneMatch(CompatibilityResolution.Slice::verified)) {
            return new CompatibilityResolution(CompatibilityResolution.Mode.REJECTED,
                    "no slice verified: " + refused, identity, slices, false);
        }
        return new CompatibilityResolution(CompatibilityResolution.Mode.COMPATIBLE,
                "compatible with Cubism " + declared + (refused.isEmpty() ? "" : "; refused: " + refused),
                identity, slices, runtimeAdmitted);
    }

    /**
     * Refusal checks run in order: missing artifact, version mismatch, byte pin mismatch,
     * unreadable jar, then the first failing selector.
     */
    private static CompatibilityResolution.Slice probeSlice(
            String sliceId,
            Path recordFile,
            Path artifact,
            HostArtifactDigest artifactDigest,
            String declared,
            boolean exact) throws IOException {
        // The record is read before the null-artifact check, so even a core slice with no core jar
        // needs a readable record.
        VerificationRecord record = VerificationRecord.read(recordFile);
        if (artifact == null) {
            return refused(sliceId, StaticVerificationStatus.ARTIFACT_MISMATCH, "no artifact for this slice");
        }
        // The version check is exact string equality with the host's declared version. A core
        // slice's record is also compared with the host's declaration, not with anything read from
        // the core jar.
        if (!record.cubismVersion().equals(declared)) {
            return refused(sliceId, StaticVerificationStatus.ARTIFACT_MISMATCH,
                    "record is for Cubism " + record.cubismVersion());
        }
        // A record without a pin passes this check. A pinned record must match both the length and
        // the hash of the artifact it is checked against.
        if (record.artifact().isPresent() && !record.artifact().get().equals(artifactDigest)) {
            return refused(sliceId, StaticVerificationStatus.ARTIFACT_MISMATCH, "record pins other bytes");
        }
        final StaticSelectorVerifier.Result result;
        try {
            result = PinnedVerifiedResolverWorkflow.verify(artifact, record);
        } catch (IOException unreadable) {
            // Here an unreadable artifact refuses only this slice, unlike an unreadable host jar,
            // which rejects the whole host in probe.
            return refused(sliceId, StaticVerificationStatus.ARTIFACT_MISMATCH, "artifact is not a readable jar");
        }
        // The failing entry's key becomes the slice detail and its status becomes the slice
        // status.
        Optional<Map.Entry<String, StaticVerificationStatus>> failure = result.firstFailure();
        if (failure.isPresent()) {
            return refused(sliceId, failure.get().getValue(), failure.get().getKey());
        }
        // A reviewed build takes the pinned path, so its slices carry no contract.
        Optional<SliceContract> contract = exact ? Optional.empty() : Optional.of(new SliceContract(
                sliceId,
                record.sliceId(),
                record.verificationId(),
                declared,
                artifactDigest,
                record.capabilities(),
                result.verified(),
                EDITOR_MODEL_SLICE.equals(sliceId)
                        ? EditorModelRuntimeScope.forVersion(declared)
                        : PinnedVerifiedResolverWorkflow.RuntimeScope.none()));
        return new CompatibilityResolution.Slice(sliceId, StaticVerificationStatus.VERIFIED_STATIC, "", contract);
    }

    private static CompatibilityResolution.Slice refused(
            String sliceId, StaticVerificationStatus status, String detail) {
        // Refusals never carry a contract, so a refused slice cannot be bound through
        // createCompatible.
        return new CompatibilityResolution.Slice(sliceId, status, detail, Optional.empty());
    }

    private static String failures(List<CompatibilityResolution.Slice> slices) {
        // Each refused slice renders as name, status and parenthesised detail, for example
        // "editor-model MEMBER_MISSING (detail)", joined by ", ". All slices verified gives an
        // empty string.
        return String.join(", ", slices.stream()
                .filter(slice -> !slice.verified())
                .map(slice -> slice.sliceId() + " " + slice.status() + " (" + slice.detail() + ")")
                .toList());
    }
}
