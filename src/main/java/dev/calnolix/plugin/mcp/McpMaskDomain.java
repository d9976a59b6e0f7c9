/*
 * Serves three MCP tools over ArtMesh clip masks. The read tool captures the requested ArtMeshes,
 * plus every mesh reachable through their mask lists, into a session-bound snapshot. The write
 * tool replaces mask lists against such a snapshot inside one SDK authoring transaction, and the
 * result tool looks up retained write outcomes. Snapshots live in an insertion-ordered map that is
 * pruned by TTL; write outcomes are keyed by session and operationId, reserved as RUNNING before
 * the transaction and overwritten by finish. State checks re-capture live drawables and compare
 * host bindings, throwing Stale on drift, and runtime failures in read and write become error
 * codes through code.
 */
package dev.calnolix.plugin.mcp;

import dev.calnolix.sdk.cubism.CubismFacade;
import dev.calnolix.sdk.cubism.clipmask.ClipMaskReplacement;
import dev.calnolix.sdk.cubism.id.ArtMeshId;
import dev.calnolix.sdk.cubism.model.Drawable;
import dev.calnolix.sdk.cubism.transaction.AuthoringTransactionOptions;
import dev.calnolix.sdk.cubism.transaction.AuthoringTransactionResult;
import dev.calnolix.sdk.cubism.transaction.AuthoringTransactionService;
import dev.calnolix.sdk.permission.CubismPermissionException;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

final class McpMaskDomain {
    static final String READ = "calnolix.authoring.masks.read";
    static final String WRITE = "calnolix.authoring.masks.write";
    static final String RESULT = "calnolix.authoring.masks.result";
    /**
     * Limits for objects per snapshot and per mask list, replacements per write, and retained
     * operation results; the schemas reuse them as array bounds.
     */
    static final int MAX_OBJECTS = 64, MAX_TARGETS = 8, MAX_OPERATIONS = 256;
    /**
     * Snapshot lifetime in nanoseconds, 300,000,000,000, compared against differences of clock
     * readings.
     */
    static final long TTL = Duration.ofMinutes(5).toNanos();
    private final CubismFacade cubism;
    private final McpExecutionBridge execution;
    private final Supplier<McpStoredAuthoringDomain.Context> context;
    private final LongSupplier clock;
    /**
     * Insertion order makes the first key the oldest snapshot, which read evicts first; guarded by
     * synchronizing on the map itself.
     */
    private final Map<String, Snapshot> snapshots = new LinkedHashMap<>();
    /**
     * Only dropSession removes entries; growth is capped by MAX_OPERATIONS instead. Every access
     * synchronizes on this map.
     */
    private final Map<Key, Operation> operations = new HashMap<>();

    McpMaskDomain(
            CubismFacade cubism,
            McpExecutionBridge execution,
            Supplier<McpStoredAuthoringDomain.Context> context
    ) {
        this(cubism, execution, context, System::nanoTime);
    }

    /**
     * The clock supplies nanosecond readings for snapshot creation times and expiry; the
     * three-argument constructor passes System.nanoTime.
     */
    McpMaskDomain(
            CubismFacade cubism,
            McpExecutionBridge execution,
            Supplier<McpStoredAuthoringDomain.Context> context,
            LongSupplier clock
    ) {
        this.cubism = Objects.requireNonNull(cubism);
        this.execution = Objects.requireNonNull(execution);
        this.context = Objects.requireNonNull(context);
        this.clock = Objects.requireNonNull(clock);
    }

    /**
     * Read and write are registered on the UI thread, and result runs directly, so an outcome can
     * be polled while the UI thread is busy. Write advertises a single clip_mask_batch operation
     * for the sorted reviewed versions.
     */
    McpToolCatalog tools() {
        var versions = ReviewedVersions.since("5.0.00").stream().sorted().toList();
        return McpToolCatalog.of(List.of(
                McpRegisteredTool.typed(McpMaskSchemas.definition(READ),
                        McpOperationEffect.READ, McpExecutionAffinity.UI_THREAD, false, execution, this::read),
                McpRegisteredTool.typed(McpMaskSchemas.definition(WRITE),
                        McpOperationEffect.TRANSACTION_CONTROL, McpExecutionAffinity.UI_THREAD, false,
                        McpVersionSupport.exact("cubism.editor-model.objects.write", versions,
                                List.of(McpVersionSupport.OperationSupport.available("clip_mask_batch",
                                        McpOperationEffect.TRANSACTION_CONTROL, false,
                                        McpVersionSupport.UndoVerification.RUNTIME_VERIFIED, versions,
                                        "Own SDK transaction and conditional clip-mask batch; exact-host clip-mask/Undo admission remains authoritative. Nonempty replacements only; no visual acceptance claim."))),
                        execution, this::write),
                McpRegisteredTool.typed(McpMaskSchemas.definition(RESULT), McpOperationEffect.READ,
                        McpExecutionAffinity.DIRECT, false, execution, this::result)));
    }

    private Map<String, Object> read(Map<String, Object> arguments) {
        try {
            fields(arguments, "documentId", "modelId", "objectIds");
            McpStoredAuthoringDomain.Context s = context.get();
            requireScope(arguments, s);
            // Roots are 1 to 64 unique ids from objectIds, and capture follows mask ids
            // transitively, so the snapshot holds every mask source a later write may name.
            List<Mask> objects = capture(s, ids(arguments.get("objectIds"), MAX_OBJECTS, false), true);
            State state = new State(s.binding(), objects);
            // Re-reads the captured ids and requires an identical result under an unchanged
            // binding, so the snapshot reflects one consistent state.
            verify(state, true);
            if (McpDomainSupport.bytes(state.json()) > 64 * 1024) throw new Budget();
            String id = UUID.randomUUID().toString();
            synchronized (snapshots) {
                prune();
                // Evict the oldest snapshots to keep at most 16 retained.
                while (snapshots.size() >= 16) snapshots.remove(snapshots.keySet().iterator().next());
                // The snapshot records the calling session; write treats it as not found from any
                // other session.
                snapshots.put(id, new Snapshot(McpRequestRegistry.currentSessionId(), state, clock.getAsLong()));
            }
            return McpWriteResults.envelope(Map.of("ok", true, "snapshotId", id, "snapshot", state.json()));
        } catch (RuntimeException e) {
            return McpWriteResults.envelope(Map.of("ok", false, "error", code(e)));
        }
    }

    /**
     * Steps run in order: duplicate lookup, argument and snapshot checks, a RUNNING reservation,
     * then the transaction and readback. Once reserved is true, any exception is stored as
     * OUTCOME_UNKNOWN rather than NOT_APPLIED, because the host may already have changed the
     * model.
     */
    private Map<String, Object> write(Map<String, Object> arguments) {
        String operationId = "";
        Key key = null;
        boolean reserved = false;
        try {
            fields(arguments, "documentId", "modelId", "snapshotId", "operationId", "replacements");
            operationId = McpDomainSupport.text(arguments.get("operationId"), 128);
            key = new Key(McpRequestRegistry.currentSessionId(), operationId);
            // The digest covers the whole argument map, so a repeat with the same operationId but
            // any differing field gets OPERATION_ID_CONFLICT.
            String fingerprint = McpWriteResults.digest(arguments);
            synchronized (operations) {
                // A repeated operationId returns the retained result only for an identical request.
                Operation previous = operations.get(key);
                if (previous != null) return McpWriteResults.envelope(previous.fingerprint.equals(fingerprint)
                        ? previous.output
                        : McpWriteResults.out(operationId, "NOT_APPLIED", "OPERATION_ID_CONFLICT",
                                null, null, null, null, false));
            }
            McpStoredAuthoringDomain.Context initial = context.get();
            requireScope(arguments, initial);
            Snapshot issued;
            synchronized (snapshots) {
                prune();
                issued = snapshots.get(McpDomainSupport.text(arguments.get("snapshotId"), 128));
            }
            // Expired, evicted, unknown and foreign-session snapshots all surface as NOT_FOUND
            // through code.
            if (issued == null || !issued.session.equals(key.session)) throw new java.util.NoSuchElementException();
            State before = issued.state;
            // The snapshot's full binding, history entries included, must still equal the live
            // one; any change since read makes the write STALE_STATE.
            if (!before.binding.equals(initial.binding())) throw new Stale();
            List<?> replacements = list(arguments.get("replacements"), MAX_TARGETS, false);
            LinkedHashMap<String, Mask> byId = new LinkedHashMap<>();
            before.objects.forEach(v -> byId.put(v.objectId, v));
            HashMap<String, Mask> replacementById = new HashMap<>();
            ArrayList<ClipMaskReplacement> requests = new ArrayList<>();
            for (Object item : replacements) {
                Map<?, ?> raw = fields(item, "objectId", "maskIds", "inverted");
                String objectId = McpDomainSupport.text(raw.get("objectId"), 4096);
                Mask old = byId.get(objectId);
                if (old == null) throw new IllegalArgumentException();
                List<String> replacementIds = ids(raw.get("maskIds"), MAX_OBJECTS, false);
                // Each target needs 1 to 64 unique mask ids, must not mask itself, and may only
                // name meshes already in the snapshot, so the cycle check below sees every edge.
                if (!(raw.get("inverted") instanceof Boolean inverted)
                        || replacementIds.contains(objectId)
                        || !byId.keySet().containsAll(replacementIds)) {
                    throw new IllegalArgumentException();
                }
                Mask replacement = new Mask(old.objectId, old.sourceGuid, old.parentPartId,
                        old.parentDeformerId, replacementIds, inverted);
                // Naming the same objectId twice in one request is rejected instead of letting the
                // later entry win.
                if (replacementById.putIfAbsent(objectId, replacement) != null) throw new IllegalArgumentException();
                // Each request carries the snapshot's old masks and inversion alongside the new
                // ones as the expected prior state.
                requests.add(new ClipMaskReplacement(new ArtMeshId(objectId),
                        old.maskIds.stream().map(ArtMeshId::new).toList(), old.inverted,
                        replacementIds.stream().map(ArtMeshId::new).toList(), inverted));
            }
            // Unnamed objects keep their snapshot values, so after differs from before only at the
            // targets and keeps the same order.
            State after = new State(before.binding, before.objects.stream().map(v ->
                    replacementById.getOrDefault(v.objectId, v)).toList());
            // A request that restates the current masks leaves after equal to before; the cycle
            // check and the replacement call are then skipped.
            if (!before.objects.equals(after.objects)) rejectNewCycles(before.objects, after.objects);
            if (McpDomainSupport.bytes(arguments) > 128 * 1024
                    || McpDomainSupport.bytes(after.json()) > 64 * 1024) throw new Budget();
            // Checks the live model before reserving, so drift is reported as STALE_STATE without
            // consuming a result slot.
            verify(before, true);
            AuthoringTransactionService transactions = cubism.authoringTransactions();
            // The RUNNING entry lets result report a write in progress and makes a
            // same-fingerprint repeat return RUNNING instead of running twice.
            synchronized (operations) {
                // Full store means NOT_APPLIED. There is no eviction, so this persists until a
                // session closes.
                if (operations.size() >= MAX_OPERATIONS) {
                    return McpWriteResults.envelope(McpWriteResults.out(operationId, "NOT_APPLIED",
                            "RESULT_STORE_FULL", null, null, null, null, false));
                }
                operations.put(key, new Operation(fingerprint,
                        McpWriteResults.out(operationId, "RUNNING", "RUNNING", null, null, null, null, false)));
                reserved = true;
            }
            // Hashes come from the snapshot and the planned state, not from live reads.
            String beforeHash = McpWriteResults.digest(before.json());
            String afterHash = McpWriteResults.digest(after.json());
            // Inside the transaction, before is checked again, then after is compared with
            // scopeEquals, which ignores binding entries outside the five scope keys, so history
            // bookkeeping changed by this edit is not treated as drift.
            AuthoringTransactionResult<Boolean> result = transactions.execute(
                    AuthoringTransactionOptions.of("MCP ArtMesh masks"), () -> {
                        verify(before, true);
                        if (!before.objects.equals(after.objects))
                            initial.model().replaceArtMeshClipMasks(requests);
                        verify(after, false);
                        return Boolean.TRUE;
                    });
            // Only COMMITTED counts as APPLIED; RECOVERY_FAILED is reported as unknown and any
            // unlisted outcome as NOT_APPLIED.
            String outcome = switch (result.outcome()) {
                case COMMITTED -> "APPLIED";
                case ROLLED_BACK -> "ROLLED_BACK";
                case NO_CHANGE -> "NO_CHANGE";
                case RECOVERY_FAILED -> "OUTCOME_UNKNOWN";
                default -> "NOT_APPLIED";
            };
            boolean readback = false;
            // A successful transaction is read back again outside it; a mismatch keeps the change
            // but downgrades the outcome to APPLIED_WITH_READBACK_WARNING with readback false.
            if (result.successful()) {
                try { verify(after, false); readback = true; }
                catch (RuntimeException readbackFailed) { outcome = "APPLIED_WITH_READBACK_WARNING"; }
            }
            Map<String, Object> envelope = McpWriteResults.out(operationId, outcome, result.outcome().name(),
                    result.receipt().map(McpWriteResults::receipt).orElse(null),
                    result.diagnosticId().orElse(null), beforeHash, afterHash, readback);
            finish(key, envelope);
            return McpWriteResults.envelope(envelope);
        } catch (RuntimeException e) {
            Map<String, Object> envelope = McpWriteResults.out(operationId,
                    reserved ? "OUTCOME_UNKNOWN" : "NOT_APPLIED",
                    reserved ? "HOST_OUTCOME_UNKNOWN" : code(e), null, null, null, null, false);
            if (reserved) finish(key, envelope);
            return McpWriteResults.envelope(envelope);
        }
    }

    /**
     * Looks up only the calling session's entry; a missing entry reports OUTCOME_UNKNOWN with
     * NOT_FOUND. Argument errors are not caught here and propagate to the caller.
     */
    private Map<String, Object> result(Map<String, Object> arguments) {
        fields(arguments, "operationId");
        String operationId = McpDomainSupport.text(arguments.get("operationId"), 128);
        synchronized (operations) {
            Operation value = operations.get(new Key(McpRequestRegistry.currentSessionId(), operationId));
            return McpWriteResults.envelope(value == null
                    ? McpWriteResults.out(operationId, "OUTCOME_UNKNOWN", "NOT_FOUND",
                            null, null, null, null, false)
                    : value.output);
        }
    }

    /**
     * Only called after a reservation; a key that dropSession removed meanwhile stays gone. Its
     * fingerprint is kept so later repeats still compare against the original request.
     */
    private void finish(Key key, Map<String, Object> output) {
        synchronized (operations) {
            operations.computeIfPresent(key, (k, old) -> new Operation(old.fingerprint, output));
        }
    }

    /**
     * Frees the session's slots in the MAX_OPERATIONS limit; snapshots are not touched and expire
     * by TTL.
     */
    void dropSession(String session) {
        synchronized (operations) {
            operations.keySet().removeIf(key -> key.session.equals(session));
        }
    }

    /**
     * Walks ids breadth-first: pending grows as new mask ids appear while index reads it in order,
     * and ids deduplicates so each mesh is captured once. Example: roots [A], with A masked by B
     * and B by C, yields A, B, C. Without transitive, only the roots are read, in their given
     * order. More than 64 distinct ids, or a drawable with more than 64 or repeated mask ids,
     * raises Budget.
     */
    private List<Mask> capture(McpStoredAuthoringDomain.Context s, List<String> roots, boolean transitive) {
        LinkedHashSet<String> ids = new LinkedHashSet<>(roots);
        ArrayList<String> pending = new ArrayList<>(roots);
        ArrayList<Mask> result = new ArrayList<>();
        for (int index = 0; index < pending.size(); index++) {
            String id = pending.get(index);
            Drawable d = s.model().drawables().find(new ArtMeshId(id));
            List<String> masks = d.maskIds().stream().map(m -> McpDomainSupport.text(m.value(), 4096)).toList();
            if (masks.size() > MAX_OBJECTS || new HashSet<>(masks).size() != masks.size()) throw new Budget();
            result.add(new Mask(id, McpDomainSupport.text(d.guid(), 4096),
                    d.parentPartId().map(p -> McpDomainSupport.text(p.value(), 4096)).orElse(null),
                    d.parentDeformerId().map(p -> McpDomainSupport.text(p.value(), 4096)).orElse(null),
                    masks, d.invertedMask()));
            if (transitive) for (String masked : masks) {
                if (ids.add(masked)) {
                    if (ids.size() > MAX_OBJECTS) throw new Budget();
                    pending.add(masked);
                }
            }
        }
        if (!s.binding().equals(context.get().binding())) throw new Stale();
        return List.copyOf(result);
    }

    /**
     * With generation true the whole binding must match; with false only the scope keys. Records
     * are compared whole, so a change in mask order, inversion, GUID or parent counts as drift,
     * and the binding is read again to catch a change during capture.
     */
    private void verify(State state, boolean generation) {
        McpStoredAuthoringDomain.Context live = context.get();
        if (generation ? !state.binding.equals(live.binding()) : !scopeEquals(state.binding, live.binding()))
            throw new Stale();
        List<String> ids = state.objects.stream().map(v -> v.objectId).toList();
        if (!state.objects.equals(capture(live, ids, false))) throw new Stale();
        McpStoredAuthoringDomain.Context done = context.get();
        if (!live.binding().equals(done.binding())) throw new Stale();
    }

    /**
     * Values are compared with Objects.equals, so a key absent on both sides counts as equal.
     */
    private static boolean scopeEquals(Map<String, Object> before, Map<String, Object> after) {
        return List.of("documentId", "modelId", "historyGeneration",
                "historyDocumentBinding", "historyManagerBinding").stream()
                .allMatch(k -> Objects.equals(before.get(k), after.get(k)));
    }

    /**
     * A documentId or modelId that differs from the live binding yields STALE_STATE rather than
     * INVALID_ARGUMENT.
     */
    private static void requireScope(Map<?, ?> arguments, McpStoredAuthoringDomain.Context s) {
        if (!McpDomainSupport.text(arguments.get("documentId"), 4096).equals(s.binding().get("documentId"))
                || !McpDomainSupport.text(arguments.get("modelId"), 4096).equals(s.binding().get("modelId")))
            throw new Stale();
    }

    private void prune() {
        long now = clock.getAsLong();
        // Subtracting readings keeps expiry correct even if nanoTime values are negative or wrap;
        // an entry exactly TTL old is dropped.
        snapshots.values().removeIf(value -> now - value.created >= TTL);
    }

    // Rejects only mask edges that were not present before and close a cycle.
    private static void rejectNewCycles(List<Mask> before, List<Mask> after) {
        HashMap<String, List<String>> old = new HashMap<>();
        HashMap<String, List<String>> graph = new HashMap<>();
        before.forEach(v -> old.put(v.objectId, v.maskIds));
        after.forEach(v -> graph.put(v.objectId, v.maskIds));
        // Example: before, A masks [B] and B masks nothing; a request giving B the mask list [A]
        // adds the edge B to A, and reaches(A, B) follows A to B, so the write is rejected.
        // old.get is non-null because after holds exactly before's ids.
        for (Mask object : after) for (String masked : object.maskIds)
            if (!old.get(object.objectId).contains(masked) && reaches(masked, object.objectId, graph, new HashSet<>()))
                throw new IllegalArgumentException("New cyclic masks unsupported");
    }

    /**
     * Depth-first search over mask edges; seen stops revisits, so pre-existing cycles cannot
     * recurse forever, and ids without an entry have no edges.
     */
    private static boolean reaches(String current, String target, Map<String, List<String>> graph, Set<String> seen) {
        if (current.equals(target)) return true;
        if (!seen.add(current)) return false;
        for (String next : graph.getOrDefault(current, List.of()))
            if (reaches(next, target, graph, seen)) return true;
        return false;
    }

    /**
     * Budget extends IllegalArgumentException, so it must be tested before INVALID_ARGUMENT; any
     * unmatched exception becomes READ_OR_PREFLIGHT_FAILED.
     */
    private static String code(RuntimeException e) {
        if (e instanceof Stale || e instanceof McpStoredAuthoringDomain.Stale) return "STALE_STATE";
        if (e instanceof McpStoredAuthoringDomain.NoModel) return "NO_ACTIVE_MODEL";
        if (e instanceof java.util.NoSuchElementException) return "NOT_FOUND";
        if (e instanceof Budget) return "BUDGET_EXCEEDED";
        if (e instanceof SecurityException || e instanceof CubismPermissionException)
            return "PERMISSION_DENIED";
        if (e instanceof UnsupportedOperationException) return "UNAVAILABLE";
        if (e instanceof IllegalArgumentException) return "INVALID_ARGUMENT";
        return "READ_OR_PREFLIGHT_FAILED";
    }

    /**
     * The key set must equal the given names exactly, no extras and none missing, which also
     * guarantees the String cast when copying.
     */
    private static Map<?, ?> fields(Object value, String... names) {
        if (!(value instanceof Map<?, ?> raw) || !raw.keySet().equals(Set.of(names)))
            throw new IllegalArgumentException();
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        raw.forEach((key, item) -> result.put((String) key, item));
        return result;
    }

    /**
     * A non-list, more than max items, or an empty list when empty is false all count as
     * INVALID_ARGUMENT.
     */
    private static List<?> list(Object value, int max, boolean empty) {
        if (!(value instanceof List<?> raw) || raw.size() > max || (!empty && raw.isEmpty()))
            throw new IllegalArgumentException();
        return raw;
    }

    /**
     * Elements must be text up to 4096 characters, and duplicates are rejected.
     */
    private static List<String> ids(Object value, int max, boolean empty) {
        List<String> result = list(value, max, empty).stream()
                .map(v -> McpDomainSupport.text(v, 4096)).toList();
        if (new HashSet<>(result).size() != result.size()) throw new IllegalArgumentException();
        return result;
    }

    private record Mask(String objectId, String sourceGuid, String parentPartId,
                        String parentDeformerId, List<String> maskIds, boolean inverted) {
        /**
         * Uses LinkedHashMap because parent ids may be null, which Map.of rejects, and to keep a
         * fixed field order.
         */
        Map<String, Object> json() {
            LinkedHashMap<String, Object> result = new LinkedHashMap<>();
            result.put("objectId", objectId); result.put("sourceGuid", sourceGuid);
            result.put("parentPartId", parentPartId); result.put("parentDeformerId", parentDeformerId);
            result.put("maskIds", maskIds); result.put("inverted", inverted);
            return Collections.unmodifiableMap(result);
        }
    }

    private record State(Map<String, Object> binding, List<Mask> objects) {
        /**
         * Copies binding and objects so a stored snapshot stays fixed after capture.
         */
        State { binding = Map.copyOf(binding); objects = List.copyOf(objects); }
        /**
         * This map is what read returns, what the 64 KiB budget measures and what write digests
         * into its before and after hashes.
         */
        Map<String, Object> json() {
            return Map.of("state", binding, "objects", objects.stream().map(Mask::json).toList());
        }
    }
    private record Snapshot(String session, State state, long created) {}
    private record Key(String session, String operationId) {}
    private record Operation(String fingerprint, Map<String, Object> output) {}
    /**
     * Private markers that code maps to STALE_STATE and BUDGET_EXCEEDED.
     */
    private static final class Stale extends IllegalStateException {}
    private static final class Budget extends IllegalArgumentException {}
}
