// Stand-in for the framework update server's content: a signed framework release made from a
// payload folder, served by MarketServer.
package dev.calnolix.stubs.market;

import dev.calnolix.agent.shaded.jackson.databind.ObjectMapper;
import dev.calnolix.agent.shaded.jackson.databind.node.ArrayNode;
import dev.calnolix.agent.shaded.jackson.databind.node.ObjectNode;
import dev.calnolix.core.io.Sha256;
import dev.calnolix.update.UpdateDiscovery;
import dev.calnolix.update.UpdateFileSupport;
import dev.calnolix.update.UpdateIncrementalDiscovery;
import dev.calnolix.update.UpdateManifestVerifier;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

/**
 * Stands in for the framework update server's content, which can't be had here: a framework
 * release made from a payload folder (files by their installed relative path, such as
 * {@code calnolix-agent.jar}): the signed per-file manifest and its envelope, the content-addressed
 * documents and objects, and the discovery document that announces the release on its channel.
 * Without a payload the channel announces no release.
 */
final class FrameworkReleaseDocuments {
    private static final ObjectMapper JSON = UpdateFileSupport.JSON;

    final String channel;
    /** Documents (manifest, envelope) and objects (payload files) by SHA-256. */
    final Map<String, byte[]> documents = new LinkedHashMap<>();
    final Map<String, byte[]> objects = new LinkedHashMap<>();
    private final ObjectNode latest;

    FrameworkReleaseDocuments(Path payload, String version, String channel, long buildNumber, String notes,
            StubSigningKey key) throws IOException, GeneralSecurityException {
        this.channel = channel;
        if (payload == null) {
            latest = null;
            return;
        }
        List<Path> files;
        try (Stream<Path> walk = Files.walk(payload)) {
            files = walk.filter(Files::isRegularFile).sorted().toList();
        }
        String revision = Sha256.hex((version + "/" + buildNumber).getBytes(java.nio.charset.StandardCharsets.UTF_8))
                .substring(0, 40);
        ObjectNode manifest = JSON.createObjectNode();
        manifest.put("buildNumber", buildNumber);
        manifest.put("channel", channel);
        ArrayNode entries = manifest.putArray("entries");
        Map<String, Long> inventory = new TreeMap<>();
        for (Path file : files) {
            byte[] bytes = Files.readAllBytes(file);
            String sha = Sha256.hex(bytes);
            entries.addObject().put("bytes", bytes.length)
                    .put("relativePath", payload.relativize(file).toString().replace('\\', '/'))
                    .put("sha256", sha);
            objects.put(sha, bytes);
            inventory.put(sha, (long) bytes.length);
        }
        manifest.put("keyId", StubSigningKey.KEY_ID);
        manifest.put("minimumUpdaterVersion", "0.1.0");
        manifest.put("schemaVersion", 1);
        manifest.put("sourceRevision", revision);
        manifest.put("targetPlatform", "windows-x64");
        manifest.put("version", version);
        byte[] manifestBytes = JSON.writeValueAsBytes(manifest);
        ObjectNode envelope = JSON.createObjectNode();
        envelope.put("format", UpdateManifestVerifier.SIGNATURE_FORMAT);
        envelope.put("schemaVersion", UpdateManifestVerifier.SIGNATURE_SCHEMA_VERSION);
        envelope.put("algorithm", "Ed25519");
        envelope.put("keyId", StubSigningKey.KEY_ID);
        envelope.put("manifestSha256", Sha256.hex(manifestBytes));
        envelope.put("signature", key.sign(manifestBytes));
        byte[] envelopeBytes = JSON.writeValueAsBytes(envelope);
        documents.put(Sha256.hex(manifestBytes), manifestBytes);
        documents.put(Sha256.hex(envelopeBytes), envelopeBytes);

        // The object closure digest is taken over the same JSON form the client computes.
        ArrayNode closure = JSON.createArrayNode();
        inventory.forEach((sha, bytes) -> closure.addObject().put("bytes", bytes).put("sha256", sha));
        latest = JSON.createObjectNode();
        latest.put("version", version);
        latest.put("buildNumber", buildNumber);
        latest.putObject("notes").put("en", notes);
        ObjectNode incremental = latest.putObject("incremental");
        incremental.putObject("source").put("origin", UpdateIncrementalDiscovery.ORIGIN).put("redirects", "reject");
        ObjectNode descriptor = incremental.putObject("descriptor");
        descriptor.put("format", UpdateIncrementalDiscovery.FORMAT).put("schemaVersion", 1)
                .put("repository", UpdateIncrementalDiscovery.REPOSITORY);
        descriptor.putObject("identity").put("version", version).put("channel", channel)
                .put("buildNumber", buildNumber).put("sourceRevision", revision);
        descriptor.putObject("manifest").put("bytes", manifestBytes.length).put("sha256", Sha256.hex(manifestBytes));
        descriptor.putObject("envelope").put("bytes", envelopeBytes.length).put("sha256", Sha256.hex(envelopeBytes));
        descriptor.put("objectsSha256", Sha256.hex(JSON.writeValueAsBytes(closure)));
    }

    /** The discovery document of {@code requested}: the release on its own channel, none elsewhere. */
    byte[] discovery(String requested) throws IOException {
        ObjectNode root = JSON.createObjectNode();
        root.put("format", UpdateDiscovery.FORMAT);
        root.put("schemaVersion", 1);
        root.put("channel", requested);
        if (latest != null && requested.equals(channel)) {
            root.set("latest", latest);
        } else {
            root.putNull("latest");
        }
        return JSON.writerWithDefaultPrettyPrinter().writeValueAsBytes(root);
    }
}
