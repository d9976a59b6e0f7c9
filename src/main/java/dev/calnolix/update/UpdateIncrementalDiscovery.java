/*
 * Models and checks a JSON descriptor for an incremental update candidate: a release identity,
 * size-and-digest references to a manifest and an envelope, and a digest for the objects. parse
 * walks the tree from the top, using fields to demand an exact key set at each level, then text
 * and number to read typed leaves, and passes the values to the record constructors, which enforce
 * the ranges. toJson writes the same nested layout back. Every rejection is an
 * IllegalArgumentException.
 */
package dev.calnolix.update;

import dev.calnolix.agent.shaded.jackson.databind.JsonNode;
import dev.calnolix.agent.shaded.jackson.databind.ObjectMapper;
import dev.calnolix.agent.shaded.jackson.databind.node.ObjectNode;

import java.util.Objects;
import java.util.Set;

public record UpdateIncrementalDiscovery(String version, String channel, long buildNumber,
        String sourceRevision, Reference manifest, Reference envelope, String objectsSha256) {
    public static final String FORMAT = "calnolix.incremental-candidate";
    public static final String ORIGIN = "https://api.calnolix.dev";
    public static final String REPOSITORY = "calnolix/Calnolix";

    /**
     * Size must be 1 to 1048576 bytes, the same as UpdateManifest.MAX_MANIFEST_BYTES, and the
     * digest must be 64 lowercase hex characters, so an out-of-range reference cannot be
     * constructed.
     */
    public record Reference(long bytes, String sha256) {
        public Reference {
            if (bytes <= 0 || bytes > 1048576L) {
                throw new IllegalArgumentException("incremental document size out of bounds");
            }
            requireHash(sha256, 64);
        }
    }

    public UpdateIncrementalDiscovery {
        // validReleaseVersion also returns false for a null channel. The hyphen test is stricter
        // than validReleaseVersion, which allows an empty suffix on beta: version 1.2.0 on channel
        // beta fails here.
        if (version == null || version.length() > 96
                || !UpdateManifest.validReleaseVersion(version, channel)
                || (!"stable".equals(channel) && !version.contains("-"))) {
            throw new IllegalArgumentException("incremental version/channel mismatch");
        }
        // (1L << 53) - 1 is 9007199254740991, the largest integer a double holds exactly, and the
        // same ceiling UpdateManifest uses.
        if (buildNumber <= 0 || buildNumber > (1L << 53) - 1) {
            throw new IllegalArgumentException("incremental build number out of bounds");
        }
        requireHash(sourceRevision, 40);
        manifest = Objects.requireNonNull(manifest, "manifest");
        envelope = Objects.requireNonNull(envelope, "envelope");
        // The envelope gets a tighter cap of 16384 bytes, while the manifest keeps the full
        // Reference range.
        if (envelope.bytes() > 16384L) {
            throw new IllegalArgumentException("incremental envelope too large");
        }
        requireHash(objectsSha256, 64);
    }

    /**
     * Because fields has already proved each listed key present and non-null, the later get calls
     * never return null. The leaf readers check only JSON types and leave ranges and hash shapes
     * to the constructors.
     */
    static UpdateIncrementalDiscovery parse(JsonNode value) {
        ObjectNode discovery = fields(value, "source", "descriptor");
        ObjectNode source = fields(discovery.get("source"), "origin", "redirects");
        if (!ORIGIN.equals(text(source, "origin")) || !"reject".equals(text(source, "redirects"))) {
            throw new IllegalArgumentException("incremental source must be fixed origin with no redirects");
        }
        ObjectNode descriptor = fields(discovery.get("descriptor"), "format", "schemaVersion",
                "repository", "identity", "manifest", "envelope", "objectsSha256");
        JsonNode schema = descriptor.get("schemaVersion");
        // canConvertToInt runs before intValue so a large value cannot wrap: without it,
        // 4294967297 would narrow to 1 and pass.
        if (!schema.isIntegralNumber() || !schema.canConvertToInt() || schema.intValue() != 1
                || !FORMAT.equals(text(descriptor, "format"))
                || !REPOSITORY.equals(text(descriptor, "repository"))) {
            throw new IllegalArgumentException("unsupported incremental descriptor");
        }
        ObjectNode identity = fields(descriptor.get("identity"), "version", "channel", "buildNumber",
                "sourceRevision");
        return new UpdateIncrementalDiscovery(text(identity, "version"),
                text(identity, "channel"), number(identity, "buildNumber"),
                text(identity, "sourceRevision"), reference(descriptor.get("manifest")),
                reference(descriptor.get("envelope")), text(descriptor, "objectsSha256"));
    }

    /**
     * Fills in the constant origin, redirects, format, schema and repository values that parse
     * requires, so the tree has exactly the keys parse demands at each level.
     */
    ObjectNode toJson(ObjectMapper mapper) {
        ObjectNode discovery = mapper.createObjectNode();
        discovery.putObject("source").put("origin", ORIGIN).put("redirects", "reject");
        ObjectNode descriptor = discovery.putObject("descriptor");
        descriptor.put("format", FORMAT).put("schemaVersion", 1).put("repository", REPOSITORY);
        descriptor.putObject("identity").put("version", version).put("channel", channel)
                .put("buildNumber", buildNumber).put("sourceRevision", sourceRevision);
        descriptor.putObject("manifest").put("bytes", manifest.bytes()).put("sha256", manifest.sha256());
        descriptor.putObject("envelope").put("bytes", envelope.bytes()).put("sha256", envelope.sha256());
        descriptor.put("objectsSha256", objectsSha256);
        return discovery;
    }

    private static Reference reference(JsonNode node) {
        ObjectNode object = fields(node, "bytes", "sha256");
        return new Reference(number(object, "bytes"), text(object, "sha256"));
    }

    /**
     * The size comparison rejects extra keys, and hasNonNull rejects missing or JSON-null ones. A
     * null or non-object node fails the instanceof test, so callers can pass get results straight
     * in.
     */
    private static ObjectNode fields(JsonNode node, String... names) {
        Set<String> expected = Set.of(names);
        if (!(node instanceof ObjectNode object) || object.size() != expected.size()
                || expected.stream().anyMatch(name -> !object.hasNonNull(name))) {
            throw new IllegalArgumentException("unknown or missing incremental fields");
        }
        return object;
    }

    private static String text(ObjectNode object, String name) {
        JsonNode value = object.get(name);
        if (!value.isTextual()) {
            throw new IllegalArgumentException("invalid incremental text");
        }
        return value.textValue();
    }

    /**
     * 1.0 fails isIntegralNumber, and values beyond the long range fail canConvertToLong, so
     * nothing is rounded or truncated.
     */
    private static long number(ObjectNode object, String name) {
        JsonNode value = object.get(name);
        if (!value.isIntegralNumber() || !value.canConvertToLong()) {
            throw new IllegalArgumentException("invalid incremental integer");
        }
        return value.longValue();
    }

    /**
     * Requires exactly the given length of lowercase hex: null, uppercase digits or a wrong length
     * all fail.
     */
    private static void requireHash(String value, int length) {
        if (value == null || value.length() != length || !value.matches("[0-9a-f]+")) {
            throw new IllegalArgumentException("invalid incremental hash identity");
        }
    }
}
