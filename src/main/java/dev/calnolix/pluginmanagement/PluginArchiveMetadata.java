package dev.calnolix.pluginmanagement;

import dev.calnolix.core.descriptor.DescriptorParseException;
import dev.calnolix.core.descriptor.PluginDescriptorParser;
import dev.calnolix.core.plugin.PluginJarContract;
import dev.calnolix.sdk.plugin.PluginDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * The identity a plugin jar declares in its descriptor.
 *
 * @param id the plugin id
 * @param version the plugin version
 * @param descriptor the whole parsed descriptor
 */
record PluginArchiveMetadata(String id, String version, PluginDescriptor descriptor) {
    PluginArchiveMetadata {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(version, "version");
        Objects.requireNonNull(descriptor, "descriptor");
    }

    /**
     * Reads the descriptor of a plugin jar; empty when the path is not a regular file, not a jar,
     * or has no valid descriptor.
     */
    static Optional<PluginArchiveMetadata> read(Path jar) {
        if (!Files.isRegularFile(jar, LinkOption.NOFOLLOW_LINKS)) {
            return Optional.empty();
        }
        try (JarFile file = new JarFile(jar.toFile())) {
            JarEntry entry = file.getJarEntry(PluginJarContract.DESCRIPTOR_ENTRY);
            if (entry == null || entry.isDirectory()) {
                return Optional.empty();
            }
            try (InputStream input = file.getInputStream(entry)) {
                PluginDescriptor descriptor = new PluginDescriptorParser().parse(input);
                return Optional.of(new PluginArchiveMetadata(descriptor.id(), descriptor.version(), descriptor));
            }
        } catch (IOException | DescriptorParseException | RuntimeException unreadable) {
            return Optional.empty();
        }
    }
}
