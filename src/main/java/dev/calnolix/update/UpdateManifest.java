/*
 * Models a release manifest, which lists shipped files with their sizes and SHA-256 digests plus
 * release metadata, and converts it from and to JSON bytes. parse bounds the input size, decodes
 * strict UTF-8, reads a tree and checks its exact key set. It then extracts typed values and
 * builds UpdateManifestEntry and UpdateManifest records, turning any IllegalArgumentException from
 * those constructors into an IOException. The compact constructor holds every value invariant and
 * stores entries sorted by path, which lets toCanonicalBytes give identical bytes for identical
 * content. UpdateIncrementalDiscovery reuses validReleaseVersion.
 */
package dev.calnolix.update;

import dev.calnolix.agent.shaded.jackson.databind.JsonNode;
import dev.calnolix.agent.shaded.jackson.databind.ObjectMapper;
import dev.calnolix.agent.shaded.jackson.databind.node.ArrayNode;
import dev.calnolix.agent.shaded.jackson.databind.node.ObjectNode;
import dev.calnolix.runtime.json.RuntimeJson;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * The per-file manifest of an update distribution.
 *
 * <p>The manifest lists relative file paths with their expected byte sizes and
 * SHA-256 digests, plus the minimum updater version, channel, build number,
 * source revision, target platform and key id.</p>
 */
public record UpdateManifest(
        int schemaVersion,
        String keyId,
        String version,
        String channel,
        long buildNumber,
        String sourceRevision,
        String minimumUpdaterVersion,
        String targetPlatform,
        List<UpdateManifestEntry> entries
) {
    /**
     * MAX_MANIFEST_BYTES bounds both parse input and toCanonicalBytes output. MAX_ENTRIES is
     * enforced in both parse and the constructor.
     */
    public static final int CURRENT_SCHEMA_VERSION = 1;
    public static final int MAX_MANIFEST_BYTES = 1048576;
    public static final int MAX_ENTRIES = 512;
    public static final long MAX_FILE_BYTES = 512L * 1024 * 1024;

    /**
     * Lowercase alphanumeric runs joined by single hyphens: release-2 matches, while -a, a--b and
     * Release do not.
     */
    private static final Pattern KEY_ID_PATTERN = Pattern.compile("[a-z0-9]+(?:-[a-z0-9]+)*");
    private static final Pattern CHANNEL_PATTERN = Pattern.compile("stable|beta|nightly");
    private static final Pattern SOURCE_REVISION_PATTERN = Pattern.compile("[0-9a-f]{40}");
    private static final Pattern TARGET_PLATFORM_PATTERN = Pattern.compile("windows-x64|all");
    private static final ObjectMapper STRICT_MAPPER = RuntimeJson.strict();

    public UpdateManifest {
        if (schemaVersion != CURRENT_SCHEMA_VERSION) {
            throw new IllegalArgumentException("unsupported schemaVersion: " + schemaVersion);
        }
        Objects.requireNonNull(keyId, "keyId");
        if (keyId.length() > 64 || !KEY_ID_PATTERN.matcher(keyId).matches()) {
            throw new IllegalArgumentException("invalid keyId: " + keyId);
        }
        Objects.requireNonNull(version, "version");
        // validReleaseVersion runs before channel is null-checked and returns false for a null
        // channel, so a null channel is reported as an invalid version.
        if (version.length() > 128 || !validReleaseVersion(version, channel)) {
            throw new IllegalArgumentException("invalid version: " + version);
        }
        Objects.requireNonNull(channel, "channel");
        if (!CHANNEL_PATTERN.matcher(channel).matches()) {
            throw new IllegalArgumentException("invalid channel: " + channel);
        }
        // 9007199254740991 is 2^53 - 1, the same ceiling UpdateIncrementalDiscovery applies.
        if (buildNumber <= 0 || buildNumber > 9007199254740991L) {
            throw new IllegalArgumentException("buildNumber must be positive");
        }
        Objects.requireNonNull(sourceRevision, "sourceRevision");
        if (!SOURCE_REVISION_PATTERN.matcher(sourceRevision).matches()) {
            throw new IllegalArgumentException("sourceRevision must be a 40-character lowercase hex commit hash");
        }
        Objects.requireNonNull(minimumUpdaterVersion, "minimumUpdaterVersion");
        // Both the shape test and UpdateVersion.parseInstalled must pass. The shape is
        // MAJOR.MINOR.PATCH with an optional - or + suffix, such as 2.0.1-rc.1. Either failure is
        // rewrapped with the offending value.
        try {
            if (minimumUpdaterVersion.length() > 128
                    || !minimumUpdaterVersion.matches("[0-9]+\\.[0-9]+\\.[0-9]+(?:[-+][0-9A-Za-z.-]+)?")) {
                throw new IllegalArgumentException("version too long");
            }
            UpdateVersion.parseInstalled(minimumUpdaterVersion);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("minimumUpdaterVersion must be parseable version: " + minimumUpdaterVersion, e);
        }
        Objects.requireNonNull(targetPlatform, "targetPlatform");
        if (!TARGET_PLATFORM_PATTERN.matcher(targetPlatform).matches()) {
            throw new IllegalArgumentException("unsupported targetPlatform: " + targetPlatform);
        }
        Objects.requireNonNull(entries, "entries");
        // This is also where parse rejects an empty entries array, since parse itself only checks
        // the upper count.
        if (entries.isEmpty() || entries.size() > MAX_ENTRIES) {
            throw new IllegalArgumentException(
                    "entries count must be between 1 and " + MAX_ENTRIES);
        }

        /* Reject case-folded duplicate paths before sorting. */
        Set<String> caseFoldedPaths = new HashSet<>();
        // Paths differing only in case would name the same file on a case-insensitive file system,
        // so graal/lib/A.jar with graal/lib/a.jar is rejected. The loop also stops null entries
        // before the sort comparator touches them. Because exact duplicates fold too, the sort
        // below has no ties. Its String ordering puts uppercase first, so LICENSE.txt precedes
        // graal/lib/x.jar. The stored list is unmodifiable.
        for (UpdateManifestEntry entry : entries) {
            Objects.requireNonNull(entry, "manifest entry");
            if (!caseFoldedPaths.add(entry.relativePath().toLowerCase(Locale.ROOT))) {
                throw new IllegalArgumentException(
                        "duplicate case-folded manifest path: " + entry.relativePath());
            }
        }

        /* Entries are stored as a copy sorted by relative path. */
        entries = entries.stream()
                .sorted(Comparator.comparing(UpdateManifestEntry::relativePath))
                .toList();
    }

    /** Canonical manifest bytes, with object keys written in sorted order. */
    public byte[] toCanonicalBytes() {
        // Keys are inserted alphabetically and ObjectNode keeps insertion order, so the output
        // keys come out sorted. A new field must be inserted at its alphabetical place to keep
        // that. contentId is never written, so a manifest parsed with contentId re-serializes
        // without it.
        ObjectNode node = STRICT_MAPPER.createObjectNode();
        node.put("buildNumber", buildNumber);
        node.put("channel", channel);
        ArrayNode array = node.putArray("entries");
        for (UpdateManifestEntry entry : entries) {
            ObjectNode obj = array.addObject();
            obj.put("bytes", entry.bytes());
            obj.put("relativePath", entry.relativePath());
            obj.put("sha256", entry.sha256());
        }
        node.put("keyId", keyId);
        node.put("minimumUpdaterVersion", minimumUpdaterVersion);
        node.put("schemaVersion", schemaVersion);
        node.put("sourceRevision", sourceRevision);
        node.put("targetPlatform", targetPlatform);
        node.put("version", version);

        try {
            byte[] bytes = STRICT_MAPPER.writeValueAsBytes(node);
            // This IllegalStateException is not an IOException, so the catch below lets it reach
            // the caller unchanged.
            if (bytes.length > MAX_MANIFEST_BYTES) {
                throw new IllegalStateException("serialized manifest too large");
            }
            return bytes;
        } catch (IOException e) {
            throw new IllegalStateException("Cannot serialize manifest", e);
        }
    }

    /**
     * The suffix is whatever follows the parsed version's string form. stable allows no suffix.
     * beta allows -alpha.N, -beta.N or -rc.N, and nightly allows -0.nightly.N, with N free of
     * leading zeros and at least 1 for nightly: -rc.0 passes, while -rc.02 and -0.nightly.0 do
     * not. Null input, an unparseable version or an unknown channel gives false instead of an
     * exception.
     */
    static boolean validReleaseVersion(String version, String channel) {
        if (version == null || channel == null) {
            return false;
        }
        try {
            UpdateVersion parsed = UpdateVersion.parseInstalled(version);
            String suffix = version.substring(parsed.toString().length());
            return switch (channel) {
                case "stable" -> suffix.isEmpty();
                case "beta" -> suffix.isEmpty() || suffix.matches("-(alpha|beta|rc)\\.(0|[1-9][0-9]*)");
                case "nightly" -> suffix.isEmpty() || suffix.matches("-0\\.nightly\\.[1-9][0-9]*");
                default -> false;
            };
        } catch (IllegalArgumentException invalid) {
            return false;
        }
    }

    static void requireFields(ObjectNode object, Set<String> required) throws IOException {
        requireFields(object, required, Set.of(), "JSON object");
    }

    /**
     * Checks required keys first, then refuses any key outside required plus optional, reporting
     * the first offender as an IOException. has() counts an explicit JSON null as present, so a
     * null value passes here and is caught later by the typed readers.
     */
    static void requireFields(ObjectNode object,
                              Set<String> required,
                              Set<String> optional,
                              String label) throws IOException {
        for (String field : required) {
            if (!object.has(field)) {
                throw new IOException("missing " + label + " field: " + field);
            }
        }
        for (Iterator<String> it = object.fieldNames(); it.hasNext(); ) {
            String field = it.next();
            if (!required.contains(field) && !optional.contains(field)) {
                throw new IOException("unknown " + label + " field: " + field);
            }
        }
    }

    /** Decodes the bytes as UTF-8, rejecting malformed or unmappable input. */
    static String strictUtf8(byte[] bytes) throws IOException {
        // REPORT makes decode throw CharacterCodingException, an IOException, instead of
        // substituting U+FFFD, so invalid bytes fail parse rather than being silently replaced.
        return StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes)).toString();
    }

    /**
     * Parse manifest bytes.
     *
     * <p>Throws {@link IOException} when the bytes are out of bounds, not valid
     * UTF-8 JSON, or do not describe a valid manifest.</p>
     */
    public static UpdateManifest parse(byte[] jsonBytes) throws IOException {
        Objects.requireNonNull(jsonBytes, "jsonBytes");
        // Both bounds are checked before any decoding or parsing work is done.
        if (jsonBytes.length == 0 || jsonBytes.length > MAX_MANIFEST_BYTES) {
            throw new IOException("manifest size outside bounds: " + jsonBytes.length + " bytes");
        }
        /* Reject invalid UTF-8 before parsing. */
        String text = strictUtf8(jsonBytes);
        // readTree signals malformed JSON with its own IOException subtype.
        JsonNode root = STRICT_MAPPER.readTree(text);
        if (!(root instanceof ObjectNode obj)) {
            throw new IOException("manifest JSON root is not an object");
        }
        requireFields(obj, Set.of("schemaVersion", "keyId", "version", "channel",
                "buildNumber", "sourceRevision", "minimumUpdaterVersion",
                "targetPlatform", "entries"));

        try {
            int schemaVersion = requireInt(obj, "schemaVersion");
            String keyId = requireString(obj, "keyId");
            String version = requireString(obj, "version");
            String channel = requireString(obj, "channel");
            long buildNumber = requireLong(obj, "buildNumber");
            String sourceRevision = requireString(obj, "sourceRevision");
            String minimumUpdaterVersion = requireString(obj, "minimumUpdaterVersion");
            String targetPlatform = requireString(obj, "targetPlatform");
            List<UpdateManifestEntry> list = new ArrayList<>();
            JsonNode entriesNode = obj.get("entries");
            if (!(entriesNode instanceof ArrayNode entriesArray)) {
                throw new IOException("manifest entries field is not an array");
            }
            // Checking the count before the loop caps the work at 512 entries.
            if (entriesArray.size() > MAX_ENTRIES) {
                throw new IOException("too many manifest entries: " + entriesArray.size());
            }
            for (int i = 0; i < entriesArray.size(); i++) {
                JsonNode entryNode = entriesArray.get(i);
                if (!(entryNode instanceof ObjectNode eo)) {
                    throw new IOException("manifest entry at index " + i + " is not an object");
                }
                requireFields(eo, Set.of("relativePath", "bytes", "sha256"),
                        Set.of("contentId"), "manifest entry");
                String relativePath = requireString(eo, "relativePath");
                long bytes = requireLong(eo, "bytes");
                String sha256 = requireString(eo, "sha256");
                // contentId is optional, but when present it must equal sha256: followed by the
                // entry digest. It is then discarded.
                if (eo.has("contentId") && !("sha256:" + sha256).equals(requireString(eo, "contentId"))) {
                    throw new IOException("manifest contentId disagrees with the entry digest: "
                            + relativePath);
                }
                list.add(new UpdateManifestEntry(relativePath, bytes, sha256));
            }
            return new UpdateManifest(schemaVersion, keyId, version, channel, buildNumber,
                    sourceRevision, minimumUpdaterVersion, targetPlatform, list);
        } catch (IllegalArgumentException e) {
            throw new IOException("malformed manifest structure: " + e.getMessage(), e);
        }
    }

    private static String requireString(ObjectNode obj, String field) throws IOException {
        JsonNode n = obj.get(field);
        if (n == null || !n.isTextual()) {
            throw new IOException("manifest missing required text field: " + field);
        }
        return n.textValue();
    }

    /**
     * canConvertToInt guards intValue, which would otherwise narrow 4294967297 to 1 and let it
     * pass as schema version 1. A value such as 1.0 fails isIntegralNumber.
     */
    private static int requireInt(ObjectNode obj, String field) throws IOException {
        JsonNode n = obj.get(field);
        if (n == null || !n.isIntegralNumber() || !n.canConvertToInt()) {
            throw new IOException("manifest missing required integer field: " + field);
        }
        return n.intValue();
    }

    private static long requireLong(ObjectNode obj, String field) throws IOException {
        JsonNode n = obj.get(field);
        if (n == null || !n.isIntegralNumber() || !n.canConvertToLong()) {
            throw new IOException("manifest missing required long field: " + field);
        }
        return n.longValue();
    }
}
