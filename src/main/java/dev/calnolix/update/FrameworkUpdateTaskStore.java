/*
 * Persists a framework update task as a JSON record named task-<id>.json in the update cache. The
 * constructor hashes the installation path, installed build, evidence hashes and updater details
 * into a binding. It then hashes that binding together with the descriptor into the id, so a
 * stored task only matches the same install and update. begin loads or creates the record,
 * references replaces the object closure, and write and prepare save the record in the DOWNLOADING
 * or STAGED state. The static methods check records read back, remove one task, and list the cache
 * entries that stored tasks still need.
 */
package dev.calnolix.update;

import dev.calnolix.agent.shaded.jackson.databind.node.ObjectNode;
import dev.calnolix.core.io.Sha256;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

final class FrameworkUpdateTaskStore {
    /**
     * Cap on one serialized record, enforced both when a file is read and when a binding or record
     * is serialized.
     */
    static final int MAX_BYTES = 128 * 1024;
    static final String FORMAT = "calnolix-framework-task-v1";
    final String id;
    private final String binding;
    private final UpdateIncrementalDiscovery descriptor;
    /**
     * Maps object hash to size for the task's closure; it stays empty until begin loads a stored
     * record or references supplies one.
     */
    private Map<String, Long> objects = Map.of();

    FrameworkUpdateTaskStore(UpdateIncrementalDiscovery descriptor,
                             UpdateVerificationContext context, Path installation) {
        this.descriptor = descriptor;
        var root = UpdateFileSupport.JSON.createObjectNode();
        // Only a hash of the path enters the binding, and that hash still differs for each
        // installation directory.
        root.put("root", Sha256.hex(installation.toString().getBytes(StandardCharsets.UTF_8)));
        var old = context.installedBuild();
        var installed = root.putObject("installed");
        installed.put("version", old.version().map(Object::toString).orElse("unknown"));
        if (old.buildNumber().isPresent()) {
            installed.put("buildNumber", old.buildNumber().getAsLong());
        } else {
            // An explicit null keeps the key present, so builds with and without a number
            // serialize differently.
            installed.putNull("buildNumber");
        }
        installed.put("display", old.display()).put("channel", old.channel()).put("variant",
                old.variant());
        // An empty receipt binding leaves the key out rather than writing an empty string.
        if (!context.receiptBinding().isEmpty()) {
            root.put("receiptBinding", context.receiptBinding());
        }
        var evidence = root.putObject("evidence");
        // Copying into a TreeMap sorts the hashes by name, so the serialized bytes, and so the
        // binding hash, do not depend on the source map's iteration order.
        new TreeMap<>(context.installedFrameworkHashes()).forEach(evidence::put);
        root.put("updater", context.currentUpdaterVersion()).put("platform",
                context.supportedPlatform());
        binding = Sha256.hex(bytes(root));
        // The id is built from the same base object that parse rebuilds, so the id of a stored
        // record can be recomputed and checked.
        id = Sha256.hex(bytes(base(descriptor, binding)));
    }

    /**
     * With recover set, begin only resumes an existing record. Otherwise it creates one unless 64
     * task files already exist. In every case that does not throw, it ends by rewriting the record
     * as DOWNLOADING and keeps any objects it loaded.
     */
    void begin(FrameworkUpdateCache cache, boolean recover) throws IOException {
        var task = path(cache, id, false);
        if (cache.present(task)) {
            var record = parse(cache, task);
            // parse has already recomputed the id from the record's own binding; this check also
            // ties that record to this instance's binding.
            if (!binding.equals(record.path("binding").asText()) || !id.equals(
                    record.path("id").asText())) {
                throw new IOException("Task identity binding changed");
            }
            objects = references(record);
        } else if (cache.files().stream().filter(
                p -> p.getFileName().toString().matches("task-[a-f0-9]{64}\\.json")).count()
                >= 64) {
            throw new IOException("Task count limit reached");
        } else if (recover) {
            throw new IOException("Task record missing; recovery cannot create authority");
        }
        write(cache, "DOWNLOADING");
    }

    void references(FrameworkUpdateCache cache, Map<String, Long> closure) throws IOException {
        objects = Map.copyOf(closure);
        write(cache, "DOWNLOADING");
    }

    /**
     * Writes the STAGED record only to the .writing path and returns that path; the .json record
     * keeps its last written state.
     */
    Path prepare(FrameworkUpdateCache cache) throws IOException {
        var prepared = path(cache, id, true);
        cache.writeForced(prepared, bytes(record("STAGED")));
        return prepared;
    }

    void write(FrameworkUpdateCache cache, String state) throws IOException {
        // Passes the .writing and .json paths with the record bytes to atomicRecord. Any state
        // string is stored as given, but parse accepts only DOWNLOADING or STAGED when reading it
        // back.
        cache.atomicRecord(path(cache, id, true), path(cache, id, false), bytes(record(state)));
    }

    private ObjectNode record(String state) {
        var record = base(descriptor, binding);
        record.put("id", id).put("state", state);
        var refs = record.putObject("objects");
        new TreeMap<>(objects).forEach(refs::put);
        return record;
    }

    static Path path(FrameworkUpdateCache cache, String id, boolean prepared) {
        // Validating the id before building the name keeps anything other than 64 hex digits, such
        // as a path separator, out of the file name.
        if (!sha(id)) {
            throw new IllegalArgumentException("Invalid task ID");
        }
        return cache.ownedPath("task-" + id + (prepared ? ".writing" : ".json"));
    }

    static void discard(FrameworkUpdateCache cache, String id) throws IOException {
        var record = path(cache, id, false);
        if (!cache.present(record)) {
            throw new IOException("Task not found");
        }
        // Parsing first means a malformed or mismatched record throws before anything is removed.
        parse(cache, record);
        cache.remove(record);
        cache.remove(path(cache, id, true));
        cache.forceDirectory();
    }

    /**
     * Returns the cache entry names that stored tasks refer to: document-<hash> for each
     * descriptor's manifest and envelope, and object-<hash> for each referenced object. More than
     * 64 task files throws instead of returning a partial set.
     */
    static Set<String> pins(FrameworkUpdateCache cache) throws IOException {
        var result = new HashSet<String>();
        var count = 0;
        for (var path : cache.files()) {
            if (!path.getFileName().toString().matches("task-[a-f0-9]{64}\\.json")) {
                continue;
            }
            if (++count > 64) {
                throw new IOException("Too many cached tasks");
            }
            var record = parse(cache, path);
            var descriptor = UpdateIncrementalDiscovery.parse(record.get("descriptor"));
            result.add("document-" + descriptor.manifest().sha256());
            result.add("document-" + descriptor.envelope().sha256());
            references(record).keySet().forEach(hash -> result.add("object-" + hash));
        }
        return result;
    }

    private static ObjectNode parse(FrameworkUpdateCache cache, Path path) throws IOException {
        try {
            var node = UpdateFileSupport.JSON.readTree(UpdateManifest.strictUtf8(cache.read(path, MAX_BYTES)));
            // keys requires exactly these seven fields, each non-null, so records with extra or
            // missing fields are rejected.
            if (!(node instanceof ObjectNode record)
                    || !keys(record, "format", "schemaVersion", "descriptor", "binding", "id",
                    "state", "objects") || !FORMAT.equals(record.path("format").asText())
                    || !record.path("schemaVersion").isIntegralNumber()
                    || !record.path("schemaVersion").canConvertToInt()
                    || record.path("schemaVersion").intValue() != 1
                    || !record.path("binding").isTextual()
                    || !sha(record.path("binding").asText()) || !record.path("id").isTextual()
                    || !sha(record.path("id").asText())
                    || !Set.of("DOWNLOADING", "STAGED").contains(record.path("state").asText())) {
                throw new IOException("Invalid task record");
            }
            var descriptor = UpdateIncrementalDiscovery.parse(record.get("descriptor"));
            var id = Sha256.hex(
                    bytes(base(descriptor, record.path("binding").asText())));
            // The id must equal both the recomputed hash and the file name, so a record copied
            // under another task's name fails.
            if (!id.equals(record.path("id").asText()) || !path.getFileName().toString()
                    .equals("task-" + id + ".json")) {
                throw new IOException("Task filename/identity mismatch");
            }
            references(record);
            return record;
        } catch (IllegalArgumentException failure) {
            throw new IOException("Invalid task record", failure);
        }
    }

    private static Map<String, Long> references(ObjectNode record) throws IOException {
        // At most 512 references are allowed. Each size must lie between 0 and 536870912 bytes
        // (512 MiB), and the TreeMap returns the references sorted by hash.
        if (!(record.get("objects") instanceof ObjectNode objects) || objects.size() > 512) {
            throw new IOException("Invalid task object references");
        }
        var result = new TreeMap<String, Long>();
        for (var it = objects.fields(); it.hasNext(); ) {
            var field = it.next();
            var value = field.getValue();
            if (!sha(field.getKey()) || !value.isIntegralNumber() || !value.canConvertToLong()
                    || value.longValue() < 0
                    || value.longValue() > 536870912L) {
                throw new IOException("Unsafe task resource reference");
            }
            result.put(field.getKey(), value.longValue());
        }
        return result;
    }

    private static ObjectNode base(UpdateIncrementalDiscovery descriptor, String binding) {
        var node = UpdateFileSupport.JSON.createObjectNode();
        node.put("format", FORMAT).put("schemaVersion", 1).put("binding", binding);
        node.set("descriptor", descriptor.toJson(UpdateFileSupport.JSON));
        return node;
    }

    private static boolean keys(ObjectNode node, String... keys) {
        // Because the expected keys are distinct, an equal size plus every key being present means
        // the node has exactly those keys.
        return node.size() == keys.length && Arrays.stream(keys).allMatch(node::hasNonNull);
    }

    private static boolean sha(String value) {
        return value != null && value.matches("[a-f0-9]{64}");
    }

    private static byte[] bytes(ObjectNode node) {
        try {
            var bytes = UpdateFileSupport.JSON.writeValueAsBytes(node);
            if (bytes.length > MAX_BYTES) {
                throw new IllegalArgumentException("Task binding/record too large");
            }
            return bytes;
        } catch (IOException impossible) {
            throw new IllegalArgumentException("Task serialization failed", impossible);
        }
    }

    static String hash(byte[] bytes) {
        return Sha256.hex(bytes);
    }
}
