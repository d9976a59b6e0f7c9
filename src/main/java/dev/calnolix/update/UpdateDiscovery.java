/*
 * Parses and checks the discovery document a release channel serves, and turns it into an optional
 * Candidate. parse first bounds the raw size and then requires the format tag, schema version and
 * channel to match what the caller asked for. The text, buildNumber and notes helpers then pull
 * the fields out of latest. The Candidate constructor does the range and consistency checks. Any
 * IllegalArgumentException from that constructor or from the incremental parser is rethrown as an
 * IOException, so callers handle a single failure type.
 */
package dev.calnolix.update;

import dev.calnolix.agent.shaded.jackson.databind.JsonNode;
import dev.calnolix.agent.shaded.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Reads the discovery document that announces the newest framework release of a channel:
 *
 * <pre>{@code
 * {"format": "calnolix.update-discovery", "schemaVersion": 1, "channel": "stable",
 *  "latest": {"version": "0.2.0", "buildNumber": 42, "notes": {"en": "...", "ja": "..."},
 *             "incremental": {"source": {...}, "descriptor": {...}}}}
 * }</pre>
 *
 * {@code latest} is null when the channel has no release; {@code incremental} is absent when the
 * release can't be installed in place. Discovery only announces: what is downloaded is checked
 * against the signed manifest the incremental descriptor pins.
 */
public final class UpdateDiscovery {
    public static final String FORMAT = "calnolix.update-discovery";
    static final int SCHEMA_VERSION = 1;
    /**
     * 64 KiB, that is 65536 bytes; parse refuses larger documents before any JSON work.
     */
    static final int MAX_BYTES = 64 * 1024;
    private static final int MAX_NOTES = 16;
    /**
     * Counted in Java chars (UTF-16 units) per note, so a note may hold 32768 of them.
     */
    private static final int MAX_NOTE_CHARS = 32 * 1024;

    private UpdateDiscovery() {
    }

    /**
     * The release a channel offers.
     *
     * @param version its version, such as {@code 0.2.0} or {@code 0.3.0-beta.1}
     * @param channel the channel it was published on
     * @param buildNumber its CI build number
     * @param notes release notes by language tag
     * @param incremental what an in-place update needs; empty when the release offers none
     */
    public record Candidate(
            String version,
            String channel,
            long buildNumber,
            Map<String, String> notes,
            Optional<UpdateIncrementalDiscovery> incremental) {
        /**
         * Map.copyOf makes the notes immutable and refuses null keys or values. The build number
         * upper bound, 2^53 - 1 = 9007199254740991, is the largest integer a JSON double holds
         * exactly. Zero is refused, which is what catches a missing or non-integral buildNumber
         * that parse maps to 0.
         */
        public Candidate {
            Objects.requireNonNull(version, "version");
            Objects.requireNonNull(channel, "channel");
            notes = Map.copyOf(notes);
            Objects.requireNonNull(incremental, "incremental");
            if (!UpdateManifest.validReleaseVersion(version, channel)) {
                throw new IllegalArgumentException("release version does not fit its channel: " + version);
            }
            if (buildNumber <= 0 || buildNumber > (1L << 53) - 1) {
                throw new IllegalArgumentException("release build number out of bounds");
            }
            // The descriptor must repeat this release's version, channel and build number. A
            // descriptor for, say, build 41 attached to build 42 is rejected.
            incremental.ifPresent(target -> {
                if (!target.version().equals(version) || !target.channel().equals(channel)
                        || target.buildNumber() != buildNumber) {
                    throw new IllegalArgumentException("incremental descriptor names another release");
                }
            });
        }
    }

    /**
     * The release {@code channel} offers; empty when it offers none.
     *
     * @throws IOException when the document is not a discovery document for that channel
     */
    static Optional<Candidate> parse(byte[] document, String channel) throws IOException {
        // An empty document is refused here as well as an oversized one.
        if (document.length == 0 || document.length > MAX_BYTES) {
            throw new IOException("Invalid update discovery size");
        }
        try {
            JsonNode root = UpdateFileSupport.JSON.readTree(UpdateManifest.strictUtf8(document));
            // isIntegralNumber refuses 1.0 or "1" even though intValue would read them as 1.
            if (!(root instanceof ObjectNode object) || !FORMAT.equals(object.path("format").asText())
                    || !object.path("schemaVersion").isIntegralNumber()
                    || object.path("schemaVersion").intValue() != SCHEMA_VERSION) {
                throw new IOException("Unsupported update discovery document");
            }
            // The document must name the channel that was asked for; a mismatch is an error, not
            // an empty result.
            if (!channel.equals(object.path("channel").asText())) {
                throw new IOException("Update discovery answered for another channel");
            }
            JsonNode latest = object.path("latest");
            // Only null or absent means "no release". A latest that is some other non-object, such
            // as a string, reaches text, where path gives a missing node and the version check
            // throws.
            if (latest.isNull() || latest.isMissingNode()) {
                return Optional.empty();
            }
            JsonNode incremental = latest.path("incremental");
            return Optional.of(new Candidate(
                    text(latest, "version"),
                    channel,
                    latest.path("buildNumber").isIntegralNumber() ? latest.path("buildNumber").longValue() : 0L,
                    notes(latest.path("notes")),
                    incremental.isMissingNode() || incremental.isNull()
                            ? Optional.empty()
                            : Optional.of(UpdateIncrementalDiscovery.parse(incremental))));
        } catch (IllegalArgumentException invalid) {
            throw new IOException("Invalid update discovery document: " + invalid.getMessage(), invalid);
        }
    }

    /**
     * Requires a JSON string; numbers, booleans, null and absence all throw, with no conversion.
     */
    private static String text(JsonNode node, String field) throws IOException {
        JsonNode value = node.path(field);
        if (!value.isTextual()) {
            throw new IOException("Update discovery lacks " + field);
        }
        return value.textValue();
    }

    /**
     * Absent or null notes give an empty map. Otherwise at most 16 entries are allowed, and one
     * bad entry fails the whole document.
     */
    private static Map<String, String> notes(JsonNode node) throws IOException {
        Map<String, String> notes = new LinkedHashMap<>();
        if (node.isMissingNode() || node.isNull()) {
            return notes;
        }
        if (!node.isObject() || node.size() > MAX_NOTES) {
            throw new IOException("Invalid release notes");
        }
        for (Iterator<Map.Entry<String, JsonNode>> fields = node.fields(); fields.hasNext(); ) {
            Map.Entry<String, JsonNode> entry = fields.next();
            // Keys are 2–3 letters followed by optional 2–8 character alphanumeric subtags. For
            // example "en", "pt-BR" and "zh-Hant" pass, while "e" and "english" fail.
            if (!entry.getKey().matches("[A-Za-z]{2,3}(?:-[A-Za-z0-9]{2,8})*")
                    || !entry.getValue().isTextual() || entry.getValue().textValue().length() > MAX_NOTE_CHARS) {
                throw new IOException("Invalid release notes entry " + entry.getKey());
            }
            notes.put(entry.getKey(), entry.getValue().textValue());
        }
        return notes;
    }
}
