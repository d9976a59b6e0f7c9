/*
 * Exposes three MCP tools for creating a new model document: a read tool, a create tool and a
 * result tool. The read tool captures project, active document, model and authoring-binding
 * metadata into a session-bound snapshot that expires after five minutes. The create tool admits
 * an operation keyed by session and operationId against one of those snapshots, re-verifies the
 * live state, dispatches the editor NEW_MODEL command and records an outcome map. The result tool
 * returns that recorded outcome. Shared state lives in two maps, each guarded by its own monitor;
 * admit takes the operations lock and then the snapshots lock, and no method takes them in the
 * reverse order.
 */
package dev.calnolix.plugin.mcp;

import dev.calnolix.sdk.cubism.CubismFacade;
import dev.calnolix.sdk.cubism.DocumentSnapshot;
import dev.calnolix.sdk.cubism.ModelSnapshot;
import dev.calnolix.sdk.cubism.ProjectSnapshot;
import dev.calnolix.sdk.cubism.command.EditorCommand;
import dev.calnolix.sdk.cubism.command.EditorCommandResult;
import dev.calnolix.sdk.cubism.command.EditorCommandService;
import dev.calnolix.sdk.permission.CubismPermissionException;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

// Snapshot metadata is complete for the declared budgets and bound to the active authoring binding.
final class McpDocumentLifecycleDomain {
    static final String READ = "calnolix.documents.read";
    static final String CREATE = "calnolix.documents.new_model";
    static final String RESULT = "calnolix.documents.new_result";
    /**
     * Five minutes in nanoseconds, compared against clock differences; read reports the same limit
     * as snapshotTtlSeconds 300.
     */
    static final long TTL = Duration.ofMinutes(5).toNanos();
    private final CubismFacade cubism;
    private final EditorCommandService commands;
    private final McpExecutionBridge execution;
    private final Supplier<Map<String, Object>> authoring;
    /**
     * Only differences between readings are used, so the clock's origin does not matter.
     */
    private final LongSupplier clock;
    /**
     * Insertion order lets read evict the oldest snapshot first; access is guarded by
     * synchronizing on this map.
     */
    private final Map<String, Snapshot> snapshots = new LinkedHashMap<>();
    /**
     * Keyed by session plus operationId and guarded by its own monitor; entries leave only through
     * dropSession, so the 128-entry cap in admit holds until a session is dropped.
     */
    private final Map<Key, Operation> operations = new HashMap<>();

    McpDocumentLifecycleDomain(
            CubismFacade cubism,
            EditorCommandService commands,
            McpExecutionBridge execution,
            Supplier<Map<String, Object>> authoring) {
        this(cubism, commands, execution, authoring, System::nanoTime);
    }

    McpDocumentLifecycleDomain(
            CubismFacade cubism,
            EditorCommandService commands,
            McpExecutionBridge execution,
            Supplier<Map<String, Object>> authoring,
            LongSupplier clock) {
        this.cubism = Objects.requireNonNull(cubism);
        this.commands = Objects.requireNonNull(commands);
        this.execution = Objects.requireNonNull(execution);
        this.authoring = Objects.requireNonNull(authoring);
        this.clock = Objects.requireNonNull(clock);
    }

    /**
     * Create is registered with createOnUi as its UI-thread handler and create as its public
     * handler. Result uses DIRECT affinity because it only reads the operations map under its
     * lock.
     */
    McpToolCatalog tools() {
        McpRegisteredTool create = McpRegisteredTool.typed(
                McpDocumentLifecycleSchemas.definition(CREATE),
                McpOperationEffect.EXTERNAL_SIDE_EFFECT,
                McpExecutionAffinity.UI_THREAD,
                false,
                execution,
                this::createOnUi);
        create = create.withPublicHandler(this::create);
        return McpToolCatalog.of(List.of(
                McpRegisteredTool.typed(McpDocumentLifecycleSchemas.definition(READ), McpOperationEffect.READ,
                        McpExecutionAffinity.UI_THREAD, false, execution, this::read),
                create,
                McpRegisteredTool.typed(McpDocumentLifecycleSchemas.definition(RESULT), McpOperationEffect.READ,
                        McpExecutionAffinity.DIRECT, false, execution, this::result)));
    }

    private Map<String, Object> read(Map<String, Object> args) {
        try {
            fields(args);
            Map<String, Object> state = capture();
            // A second capture must equal the first, so metadata that changes between reads is
            // reported as stale and not stored.
            if (!state.equals(capture())) {
                throw new Stale();
            }
            String id = UUID.randomUUID().toString();
            synchronized (snapshots) {
                prune();
                // Expired entries are pruned first, then the oldest are removed until fewer than
                // 16 remain; with 16 live snapshots the oldest goes, leaving 15 before the put.
                while (snapshots.size() >= 16) {
                    snapshots.remove(snapshots.keySet().iterator().next());
                }
                // The snapshot records the caller's session so that admit and expectedSnapshot can
                // refuse it to other sessions.
                snapshots.put(id, new Snapshot(session(), state, clock.getAsLong()));
            }
            // Capacity and command availability are not checked here; run checks them, hence
            // writeAdmission NOT_CHECKED.
            return McpWriteResults.envelope(Map.of(
                    "ok", true,
                    "snapshotId", id,
                    "state", state,
                    "stateHash", McpWriteResults.digest(state),
                    "snapshotTtlSeconds", 300,
                    "identityScope", "DECLARED_DOCUMENT_METADATA_AND_ACTIVE_AUTHORING_BINDING",
                    "writeAdmission", "NOT_CHECKED"));
        } catch (RuntimeException e) {
            return error(code(e));
        }
    }

    /**
     * Admit returns the existing operation for an identical retry. The claimed flag lets only the
     * first caller hop to the UI thread, and later callers get the current output, which may still
     * be QUEUED or RUNNING.
     */
    private Map<String, Object> create(Map<String, Object> args) {
        Operation op;
        try {
            op = admit(args);
        } catch (RuntimeException e) {
            return error(code(e));
        }
        synchronized (operations) {
            if (op.claimed) {
                return McpWriteResults.envelope(op.output);
            }
            op.claimed = true;
        }
        try {
            return execution.ui(() -> {
                run(op);
                return McpWriteResults.envelope(op.output);
            });
        } catch (RuntimeException e) {
            synchronized (operations) {
                if (op.output.get("outcome").equals("QUEUED")) {
                    op.output = output(op.key.id, "NOT_APPLIED", "CANCELED_BEFORE_HOST", null, null, false);
                } else if (op.output.get("outcome").equals("RUNNING")) {
                    op.output = output(op.key.id, "OUTCOME_UNKNOWN", "EXECUTION_LOST", null, null, false);
                }
                return McpWriteResults.envelope(op.output);
            }
        }
    }

    /**
     * Admits and runs in one step without the claimed flag; run's QUEUED check still keeps a
     * repeated call from dispatching twice.
     */
    private Map<String, Object> createOnUi(Map<String, Object> args) {
        try {
            Operation op = admit(args);
            run(op);
            return McpWriteResults.envelope(op.output);
        } catch (RuntimeException e) {
            return error(code(e));
        }
    }

    /**
     * The fingerprint digests all arguments, snapshotId included, so reusing an operationId with
     * another snapshot gives OPERATION_ID_CONFLICT. An existing operation is returned before the
     * store-full check, so retries still succeed when 128 operations are held.
     */
    private Operation admit(Map<String, Object> args) {
        fields(args, "snapshotId", "operationId");
        String operation = text(args.get("operationId"), 128);
        String id = text(args.get("snapshotId"), 128);
        String fingerprint = McpWriteResults.digest(args);
        Key key = new Key(session(), operation);
        if (key.session.isBlank()) {
            throw new Rejected("SESSION_REQUIRED");
        }
        synchronized (operations) {
            Operation old = operations.get(key);
            if (old != null) {
                if (!old.fingerprint.equals(fingerprint)) {
                    throw new Rejected("OPERATION_ID_CONFLICT");
                }
                return old;
            }
            if (operations.size() >= 128) {
                throw new Rejected("RESULT_STORE_FULL");
            }
            Snapshot snapshot;
            synchronized (snapshots) {
                prune();
                // The snapshots lock is taken inside the operations lock here; any new code that
                // locks both must keep this order.
                snapshot = snapshots.get(id);
            }
            // A snapshot from another session is reported exactly like a missing one.
            if (snapshot == null || !snapshot.session.equals(key.session)) {
                throw new Rejected("SNAPSHOT_NOT_FOUND");
            }
            // The operation keeps its own Snapshot reference, so later eviction from the map does
            // not affect it; run rechecks the TTL itself.
            Operation op = new Operation(key, fingerprint, snapshot);
            operations.put(key, op);
            return op;
        }
    }

    private void run(Operation op) {
        // The QUEUED-to-RUNNING switch happens under the lock, so exactly one caller passes this
        // point for a given operation.
        synchronized (operations) {
            if (!op.output.get("outcome").equals("QUEUED")) {
                return;
            }
            op.output = output(op.key.id, "RUNNING", "RUNNING", null, null, false);
        }
        boolean dispatched = false;
        try {
            // Created at t=0 and run at 300 seconds gives 300e9, which is not below TTL, so the
            // operation is stale.
            if (clock.getAsLong() - op.snapshot.created >= TTL) {
                throw new Stale();
            }
            var current = capture();
            if (!op.snapshot.state.equals(current)) {
                throw new Stale();
            }
            checkCapacity(op.snapshot.state);
            if (!commands.isAvailable() || !commands.available().contains(EditorCommand.NEW_MODEL)) {
                throw new Rejected("UNAVAILABLE");
            }
            // TTL and state are checked again because the capacity and availability checks run
            // between the first check and dispatch.
            if (clock.getAsLong() - op.snapshot.created >= TTL || !op.snapshot.state.equals(capture())) {
                throw new Stale();
            }
            // Cancellation is honoured only before dispatch; code maps it to CANCELED_BEFORE_HOST
            // with NOT_APPLIED.
            McpRequestRegistry.throwIfCancelled();
            // From here on any exception gives OUTCOME_UNKNOWN, because the host may already have
            // created the model.
            dispatched = true;
            var result = commands.execute(EditorCommand.NEW_MODEL);
            if (result == null || !EditorCommand.NEW_MODEL.id().equals(result.commandId())) {
                finish(op, "OUTCOME_UNKNOWN", "RESULT_COMMAND_MISMATCH", null, null, false);
                return;
            }
            // A FAILED status may have left partial changes, so it is unknown; any other
            // non-executed status is NOT_APPLIED. The status name fills both code and
            // nativeStatus.
            if (!result.executed()) {
                finish(op, result.status() == EditorCommandResult.Status.FAILED
                                ? "OUTCOME_UNKNOWN"
                                : "NOT_APPLIED",
                        result.status().name(), result.status().name(), null, false);
                return;
            }
            Map<String, Object> after;
            // The post-command state must read the same twice. Any failure keeps the native status
            // but cannot confirm the outcome.
            try {
                after = capture();
                if (!after.equals(capture())) {
                    throw new Stale();
                }
            } catch (RuntimeException e) {
                finish(op, "OUTCOME_UNKNOWN", "POST_COMMAND_READ_FAILED", result.status().name(), null, false);
                return;
            }
            boolean ready = newTarget(op.snapshot.state, after);
            finish(op, ready ? "READY" : "EXECUTED_NOT_READY",
                    ready ? "NEW_ACTIVE_MODEL_OBSERVED" : "NO_CONFIRMED_NEW_ACTIVE_MODEL",
                    result.status().name(), after, ready);
        } catch (RuntimeException e) {
            finish(op, dispatched ? "OUTCOME_UNKNOWN" : "NOT_APPLIED",
                    dispatched ? "HOST_OUTCOME_UNKNOWN" : code(e), null, null, false);
        }
    }

    /**
     * With no project, an active document means the inventory cannot be counted, while an empty
     * editor passes. The limits are one below what capture accepts: capture admits 128 documents,
     * but 128 here is rejected and 127 passes.
     */
    static void checkCapacity(Map<String, Object> state) {
        if (state.get("project") == null) {
            if (state.get("activeDocument") != null) {
                throw new Rejected("INCOMPLETE_DOCUMENT_INVENTORY");
            }
            return;
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> project = (Map<String, Object>) state.get("project");
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> contents = (List<Map<String, Object>>) project.get("contents");
        if (((List<?>) project.get("documents")).size() >= 128
                || contents.size() >= 128
                || contents.stream().mapToInt(c -> ((List<?>) c.get("documentIds")).size()).sum() >= 256) {
            throw new Budget();
        }
    }

    /**
     * READY requires a MODEL active document with an authoring binding, an observed host, and the
     * same project id or a newly present project. The project must hold exactly one more document,
     * whose document and model ids are new. The other documents must be unchanged, the active
     * document must have changed, and every old content entry must remain.
     */
    private static boolean newTarget(Map<String, Object> before, Map<String, Object> after) {
        if (!(after.get("activeDocument") instanceof Map<?, ?> active)) {
            return false;
        }
        if (!"MODEL".equals(active.get("kind")) || after.get("authoringState") == null) {
            return false;
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> oldProject = (Map<String, Object>) before.get("project");
        @SuppressWarnings("unchecked")
        Map<String, Object> newProject = (Map<String, Object>) after.get("project");
        if (oldProject == null && before.get("activeDocument") != null) {
            return false;
        }
        if (!Boolean.TRUE.equals(after.get("hostObserved"))) {
            return false;
        }
        if (newProject == null
                || oldProject != null && !Objects.equals(oldProject.get("projectId"), newProject.get("projectId"))) {
            return false;
        }
        @SuppressWarnings("unchecked")
        var oldDocs = oldProject == null ? List.<Map<String, Object>>of()
                : (List<Map<String, Object>>) oldProject.get("documents");
        @SuppressWarnings("unchecked")
        var newDocs = (List<Map<String, Object>>) newProject.get("documents");
        // Two old documents [A, B] and new [A, B, C] with C active pass this; [A, C] with C active
        // fails on size.
        if (newDocs.size() != oldDocs.size() + 1
                || oldDocs.stream().anyMatch(d -> d.get("documentId").equals(active.get("documentId"))
                        || Objects.equals(d.get("modelId"), active.get("modelId")))) {
            return false;
        }
        // List equality means the surviving documents must also keep their old order.
        if (!newDocs.stream().filter(d -> !d.get("documentId").equals(active.get("documentId"))).toList()
                .equals(oldDocs)) {
            return false;
        }
        if (before.get("activeDocument") instanceof Map<?, ?> previous
                && previous.get("documentId").equals(active.get("documentId"))) {
            return false;
        }
        if (oldProject != null) {
            @SuppressWarnings("unchecked")
            var oldContents = (List<Map<String, Object>>) oldProject.get("contents");
            @SuppressWarnings("unchecked")
            var newContents = (List<Map<String, Object>>) newProject.get("contents");
            for (var old : oldContents) {
                if (!newContents.contains(old)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Applies the same session and expiry rules as admit but throws IllegalArgumentException
     * instead of returning an error envelope.
     */
    Map<String, Object> expectedSnapshot(String id) {
        synchronized (snapshots) {
            prune();
            var snapshot = snapshots.get(id);
            if (snapshot == null || !snapshot.session.equals(session())) {
                throw new IllegalArgumentException("Snapshot unavailable");
            }
            return snapshot.state;
        }
    }

    Map<String, Object> capture() {
        try {
            return captureNative();
        } catch (NoSuchMethodError | AbstractMethodError e) {
            throw new UnsupportedOperationException("Document metadata reader unavailable", e);
        }
    }

    private Map<String, Object> captureNative() {
        Optional<ProjectSnapshot> project = cubism.activeProject();
        Optional<DocumentSnapshot> active = cubism.activeDocument();
        Optional<ModelSnapshot> model = cubism.activeModel();
        // The active model and the active document's model must agree in both directions; any
        // mismatch means the host changed mid-read, reported as stale.
        if (model.isPresent() && (active.isEmpty() || !active.get().isModelDocument()
                || active.get().model().isEmpty()
                || !model.get().modelId().equals(active.get().model().orElseThrow().modelId()))) {
            throw new Stale();
        }
        if (active.isPresent() && active.get().model().isPresent()
                && (model.isEmpty() || !active.get().model().orElseThrow().modelId().equals(model.get().modelId()))) {
            throw new Stale();
        }
        Map<String, Object> projectedProject = null;
        if (project.isPresent()) {
            ProjectSnapshot p = project.get();
            // More than 128 documents or contents fails the budget; exactly 128 is accepted here
            // and then rejected by checkCapacity.
            if (p.documents().size() > 128 || p.contents().size() > 128) {
                throw new Budget();
            }
            var ids = new HashSet<String>();
            var models = new HashSet<String>();
            var docs = new ArrayList<Map<String, Object>>();
            for (var d : p.documents()) {
                var row = document(d);
                if (!ids.add(d.documentId())) {
                    throw new Stale();
                }
                if (d.model().isPresent() && !models.add(d.model().orElseThrow().modelId())) {
                    throw new Stale();
                }
                docs.add(row);
            }
            // Map equality compares every projected field, so the active document must match its
            // project row exactly, not just by id.
            if (active.isPresent() && !docs.contains(document(active.get()))) {
                throw new Stale();
            }
            var contents = new ArrayList<Map<String, Object>>();
            ids.clear();
            int associations = 0;
            for (var c : p.contents()) {
                if (!ids.add(c.contentId())) {
                    throw new Stale();
                }
                associations += c.documentIds().size();
                // Contents with 200 and 57 document ids give 257 associations, which exceeds the
                // budget on the second content.
                if (associations > 256) {
                    throw new Budget();
                }
                var docIds = c.documentIds().stream().<String>map(id -> text(id, 4096)).toList();
                if (new HashSet<>(docIds).size() != docIds.size()) {
                    throw new Stale();
                }
                contents.add(Map.of("contentId", text(c.contentId(), 4096), "name", text(c.name(), 4096),
                        "kind", c.kind().name(), "documentIds", docIds));
            }
            projectedProject = Map.of("projectId", text(p.projectId(), 4096), "name", text(p.name(), 4096),
                    "documents", List.copyOf(docs), "contents", List.copyOf(contents));
        }
        Map<String, Object> binding = null;
        if (model.isPresent()) {
            try {
                // Map.copyOf throws on null keys or values, which the generic catch turns into an
                // unset binding.
                var candidate = Map.copyOf(authoring.get());
                McpParameterStructure.fields(candidate, "documentId", "modelId", "historyDocumentBinding",
                        "historyManagerBinding", "historyGeneration", "historyRevision");
                for (String key : List.of("documentId", "modelId", "historyDocumentBinding",
                        "historyManagerBinding")) {
                    text(candidate.get(key), 4096);
                }
                for (String key : List.of("historyGeneration", "historyRevision")) {
                    // Only Long values pass, so an Integer generation or revision also leaves the
                    // binding unset.
                    if (!(candidate.get(key) instanceof Long n) || n < 0) {
                        throw new IllegalArgumentException();
                    }
                }
                // Active is present here, because the model checks above throw when a model exists
                // without an active document.
                if (!candidate.get("modelId").equals(model.get().modelId())
                        || !candidate.get("documentId").equals(active.orElseThrow().documentId())) {
                    throw new Stale();
                }
                binding = candidate;
            } catch (Stale e) {
                throw e;
            } catch (RuntimeException ignored) {
                // an unreadable authoring state leaves the binding unset
            }
        }
        var result = new LinkedHashMap<String, Object>();
        result.put("hostObserved", cubism.isHostPresent());
        result.put("project", projectedProject);
        result.put("activeDocument", active.map(McpDocumentLifecycleDomain::document).orElse(null));
        result.put("authoringState", binding);
        var frozen = Collections.unmodifiableMap(result);
        // The frozen map is measured by McpParameterStructure.bytes against 196608 bytes.
        if (McpParameterStructure.bytes(frozen) > 192 * 1024) {
            throw new Budget();
        }
        return frozen;
    }

    /**
     * A LinkedHashMap is used because contentId and modelId may be null, which Map.of would
     * reject.
     */
    private static Map<String, Object> document(DocumentSnapshot d) {
        var row = new LinkedHashMap<String, Object>();
        row.put("documentId", text(d.documentId(), 4096));
        row.put("name", text(d.name(), 4096));
        row.put("kind", d.kind().name());
        row.put("contentId", d.contentId().map(v -> text(v, 4096)).orElse(null));
        row.put("modelId", d.model().map(m -> text(m.modelId(), 4096)).orElse(null));
        return Collections.unmodifiableMap(row);
    }

    /**
     * Lookup is per session, so another session's operationId reads as NOT_FOUND with
     * OUTCOME_UNKNOWN.
     */
    private Map<String, Object> result(Map<String, Object> args) {
        fields(args, "operationId");
        String id = text(args.get("operationId"), 128);
        synchronized (operations) {
            Operation op = operations.get(new Key(session(), id));
            return McpWriteResults.envelope(op == null
                    ? output(id, "OUTCOME_UNKNOWN", "NOT_FOUND", null, null, false)
                    : op.output);
        }
    }

    private void finish(Operation op, String outcome, String code, String status, Map<String, Object> state,
            boolean ready) {
        // Writing under the lock keeps create's fallback from replacing an outcome that run has
        // just recorded.
        synchronized (operations) {
            op.output = output(op.key.id, outcome, code, status, state, ready);
        }
    }

    /**
     * Only operations are removed; that session's snapshots remain until they expire or are
     * evicted.
     */
    void dropSession(String session) {
        synchronized (operations) {
            operations.keySet().removeIf(key -> key.session.equals(session));
        }
    }

    private static Map<String, Object> output(
            String id, String outcome, String code, String status, Map<String, Object> state, boolean ready) {
        var out = new LinkedHashMap<String, Object>();
        // ok is true only for QUEUED, RUNNING and READY, so EXECUTED_NOT_READY reports ok false.
        out.put("ok", Set.of("QUEUED", "RUNNING", "READY").contains(outcome));
        out.put("operationId", id);
        out.put("outcome", outcome);
        out.put("code", code);
        out.put("nativeStatus", status);
        out.put("afterState", state);
        out.put("authoringReady", ready);
        out.put("existingModelContentsVerified", false);
        out.put("persistenceVerified", false);
        out.put("retrySafe", false);
        return Collections.unmodifiableMap(out);
    }

    /**
     * Callers must hold the snapshots lock, as read, admit and expectedSnapshot do.
     */
    private void prune() {
        long now = clock.getAsLong();
        snapshots.values().removeIf(s -> now - s.created >= TTL);
    }

    private static Map<String, Object> error(String code) {
        return McpWriteResults.envelope(Map.of("ok", false, "error", code));
    }

    /**
     * Rejected and Stale extend IllegalStateException and Budget extends IllegalArgumentException,
     * so they are tested before the generic IllegalArgumentException fallback; a Budget otherwise
     * reads as INVALID_ARGUMENT.
     */
    private static String code(RuntimeException e) {
        if (e instanceof Rejected r) {
            return r.code;
        }
        if (e instanceof Stale) {
            return "STALE_STATE";
        }
        if (e instanceof Budget) {
            return "BUDGET_EXCEEDED";
        }
        if (e instanceof SecurityException || e instanceof CubismPermissionException) {
            return "PERMISSION_DENIED";
        }
        if (e instanceof CancellationException) {
            return "CANCELED_BEFORE_HOST";
        }
        if (e instanceof UnsupportedOperationException) {
            return "UNAVAILABLE";
        }
        return e instanceof IllegalArgumentException ? "INVALID_ARGUMENT" : "READ_OR_ADMISSION_FAILED";
    }

    private static void fields(Map<String, Object> args, String... fields) {
        McpParameterStructure.fields(args, fields);
    }

    private static String text(Object v, int max) {
        return McpDomainSupport.text(v, max);
    }

    private static String session() {
        return McpRequestRegistry.currentSessionId();
    }

    private record Snapshot(String session, Map<String, Object> state, long created) {}

    /**
     * Record equality on both fields lets the same operationId coexist in different sessions.
     */
    private record Key(String session, String id) {}

    private static final class Rejected extends IllegalStateException {
        final String code;

        Rejected(String code) {
            this.code = code;
        }
    }

    private static final class Stale extends IllegalStateException {}

    private static final class Budget extends IllegalArgumentException {}

    /**
     * The claimed flag is read and written only under the operations lock. The output map is
     * replaced whole and starts as QUEUED.
     */
    private static final class Operation {
        final Key key;
        final String fingerprint;
        final Snapshot snapshot;
        boolean claimed;
        volatile Map<String, Object> output;

        Operation(Key key, String fingerprint, Snapshot snapshot) {
            this.key = key;
            this.fingerprint = fingerprint;
            this.snapshot = snapshot;
            output = McpDocumentLifecycleDomain.output(
                    key.id, "QUEUED", "QUEUED", null, null, false);
        }
    }
}
