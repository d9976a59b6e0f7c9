/*
 * Holds, as one immutable value, what probing verified for a slice so that a resolver can later be
 * built from it; the compact constructor rejects null identity fields and takes defensive copies
 * of both collections.
 */
package dev.calnolix.mapping.verification;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * What compatibility probing established for one slice of a host that is not a reviewed build: the
 * record it checked, the artifact it checked it against, the declared Cubism version, and the
 * selectors that verified statically. A resolver built from a contract is a compatibility binding.
 *
 * @param sliceId        the kernel's slice name, for example {@code editor-model}
 * @param adapterSliceId the adapter slice id the record names
 * @param verificationId the record's verification id
 * @param cubismVersion  the host's declared Cubism version
 * @param artifact       the artifact the selectors were verified against
 * @param capabilityIds  the capabilities the record claims
 * @param selectors      every verified selector by alias
 * @param runtimeScope   the slice's feature scope on this version
 */
public record SliceContract(
        String sliceId,
        String adapterSliceId,
        String verificationId,
        String cubismVersion,
        HostArtifactDigest artifact,
        Set<String> capabilityIds,
        Map<String, StaticSelector> selectors,
        PinnedVerifiedResolverWorkflow.RuntimeScope runtimeScope) {
    public SliceContract {
        Objects.requireNonNull(sliceId, "sliceId");
        Objects.requireNonNull(adapterSliceId, "adapterSliceId");
        Objects.requireNonNull(verificationId, "verificationId");
        Objects.requireNonNull(cubismVersion, "cubismVersion");
        Objects.requireNonNull(artifact, "artifact");
        Objects.requireNonNull(runtimeScope, "runtimeScope");
        // Set.copyOf throws NullPointerException on a null set or a null element, so capabilityIds
        // is checked here too, though its iteration order is not kept.
        capabilityIds = Set.copyOf(capabilityIds);
        // Copying into a LinkedHashMap keeps the caller's alias order, and the unmodifiable
        // wrapper stops later changes to the contract; a null map fails in the copy.
        selectors = Collections.unmodifiableMap(new LinkedHashMap<>(selectors));
    }
}
