/*
 * Adapts a SliceDescriptor to the SliceResolverFactory interface and delegates resolver
 * construction to a PinnedVerifiedResolverWorkflow held by each factory. create identifies the
 * verified artifact through HostArtifactDigest.cached, then asks the descriptor for the manifest
 * and runtime scope matching that digest before passing everything to the workflow.
 */
package dev.calnolix.mapping.verification;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Objects;

/** Public bridge from a slice descriptor to verified member resolvers. */
public final class VerifiedSliceResolverFactory implements SliceResolverFactory {
    private final SliceDescriptor descriptor;
    private final PinnedVerifiedResolverWorkflow workflow = new PinnedVerifiedResolverWorkflow();

    public VerifiedSliceResolverFactory(SliceDescriptor descriptor) {
        // A null descriptor fails here with a NullPointerException labelled "descriptor", so later
        // calls can use it without checks.
        this.descriptor = Objects.requireNonNull(descriptor, "descriptor");
    }

    public SliceDescriptor descriptor() {
        return descriptor;
    }

    @Override
    public VerifiedMemberResolver create(Path reviewedRecord, Path verifiedArtifact,
            ClassLoader hostClassLoader) throws IOException {
        // The same digest object drives both descriptor lookups, so the manifest and the runtime
        // scope are chosen for one artifact.
        HostArtifactDigest artifact = HostArtifactDigest.cached(verifiedArtifact);
        return workflow.create(
                reviewedRecord,
                verifiedArtifact,
                hostClassLoader,
                descriptor.manifestFor(artifact),
                descriptor.runtimeScopeFor(artifact));
    }

    @Override
    public VerifiedMemberResolver createCompatible(
            Path reviewedRecord,
            Path hostArtifact,
            ClassLoader hostClassLoader,
            SliceContract contract) throws IOException {
        // The descriptor plays no part here, and the caller's contract goes to the workflow
        // unchanged.
        return workflow.createCompatible(
                reviewedRecord,
                hostArtifact,
                hostClassLoader,
                contract);
    }
}
