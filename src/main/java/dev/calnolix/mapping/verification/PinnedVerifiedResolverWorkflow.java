/*
 * Both entry points hash the artifact through the shared digest cache, parse the record, and match
 * its identity fields. Both then rerun static selector verification against the artifact's class
 * files before building a VerifiedMemberResolver. create throws IllegalStateException on any
 * mismatch and hands the resolver the full verified selector map. createCompatible instead
 * compares the fresh result with the selectors captured at probe time, so a record or artifact
 * changed between probing and creation is refused. The workflow holds no state, and its verify is
 * also used by HostCompatibilityProbe.
 */
package dev.calnolix.mapping.verification;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Builds a {@link VerifiedMemberResolver} for one slice from its verification record, the host
 * artifact and the host class loader.
 *
 * <p>The pinned path ({@link #create}) trusts only a reviewed {@link Manifest}: the record must
 * carry the manifest's verification id, slice and version, the artifact must be the one the
 * manifest (or, where the manifest pins none, the record) names, and every alias the manifest
 * requires must verify statically against the artifact's class files. The compatibility path
 * ({@link #createCompatible}) takes a {@link SliceContract} that host probing produced instead and
 * marks the resolver as a compatibility binding, which reviewed-only checks refuse.
 */
public final class PinnedVerifiedResolverWorkflow {

    /**
     * What a reviewed build pins for one slice.
     *
     * @param sliceId         adapter slice id, for example {@code adapter.editor-model.readwrite}
     * @param verificationId  the verification id the record must carry
     * @param cubismVersion   the reviewed Cubism version
     * @param profileId       the mapping profile, for example {@code cubism-5.3.04}
     * @param artifact        the reviewed artifact, or null when the record pins the artifact
     *                        itself (the core slice, whose jar is not in the reviewed tables)
     * @param capabilityIds   capabilities the slice admits
     * @param requiredAliases aliases that must all verify, or the slice is refused
     */
    public record Manifest(
            String sliceId,
            String verificationId,
            String cubismVersion,
            String profileId,
            HostArtifactDigest artifact,
            Set<String> capabilityIds,
            Set<String> requiredAliases) {
        /**
         * artifact is the one component allowed to be null. A null capabilityIds or
         * requiredAliases, or a null element in either, makes Set.copyOf throw
         * NullPointerException.
         */
        public Manifest {
            Objects.requireNonNull(sliceId, "sliceId");
            Objects.requireNonNull(verificationId, "verificationId");
            Objects.requireNonNull(cubismVersion, "cubismVersion");
            Objects.requireNonNull(profileId, "profileId");
            // Set.copyOf yields unmodifiable sets, so callers cannot change a manifest's
            // capabilities or required aliases after construction.
            capabilityIds = Set.copyOf(capabilityIds);
            requiredAliases = Set.copyOf(requiredAliases);
        }
    }

    /**
     * The feature capabilities a slice offers on one artifact, each with the aliases it needs. A
     * feature whose aliases did not all verify is reported unavailable by the resolver.
     */
    public record RuntimeScope(Map<String, Set<String>> features) {
        public RuntimeScope {
            // Map.copyOf rejects null keys and values and gives an unmodifiable map. The alias
            // sets inside it are the ones passed in.
            features = Map.copyOf(features);
        }

        /**
         * Used for slices without features and by create when no scope is passed, so the resolver
         * then offers no feature capability.
         */
        static RuntimeScope none() {
            return new RuntimeScope(Map.of());
        }
    }

    public VerifiedMemberResolver create(
            Path record,
            Path artifact,
            ClassLoader hostClassLoader,
            Manifest manifest,
            RuntimeScope runtimeScope) throws IOException {
        Objects.requireNonNull(record, "record");
        Objects.requireNonNull(artifact, "artifact");
        Objects.requireNonNull(hostClassLoader, "hostClassLoader");
        // A null manifest means the artifact had no reviewed manifest, and it is reported as an
        // admission failure rather than a NullPointerException.
        if (manifest == null) {
            throw new IllegalStateException("No reviewed manifest for this host artifact; admission failed closed");
        }
        // Computed once and reused for both the manifest pin and the record pin, so both compare
        // against the same bytes.
        HostArtifactDigest digest = HostArtifactDigest.cached(artifact);
        if (manifest.artifact() != null && !manifest.artifact().equals(digest)) {
            throw new IllegalStateException("Host artifact is not the reviewed artifact of "
                    + manifest.verificationId() + "; admission failed closed");
        }
        // The manifest pin is checked before the record is parsed. Only the verification id, slice
        // and version are compared with the record; profileId is not.
        VerificationRecord parsed = VerificationRecord.read(record);
        requireMatch(manifest.verificationId(), parsed.verificationId(), "verification id");
        requireMatch(manifest.sliceId(), parsed.sliceId(), "slice");
        requireMatch(manifest.cubismVersion(), parsed.cubismVersion(), "Cubism version");
        // Where the manifest pins no artifact the record must, so some pin always holds.
        if (manifest.artifact() == null && parsed.artifact().isEmpty()) {
            throw new IllegalStateException("Verification record " + parsed.verificationId()
                    + " pins no artifact; admission failed closed");
        }
        // This check runs even when the manifest already pins the artifact, so any pin present on
        // either side must equal the digest.
        if (parsed.artifact().isPresent() && !parsed.artifact().get().equals(digest)) {
            throw new IllegalStateException("Verification record " + parsed.verificationId()
                    + " pins another artifact; admission failed closed");
        }
        StaticSelectorVerifier.Result result = verify(artifact, parsed);
        // Only required aliases can fail admission. The reported status falls back to
        // MEMBER_MISSING when the verifier returned no status for that alias.
        for (String alias : manifest.requiredAliases()) {
            if (!result.verified().containsKey(alias)) {
                throw new IllegalStateException("Required alias " + alias + " of " + manifest.verificationId()
                        + " is " + result.statuses().getOrDefault(alias, StaticVerificationStatus.MEMBER_MISSING)
                        + "; admission failed closed");
            }
        }
        // The resolver receives every verified selector, not just the required ones. false marks
        // it as a pinned binding, not a compatibility one.
        return new VerifiedMemberResolver(manifest.sliceId(), manifest.cubismVersion(), manifest.capabilityIds(),
                result.verified(), runtimeScope == null ? RuntimeScope.none() : runtimeScope, false,
                hostClassLoader);
    }

    public VerifiedMemberResolver createCompatible(
            Path record,
            Path artifact,
            ClassLoader hostClassLoader,
            SliceContract contract) throws IOException {
        Objects.requireNonNull(record, "record");
        Objects.requireNonNull(artifact, "artifact");
        Objects.requireNonNull(hostClassLoader, "hostClassLoader");
        Objects.requireNonNull(contract, "contract");
        // Digest equality covers both length and hash, so any change to the jar's bytes since
        // probing refuses the binding.
        if (!HostArtifactDigest.cached(artifact).equals(contract.artifact())) {
            throw new IllegalStateException("Host artifact changed since compatibility probing of "
                    + contract.sliceId());
        }
        // The record's Cubism version is not compared here; the resolver takes its version from
        // the contract.
        VerificationRecord parsed = VerificationRecord.read(record);
        requireMatch(contract.verificationId(), parsed.verificationId(), "verification id");
        requireMatch(contract.adapterSliceId(), parsed.sliceId(), "slice");
        // The record must still verify to exactly the selectors the contract was made from.
        StaticSelectorVerifier.Result result = verify(artifact, parsed);
        // Map equality refuses the binding if any selector was added, dropped or resolved
        // differently since probing.
        if (!result.verified().equals(contract.selectors())) {
            throw new IllegalStateException("Verification record " + parsed.verificationId()
                    + " changed since compatibility probing");
        }
        // true marks this as a compatibility binding, which reviewed-only checks refuse.
        return new VerifiedMemberResolver(contract.adapterSliceId(), contract.cubismVersion(),
                contract.capabilityIds(), contract.selectors(), contract.runtimeScope(), true, hostClassLoader);
    }

    static StaticSelectorVerifier.Result verify(Path artifact, VerificationRecord record) throws IOException {
        // try-with-resources closes the verifier even when verify throws. An IOException from open
        // or verify propagates to the caller.
        try (StaticSelectorVerifier verifier = StaticSelectorVerifier.open(artifact)) {
            return verifier.verify(record.entries());
        }
    }

    private static void requireMatch(String expected, String actual, String what) {
        // expected always comes from a manifest or contract. A null actual value compares unequal
        // and throws IllegalStateException rather than NullPointerException.
        if (!expected.equals(actual)) {
            throw new IllegalStateException("Verification record " + what + " " + actual
                    + " does not match " + expected + "; admission failed closed");
        }
    }
}
