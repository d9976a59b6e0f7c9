// Stand-in for the plugin catalog host's content: the catalog, its signature, the artifacts and
// the release notes, made from a folder of plugin jars.
package dev.calnolix.stubs.market;

import dev.calnolix.agent.shaded.jackson.databind.ObjectMapper;
import dev.calnolix.agent.shaded.jackson.databind.node.ArrayNode;
import dev.calnolix.agent.shaded.jackson.databind.node.ObjectNode;
import dev.calnolix.core.descriptor.CubismVersionSidecar;
import dev.calnolix.core.descriptor.PluginDescriptorParser;
import dev.calnolix.core.io.Sha256;
import dev.calnolix.core.plugin.PluginJarContract;
import dev.calnolix.pluginmanagement.PluginCatalog;
import dev.calnolix.runtime.json.RuntimeJson;
import dev.calnolix.sdk.plugin.PluginDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

/**
 * Stands in for the plugin catalog host's content, which can't be had here: the plugin catalog,
 * its signature, the artifacts and the release notes, made from a folder of
 * plugin jars in the formats the market client reads: every jar becomes one release of its
 * plugin, described from its own descriptor, and is served under the addresses the catalog names.
 */
final class PluginCatalogDocuments {
    static final String REPOSITORY = "https://github.com/examplevendor/ExampleVendor";
    private static final ObjectMapper JSON = RuntimeJson.strict();

    final byte[] catalog;
    final byte[] signature;
    /** Artifact bytes by SHA-256. */
    final Map<String, byte[]> artifacts = new LinkedHashMap<>();
    /** Artifact bytes by file name. */
    final Map<String, byte[]> byFileName = new LinkedHashMap<>();
    /** README text by plugin slug. */
    final Map<String, String> readmes = new LinkedHashMap<>();

    private record Release(PluginDescriptor descriptor, byte[] jar, String jarSha256, String descriptorSha256,
                           List<String> cubismVersions, String readme) {
    }

    PluginCatalogDocuments(Path pluginJars, long catalogVersion, StubSigningKey key)
            throws IOException, GeneralSecurityException {
        Map<String, List<Release>> byPlugin = new LinkedHashMap<>();
        if (pluginJars != null && Files.isDirectory(pluginJars)) {
            try (Stream<Path> jars = Files.list(pluginJars)) {
                for (Path jar : jars.filter(path -> path.toString().endsWith(".jar")).sorted().toList()) {
                    Release release = read(jar);
                    byPlugin.computeIfAbsent(release.descriptor().id(), id -> new ArrayList<>()).add(release);
                }
            }
        }
        ObjectNode root = JSON.createObjectNode();
        root.put("format", PluginCatalog.FORMAT);
        root.put("schemaVersion", PluginCatalog.SCHEMA_VERSION);
        root.put("catalogVersion", catalogVersion);
        root.put("publishedAt", Instant.ofEpochSecond(catalogVersion).toString());
        root.put("keyId", StubSigningKey.KEY_ID);
        ArrayNode plugins = root.putArray("plugins");
        for (List<Release> releases : byPlugin.values()) {
            releases.sort(Comparator.comparing(release -> dev.calnolix.core.version.PluginVersion
                    .parse(release.descriptor().version())));
            plugins.add(plugin(releases, catalogVersion));
        }
        catalog = JSON.writerWithDefaultPrettyPrinter().writeValueAsBytes(root);
        ObjectNode envelope = JSON.createObjectNode();
        envelope.put("format", PluginCatalog.SIGNATURE_FORMAT);
        envelope.put("schemaVersion", PluginCatalog.SCHEMA_VERSION);
        envelope.put("algorithm", PluginCatalog.ALGORITHM_ED25519);
        envelope.put("keyId", StubSigningKey.KEY_ID);
        envelope.put("catalogSha256", Sha256.hex(catalog));
        envelope.put("signature", key.sign(catalog));
        signature = JSON.writeValueAsBytes(envelope);
    }

    static String slug(String pluginId) {
        return pluginId.substring(pluginId.lastIndexOf('.') + 1).toLowerCase(java.util.Locale.ROOT);
    }

    static String fileName(PluginDescriptor descriptor) {
        return slug(descriptor.id()) + "-" + descriptor.version() + ".jar";
    }

    private ObjectNode plugin(List<Release> releases, long catalogVersion) {
        PluginDescriptor latest = releases.get(releases.size() - 1).descriptor();
        String slug = slug(latest.id());
        ObjectNode plugin = JSON.createObjectNode();
        plugin.put("id", latest.id());
        plugin.put("slug", slug);
        plugin.put("name", latest.name());
        plugin.put("summary", latest.description());
        plugin.put("trust", latest.id().startsWith("dev.calnolix.plugin.")
                ? PluginCatalog.CatalogPlugin.TRUST_OFFICIAL : PluginCatalog.CatalogPlugin.TRUST_REVIEWED_THIRD_PARTY);
        plugin.put("author", latest.authors().isEmpty() ? "Calnolix" : latest.authors().get(0).name());
        plugin.put("license", latest.license().isBlank() ? "Proprietary" : latest.license());
        plugin.put("repository", REPOSITORY);
        plugin.put("support", REPOSITORY + "/issues");
        plugin.putObject("localizations");
        ArrayNode entries = plugin.putArray("releases");
        for (Release release : releases) {
            entries.add(release(release, catalogVersion));
        }
        // Release notes list the newest release first, as a plugin README does.
        StringBuilder notes = new StringBuilder("# ").append(latest.name()).append("\n\n");
        for (int index = releases.size() - 1; index >= 0; index--) {
            Release release = releases.get(index);
            notes.append(release.readme().isEmpty()
                    ? "### " + release.descriptor().version() + "\n\n- " + release.descriptor().description() + "\n\n"
                    : release.readme() + "\n\n");
        }
        readmes.put(slug, notes.toString());
        return plugin;
    }

    private ObjectNode release(Release release, long catalogVersion) {
        PluginDescriptor descriptor = release.descriptor();
        ObjectNode node = JSON.createObjectNode();
        node.put("version", descriptor.version());
        node.put("channel", PluginCatalog.CatalogRelease.CHANNEL_STABLE);
        node.put("status", PluginCatalog.CatalogRelease.STATUS_ACTIVE);
        node.put("publishedAt", Instant.ofEpochSecond(catalogVersion).toString());
        node.put("category", descriptor.category().orElse(""));
        ArrayNode tags = node.putArray("tags");
        descriptor.tags().forEach(tags::add);
        node.put("calnolixApi", descriptor.calnolixApi());
        node.put("requiresCubism", descriptor.environment().requiresCubism());
        ArrayNode cubism = node.putArray("cubismVersions");
        release.cubismVersions().forEach(cubism::add);
        node.putArray("platforms").add("windows-x64");
        ArrayNode dependencies = node.putArray("dependencies");
        for (PluginDescriptor.DependencyRef dependency : descriptor.dependencies()) {
            ObjectNode entry = dependencies.addObject().put("id", dependency.id()).put("version", dependency.version())
                    .put("type", dependency.type()).put("ordering", dependency.ordering());
            dependency.reason().ifPresent(reason -> entry.put("reason", reason));
        }
        ArrayNode permissions = node.putArray("permissions");
        for (PluginDescriptor.PermissionRef permission : descriptor.permissions()) {
            permissions.addObject().put("id", permission.id()).put("scope", permission.scope())
                    .put("reason", permission.reason().orElse("Needed by the plugin"));
        }
        String tag = slug(descriptor.id()) + "-v" + descriptor.version();
        node.put("releaseUrl", REPOSITORY + "/releases/tag/" + tag);
        node.put("sourceRevision", release.jarSha256().substring(0, 40));
        node.put("hotReload", descriptor.hotReload());
        ObjectNode artifact = node.putObject("artifact");
        artifact.put("mediaType", PluginCatalog.CatalogArtifact.MEDIA_TYPE);
        artifact.put("fileName", fileName(descriptor));
        artifact.put("url", REPOSITORY + "/releases/download/" + tag + "/" + fileName(descriptor));
        artifact.put("sha256", release.jarSha256());
        artifact.put("descriptorSha256", release.descriptorSha256());
        artifact.put("size", release.jar().length);
        artifacts.put(release.jarSha256(), release.jar());
        byFileName.put(fileName(descriptor), release.jar());
        return node;
    }

    private static Release read(Path path) throws IOException {
        byte[] bytes = Files.readAllBytes(path);
        try (JarFile jar = new JarFile(path.toFile())) {
            JarEntry entry = jar.getJarEntry(PluginJarContract.DESCRIPTOR_ENTRY);
            if (entry == null) {
                throw new IOException(path + " has no " + PluginJarContract.DESCRIPTOR_ENTRY);
            }
            byte[] descriptorBytes;
            try (InputStream input = jar.getInputStream(entry)) {
                descriptorBytes = input.readAllBytes();
            }
            PluginDescriptor descriptor = new PluginDescriptorParser()
                    .parse(new java.io.ByteArrayInputStream(descriptorBytes));
            List<String> cubism = CubismVersionSidecar.read(jar, descriptor.id())
                    instanceof CubismVersionSidecar.Read.Declared declared
                    ? declared.declaration().supportedVersions() : List.of();
            JarEntry readme = jar.getJarEntry("README.md");
            String notes = "";
            if (readme != null) {
                try (InputStream input = jar.getInputStream(readme)) {
                    notes = new String(input.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
            return new Release(descriptor, bytes, Sha256.hex(bytes), Sha256.hex(descriptorBytes), cubism, notes);
        } catch (dev.calnolix.core.descriptor.DescriptorParseException invalid) {
            throw new IOException(path + ": " + invalid.getMessage(), invalid);
        }
    }
}
