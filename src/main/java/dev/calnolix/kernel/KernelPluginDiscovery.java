/*
 * Lists the JAR files in the plugins folder and turns each one into a candidate that holds its
 * descriptor and its normalized absolute path, or records why it was rejected. discover only lists
 * and sorts, and readCandidate applies the checks in turn, so the caller reads each listed path
 * and skips any that returns null. Every rejection adds a LOAD_FAILED failure to the caller's list
 * and logs a warning.
 */
package dev.calnolix.kernel;

import dev.calnolix.core.descriptor.DescriptorParseException;
import dev.calnolix.core.descriptor.PluginDescriptorParser;
import dev.calnolix.core.lifecycle.PluginLifecycleState;
import dev.calnolix.core.plugin.PluginJarContract;
import dev.calnolix.sdk.plugin.PluginDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Finds plugin JARs in the plugins folder and reads each one's descriptor. A JAR is a candidate
 * only when it is a regular file (not a link), its {@code META-INF/calnolix/plugin.json} parses,
 * its entries match the descriptor ({@link PluginJarContract}) and its id is not retired; every
 * other JAR is reported as a failure and left alone.
 */
final class KernelPluginDiscovery {
    private final Path pluginsDir;
    private final KernelLog log;
    private final PluginDescriptorParser parser = new PluginDescriptorParser();

    KernelPluginDiscovery(Path pluginsDir, KernelLog log) {
        this.pluginsDir = Objects.requireNonNull(pluginsDir, "pluginsDir");
        this.log = Objects.requireNonNull(log, "log");
    }

    /** The {@code *.jar} files directly in the plugins folder, by file name. */
    List<Path> discover() {
        List<Path> jars = new ArrayList<>();
        // A missing folder is not an error: an empty list is returned and the fact is logged at
        // info level.
        if (!Files.isDirectory(pluginsDir)) {
            log.info("plugins", "No plugins folder at " + pluginsDir);
            return jars;
        }
        // If listing fails partway, the failure is logged and the paths gathered before it are
        // still sorted and returned.
        try (DirectoryStream<Path> listing = Files.newDirectoryStream(pluginsDir, "*.jar")) {
            listing.forEach(jars::add);
        } catch (IOException failure) {
            log.error("plugins", "Plugins folder could not be listed: " + pluginsDir, failure);
        }
        // The load order is the file-name order, whatever order the directory lists in; String
        // comparison is case-sensitive, so Z.jar sorts before a.jar.
        jars.sort((left, right) -> left.getFileName().toString()
                .compareTo(right.getFileName().toString()));
        log.info("plugins", "Scanned " + pluginsDir + ": " + jars.size() + " plugin JAR(s)");
        return jars;
    }

    /** Reads the JAR's descriptor, or returns null after adding the reason to failures. */
    PreviewPluginCandidate readCandidate(Path jar, List<LocalPluginRuntime.PluginFailure> failures) {
        Objects.requireNonNull(jar, "jar");
        Objects.requireNonNull(failures, "failures");
        // NOFOLLOW_LINKS makes a symbolic link fail this check even when it points at a regular
        // file.
        if (!Files.isRegularFile(jar, LinkOption.NOFOLLOW_LINKS)) {
            return reject(jar, null, failures, "Plugin JAR is not a regular file");
        }
        try (JarFile file = new JarFile(jar.toFile())) {
            JarEntry entry = file.getJarEntry(PluginJarContract.DESCRIPTOR_ENTRY);
            if (entry == null) {
                return reject(jar, null, failures, "Plugin JAR has no " + PluginJarContract.DESCRIPTOR_ENTRY);
            }
            PluginDescriptor descriptor;
            try (InputStream in = file.getInputStream(entry)) {
                descriptor = parser.parse(in);
            }
            // Directory entries are dropped, so the contract is checked against file entry names
            // only.
            List<String> entryNames = file.stream()
                    .filter(candidate -> !candidate.isDirectory())
                    .map(JarEntry::getName)
                    .toList();
            PluginJarContract.validate(descriptor, entryNames, jar.getFileName().toString());
            // The retired check runs after validation, so a retired plugin whose JAR also breaks
            // the contract is reported for the contract failure instead.
            if (PluginJarContract.RETIRED_PLUGIN_IDS.contains(descriptor.id())) {
                return reject(jar, descriptor.id(), failures, "Plugin is retired and is not loaded");
            }
            // The stored path is made absolute and normalized, whatever form pluginsDir was given
            // in.
            return new PreviewPluginCandidate(jar.toAbsolutePath().normalize(), descriptor);
        } catch (DescriptorParseException failure) {
            return reject(jar, null, failures, failure.code() + ": " + failure.getMessage());
        } catch (PluginJarContract.PluginJarContractException failure) {
            return reject(jar, null, failures, failure.getMessage());
        } catch (IOException | RuntimeException failure) {
            return reject(jar, null, failures, "Plugin JAR could not be read: " + failure.getMessage());
        }
    }

    private PreviewPluginCandidate reject(Path jar, String pluginId,
            List<LocalPluginRuntime.PluginFailure> failures, String message) {
        // When no id was parsed the failure is keyed by the JAR's file name, for example
        // broken.jar.
        String id = pluginId != null ? pluginId : String.valueOf(jar.getFileName());
        failures.add(new LocalPluginRuntime.PluginFailure(id, jar,
                PluginLifecycleState.LOAD_FAILED.name(), message));
        log.warn(id, "Plugin discovery rejected " + jar.getFileName() + ": " + message);
        return null;
    }
}
