/*
 * Bundles a slice identifier with two functions keyed by host artifact digest, one giving the
 * verification manifest and one giving the runtime scope. The constructor builds the slice's
 * resolver factory from the finished descriptor. The lookups are reachable only from within the
 * package.
 */
package dev.calnolix.mapping.verification;

import java.util.Objects;
import java.util.function.Function;

/** Hosts one slice's resolver factory and its per-artifact manifest and runtime scope lookups. */
public final class SliceDescriptor {
    private final String sliceId;
    private final Function<HostArtifactDigest, PinnedVerifiedResolverWorkflow.Manifest> manifestLookup;
    private final Function<
            HostArtifactDigest,
            PinnedVerifiedResolverWorkflow.RuntimeScope> runtimeScopeLookup;
    private final SliceResolverFactory factory;

    SliceDescriptor(
            String sliceId,
            Function<HostArtifactDigest, PinnedVerifiedResolverWorkflow.Manifest> manifestLookup) {
        // A slice without a runtime scope gets a lookup that returns null for every artifact, so
        // runtimeScopeFor on such a descriptor always yields null.
        this(sliceId, manifestLookup, ignored -> null);
    }

    SliceDescriptor(
            String sliceId,
            Function<HostArtifactDigest, PinnedVerifiedResolverWorkflow.Manifest> manifestLookup,
            Function<
                    HostArtifactDigest,
                    PinnedVerifiedResolverWorkflow.RuntimeScope> runtimeScopeLookup) {
        this.sliceId = Objects.requireNonNull(sliceId, "sliceId");
        this.manifestLookup = Objects.requireNonNull(manifestLookup, "manifestLookup");
        this.runtimeScopeLookup = Objects.requireNonNull(runtimeScopeLookup, "runtimeScopeLookup");
        // Assigned after the other fields, so they are already set when the factory receives this
        // descriptor.
        this.factory = new VerifiedSliceResolverFactory(this);
    }

    public String sliceId() {
        return sliceId;
    }

    /** The slice's resolver factory. Never null. */
    public SliceResolverFactory resolverFactory() {
        return factory;
    }

    PinnedVerifiedResolverWorkflow.Manifest manifestFor(HostArtifactDigest artifact) {
        // Returns whatever the supplied lookup returns, with no null check here.
        return manifestLookup.apply(artifact);
    }

    PinnedVerifiedResolverWorkflow.RuntimeScope runtimeScopeFor(HostArtifactDigest artifact) {
        return runtimeScopeLookup.apply(artifact);
    }
}
