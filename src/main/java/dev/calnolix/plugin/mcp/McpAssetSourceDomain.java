/*
 * Serves two read tools over the active model's texture data: scoped texture sources and texture
 * relations. A call without snapshotId reads the model twice and checks the binding between and
 * after the reads. It accepts the result only if both reads agree, then stores it as a
 * session-bound snapshot and returns its first page. A call with snapshotId pages through that
 * stored snapshot, but only while the tool name, query fingerprint and binding still match.
 * Snapshots are held in insertion order under a lock on the entries map, expire by the injected
 * clock, and are evicted oldest first to stay within count and byte caps.
 */
package dev.calnolix.plugin.mcp;

import dev.calnolix.plugin.mcp.McpAssetSourceProjection.Observation;
import dev.calnolix.sdk.cubism.CubismEditorApiUnavailableException;
import dev.calnolix.sdk.cubism.id.ArtMeshId;
import dev.calnolix.sdk.cubism.id.ModelImageId;
import dev.calnolix.sdk.cubism.model.CubismModel;
import dev.calnolix.sdk.cubism.model.TextureSourceQuery;
import dev.calnolix.sdk.permission.CubismPermissionException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.LongSupplier;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/** Snapshot-snapshot-verify typed exact-host texture-source and relation reads. */
final class McpAssetSourceDomain {
    static final String SOURCES = "calnolix.assets.sources.read";
    static final String RELATIONS = "calnolix.assets.relations.read";
    /**
     * Retention caps are 16 snapshots and 16 MiB of encoded size in total, and each returned page
     * must encode to at most 240 KiB.
     */
    static final int MAX_ENTRIES = 16, MAX_TOTAL_BYTES = 16 * 1024 * 1024, MAX_PAGE_BYTES = 240 * 1024;

    private final McpExecutionBridge execution;
    private final Supplier<McpStoredAuthoringDomain.Context> context;
    private final LongSupplier clock;
    /**
     * Insertion order puts the oldest snapshot first, which removeOldest relies on; all access
     * happens while synchronized on this map.
     */
    private final LinkedHashMap<String, Entry> entries = new LinkedHashMap<>();
    /**
     * Sum of encodedBytes over the entries currently in the map, adjusted on every put and
     * removal.
     */
    private int retainedBytes;

    McpAssetSourceDomain(
            McpExecutionBridge execution, Supplier<McpStoredAuthoringDomain.Context> context) {
        this(execution, context, System::nanoTime);
    }

    /**
     * The clock is injectable so that snapshot expiry can be driven by a supplied time source
     * instead of System.nanoTime.
     */
    McpAssetSourceDomain(
            McpExecutionBridge execution,
            Supplier<McpStoredAuthoringDomain.Context> context,
            LongSupplier clock) {
        this.execution = Objects.requireNonNull(execution);
        this.context = Objects.requireNonNull(context);
        this.clock = Objects.requireNonNull(clock);
    }

    /**
     * Both tools get the same sorted version list, read effect and UI-thread affinity; only the
     * operation id and the handler's tool name differ.
     */
    McpToolCatalog tools() {
        List<String> versions = ReviewedVersions.since("5.0.00").stream().sorted().toList();
        ArrayList<McpRegisteredTool> tools = new ArrayList<>();
        for (String name : List.of(SOURCES, RELATIONS)) {
            tools.add(McpRegisteredTool.typed(McpAssetSourceSchemas.definition(name), McpOperationEffect.READ,
                    McpExecutionAffinity.UI_THREAD, false, McpVersionSupport.exact("cubism.editor-model.texture.read",
                            versions, List.of(McpVersionSupport.OperationSupport.available(
                                    name.equals(SOURCES) ? "scoped_sources" : "texture_relations",
                                    McpOperationEffect.READ, false,
                                    McpVersionSupport.UndoVerification.NOT_APPLICABLE, versions,
                                    "Typed exact-host source metadata only; current source and candidates remain distinct. Runtime permissions/selectors/generation remain authoritative. No pixels, file grants, semantic inference or real-host acceptance.")))
                    , execution, args -> read(name, args)));
        }
        return McpToolCatalog.of(tools);
    }

    private Map<String, Object> read(String name, Map<String, Object> args) {
        try {
            HashSet<String> allowed = new HashSet<>(Set.of("documentId", "modelId", "snapshotId", "offset", "limit"));
            if (name.equals(SOURCES)) allowed.add("query");
            // Unknown keys and a missing documentId or modelId are both rejected as
            // INVALID_ARGUMENT.
            if (!allowed.containsAll(args.keySet()) || !args.keySet().containsAll(Set.of("documentId", "modelId"))) {
                throw new IllegalArgumentException();
            }
            // Relations calls always use an empty query, so every relations call has the same
            // fingerprint.
            TextureSourceQuery query = name.equals(SOURCES) ? query(args.get("query"))
                    : new TextureSourceQuery(Set.of(), Set.of());
            // The ids are sorted before hashing, so listing the same ids in another order gives
            // the same fingerprint.
            String queryHash = McpWriteResults.digest(Map.of(
                    "artMeshIds", query.artMeshes().stream().map(ArtMeshId::value).sorted().toList(),
                    "modelImageIds", query.modelImages().stream().map(ModelImageId::value).sorted().toList()));
            int offset = integer(args.getOrDefault("offset", 0), 0, Integer.MAX_VALUE);
            int limit = integer(args.getOrDefault("limit", 128), 1, 256);
            String session = McpRequestRegistry.currentSessionId();
            McpStoredAuthoringDomain.Context current = context.get();
            // The caller's documentId and modelId must equal the current binding, otherwise the
            // read reports STALE_STATE.
            if (!text(args.get("documentId"), 4096).equals(current.binding().get("documentId"))
                    || !text(args.get("modelId"), 4096).equals(current.binding().get("modelId"))) throw new Stale();
            if (McpAssetSourceProjection.bytes(current.binding()) > 32 * 1024) {
                throw new McpAssetSourceProjection.Budget();
            }
            Entry entry;
            // An absent snapshotId issues a new snapshot, and a new snapshot must start at offset
            // 0.
            boolean issued = !args.containsKey("snapshotId");
            if (issued) {
                if (offset != 0) throw new IllegalArgumentException();
                Observation first = observe(name, current.model(), query);
                // The binding is checked between and after the two reads, and the data must match
                // with a revision that does not go backward, so a model changing mid-read fails as
                // stale.
                if (!current.binding().equals(context.get().binding())) throw new Stale();
                Observation second = observe(name, current.model(), query);
                if (!first.sameData(second) || second.revision() < first.revision()
                        || !current.binding().equals(context.get().binding())) throw new Stale();
                String id = UUID.randomUUID().toString();
                long created = clock.getAsLong();
                // The size of the whole entry is charged against the retention budget; no single
                // snapshot may exceed 4 MiB.
                int encoded = McpAssetSourceProjection.bytes(Map.of("id", id, "session", session, "name", name,
                        "queryHash", queryHash, "state", current.binding(), "created", created,
                        "observation", Map.of("binding", second.binding(), "generation", second.generation(),
                                "revision", second.revision(), "rows", second.rows(), "counts", second.counts())));
                if (encoded > 4 * 1024 * 1024) throw new McpAssetSourceProjection.Budget();
                entry = new Entry(id, session, name, queryHash, Map.copyOf(current.binding()), second, created, encoded);
            } else {
                // Expired entries are pruned first, so an expired id reads as NOT_FOUND; an id
                // owned by another session also gives NOT_FOUND, the same as a missing one.
                synchronized (entries) {
                    prune();
                    entry = entries.get(text(args.get("snapshotId"), 128));
                    if (entry == null || !entry.session.equals(session)) throw new NoSuchElementException();
                }
                // A replay must use the same tool, the same query fingerprint and an unchanged
                // binding.
                if (!entry.name.equals(name) || !entry.queryHash.equals(queryHash)
                        || !entry.state.equals(current.binding())) throw new Stale();
            }
            // The page is built before the snapshot is stored, so a snapshot whose first page
            // breaks the budget is never retained.
            Map<String, Object> output = page(entry, offset, limit);
            if (issued) synchronized (entries) {
                prune();
                // Eviction runs until both caps fit, with a long sum to avoid int overflow; since
                // an entry is at most 4 MiB, the loop stops before the map empties.
                while (entries.size() >= MAX_ENTRIES || (long) retainedBytes + entry.encodedBytes > MAX_TOTAL_BYTES) {
                    removeOldest();
                }
                entries.put(entry.id, entry);
                retainedBytes += entry.encodedBytes;
            }
            return McpWriteResults.envelope(output);
        } catch (RuntimeException failure) {
            // Runtime failures come back as an ok=false envelope carrying a mapped code instead of
            // propagating.
            return McpWriteResults.envelope(Map.of("ok", false, "error", code(failure)));
        }
    }

    private static Observation observe(
            String name,
            CubismModel model,
            TextureSourceQuery query) {
        return name.equals(SOURCES) ? McpAssetSourceProjection.sources(model.textures().sources(query), query)
                : McpAssetSourceProjection.relations(model.textures().relations());
    }

    /**
     * The page starts at up to limit rows and halves the row count while the encoding is too
     * large. For example, offset 0, limit 128 and 100 rows try end 100, then 50, 25, 12, 6, 3 and
     * 1, failing as BUDGET_EXCEEDED if even one row is too large. An offset equal to the row count
     * yields an empty page.
     */
    private static Map<String, Object> page(Entry entry, int offset, int limit) {
        Observation o = entry.observation;
        if (offset > o.rows().size()) throw new IllegalArgumentException();
        int end = offset + Math.min(limit, o.rows().size() - offset);
        while (true) {
            LinkedHashMap<String, Object> output = new LinkedHashMap<>();
            output.put("ok", true); output.put("snapshotId", entry.id);
            output.put("projection", entry.name.equals(SOURCES) ? "SCOPED_SOURCES" : "RELATIONS");
            output.put("queryFingerprint", entry.queryHash); output.put("state", entry.state);
            output.put("observation", Map.of("binding", o.binding(), "generation", o.generation(),
                    "revision", o.revision(), "revisionKind", "OBSERVATION_SEQUENCE", "historical", true));
            output.put("counts", o.counts()); output.put("rows", o.rows().subList(offset, end));
            output.put("offset", offset); output.put("totalRows", o.rows().size());
            // nextOffset is null once this page reaches the last row.
            output.put("nextOffset", end < o.rows().size() ? end : null);
            if (McpAssetSourceProjection.bytes(output) <= MAX_PAGE_BYTES) return Collections.unmodifiableMap(output);
            if (end - offset <= 1) throw new McpAssetSourceProjection.Budget();
            end = offset + ((end - offset) / 2);
        }
    }

    /**
     * The query map must contain exactly artMeshIds and modelImageIds; extra or missing keys are
     * rejected.
     */
    private static TextureSourceQuery query(Object value) {
        if (!(value instanceof Map<?, ?> map)
                || !map.keySet().equals(Set.of("artMeshIds", "modelImageIds"))) throw new IllegalArgumentException();
        return new TextureSourceQuery(ids(map.get("artMeshIds")).stream().map(ArtMeshId::new)
                .collect(Collectors.toSet()),
                ids(map.get("modelImageIds")).stream().map(ModelImageId::new).collect(Collectors.toSet()));
    }

    /**
     * Each list holds at most 64 ids, and after normalisation by text any duplicates are rejected.
     */
    private static List<String> ids(Object value) {
        if (!(value instanceof List<?> list) || list.size() > 64) {
            throw new IllegalArgumentException();
        }
        List<String> ids = list.stream().map(v -> text(v, 4096)).toList();
        if (new HashSet<>(ids).size() != ids.size()) throw new IllegalArgumentException();
        return ids;
    }

    /**
     * Removes every entry whose age has reached the TTL and returns its bytes to the budget;
     * callers hold the entries lock.
     */
    private void prune() {
        Iterator<Entry> it = entries.values().iterator();
        while (it.hasNext()) {
            Entry entry = it.next();
            if (clock.getAsLong() - entry.created >= McpAuthoringSnapshotStore.TTL_NANOS) {
                retainedBytes -= entry.encodedBytes;
                it.remove();
            }
        }
    }

    /**
     * Drops the first entry in insertion order; callers hold the lock and call this only while the
     * map is non-empty.
     */
    private void removeOldest() {
        Iterator<Entry> it = entries.values().iterator();
        Entry first = it.next();
        retainedBytes -= first.encodedBytes;
        it.remove();
    }

    /**
     * Accepts only finite numbers with an integral value in range, so 2.0 passes while 2.5, NaN
     * and -1 (for min 0) are rejected.
     */
    private static int integer(Object value, int min, int max) {
        if (value instanceof Number n && Double.isFinite(n.doubleValue())
                && n.doubleValue() == n.longValue() && n.longValue() >= min && n.longValue() <= max) {
            return n.intValue();
        }
        throw new IllegalArgumentException();
    }

    /**
     * Blank, overlong or control-character strings are rejected before normalisation, and a
     * projection Invalid is reported as INVALID_ARGUMENT rather than INVALID_SOURCE_DATA.
     */
    private static String text(Object value, int max) {
        if (!(value instanceof String s) || s.isBlank() || s.length() > max
                || s.chars().anyMatch(Character::isISOControl)) {
            throw new IllegalArgumentException();
        }
        try {
            return McpAssetSourceProjection.id(s);
        } catch (McpAssetSourceProjection.Invalid invalid) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Checks run in order and the first match wins, with IllegalArgumentException tested after the
     * more specific types and READ_FAILED as the fallback.
     */
    private static String code(RuntimeException e) {
        if (e instanceof Stale || e instanceof McpStoredAuthoringDomain.Stale) return "STALE_STATE";
        if (e instanceof McpStoredAuthoringDomain.NoModel) return "NO_ACTIVE_MODEL";
        if (e instanceof NoSuchElementException) return "NOT_FOUND";
        if (e instanceof McpAssetSourceProjection.Budget) return "BUDGET_EXCEEDED";
        if (e instanceof McpAssetSourceProjection.Invalid) return "INVALID_SOURCE_DATA";
        if (e instanceof SecurityException || e instanceof CubismPermissionException) return "PERMISSION_DENIED";
        if (e instanceof UnsupportedOperationException
                || e instanceof CubismEditorApiUnavailableException) return "UNAVAILABLE";
        if (e instanceof IllegalArgumentException) return "INVALID_ARGUMENT";
        return "READ_FAILED";
    }

    /**
     * State holds a copy of the binding taken at issue time, and created is the clock reading that
     * prune compares against the TTL.
     */
    private record Entry(String id, String session, String name, String queryHash,
            Map<String, Object> state, Observation observation, long created, int encodedBytes) {}
    /**
     * Marks binding or data changes that this class detects; reported as STALE_STATE.
     */
    private static final class Stale extends RuntimeException {}
}
