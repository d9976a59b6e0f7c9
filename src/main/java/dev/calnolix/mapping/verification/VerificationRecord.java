/*
 * Turns one JSON verification record into a validated value whose entries feed the static
 * verifier. read checks the top-level fields in turn, then builds each selector through entry,
 * which maps the JSON kind, names, descriptor and access-flag names onto a StaticSelector and lets
 * its constructor enforce the shape rules. Every problem surfaces as an IOException naming the
 * file and, where known, the field or alias, so callers see one failure type for both unreadable
 * and malformed records.
 */
package dev.calnolix.mapping.verification;

import dev.calnolix.agent.shaded.jackson.databind.JsonNode;
import dev.calnolix.runtime.json.RuntimeJson;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * One slice's verification record: the JSON file the kernel passes for the slice. It names the
 * verification id, the adapter slice, the Cubism version it was made for, optionally the exact
 * artifact it pins, the capabilities it claims, and for each alias the owner class, member,
 * descriptor and access rule. See the README section "Verification records" for the format.
 *
 * <p>Duplicate aliases are kept in order here; the static check reports them as
 * {@link StaticVerificationStatus#DUPLICATE_ALIAS}.
 */
record VerificationRecord(
        String verificationId,
        String sliceId,
        String cubismVersion,
        Optional<HostArtifactDigest> artifact,
        Set<String> capabilities,
        List<Entry> entries) {

    /**
     * A record must carry exactly this string in its format field; any other value, or none, is
     * rejected before other fields are read.
     */
    static final String FORMAT = "calnolix.verification-record/1";

    /** Class-file access flag names accepted in "access" and "forbidden". */
    private static final Map<String, Integer> ACCESS_FLAGS = Map.ofEntries(
            Map.entry("public", 0x0001),
            Map.entry("private", 0x0002),
            Map.entry("protected", 0x0004),
            Map.entry("static", 0x0008),
            Map.entry("final", 0x0010),
            Map.entry("synchronized", 0x0020),
            Map.entry("volatile", 0x0040),
            Map.entry("bridge", 0x0040),
            Map.entry("transient", 0x0080),
            Map.entry("varargs", 0x0080),
            Map.entry("native", 0x0100),
            Map.entry("interface", 0x0200),
            Map.entry("abstract", 0x0400),
            Map.entry("synthetic", 0x1000),
            Map.entry("annotation", 0x2000),
            Map.entry("enum", 0x4000));

    /**
     * One selector of the record, with the supertypes a class selector additionally requires
     * (internal names; empty for members).
     */
    record Entry(StaticSelector selector, List<String> supertypes) {
        /**
         * List.copyOf makes supertypes immutable and rejects a null list or null element.
         */
        Entry {
            Objects.requireNonNull(selector, "selector");
            supertypes = List.copyOf(supertypes);
        }
    }

    VerificationRecord {
        Objects.requireNonNull(verificationId, "verificationId");
        Objects.requireNonNull(sliceId, "sliceId");
        Objects.requireNonNull(cubismVersion, "cubismVersion");
        Objects.requireNonNull(artifact, "artifact");
        // Capabilities lose their parsed order in Set.copyOf, while entries keep theirs for the
        // verifier's record-order statuses.
        capabilities = Set.copyOf(capabilities);
        entries = List.copyOf(entries);
    }

    /** Parses one record file; a malformed record throws {@link IOException} naming the field. */
    static VerificationRecord read(Path file) throws IOException {
        Objects.requireNonNull(file, "file");
        final JsonNode root;
        // Both read failures and JSON syntax errors are rewrapped so the message names the file.
        try (InputStream input = Files.newInputStream(file)) {
            root = RuntimeJson.strict().readTree(input);
        } catch (IOException malformed) {
            throw new IOException("verification record is not valid JSON: " + file.getFileName(), malformed);
        }
        // A top-level array or scalar, or no content at all, fails here.
        if (root == null || !root.isObject()) {
            throw malformed(file, "the record must be a JSON object");
        }
        // asText(null) yields null for a missing or null field, which never equals FORMAT.
        if (!FORMAT.equals(root.path("format").asText(null))) {
            throw malformed(file, "format must be " + FORMAT);
        }
        String verificationId = text(file, root, "verificationId");
        String sliceId = text(file, root, "slice");
        String cubismVersion = text(file, root, "cubismVersion");
        Optional<HostArtifactDigest> artifact = Optional.empty();
        JsonNode pinned = root.get("artifact");
        // An absent or null artifact leaves the record unpinned; a present one must carry both
        // size and sha256.
        if (pinned != null && !pinned.isNull()) {
            if (!pinned.path("size").canConvertToLong() || !pinned.path("sha256").isTextual()) {
                throw malformed(file, "artifact needs a numeric size and a sha256 string");
            }
            // Errors that HostArtifactDigest raises on its arguments are reported as a malformed
            // artifact field.
            try {
                artifact = Optional.of(new HostArtifactDigest(pinned.get("size").asLong(),
                        pinned.get("sha256").asText()));
            } catch (IllegalArgumentException invalid) {
                throw malformed(file, "artifact: " + invalid.getMessage());
            }
        }
        // The LinkedHashSet drops repeated capability names before the record copies them.
        Set<String> capabilities = new LinkedHashSet<>(strings(file, root, "capabilities"));
        JsonNode selectors = root.get("selectors");
        if (selectors == null || !selectors.isArray()) {
            throw malformed(file, "selectors must be an array");
        }
        List<Entry> entries = new ArrayList<>();
        for (JsonNode node : selectors) {
            // Duplicate aliases are kept here and left for the verifier to mark.
            entries.add(entry(file, verificationId, node));
        }
        return new VerificationRecord(verificationId, sliceId, cubismVersion, artifact, capabilities, entries);
    }

    private static Entry entry(Path file, String verificationId, JsonNode node) throws IOException {
        if (!node.isObject()) {
            throw malformed(file, "every selector must be an object");
        }
        String alias = text(file, node, "alias");
        String kindName = text(file, node, "kind");
        final StaticSelector.Kind kind;
        try {
            // Kind names are case-insensitive, so method and METHOD both work; Locale.ROOT stops a
            // locale such as Turkish from upper-casing field with a dotted capital I.
            kind = StaticSelector.Kind.valueOf(kindName.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException unknown) {
            throw malformed(file, alias + ": unknown kind " + kindName);
        }
        String owner = text(file, node, "owner");
        // A constructor always gets <init>, so any name field on it is ignored; a class takes no
        // name.
        String name = switch (kind) {
            case CLASS -> null;
            case CONSTRUCTOR -> StaticSelector.CONSTRUCTOR_NAME;
            case METHOD, FIELD -> text(file, node, "name");
        };
        String descriptor = kind == StaticSelector.Kind.CLASS ? null : text(file, node, "descriptor");
        // Without an id the mapping id is derived: verificationId vr-1 and alias x give vr-1#x.
        String mappingId = node.hasNonNull("id") ? node.get("id").asText() : verificationId + "#" + alias;
        // IllegalArgumentException from the StaticSelector constructor, such as overlapping masks
        // or a dotted owner, becomes a malformed-record IOException with the same message.
        try {
            StaticSelector selector = new StaticSelector(mappingId, alias, kind, owner, name, descriptor,
                    flags(file, alias, strings(file, node, "access")),
                    flags(file, alias, strings(file, node, "forbidden")));
            List<String> supertypes = strings(file, node, "supertypes");
            // Supertypes only feed the verifier's class check, so listing them on a member is an
            // error.
            if (!supertypes.isEmpty() && kind != StaticSelector.Kind.CLASS) {
                throw malformed(file, alias + ": only class selectors name supertypes");
            }
            return new Entry(selector, supertypes);
        } catch (IllegalArgumentException invalid) {
            throw malformed(file, invalid.getMessage());
        }
    }

    /**
     * Example: [public, final] gives 0x0001 | 0x0010 = 0x0011; an empty or absent list gives 0,
     * meaning no rule.
     */
    private static int flags(Path file, String alias, List<String> names) throws IOException {
        int flags = 0;
        for (String name : names) {
            Integer flag = ACCESS_FLAGS.get(name);
            if (flag == null) {
                throw malformed(file, alias + ": unknown access flag " + name);
            }
            flags |= flag;
        }
        return flags;
    }

    private static String text(Path file, JsonNode node, String field) throws IOException {
        JsonNode value = node.get(field);
        // Numbers, booleans and blank strings are all rejected; only a non-blank JSON string
        // passes.
        if (value == null || !value.isTextual() || value.asText().isBlank()) {
            throw malformed(file, field + " must be a non-blank string");
        }
        return value.asText();
    }

    /** An absent field is an empty list. */
    private static List<String> strings(Path file, JsonNode node, String field) throws IOException {
        JsonNode value = node.get(field);
        // A JSON null counts as absent; an array is returned in its JSON order, duplicates
        // included.
        if (value == null || value.isNull()) {
            return List.of();
        }
        if (!value.isArray()) {
            throw malformed(file, field + " must be an array of strings");
        }
        List<String> strings = new ArrayList<>();
        for (JsonNode element : value) {
            if (!element.isTextual() || element.asText().isBlank()) {
                throw malformed(file, field + " must be an array of strings");
            }
            strings.add(element.asText());
        }
        return strings;
    }

    /**
     * Returned rather than thrown so callers write throw malformed(...) and the compiler sees each
     * branch end.
     */
    private static IOException malformed(Path file, String problem) {
        return new IOException("malformed verification record " + file.getFileName() + ": " + problem);
    }
}
