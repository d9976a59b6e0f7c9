/*
 * Exposes a tool workflow for editing the parameter groups of the active model. read captures the
 * structure as a snapshot. plan replays proposed edits against that snapshot in simulation. apply
 * runs a stored plan inside one authoring transaction, and result returns what apply recorded.
 * Snapshots and plans sit in insertion-ordered maps under the snapshots lock and expire five
 * minutes after the snapshot was captured; apply outputs sit in a separate map under its own lock,
 * keyed by session and operation id. Calls must go read, then plan with the snapshot id, then
 * apply with the plan id, from one session and with unchanged document and model ids.
 */
package dev.calnolix.plugin.mcp;

import dev.calnolix.sdk.cubism.CubismFacade;
import dev.calnolix.sdk.cubism.id.ParameterGroupId;
import dev.calnolix.sdk.cubism.id.ParameterId;
import dev.calnolix.sdk.cubism.transaction.AuthoringTransactionOptions;
import dev.calnolix.sdk.cubism.transaction.AuthoringTransactionOutcome;
import dev.calnolix.sdk.json.Json;
import dev.calnolix.sdk.permission.CubismPermissionException;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.UUID;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

final class McpParameterStructureDomain {
    /**
     * Tool names registered by tools(), one per handler method below.
     */
    static final String READ = "calnolix.parameters.structure.read";
    static final String PLAN = "calnolix.parameters.structure.plan";
    static final String APPLY = "calnolix.parameters.structure.apply";
    static final String RESULT = "calnolix.parameters.structure.result";
    /**
     * Lifetime of a snapshot and of every plan built from it, in nanoseconds: five minutes is
     * 300,000,000,000, matching the snapshotTtlSeconds of 300 that read reports.
     */
    static final long TTL = Duration.ofMinutes(5).toNanos();

    private final CubismFacade cubism;
    private final McpExecutionBridge execution;
    private final Supplier<McpStoredAuthoringDomain.Context> context;
    /**
     * Tick source compared against TTL; an injected clock must count nanoseconds for TTL to mean
     * five minutes.
     */
    private final LongSupplier clock;
    /**
     * Snapshot ids to snapshots, oldest first; synchronizing on this map also guards plans, so
     * prune clears both under one lock.
     */
    private final Map<String, Snapshot> snapshots = new LinkedHashMap<>();
    private final Map<String, Plan> plans = new LinkedHashMap<>();
    /**
     * Apply outputs keyed by session and operation id, guarded by its own lock; entries are
     * removed only by dropSession, never by time.
     */
    private final Map<Key, Operation> operations = new HashMap<>();

    McpParameterStructureDomain(
            CubismFacade cubism,
            McpExecutionBridge execution,
            Supplier<McpStoredAuthoringDomain.Context> context) {
        this(cubism, execution, context, System::nanoTime);
    }

    McpParameterStructureDomain(
            CubismFacade cubism,
            McpExecutionBridge execution,
            Supplier<McpStoredAuthoringDomain.Context> context,
            LongSupplier clock) {
        this.cubism = Objects.requireNonNull(cubism);
        this.execution = Objects.requireNonNull(execution);
        this.context = Objects.requireNonNull(context);
        this.clock = Objects.requireNonNull(clock);
    }

    /**
     * Registers the four tools. Only apply carries version support, built from the reviewed
     * versions since 5.0.00 in sorted order; result runs with DIRECT affinity, the other three on
     * the UI thread.
     */
    McpToolCatalog tools() {
        var versions = ReviewedVersions.since("5.0.00").stream().sorted().toList();
        var support = McpVersionSupport.exact("cubism.editor-model.parameter-structure.write", versions,
                List.of(McpVersionSupport.OperationSupport.available("parameter_structure_batch",
                        McpOperationEffect.TRANSACTION_CONTROL, false,
                        McpVersionSupport.UndoVerification.RUNTIME_VERIFIED, versions,
                        "Own authoring transaction; each native folder/move/Combined call still requires exact host selectors, permissions and group-undo admission. No group reparent/reorder or generic invocation.")));
        return McpToolCatalog.of(List.of(
                McpRegisteredTool.typed(McpParameterStructureSchemas.definition(READ), McpOperationEffect.READ,
                        McpExecutionAffinity.UI_THREAD, false, execution, this::read),
                McpRegisteredTool.typed(McpParameterStructureSchemas.definition(PLAN), McpOperationEffect.READ,
                        McpExecutionAffinity.UI_THREAD, false, execution, this::plan),
                McpRegisteredTool.typed(McpParameterStructureSchemas.definition(APPLY), McpOperationEffect.TRANSACTION_CONTROL,
                        McpExecutionAffinity.UI_THREAD, false, support, execution, this::apply),
                McpRegisteredTool.typed(McpParameterStructureSchemas.definition(RESULT), McpOperationEffect.READ, McpExecutionAffinity.DIRECT,
                        false, execution, this::result)));
    }

    /**
     * Checks the ids against the live binding, captures the structure, then verifies a fresh
     * capture against it with exact history, so a capture taken while the model or history changed
     * is rejected as stale before any id is issued.
     */
    private Map<String, Object> read(Map<String, Object> args) {
        try {
            McpParameterStructure.fields(args, "documentId", "modelId");
            var current = context.get();
            scope(args, current.binding());
            var state = McpParameterStructure.capture(current.model());
            verify(current.binding(), state, true, Map.of());
            var snapshot = new Snapshot(session(), Map.copyOf(current.binding()), state, clock.getAsLong());
            var id = UUID.randomUUID().toString();
            // Expired entries are pruned and the oldest dropped down to 15 before insertion, so at
            // most 16 snapshots are held.
            synchronized (snapshots) {
                prune();
                trim(snapshots);
                snapshots.put(id, snapshot);
            }
            return McpWriteResults.envelope(Map.of("ok", true, "snapshotId", id, "state", snapshot.binding,
                    "structure", state.json(), "identityScope", "PARAMETER_GUIDS_GROUP_IDS_AND_HISTORY_BINDING",
                    "snapshotTtlSeconds", 300));
        } catch (RuntimeException e) {
            return error(e);
        }
    }

    /**
     * The snapshot is looked up under the lock but simulated outside it, so the expiry check is
     * repeated under the lock before the plan is stored.
     */
    private Map<String, Object> plan(Map<String, Object> args) {
        try {
            McpParameterStructure.fields(args, "documentId", "modelId", "snapshotId", "edits");
            final Snapshot issued;
            synchronized (snapshots) {
                prune();
                issued = snapshots.get(McpDomainSupport.text(args.get("snapshotId"), 128));
            }
            // An unknown id and a snapshot from another session both end as NOT_FOUND through
            // code.
            if (issued == null || !issued.session.equals(session())) throw new NoSuchElementException();
            scope(args, issued.binding);
            // Requires the binding, history included, to be exactly as captured, so a plan is only
            // issued against a model unchanged since read.
            verify(issued.binding, issued.state, true, Map.of());
            // The JSON round trip hands simulate edits built fresh from text, separate from the
            // caller's argument map.
            var copy = Json.parseObject(Json.stringify(args));
            var steps = McpParameterStructure.simulate(issued.state, copy.get("edits"));
            // The last step's after state is the expected end state; this takes simulate to return
            // at least one step.
            var after = steps.get(steps.size() - 1).after();
            var id = UUID.randomUUID().toString();
            // Created groups are named "~created-group:" plus their ref, the same form verify maps
            // real ids to, so expectedStructure can name groups that do not exist yet.
            var output = Map.<String, Object>of("ok", true, "planId", id,
                    "beforeHash", McpWriteResults.digest(issued.state.json()),
                    "expectedAfterHash", McpWriteResults.digest(after.json()),
                    "expectedStructure", after.json(),
                    "effects", steps.stream().map(s -> Map.<String, Object>of("kind", s.edit().get("kind"),
                            "deletedGroupIds", s.deletedGroups(), "deletedParameterIds", s.deletedParameters())).toList(),
                    "provisionalGroups", createdRefs(steps).entrySet().stream()
                            .map(entry -> Map.<String, Object>of("ref", entry.getKey(),
                                    "provisionalId", entry.getValue())).toList(),
                    "writeAdmission", "NOT_CHECKED");
            // Request and response size limits in bytes
            if (McpParameterStructure.bytes(args) > 65536
                    || McpParameterStructure.bytes(output) > 245760) {
                // Over 64 KiB of request or 240 KiB of response, no plan is stored and the caller
                // gets BUDGET_EXCEEDED.
                throw new McpParameterStructure.Budget();
            }
            // Only the edit maps are stored; apply simulates them again from the snapshot.
            var planned = new Plan(issued, List.copyOf(steps.stream().map(McpParameterStructure.Step::edit).toList()),
                    after);
            synchronized (snapshots) {
                prune();
                // A snapshot that expired during simulation throws Stale here so no plan outlives
                // its snapshot.
                if (clock.getAsLong() - issued.created >= TTL) throw new Stale();
                trim(plans);
                plans.put(id, planned);
            }
            return McpWriteResults.envelope(output);
        } catch (RuntimeException e) {
            return error(e);
        }
    }

    /**
     * The locals declared before the try are read by the catch block, so it can report whatever
     * was known when a failure struck.
     */
    private Map<String, Object> apply(Map<String, Object> args) {
        var id = "";
        Key key = null;
        var reserved = false;
        var created = new LinkedHashMap<String, String>();
        String beforeHash = null, afterHash = null;
        try {
            McpParameterStructure.fields(args, "documentId", "modelId", "planId", "operationId");
            id = McpDomainSupport.text(args.get("operationId"), 128);
            key = new Key(session(), id);
            var fingerprint = McpWriteResults.digest(args);
            synchronized (operations) {
                var prior = operations.get(key);
                // Same session, id and argument digest replays the stored output, including a
                // RUNNING placeholder while the first call is still going; different arguments get
                // OPERATION_ID_CONFLICT, which is not stored.
                if (prior != null) {
                    return McpWriteResults.envelope(prior.fingerprint.equals(fingerprint) ? prior.output : output(id,
                            "NOT_APPLIED", "OPERATION_ID_CONFLICT", null, null, null, null, false, Map.of(), null, false));
                }
            }
            final Plan plan;
            synchronized (snapshots) {
                prune();
                plan = plans.get(McpDomainSupport.text(args.get("planId"), 128));
            }
            if (plan == null || !plan.snapshot.session.equals(session())) throw new NoSuchElementException();
            var source = plan.snapshot;
            scope(args, source.binding);
            verify(source.binding, source.state, true, Map.of());
            // Simulating the stored edits again must reproduce the plan's end state; a mismatch
            // throws Stale before anything is reserved.
            var steps = McpParameterStructure.simulate(source.state, plan.edits);
            if (!steps.get(steps.size() - 1).after().equals(plan.after)) throw new Stale();
            var service = cubism.authoringTransactions();
            beforeHash = McpWriteResults.digest(source.state.json());
            afterHash = McpWriteResults.digest(plan.after.json());
            // Reserve the operation id before touching the model so retries see a running entry
            synchronized (operations) {
                // With 256 outputs stored, new ids are refused with RESULT_STORE_FULL until
                // dropSession frees entries; nothing is stored, so result later reports NOT_FOUND
                // for that id.
                if (operations.size() >= 256) {
                    return McpWriteResults.envelope(output(id, "NOT_APPLIED", "RESULT_STORE_FULL", null, null,
                            beforeHash, afterHash, false, Map.of(), null, false));
                }
                operations.put(key, new Operation(fingerprint, output(id, "RUNNING", "RUNNING", null, null,
                        beforeHash, afterHash, false, Map.of(), null, false)));
                reserved = true;
            }
            // The work runs as one transaction, so a Stale or other exception thrown inside leaves
            // the service to decide the outcome reported back.
            var result = service.execute(AuthoringTransactionOptions.of("MCP parameter structure"),
                    () -> {
                        // Time has passed since the plan was made, so TTL and exact history are
                        // checked again before the first edit.
                        if (clock.getAsLong() - source.created >= TTL) throw new Stale();
                        verify(source.binding, source.state, true, Map.of());
                        var previous = source.state;
                        for (var step : steps) {
                            // A step whose end state equals the previous state is a no-op and is
                            // skipped. Otherwise the edit runs and the model is checked against
                            // that step's state with scope-only matching, since each edit itself
                            // moves history, and created lets verify map new group ids back to
                            // refs.
                            if (!previous.equals(step.after())) {
                                execute(step.edit(), created, source.binding);
                                verify(source.binding, step.after(), false, created);
                            }
                            previous = step.after();
                        }
                        return Boolean.TRUE;
                    });
            // RECOVERY_FAILED becomes OUTCOME_UNKNOWN and any outcome not listed becomes
            // NOT_APPLIED.
            var outcome = switch (result.outcome()) {
                case COMMITTED -> "APPLIED";
                case NO_CHANGE -> "NO_CHANGE";
                case ROLLED_BACK -> "ROLLED_BACK";
                case RECOVERY_FAILED -> "OUTCOME_UNKNOWN";
                default -> "NOT_APPLIED";
            };
            var verified = false;
            var restored = false;
            String actualHash = null;
            // After success the model is read back against plan.after; a failed readback keeps the
            // change but reports APPLIED_WITH_READBACK_WARNING. After rollback the model must
            // match the original snapshot to set rollbackStateVerified, or the outcome becomes
            // OUTCOME_UNKNOWN.
            if (result.successful()) {
                try {
                    var actual = verify(source.binding, plan.after, false, created);
                    actualHash = McpWriteResults.digest(actual.json());
                    verified = true;
                } catch (RuntimeException e) {
                    outcome = "APPLIED_WITH_READBACK_WARNING";
                }
            } else if (result.outcome() == AuthoringTransactionOutcome.ROLLED_BACK) {
                try { verify(source.binding, source.state, false, Map.of()); restored = true; }
                catch (RuntimeException e) { outcome = "OUTCOME_UNKNOWN"; }
            }
            var terminal = output(id, outcome, result.outcome().name(),
                    result.receipt().map(McpWriteResults::receipt).orElse(null),
                    result.diagnosticId().orElse(null), beforeHash, afterHash, verified, created, actualHash,
                    restored);
            // Replaces the RUNNING placeholder so a retry with the same arguments replays the
            // final output.
            finish(key, terminal);
            return McpWriteResults.envelope(terminal);
        } catch (RuntimeException e) {
            // Once the id is reserved the model may already have changed, so any exception is
            // stored as OUTCOME_UNKNOWN; before that, nothing is stored and the same id can be
            // retried.
            var terminal = output(id, reserved ? "OUTCOME_UNKNOWN" : "NOT_APPLIED",
                    reserved ? "HOST_OUTCOME_UNKNOWN" : code(e), null, null, beforeHash, afterHash, false,
                    created, null, false);
            if (reserved) finish(key, terminal);
            return McpWriteResults.envelope(terminal);
        }
    }

    /**
     * Applies one planned edit to the live model, checking scope only, because earlier edits in
     * the same transaction have already moved history. Group selectors are resolved through target
     * together with the groups created so far.
     */
    private void execute(Map<String, Object> edit, Map<String, String> created,
            Map<String, Object> binding) {
        var current = context.get();
        if (!McpDomainSupport.sameScope(binding, current.binding())) throw new Stale();
        var model = current.model();
        switch ((String) edit.get("kind")) {
            case "create_group" -> {
                var id = McpDomainSupport.text(model.parameterGroups().addGroup((String) edit.get("name"))
                        .id().value(), 4096);
                // An id already mapped to another ref would make the ref mapping ambiguous, so
                // reuse throws Stale.
                if (created.containsValue(id)) throw new Stale();
                created.put((String) edit.get("ref"), id);
            }
            case "rename_group" -> model.parameterGroups()
                    .find(new ParameterGroupId(McpParameterStructure.target(edit.get("group"), created)))
                    .rename((String) edit.get("name"));
            case "remove_group" -> model.parameterGroups()
                    .removeGroup(new ParameterGroupId(McpParameterStructure.target(edit.get("group"), created)));
            case "move_parameter" -> {
                try {
                    model.parameterGroups().moveParameter(new ParameterId((String) edit.get("parameterId")),
                            new ParameterGroupId(McpParameterStructure.target(edit.get("targetGroup"), created)),
                            ((Number) edit.get("insertIndex")).intValue());
                } catch (NoSuchMethodError | AbstractMethodError unavailable) {
                    throw new UnsupportedOperationException("Indexed parameter move SDK API is unavailable.", unavailable);
                }
            }
            case "combine" -> model.parameters().find(new ParameterId((String) edit.get("parameterId")))
                    .combineWith(new ParameterId((String) edit.get("partnerId")));
            case "uncombine" -> model.parameters().find(new ParameterId((String) edit.get("parameterId"))).uncombine();
            // An unknown kind ends as INVALID_ARGUMENT.
            default -> throw new IllegalArgumentException();
        }
    }

    /**
     * With exactHistory the whole binding must be equal, otherwise only sameScope must hold. The
     * binding is read again after capturing, so a change during the capture is caught. Returns the
     * capture before normalizing.
     */
    private McpParameterStructure.State verify(Map<String, Object> binding,
            McpParameterStructure.State expected, boolean exactHistory,
            Map<String, String> created) {
        var current = context.get();
        if (exactHistory ? !binding.equals(current.binding())
                : !McpDomainSupport.sameScope(binding, current.binding())) throw new Stale();
        var actual = McpParameterStructure.capture(current.model());
        // Map real ids of groups created in this run back to their provisional refs
        var aliases = new HashMap<String, String>();
        // For example created {a=G7} gives aliases {G7=~created-group:a}, so the capture compares
        // equal to the planned state.
        created.forEach((ref, id) -> aliases.put(id, "~created-group:" + ref));
        if (!actual.normalize(aliases).equals(expected) || !current.binding().equals(context.get().binding()))
            throw new Stale();
        return actual;
    }

    /**
     * Returns the stored apply output for the current session; an id with no entry reports
     * OUTCOME_UNKNOWN with NOT_FOUND rather than NOT_APPLIED.
     */
    private Map<String, Object> result(Map<String, Object> args) {
        McpParameterStructure.fields(args, "operationId");
        var id = McpDomainSupport.text(args.get("operationId"), 128);
        synchronized (operations) {
            var old = operations.get(new Key(session(), id));
            return McpWriteResults.envelope(old == null ? output(id, "OUTCOME_UNKNOWN", "NOT_FOUND",
                    null, null, null, null, false, Map.of(), null, false) : old.output);
        }
    }

    /**
     * Only called for a key that apply reserved, and its fingerprint is kept. A key that
     * dropSession removed meanwhile stays gone.
     */
    private void finish(Key key, Map<String, Object> output) {
        synchronized (operations) {
            operations.computeIfPresent(key, (k, old) -> new Operation(old.fingerprint, output));
        }
    }

    /**
     * Removes every stored apply output of a session; snapshots and plans stay until expiry or
     * trimming.
     */
    void dropSession(String session) {
        synchronized (operations) {
            operations.keySet().removeIf(key -> key.session.equals(session));
        }
    }

    /**
     * Order follows the steps; a ref that repeats keeps its first position.
     */
    private static Map<String, String> createdRefs(List<McpParameterStructure.Step> steps) {
        var map = new LinkedHashMap<String, String>();
        for (var s : steps) if (s.edit().get("kind").equals("create_group")) {
            var ref = (String) s.edit().get("ref"); map.put(ref, "~created-group:" + ref);
        }
        return map;
    }

    /**
     * Adds created groups in creation order, the read-back hash and the rollback flag to the
     * common write result; the map is unmodifiable, so stored outputs replay unchanged.
     */
    private static Map<String, Object> output(String id, String outcome, String code,
            Map<String, Object> receipt, String diagnostic, String before, String after, boolean verified,
            Map<String, String> created, String actual, boolean restored) {
        var m = new LinkedHashMap<String, Object>(
                McpWriteResults.out(id, outcome, code, receipt, diagnostic, before, after, verified));
        m.put("createdGroups", created.entrySet().stream().map(e -> Map.<String, Object>of(
                "ref", e.getKey(), "groupId", e.getValue())).toList());
        m.put("actualAfterHash", actual);
        m.put("rollbackStateVerified", restored);
        return Collections.unmodifiableMap(m);
    }

    /**
     * Callers hold the snapshots lock. A plan expires by its snapshot's age, so a plan made four
     * minutes after read lives one more minute.
     */
    private void prune() {
        var now = clock.getAsLong();
        snapshots.values().removeIf(s -> now - s.created >= TTL);
        plans.values().removeIf(p -> now - p.snapshot.created >= TTL);
    }

    /**
     * Insertion order puts the oldest key first; shrinking to 15 leaves room for the following put
     * to make 16.
     */
    private static void trim(Map<String, ?> map) {
        while (map.size() >= 16) map.remove(map.keySet().iterator().next());
    }

    /**
     * Both ids are length-checked by text and must equal the binding's; a mismatch is reported as
     * STALE_STATE.
     */
    private static void scope(Map<String, Object> args, Map<String, Object> binding) {
        if (!McpDomainSupport.text(args.get("documentId"), 4096).equals(binding.get("documentId"))
                || !McpDomainSupport.text(args.get("modelId"), 4096).equals(binding.get("modelId"))) {
            throw new Stale();
        }
    }

    /**
     * Identifies the requesting session, which owns snapshots, plans and apply outputs.
     */
    private static String session() {
        return McpRequestRegistry.currentSessionId();
    }

    private static Map<String, Object> error(RuntimeException e) {
        return McpWriteResults.envelope(Map.of("ok", false, "error", code(e)));
    }

    /**
     * The first matching check wins; any other RuntimeException becomes READ_OR_PREFLIGHT_FAILED.
     */
    private static String code(RuntimeException e) {
        if (e instanceof Stale || e instanceof McpStoredAuthoringDomain.Stale) return "STALE_STATE";
        if (e instanceof McpStoredAuthoringDomain.NoModel) return "NO_ACTIVE_MODEL";
        if (e instanceof McpParameterStructure.Ambiguous) return "AMBIGUOUS_DISPLAY_ID";
        if (e instanceof McpParameterStructure.InvalidState) return "INVALID_STRUCTURE";
        if (e instanceof McpParameterStructure.Budget) return "BUDGET_EXCEEDED";
        if (e instanceof NoSuchElementException) return "NOT_FOUND";
        if (e instanceof UnsupportedOperationException) return "UNAVAILABLE";
        if (e instanceof SecurityException || e instanceof CubismPermissionException)
            return "PERMISSION_DENIED";
        if (e instanceof IllegalArgumentException || e instanceof NullPointerException)
            return "INVALID_ARGUMENT";
        return "READ_OR_PREFLIGHT_FAILED";
    }

    private static final class Stale extends IllegalStateException {
    }

    /**
     * created is the clock reading at capture and drives expiry of the snapshot and its plans.
     */
    private record Snapshot(String session, Map<String, Object> binding,
            McpParameterStructure.State state, long created) {
    }

    /**
     * after is the simulated end state that apply must reproduce before it edits.
     */
    private record Plan(Snapshot snapshot, List<Map<String, Object>> edits,
            McpParameterStructure.State after) {
    }

    /**
     * Record equality covers both fields, so one operation id used in two sessions gives two
     * entries.
     */
    private record Key(String session, String id) {
    }

    /**
     * fingerprint is the digest of the apply arguments, compared on retries.
     */
    private record Operation(String fingerprint, Map<String, Object> output) {
    }
}
