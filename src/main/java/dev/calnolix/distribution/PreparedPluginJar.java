/*
 * Carries a staged jar's path with the descriptor, digests and size the preflight recorded for it,
 * which are the values PluginJarPreflight.matches takes to recheck the copy.
 */
package dev.calnolix.distribution;

import dev.calnolix.sdk.plugin.PluginDescriptor;

import java.nio.file.Path;
import java.util.Objects;

/**
 * A plugin jar that passed the preflight and was copied into the staging folder.
 *
 * @param stagedJar the private copy to install from
 * @param descriptor its parsed descriptor
 * @param descriptorSha256 lowercase hex SHA-256 of its descriptor entry
 * @param jarSha256 lowercase hex SHA-256 of the whole jar
 * @param jarSize its size in bytes
 */
public record PreparedPluginJar(
        Path stagedJar,
        PluginDescriptor descriptor,
        String descriptorSha256,
        String jarSha256,
        long jarSize) {
    public PreparedPluginJar {
        Objects.requireNonNull(stagedJar, "stagedJar");
        Objects.requireNonNull(descriptor, "descriptor");
        Objects.requireNonNull(descriptorSha256, "descriptorSha256");
        Objects.requireNonNull(jarSha256, "jarSha256");
        // Zero is refused as well, in line with the preflight, which never accepts an empty jar.
        if (jarSize <= 0) {
            throw new IllegalArgumentException("jarSize must be positive");
        }
    }
}
