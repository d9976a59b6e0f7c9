package dev.calnolix.mapping.verification;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Creates verified member resolvers for one slice over a pinned host artifact.
 */
public interface SliceResolverFactory {
    /**
     * Creates a resolver for the given host artifact, using the temporary directory and runtime class loader.
     */
    VerifiedMemberResolver create(Path cubismBirdsHost, Path temporaryDirectory, ClassLoader runtimeLoader)
            throws IOException;

    /**
     * Takes the same inputs as create, plus a SliceContract that the new resolver is created
     * against.
     */
    VerifiedMemberResolver createCompatible(
            Path cubismBirdsHost,
            Path temporaryDirectory,
            ClassLoader runtimeLoader,
            SliceContract contract) throws IOException;
}
