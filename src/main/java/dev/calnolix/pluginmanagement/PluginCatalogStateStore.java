/*
 * Persists plugin-catalog bookkeeping as one JSON file under the home directory: a version
 * watermark, an HTTP etag, the last automatic attempt time, cached raw catalog and signature
 * bytes, and staged updates by plugin id. read and save both synchronize on a lock from PathLocks
 * for the file path. Before touching disk, they pass the home, staging directory and file through
 * ConfinedPluginFiles.rejectLinks. read never throws for a missing or unparseable file and returns
 * State.empty() instead. save reports failure by returning false. Before overwriting, save copies
 * an existing file that this schema cannot parse to a sibling with RECOVERY_SUFFIX. State is
 * immutable, so callers derive a new one with the with* methods and then save it.
 */
package dev.calnolix.pluginmanagement;

import dev.calnolix.agent.shaded.jackson.databind.JsonNode;
import dev.calnolix.agent.shaded.jackson.databind.ObjectMapper;
import dev.calnolix.agent.shaded.jackson.databind.node.ObjectNode;
import dev.calnolix.core.io.PathLocks;
import dev.calnolix.core.runtime.work.FatalErrors;
import dev.calnolix.runtime.json.RuntimeJson;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Pattern;

public final class PluginCatalogStateStore {
    /**
     * Independent of PluginCatalog.SCHEMA_VERSION. The file must state exactly this value or it is
     * treated as corrupt.
     */
    public static final int SCHEMA_VERSION = 2;
    public static final String RELATIVE_PATH = "state/runtime/plugin-management/catalog-state.json";
    /**
     * Appended to the file name, giving catalog-state.json.corrupt.bak next to the state file.
     */
    static final String RECOVERY_SUFFIX = ".corrupt.bak";

    /**
     * Equals 16,777,216 bytes. It is applied to the file size, to the bytes actually read, to the
     * encoded output of save, and to the file considered for preservation.
     */
    private static final long MAX_STATE_FILE_BYTES = 16L * 1024L * 1024L;
    /**
     * Any other top-level key makes parseState fail, so a file written with an extra field is
     * treated as corrupt rather than partly read.
     */
    private static final Set<String> STATE_FIELDS = Set.of(
            "schemaVersion",
            "catalogVersion",
            "publishedAt",
            "catalogSha256",
            "etag",
            "lastAutomaticAttempt",
            "cachedCatalogBase64",
            "cachedSignatureBase64",
            "stagedUpdates");
    /**
     * Exactly 64 lowercase hex characters. Uppercase digests are refused.
     */
    private static final Pattern SHA256_PATTERN = Pattern.compile("[0-9a-f]{64}");
    private static final ObjectMapper JSON = RuntimeJson.strict();

    private final Path home;
    private final Path staging;
    private final Path path;
    private final ConfinedPluginFiles files;
    /**
     * Guards read, save and recordStagedUpdate; because Java monitors are reentrant,
     * recordStagedUpdate can call the other two while holding it.
     */
    private final Object lock;
    private final Consumer<String> diagnostic;

    public PluginCatalogStateStore(Path home) {
        this(home, ignored -> {});
    }

    /**
     * home is made absolute and normalized first, so the startsWith check compares normalized
     * paths and the resolved state path must stay inside home.
     */
    public PluginCatalogStateStore(Path home, Consumer<String> diagnostic) {
        this.home = Objects.requireNonNull(home, "home").toAbsolutePath().normalize();
        this.staging = this.home.resolve("state/runtime/plugin-management").normalize();
        this.path = this.home.resolve(RELATIVE_PATH).normalize();
        if (!path.startsWith(this.home)) {
            throw new IllegalArgumentException("catalog state path escaped home");
        }
        this.files = new ConfinedPluginFiles(this.home);
        this.lock = PathLocks.forPath(path);
        this.diagnostic = Objects.requireNonNull(diagnostic, "diagnostic");
    }

    public Path path() {
        return path;
    }

    public State read() {
        synchronized (lock) {
            try {
                files.rejectLinks(home);
                // read does not create the staging directory, unlike save, so it is checked only
                // when present.
                if (Files.exists(staging, LinkOption.NOFOLLOW_LINKS)) {
                    files.rejectLinks(staging);
                }
                files.rejectLinks(path);
                // NOFOLLOW_LINKS inspects the entry itself. A missing file raises
                // NoSuchFileException, which is handled below as "no state yet".
                BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
                if (!attributes.isRegularFile() || attributes.size() > MAX_STATE_FILE_BYTES) {
                    throw new IOException("catalog state file rejected");
                }
                // Checked again on the actual bytes because the file can grow between reading its
                // attributes and reading its contents.
                byte[] raw = Files.readAllBytes(path);
                if (raw.length > MAX_STATE_FILE_BYTES) {
                    throw new IOException("catalog state file too large");
                }
                JsonNode parsed = JSON.readTree(raw);
                // Valid JSON that is not an object, such as an array or a number, is treated as
                // corrupt.
                if (!(parsed instanceof ObjectNode root)) {
                    throw new IOException("catalog state must be a JSON object");
                }
                return parseState(root);
            } catch (NoSuchFileException missing) {
                return State.empty();
            } catch (IOException | RuntimeException corrupt) {
                report("PLUGIN_CATALOG_STATE_CORRUPT");
                return State.empty();
            }
        }
    }

    /**
     * Throws IOException on any unknown field or invalid value, so callers get a fully valid State
     * or nothing. Absent keys and JSON null both mean "not set".
     */
    private static State parseState(ObjectNode root) throws IOException {
        if (!hasOnlyFields(root, STATE_FIELDS)) {
            throw new IOException("unknown catalog state field");
        }
        JsonNode schema = root.get("schemaVersion");
        // A value of 2.0 fails isIntegralNumber and the string "2" fails too, so only the integer
        // 2 is accepted.
        if (schema == null || !schema.isIntegralNumber() || !schema.canConvertToInt() || schema.intValue() != SCHEMA_VERSION) {
            throw new IOException("unsupported catalog state schemaVersion");
        }
        OptionalLong catalogVersion = optionalPositiveLong(root.get("catalogVersion"));
        Optional<Instant> publishedAt = optionalInstant(root.get("publishedAt"));
        Optional<String> catalogSha256 = optionalSha256(root.get("catalogSha256"));
        // The watermark is all-or-none. For example, catalogVersion 5 with publishedAt but without
        // catalogSha256 rejects the whole file.
        if (catalogVersion.isPresent() != publishedAt.isPresent()
                || catalogVersion.isPresent() != catalogSha256.isPresent()) {
            throw new IOException("incomplete catalog watermark in state");
        }
        Optional<String> etag = optionalEtag(root.get("etag"));
        Optional<Instant> lastAutomaticAttempt = optionalInstant(root.get("lastAutomaticAttempt"));
        // Decoded size caps: 5,242,880 bytes (5 MiB) for the cached catalog and 16,384 bytes for
        // the signature. A larger payload makes the file corrupt.
        Optional<byte[]> cachedCatalogBytes =
                optionalBase64(root.get("cachedCatalogBase64"), 5242880);
        Optional<byte[]> cachedSignatureBytes =
                optionalBase64(root.get("cachedSignatureBase64"), 16384);
        Map<String, String> stagedUpdates = parseStagedUpdates(root.get("stagedUpdates"));
        return new State(
                catalogVersion,
                publishedAt,
                catalogSha256,
                etag,
                lastAutomaticAttempt,
                cachedCatalogBytes,
                cachedSignatureBytes,
                stagedUpdates);
    }

    /**
     * A null state throws before the lock is taken. Any later IOException or RuntimeException is
     * reported with a fixed code and turned into false.
     */
    public boolean save(State state) {
        Objects.requireNonNull(state, "state");
        synchronized (lock) {
            try {
                files.rejectLinks(home);
                // Creates the staging directory if needed, then checks it, so the check also
                // covers a directory created here.
                Files.createDirectories(staging);
                files.rejectLinks(staging);
                // Runs before the new image is written, so an existing unparseable file is copied
                // aside instead of being lost when it is overwritten.
                preserveUnreadableState();
                ConfinedPluginFiles.ParentIdentity parent = files.parent(path);
                ObjectNode root = JSON.createObjectNode();
                root.put("schemaVersion", SCHEMA_VERSION);
                // Absent optionals are omitted rather than written as null. parseState treats both
                // the same, so the values survive a save-then-read.
                state.catalogVersion().ifPresent(version -> root.put("catalogVersion", version));
                state.publishedAt().ifPresent(instant -> root.put("publishedAt", instant.toString()));
                state.catalogSha256().ifPresent(sha -> root.put("catalogSha256", sha));
                state.etag().ifPresent(etag -> root.put("etag", etag));
                state.lastAutomaticAttempt().ifPresent(attempt -> root.put("lastAutomaticAttempt", attempt.toString()));
                state.cachedCatalogBytes().ifPresent(bytes -> root.put("cachedCatalogBase64",
                        Base64.getEncoder().encodeToString(bytes)));
                state.cachedSignatureBytes().ifPresent(bytes -> root.put("cachedSignatureBase64",
                        Base64.getEncoder().encodeToString(bytes)));
                // An empty map is left out. Reading a missing key returns Map.of(), so an empty
                // map also survives a save-then-read.
                if (!state.stagedUpdates().isEmpty()) {
                    ObjectNode updatesNode = root.putObject("stagedUpdates");
                    state.stagedUpdates().forEach(updatesNode::put);
                }
                byte[] encoded = JSON.writerWithDefaultPrettyPrinter().writeValueAsBytes(root);
                if (encoded.length > MAX_STATE_FILE_BYTES) {
                    throw new IOException("catalog state exceeds size limit");
                }
                files.writeBytes(path, encoded, parent, true);
                return true;
            } catch (IOException | RuntimeException failure) {
                report("PLUGIN_CATALOG_STATE_WRITE_FAILED");
                return false;
            }
        }
    }

    /**
     * Read-modify-write under the lock, so two concurrent calls cannot drop each other's entry. An
     * existing entry for pluginId is replaced. If read falls back to empty because the file is
     * corrupt, the saved state holds only the staged updates, and save's preservation step first
     * copies the old file aside.
     */
    public void recordStagedUpdate(String pluginId, String version) {
        Objects.requireNonNull(pluginId, "pluginId");
        Objects.requireNonNull(version, "version");
        synchronized (lock) {
            State current = read();
            Map<String, String> updated = new LinkedHashMap<>(current.stagedUpdates());
            updated.put(pluginId, version);
            save(current.withStagedUpdates(updated));
        }
    }

    /**
     * Only a fixed code string is passed on, never exception messages or paths.
     */
    private void report(String code) {
        FatalErrors.reportSafely(diagnostic, code);
    }

    /**
     * Works in three stages: load the bytes, try this schema, and otherwise copy the bytes aside.
     * It returns silently when the file is missing, is a link, is not a regular file, is larger
     * than the limit, or cannot be read. It also returns when the file parses, because a loadable
     * file needs no backup. It never throws, so a failure here cannot stop save.
     */
    private void preserveUnreadableState() {
        byte[] bytes;
        try {
            files.rejectLinks(home);
            files.rejectLinks(path);
            if (Files.isSymbolicLink(path) || !Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
                return;
            }
            // An oversized file is not copied, which also keeps the backup within the size limit.
            if (Files.size(path) > MAX_STATE_FILE_BYTES) {
                return;
            }
            bytes = Files.readAllBytes(path);
        } catch (IOException | RuntimeException unavailable) {
            return;
        }
        try {
            JsonNode parsed = JSON.readTree(bytes);
            if (parsed instanceof ObjectNode root) {
                parseState(root);
                return;
            }
        } catch (IOException | RuntimeException ignored) {
            // The current image cannot be loaded by this exact schema; preserve it below.
        }
        try {
            writeRecoveryImage(bytes);
        } catch (IOException | RuntimeException ignored) {
            // Best effort; the save continues without a recovery image.
        }
    }

    private void writeRecoveryImage(byte[] bytes) throws IOException {
        // resolveSibling keeps the backup in the same directory, for example
        // .../plugin-management/catalog-state.json.corrupt.bak.
        Path recovery = path.resolveSibling(path.getFileName() + RECOVERY_SUFFIX);
        ConfinedPluginFiles.ParentIdentity parent = files.parent(recovery);
        files.writeBytes(recovery, bytes, parent, true);
    }

    /**
     * Checks only for unknown names. An empty object passes, and required fields are checked by
     * the callers.
     */
    private static boolean hasOnlyFields(ObjectNode node, Set<String> allowed) {
        Iterator<String> names = node.fieldNames();
        while (names.hasNext()) {
            if (!allowed.contains(names.next())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Rejects fractional numbers such as 3.0, values that do not fit in a long, and 0 or negative
     * values. Only missing or null yields empty.
     */
    private static OptionalLong optionalPositiveLong(JsonNode node) throws IOException {
        if (node == null || node.isNull()) {
            return OptionalLong.empty();
        }
        if (!node.isIntegralNumber() || !node.canConvertToLong()) {
            throw new IOException("invalid integer field in catalog state");
        }
        long value = node.longValue();
        if (value < 1) {
            throw new IOException("catalogVersion must be positive");
        }
        return OptionalLong.of(value);
    }

    /**
     * Accepts only text in the form Instant.parse reads, which is the form Instant.toString writes
     * in save. Blank text and non-text nodes are refused.
     */
    private static Optional<Instant> optionalInstant(JsonNode node) throws IOException {
        if (node == null || node.isNull()) {
            return Optional.empty();
        }
        if (!node.isTextual() || node.textValue().isBlank()) {
            throw new IOException("invalid timestamp in catalog state");
        }
        try {
            return Optional.of(Instant.parse(node.textValue()));
        } catch (DateTimeParseException invalid) {
            throw new IOException("invalid timestamp in catalog state", invalid);
        }
    }

    private static Optional<String> optionalSha256(JsonNode node) throws IOException {
        if (node == null || node.isNull()) {
            return Optional.empty();
        }
        if (!node.isTextual() || !SHA256_PATTERN.matcher(node.textValue()).matches()) {
            throw new IOException("invalid sha256 in catalog state");
        }
        return Optional.of(node.textValue());
    }

    /**
     * An etag must be non-blank text of at most 512 characters with no CR or LF. Any violation
     * rejects the whole file instead of dropping only the etag.
     */
    private static Optional<String> optionalEtag(JsonNode node) throws IOException {
        if (node == null || node.isNull()) {
            return Optional.empty();
        }
        if (!node.isTextual()) {
            throw new IOException("invalid etag in catalog state");
        }
        String text = node.textValue();
        if (text.isBlank() || text.length() > 512 || text.indexOf('\r') >= 0 || text.indexOf('\n') >= 0) {
            throw new IOException("invalid etag in catalog state");
        }
        return Optional.of(text);
    }

    /**
     * The basic decoder refuses the URL-safe alphabet and line breaks. Empty text is refused
     * before decoding, and a zero-length result or one above maxBytes is refused after decoding.
     */
    private static Optional<byte[]> optionalBase64(JsonNode node, int maxBytes) throws IOException {
        if (node == null || node.isNull()) {
            return Optional.empty();
        }
        if (!node.isTextual() || node.textValue().isEmpty()) {
            throw new IOException("invalid base64 payload in catalog state");
        }
        byte[] decoded;
        try {
            decoded = Base64.getDecoder().decode(node.textValue());
        } catch (IllegalArgumentException invalid) {
            throw new IOException("invalid base64 payload in catalog state", invalid);
        }
        if (decoded.length == 0 || decoded.length > maxBytes) {
            throw new IOException("cached payload out of bounds");
        }
        return Optional.of(decoded);
    }

    /**
     * Each key and each value must be non-blank text. A numeric or null value rejects the whole
     * file.
     */
    private static Map<String, String> parseStagedUpdates(JsonNode node) throws IOException {
        if (node == null || node.isNull()) {
            return Map.of();
        }
        if (!(node instanceof ObjectNode object)) {
            throw new IOException("stagedUpdates must be an object");
        }
        Map<String, String> result = new LinkedHashMap<>();
        Iterator<Map.Entry<String, JsonNode>> fields = object.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> entry = fields.next();
            String key = entry.getKey();
            JsonNode value = entry.getValue();
            if (key == null || key.isBlank() || value == null || !value.isTextual() || value.textValue().isBlank()) {
                throw new IOException("invalid stagedUpdates entry");
            }
            result.put(key, value.textValue());
        }
        // The result is immutable and, like Map.copyOf in general, has no guaranteed order.
        return Map.copyOf(result);
    }

    public record State(
            OptionalLong catalogVersion,
            Optional<Instant> publishedAt,
            Optional<String> catalogSha256,
            Optional<String> etag,
            Optional<Instant> lastAutomaticAttempt,
            Optional<byte[]> cachedCatalogBytes,
            Optional<byte[]> cachedSignatureBytes,
            Map<String, String> stagedUpdates) {

        /**
         * The constructor clones the cached byte arrays, so later writes to the caller's arrays do
         * not change this state. The all-or-none watermark rule is enforced only by parseState,
         * not here.
         */
        public State {
            catalogVersion = Objects.requireNonNull(catalogVersion, "catalogVersion");
            publishedAt = Objects.requireNonNull(publishedAt, "publishedAt");
            catalogSha256 = Objects.requireNonNull(catalogSha256, "catalogSha256");
            etag = Objects.requireNonNull(etag, "etag");
            lastAutomaticAttempt = Objects.requireNonNull(lastAutomaticAttempt, "lastAutomaticAttempt");
            cachedCatalogBytes = Objects.requireNonNull(cachedCatalogBytes, "cachedCatalogBytes")
                    .map(byte[]::clone);
            cachedSignatureBytes = Objects.requireNonNull(cachedSignatureBytes, "cachedSignatureBytes")
                    .map(byte[]::clone);
            stagedUpdates = Map.copyOf(Objects.requireNonNull(stagedUpdates, "stagedUpdates"));
            if (catalogVersion.isPresent() && catalogVersion.getAsLong() < 1) {
                throw new IllegalArgumentException("catalogVersion must be positive");
            }
        }

        public static State empty() {
            return new State(OptionalLong.empty(), Optional.empty(), Optional.empty(), Optional.empty(),
                    Optional.empty(), Optional.empty(), Optional.empty(), Map.of());
        }

        /**
         * Replaces the watermark and both cached payloads from a verified catalog and keeps
         * lastAutomaticAttempt and stagedUpdates. An empty newEtag keeps the previous etag: if the
         * old etag is "a" and newEtag is empty, the result still holds "a".
         */
        public State withVerifiedCatalog(
                PluginCatalog catalog,
                byte[] rawCatalogBytes,
                byte[] rawSignatureBytes,
                Optional<String> newEtag) {
            Objects.requireNonNull(catalog, "catalog");
            Objects.requireNonNull(rawCatalogBytes, "rawCatalogBytes");
            Objects.requireNonNull(rawSignatureBytes, "rawSignatureBytes");
            Objects.requireNonNull(newEtag, "newEtag");
            return new State(
                    OptionalLong.of(catalog.catalogVersion()),
                    Optional.of(catalog.publishedAt()),
                    Optional.of(catalog.catalogSha256()),
                    newEtag.isPresent() ? newEtag : etag,
                    lastAutomaticAttempt,
                    Optional.of(rawCatalogBytes.clone()),
                    Optional.of(rawSignatureBytes.clone()),
                    stagedUpdates);
        }

        /**
         * Changes only the attempt time. A null attempt throws NullPointerException.
         */
        public State withLastAutomaticAttempt(Instant attempt) {
            return new State(catalogVersion, publishedAt, catalogSha256, etag, Optional.of(Objects.requireNonNull(attempt,
                    "attempt")), cachedCatalogBytes, cachedSignatureBytes, stagedUpdates);
        }

        /**
         * An empty argument keeps the current etag, so this method cannot clear a stored etag.
         */
        public State withEtag(Optional<String> newEtag) {
            Objects.requireNonNull(newEtag, "newEtag");
            return new State(catalogVersion, publishedAt, catalogSha256,
                    newEtag.isPresent() ? newEtag : etag, lastAutomaticAttempt, cachedCatalogBytes,
                    cachedSignatureBytes, stagedUpdates);
        }

        /**
         * Replaces the whole map rather than merging. recordStagedUpdate therefore builds the
         * merged map itself, and a null map fails in the constructor.
         */
        public State withStagedUpdates(Map<String, String> updates) {
            return new State(catalogVersion, publishedAt, catalogSha256, etag, lastAutomaticAttempt,
                    cachedCatalogBytes, cachedSignatureBytes, updates);
        }
    }
}
