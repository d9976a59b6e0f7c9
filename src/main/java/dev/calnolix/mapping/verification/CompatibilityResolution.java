/*
 * Immutable result of one host probe: admission mode, detail text, an optional identity, per-slice
 * outcomes, and whether a runtime is admitted. The constructor indexes slices by id in probe order
 * and forces runtimeAdmitted to false for REJECTED. slice() never returns null: an id that was not
 * probed gets a synthetic ARTIFACT_MISMATCH outcome with no contract. rejected() builds the empty
 * REJECTED form used when probing cannot go on.
 */
package dev.calnolix.mapping.verification;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * The outcome of probing one host artifact ({@link HostCompatibilityProbe}): how the host is
 * admitted, the identity that was probed, and each probed slice's static verification status,
 * with a {@link SliceContract} for every slice that passed on a compatible host.
 */
public final class CompatibilityResolution {

    /** How the probed host is admitted. */
    public enum Mode {
        /** The artifact is a reviewed build; slices take the pinned, reviewed path. */
        EXACT,
        /** Not a reviewed build, but at least one slice verified statically; slices carry contracts. */
        COMPATIBLE,
        /** The identity could not be established or no slice verified. */
        REJECTED
    }

    /**
     * The probed identity: the artifact's digest and the release it declares.
     */
    public record Identity(HostArtifactDigest artifact, String declaredVersion) {
        public Identity {
            Objects.requireNonNull(artifact, "artifact");
            Objects.requireNonNull(declaredVersion, "declaredVersion");
        }
    }

    /**
     * One slice's outcome.
     *
     * @param sliceId  the kernel's slice name, for example {@code editor-model}
     * @param status   VERIFIED_STATIC, or the first failure of the slice's record
     * @param detail   what failed, or empty text when the slice verified
     * @param contract the contract a compatible host's slice was admitted with
     */
    public record Slice(
            String sliceId,
            StaticVerificationStatus status,
            String detail,
            Optional<SliceContract> contract) {
        public Slice {
            Objects.requireNonNull(sliceId, "sliceId");
            Objects.requireNonNull(status, "status");
            // Empty text, never null, for a verified slice.
            Objects.requireNonNull(detail, "detail");
            Objects.requireNonNull(contract, "contract");
        }

        public boolean verified() {
            // Only VERIFIED_STATIC counts; every other status is a failure.
            return status == StaticVerificationStatus.VERIFIED_STATIC;
        }
    }

    private final Mode mode;
    private final String detail;
    private final Identity identity;
    private final Map<String, Slice> slices;
    private final boolean runtimeAdmitted;

    CompatibilityResolution(
            Mode mode,
            String detail,
            Identity identity,
            List<Slice> slices,
            boolean runtimeAdmitted) {
        this.mode = Objects.requireNonNull(mode, "mode");
        this.detail = Objects.requireNonNull(detail, "detail");
        // May be null; identity() and declaredVersion() expose that as empty and null
        // respectively.
        this.identity = identity;
        // With a repeated sliceId the later slice replaces the earlier, but keeps the first one's
        // place in the order.
        Map<String, Slice> bySlice = new LinkedHashMap<>();
        for (Slice slice : slices) {
            bySlice.put(slice.sliceId(), slice);
        }
        // Read-only view of a map only this object holds, so callers cannot change the outcomes.
        this.slices = Collections.unmodifiableMap(bySlice);
        // A rejected host never admits a runtime, whatever its slices said.
        this.runtimeAdmitted = mode != Mode.REJECTED && runtimeAdmitted;
    }

    static CompatibilityResolution rejected(String detail, Identity identity) {
        // Passes false, and the constructor would force false for REJECTED anyway.
        return new CompatibilityResolution(Mode.REJECTED, detail, identity, List.of(), false);
    }

    public Mode mode() {
        return mode;
    }

    public String detail() {
        return detail;
    }

    /** The probed identity; empty when the artifact or its declaration could not be read. */
    public Optional<Identity> identity() {
        return Optional.ofNullable(identity);
    }

    /** The declared Cubism version, or null when none was established. */
    public String declaredVersion() {
        // Returns null rather than an Optional, unlike identity().
        return identity == null ? null : identity.declaredVersion();
    }

    /** Whether every base slice verified on an admitted release. */
    public boolean runtimeAdmitted() {
        return runtimeAdmitted;
    }

    /**
     * The outcome of {@code sliceId}. A slice that was not probed reports ARTIFACT_MISMATCH with
     * no contract: no record was checked against this host for it.
     */
    public Slice slice(String sliceId) {
        Objects.requireNonNull(sliceId, "sliceId");
        Slice slice = slices.get(sliceId);
        return slice != null ? slice : new Slice(sliceId, StaticVerificationStatus.ARTIFACT_MISMATCH,
                "no verification record was probed for this slice", Optional.empty());
    }

    /** Every probed slice in probing order. */
    public List<Slice> slices() {
        // Returns a fresh copy in the map's insertion order, that is, probe order.
        return List.copyOf(slices.values());
    }
}
