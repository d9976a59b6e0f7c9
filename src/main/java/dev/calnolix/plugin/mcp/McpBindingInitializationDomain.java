/*
 * Exposes three MCP tools that plan, apply and report the first ordinary parameter-binding grid on
 * one art mesh, warp deformer or rotation deformer. A plan call checks a session-scoped authoring
 * snapshot against the live model and validates one to three key axes. It caches the checked state
 * as a Plan, with limits on count, bytes and age. An apply call must name that plan and echo its
 * approval target. It re-verifies the model, binds each axis inside one authoring transaction, and
 * records the outcome under a session and operation id, which the result tool reads back. The
 * plans and operations maps are shared state, each guarded by synchronizing on the map itself.
 */
package dev.calnolix.plugin.mcp;

import dev.calnolix.sdk.cubism.CubismEditorApiUnavailableException;
import dev.calnolix.sdk.cubism.CubismFacade;
import dev.calnolix.sdk.cubism.id.ArtMeshId;
import dev.calnolix.sdk.cubism.id.DeformerId;
import dev.calnolix.sdk.cubism.id.ParameterId;
import dev.calnolix.sdk.cubism.model.ArtMeshAuthoringSnapshot;
import dev.calnolix.sdk.cubism.model.CubismModel;
import dev.calnolix.sdk.cubism.model.Deformer;
import dev.calnolix.sdk.cubism.model.Drawable;
import dev.calnolix.sdk.cubism.model.Parameter;
import dev.calnolix.sdk.cubism.model.ParameterBindingTarget;
import dev.calnolix.sdk.cubism.model.PartId;
import dev.calnolix.sdk.cubism.model.RotationAuthoringSnapshot;
import dev.calnolix.sdk.cubism.model.RotationDeformer;
import dev.calnolix.sdk.cubism.model.WarpAuthoringSnapshot;
import dev.calnolix.sdk.cubism.model.WarpDeformer;
import dev.calnolix.sdk.cubism.transaction.AuthoringTransactionOptions;
import dev.calnolix.sdk.cubism.transaction.AuthoringTransactionOutcome;
import dev.calnolix.sdk.cubism.transaction.AuthoringTransactionResult;
import dev.calnolix.sdk.cubism.transaction.AuthoringTransactionService;
import dev.calnolix.sdk.permission.CubismPermissionException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

final class McpBindingInitializationDomain {
    static final String PLAN = "calnolix.authoring.bindings.initialize_plan";
    static final String APPLY = "calnolix.authoring.bindings.initialize";
    static final String RESULT = "calnolix.authoring.bindings.initialize_result";
    /**
     * Upper bound on cached plans; when the cache is full, the oldest plan is evicted to make
     * room.
     */
    static final int MAX_PLANS = 16;
    /**
     * Upper bound on recorded apply outcomes; once reached, apply answers RESULT_STORE_FULL.
     * Entries leave only through dropSession.
     */
    static final int MAX_OPERATIONS = 128;
    /**
     * 4 MiB (4 * 1024 * 1024) cap on a plan's serialized size and on each post-bind source
     * projection.
     */
    static final int MAX_BYTES = 4_194_304;

    private final CubismFacade cubism;
    private final McpExecutionBridge execution;
    private final McpAuthoringSnapshotStore snapshots;
    private final Supplier<McpStoredAuthoringDomain.Context> context;
    private final LongSupplier clock;
    /**
     * Insertion order makes keySet().iterator().next() the oldest plan, so eviction is first-in,
     * first-out. Access only under synchronized (plans).
     */
    private final LinkedHashMap<String, Plan> plans = new LinkedHashMap<>();
    /**
     * Outcomes keyed by session and client operation id, so ids from different sessions never
     * collide. Access only under synchronized (operations).
     */
    private final Map<Key, Operation> operations = new HashMap<>();

    McpBindingInitializationDomain(
            final CubismFacade cubism,
            final McpExecutionBridge execution,
            final McpAuthoringSnapshotStore snapshots,
            final Supplier<McpStoredAuthoringDomain.Context> context) {
        // The default clock is System.nanoTime, which is only meaningful as a difference; prune
        // compares elapsed time against the TTL.
        this(cubism, execution, snapshots, context, System::nanoTime);
    }

    McpBindingInitializationDomain(
            final CubismFacade cubism,
            final McpExecutionBridge execution,
            final McpAuthoringSnapshotStore snapshots,
            final Supplier<McpStoredAuthoringDomain.Context> context,
            final LongSupplier clock) {
        this.cubism = Objects.requireNonNull(cubism);
        this.execution = Objects.requireNonNull(execution);
        this.snapshots = Objects.requireNonNull(snapshots);
        this.context = Objects.requireNonNull(context);
        this.clock = Objects.requireNonNull(clock);
    }

    /**
     * Registers one tool per name. Only APPLY is a transaction-control write. RESULT runs DIRECT
     * because it only reads the operations map, while plan and apply run on the UI thread where
     * they read the model.
     */
    McpToolCatalog tools() {
        // All three tools advertise the same sorted list of reviewed editor versions.
        final List<String> versions = ReviewedVersions.since("5.0.00").stream().sorted().toList();
        final ArrayList<McpRegisteredTool> result = new ArrayList<>();
        for (final String name : List.of(PLAN, APPLY, RESULT)) {
            final boolean write = name.equals(APPLY);
            result.add(McpRegisteredTool.typed(
                    McpBindingInitializationSchemas.definition(name),
                    write ? McpOperationEffect.TRANSACTION_CONTROL : McpOperationEffect.READ,
                    name.equals(RESULT) ? McpExecutionAffinity.DIRECT : McpExecutionAffinity.UI_THREAD,
                    false,
                    McpVersionSupport.exact(
                            "cubism.editor-model.parameter-bindings",
                            versions,
                            List.of(McpVersionSupport.OperationSupport.available(
                                    write ? "initialize_ordinary_grid" : "observe_grid_plan_or_result",
                                    write ? McpOperationEffect.TRANSACTION_CONTROL : McpOperationEffect.READ,
                                    false,
                                    write ? McpVersionSupport.UndoVerification.RUNTIME_VERIFIED
                                            : McpVersionSupport.UndoVerification.NOT_APPLICABLE,
                                    versions,
                                    "Full source/parameter GUID/metadata/history CAS; Runtime exact binding and transaction admission is authoritative. Complete independent stored grid/default content verified, not visual or real-host acceptance."))),
                    execution,
                    args -> name.equals(PLAN) ? plan(args) : name.equals(APPLY) ? apply(args) : result(args)
            ));
        }
        return McpToolCatalog.of(result);
    }

    /**
     * Returns an envelope with ok=false and an error code instead of throwing; every
     * RuntimeException raised below becomes a code through code().
     */
    private Map<String, Object> plan(final Map<String, Object> args) {
        try {
            // The argument key set must equal these names exactly; a missing or extra key gives
            // INVALID_ARGUMENT.
            fields(args, "documentId", "modelId", "objectId", "kind", "authoringSnapshotId", "axes");
            final McpStoredAuthoringDomain.Context current = context.get();
            scope(args, current);
            final String session = McpRequestRegistry.currentSessionId();
            // The snapshot is looked up within the caller's session, so a snapshot id from another
            // session is not used here.
            final McpAuthoringSnapshotStore.Entry expected = snapshots.get(
                    McpDomainSupport.text(args.get("authoringSnapshotId"), 128), session);
            // The stored entry must describe the requested kind and object and carry exactly the
            // current binding map; any difference reports STALE_STATE.
            if (!expected.kind().equals(McpDomainSupport.text(args.get("kind"), 64))
                    || !expected.objectId().equals(McpDomainSupport.text(args.get("objectId"), 4_096))
                    || !expected.binding().equals(current.binding())) {
                throw new Stale();
            }
            final Object original = expected.nativeSnapshot();
            // The return value is discarded, so this call matters only for any exception it raises
            // on the source snapshot.
            McpBindingGridSnapshot.initial(original);
            final Map<String, Object> metadata = metadata(current.model(), expected);
            // Locked objects are refused as UNAVAILABLE before any axis is parsed.
            if (Boolean.TRUE.equals(metadata.get("locked"))) {
                throw new UnsupportedOperationException();
            }
            final List<Map<String, Object>> parameters = parameters(current.model());
            final List<McpBindingGridSnapshot.Axis> axes = axes(args.get("axes"), parameters);
            // Cell count is the product of key counts per axis. With at most three axes of nine
            // keys the maximum is 729, so multiplyExact cannot overflow here.
            int count = 1;
            for (final McpBindingGridSnapshot.Axis axis : axes) {
                count = Math.multiplyExact(count, axis.keys().size());
            }
            // Example: three axes of three keys give 27 cells, which passes; 3x3x4 gives 36 and is
            // refused. Twenty-seven cells times 1300 points is 35100, over 32768, so it is also
            // refused. The long cast keeps that product from overflowing.
            if (count > 27 || (long) count * McpBindingGridSnapshot.view(original).points() > 32_768L) {
                throw new McpBindingGridSnapshot.Budget();
            }
            // The plan id is a random UUID, and created is a clock reading used by prune. The
            // bytes field is the serialized size of the source projection, metadata and parameters
            // together.
            final Plan prepared = new Plan(
                    UUID.randomUUID().toString(), session, expected, parameters, metadata, axes, clock.getAsLong(),
                    McpDomainSupport.bytes(Map.of("source", McpBindingGridSnapshot.projection(original), "metadata", metadata, "parameters", parameters)));
            if (prepared.bytes > MAX_BYTES) {
                throw new McpBindingGridSnapshot.Budget();
            }
            // Checks against the live model with exact binding equality before the plan becomes
            // visible to apply.
            verify(prepared, original, true);
            synchronized (plans) {
                prune();
                // Evicts oldest plans until fewer than 16 remain and the total, including the new
                // plan, is at most 16 MiB. A plan is at most 4 MiB, so an empty map always
                // satisfies the condition and next() is never called on it.
                while (plans.size() >= MAX_PLANS || plans.values().stream().mapToLong(p -> p.bytes).sum() + prepared.bytes > 16_777_216L) {
                    plans.remove(plans.keySet().iterator().next());
                }
                plans.put(prepared.id, prepared);
            }
            // The returned target is the approval map that apply requires back unchanged.
            // storedSamples is cellCount times the source point count.
            return McpWriteResults.envelope(Map.of(
                    "ok", true, "planId", prepared.id, "objectId", expected.objectId(), "sourceGuid", expected.sourceGuid(),
                    "axes", axes.stream().map(McpBindingGridSnapshot.Axis::wire).toList(), "cellCount", count,
                    "storedSamples", count * McpBindingGridSnapshot.view(original).points(), "state", expected.binding(),
                    "hostWriteAdmission", "UNPROVEN", "target", approvalTarget(prepared)));
        } catch (final RuntimeException failure) { return McpWriteResults.envelope(Map.of("ok", false, "error", code(failure))); }
    }

    /**
     * The locals are declared before the try so the catch can report the operation id, the
     * before-hash and whether a RUNNING record was already reserved.
     */
    private Map<String, Object> apply(final Map<String, Object> args) {
        String id = "";
        Key key = null;
        boolean reserved = false;
        String beforeHash = null;
        try {
            fields(args, "documentId", "modelId", "planId", "operationId", "target");
            id = McpDomainSupport.text(args.get("operationId"), 128);
            key = new Key(McpRequestRegistry.currentSessionId(), id);
            // The fingerprint digests every argument. A retry with identical arguments returns the
            // stored output, and a retry with a reused id but different arguments gets
            // OPERATION_ID_CONFLICT without changing the stored record.
            final String fingerprint = McpWriteResults.digest(args);
            synchronized (operations) {
                final Operation old = operations.get(key);
                if (old != null) return McpWriteResults.envelope(old.fingerprint.equals(fingerprint)
                        ? old.output : output(id, "NOT_APPLIED", "OPERATION_ID_CONFLICT", null, null, null, null, false, List.of()));
            }
            final McpStoredAuthoringDomain.Context current = context.get();
            scope(args, current);
            final Plan prepared;
            synchronized (plans) {
                prune();
                // Unknown, expired, evicted or other-session plans all report NOT_FOUND.
                prepared = plans.get(McpDomainSupport.text(args.get("planId"), 128));
                if (prepared == null || !prepared.session.equals(key.session)) throw new NoSuchElementException();
            }
            // History must still match exactly, because binding values is allowed only from the
            // exact state the plan saw.
            if (!prepared.expected.binding().equals(current.binding())) throw new Stale();
            // Digests are compared so the client must echo the plan's object, kind, source GUID
            // and axes exactly; any edit reports STALE_STATE.
            if (!McpWriteResults.digest(approvalTarget(prepared)).equals(McpWriteResults.digest(args.get("target")))) throw new Stale();
            // Called for its check only, so a snapshot that is no longer available for this
            // session fails here, before anything is reserved.
            snapshots.get(prepared.expected.snapshotId(), key.session);
            verify(prepared, prepared.expected.nativeSnapshot(), true);
            // Hash of the pre-apply state; it is reported even when the apply later fails.
            beforeHash = hash(prepared, prepared.expected.nativeSnapshot());
            final AuthoringTransactionService transactions = cubism.authoringTransactions();
            synchronized (operations) {
                // The cap check sits inside the same lock as the reservation, so the map never
                // grows past MAX_OPERATIONS.
                if (operations.size() >= MAX_OPERATIONS) {
                    return McpWriteResults.envelope(output(id, "NOT_APPLIED", "RESULT_STORE_FULL",
                            null, null, beforeHash, null, false, List.of()));
                }
                operations.put(key, new Operation(fingerprint, output(id, "RUNNING", "RUNNING", null, null, beforeHash, null, false, List.of())));
                // From here on, a thrown exception may follow host activity, so the catch reports
                // OUTCOME_UNKNOWN instead of NOT_APPLIED.
                reserved = true;
            }
            final AuthoringTransactionResult<Object> tx = transactions.execute(
                    AuthoringTransactionOptions.of("MCP initialize ordinary binding grid"),
                    () -> {
                // Repeats the snapshot and exact-state checks inside the transaction, since the
                // model may have changed after the checks above.
                snapshots.get(prepared.expected.snapshotId(), prepared.session);
                verify(prepared, prepared.expected.nativeSnapshot(), true);
                final ParameterBindingTarget target = target(prepared.expected);
                final ArrayList<McpBindingGridSnapshot.Axis> applied = new ArrayList<>();
                Object after = prepared.expected.nativeSnapshot();
                for (final McpBindingGridSnapshot.Axis axis : prepared.axes) {
                    // Check the state before binding each axis, then check the resulting snapshot
                    // against every axis applied so far.
                    verify(prepared, after, applied.isEmpty());
                    // Binds the target object to this parameter at the axis keys; each call
                    // changes the model before the next axis is bound.
                    current.model().parameterBindings(new ParameterId(axis.id())).bindValues(target, axis.keys());
                    applied.add(axis);
                    // Re-reads the target object, whose identity must still match, and checks the
                    // size budget, so a grown projection stops the transaction.
                    after = nativeSnapshot(current.model(), prepared.expected);
                    budget(after);
                    // The new snapshot must hold the grid implied by the source plus every axis
                    // applied so far.
                    McpBindingGridSnapshot.verify(prepared.expected.nativeSnapshot(), after, applied);
                    verify(prepared, after, false);
                }
                // The final snapshot becomes the transaction value, which is verified again after
                // commit.
                return after;
            });
            // Outcomes not listed, such as a refused admission, are reported as NOT_APPLIED;
            // RECOVERY_FAILED becomes OUTCOME_UNKNOWN because the model state is unknown.
            String outcome = switch (tx.outcome()) {
                case COMMITTED -> "APPLIED";
                case NO_CHANGE -> "NO_CHANGE";
                case ROLLED_BACK -> "ROLLED_BACK";
                case RECOVERY_FAILED -> "OUTCOME_UNKNOWN";
                default -> "NOT_APPLIED";
            };
            // The raw transaction outcome name is the result code unless the rollback readback
            // below replaces it.
            String resultCode = tx.outcome().name();
            String afterHash = null;
            boolean verified = false;
            List<Map<String, Object>> cells = List.of();
            // A successful transaction is verified a second time from its returned snapshot. Only
            // when every check passes are the cells, the after-hash and verified=true reported.
            if (tx.successful()) {
                try {
                    final Object after = tx.value().orElseThrow(Stale::new);
                    cells = McpBindingGridSnapshot.verify(prepared.expected.nativeSnapshot(), after, prepared.axes);
                    verify(prepared, after, false);
                    afterHash = hash(prepared, after);
                    verified = true;
                } catch (final RuntimeException failure) {
                    // The transaction committed but the readback could not be verified.
                    outcome = "APPLIED_WITH_READBACK_WARNING";
                    cells = List.of();
                }
            } else if (tx.outcome() == AuthoringTransactionOutcome.ROLLED_BACK) {
                // After a rollback, the model must again equal the source snapshot under a
                // scope-only check, because history may have moved; otherwise the outcome becomes
                // unknown.
                try { verify(prepared, prepared.expected.nativeSnapshot(), false); }
                catch (final RuntimeException failure) { outcome = "OUTCOME_UNKNOWN"; resultCode = "ROLLBACK_READBACK_FAILED"; }
            }
            final Map<String, Object> output = output(id, outcome, resultCode, tx.receipt().map(McpWriteResults::receipt).orElse(null),
                    tx.diagnosticId().orElse(null), beforeHash, afterHash, verified, cells);
            // Stores the final output over the RUNNING record while keeping the original
            // fingerprint, unless dropSession removed the key meanwhile.
            finish(key, output);
            // After a successful apply, the snapshot entry is invalidated so the pre-apply
            // snapshot is not read as current.
            if (tx.successful()) snapshots.invalidate(prepared.expected.snapshotId());
            return McpWriteResults.envelope(output);
        } catch (final RuntimeException failure) {
            final Map<String, Object> output = output(
                    id, reserved ? "OUTCOME_UNKNOWN" : "NOT_APPLIED",
                    reserved ? "HOST_OUTCOME_UNKNOWN" : code(failure), null, null, beforeHash, null, false, List.of());
            // Only a reserved record is overwritten; failures before reservation leave nothing
            // stored, so the same operation id can be retried.
            if (reserved) finish(key, output);
            return McpWriteResults.envelope(output);
        }
    }

    /**
     * With exactHistory, the binding maps must be equal; otherwise only the document and model
     * scope must match, which allows history to advance during binding.
     */
    private void verify(final Plan plan, final Object expectedNative, final boolean exactHistory) {
        final McpStoredAuthoringDomain.Context now = context.get();
        if (exactHistory ? !plan.expected.binding().equals(now.binding()) : !McpDomainSupport.sameScope(plan.expected.binding(), now.binding())) throw new Stale();
        // The native snapshot is read before and after the metadata and parameter reads, and the
        // binding is read again at the end, so a change between these reads also reports
        // STALE_STATE.
        if (!expectedNative.equals(nativeSnapshot(now.model(), plan.expected))
                || !plan.metadata.equals(metadata(now.model(), plan.expected))
                || !plan.parameters.equals(parameters(now.model()))
                || !expectedNative.equals(nativeSnapshot(now.model(), plan.expected))
                || !now.binding().equals(context.get().binding())) throw new Stale();
    }

    /**
     * Reads the authoring snapshot for the entry's kind and requires its object id and source GUID
     * to match the entry. A kind that does not match the deformer's class reports UNAVAILABLE.
     */
    private static Object nativeSnapshot(final CubismModel model, final McpAuthoringSnapshotStore.Entry expected) {
        final Object value;
        final boolean identity;
        if (expected.kind().equals("art_mesh")) {
            final ArtMeshAuthoringSnapshot snapshot =
                    model.drawables().find(new ArtMeshId(expected.objectId())).authoringSnapshot();
            value = snapshot;
            identity = snapshot.artMeshId().value().equals(expected.objectId())
                    && snapshot.sourceGuid().equals(expected.sourceGuid());
        } else {
            final Deformer deformer = model.deformers().find(new DeformerId(expected.objectId()));
            if (expected.kind().equals("warp_deformer") && deformer instanceof WarpDeformer warp) {
                final WarpAuthoringSnapshot snapshot = warp.authoringSnapshot();
                value = snapshot;
                identity = snapshot.deformerId().value().equals(expected.objectId())
                        && snapshot.sourceGuid().equals(expected.sourceGuid());
            } else if (expected.kind().equals("rotation_deformer") && deformer instanceof RotationDeformer rotation) {
                final RotationAuthoringSnapshot snapshot = rotation.authoringSnapshot();
                value = snapshot;
                identity = snapshot.deformerId().value().equals(expected.objectId())
                        && snapshot.sourceGuid().equals(expected.sourceGuid());
            } else throw new UnsupportedOperationException();
        }
        if (!identity) throw new Stale();
        return value;
    }

    /**
     * Collects parent part, parent deformer, lock flags and edit level in fixed key order. The
     * result is an unmodifiable map that verify compares with equals.
     */
    private static Map<String, Object> metadata(final CubismModel model, final McpAuthoringSnapshotStore.Entry expected) {
        final Optional<PartId> part;
        final Optional<DeformerId> parent;
        final boolean locked;
        if (expected.kind().equals("art_mesh")) {
            final Drawable mesh = model.drawables().find(new ArtMeshId(expected.objectId()));
            part = mesh.parentPartId();
            parent = mesh.parentDeformerId();
            locked = mesh.locked();
        } else {
            final Deformer deformer = model.deformers().find(new DeformerId(expected.objectId()));
            part = deformer.parentPartId();
            parent = deformer.parentDeformerId();
            locked = deformer.locked();
        }
        final LinkedHashMap<String, Object> m = new LinkedHashMap<>();
        m.put("parentPartId", part.map(PartId::value).orElse(null));
        m.put("parentDeformerId", parent.map(DeformerId::value).orElse(null));
        m.put("locked", locked);
        m.put("defaultKeyformLocked", model.defaultKeyformLocked());
        m.put("editLevel", model.editLevel().name());
        // The issued snapshot must carry a parent_space row whose parents match the live ones; a
        // missing row or a moved object reports STALE_STATE.
        final Map<String, Object> issuedParent = expected.rows().stream()
                .filter(r -> "parent_space".equals(r.get("kind"))).findFirst().orElseThrow(Stale::new);
        if (!Objects.equals(issuedParent.get("parentPartId"), m.get("parentPartId"))
                || !Objects.equals(issuedParent.get("parentDeformerId"), m.get("parentDeformerId"))) throw new Stale();
        return Collections.unmodifiableMap(m);
    }

    /**
     * Returns an immutable row per parameter, and verify compares the whole list with equals, so
     * any change to a parameter's value or metadata makes the plan stale.
     */
    private static List<Map<String, Object>> parameters(final CubismModel model) {
        final List<Parameter> all = model.parameters().all();
        // More than 512 parameters is reported as BUDGET_EXCEEDED before any row is built.
        if (all.size() > 512) throw new McpBindingGridSnapshot.Budget();
        final HashSet<String> ids = new HashSet<>(); final HashSet<String> guids = new HashSet<>();
        final ArrayList<Map<String, Object>> rows = new ArrayList<>();
        for (final Parameter p : all) {
            final String id = McpDomainSupport.text(p.id().value(), 4_096);
            final String guid = McpDomainSupport.text(p.guid(), 4_096);
            // A duplicate parameter id or GUID makes axis matching ambiguous, so the model is
            // refused as UNAVAILABLE.
            if (!ids.add(id) || !guids.add(guid)) throw new UnsupportedOperationException();
            final float min = finite(p.getMinimumValue()); final float max = finite(p.getMaximumValue()); final float def = finite(p.getDefaultValue());
            if (min > def || def > max) throw new IllegalArgumentException();
            final LinkedHashMap<String, Object> row = new LinkedHashMap<>();
            row.put("id", id); row.put("guid", guid); row.put("minimum", min); row.put("defaultValue", def); row.put("maximum", max);
            row.put("value", finite(p.getValue())); row.put("type", p.type().name()); row.put("name", p.name().orElse(null));
            row.put("repeat", p.repeat().orElse(null)); row.put("combined", p.combined().orElse(null));
            row.put("combinedWith", p.combinedWith().map(ParameterId::value).orElse(null));
            if (row.get("name") instanceof final String name && name.length() > 4_096) throw new McpBindingGridSnapshot.Budget();
            rows.add(Collections.unmodifiableMap(row));
        }
        // The serialized parameter list may not exceed 245760 bytes (240 KiB).
        if (McpDomainSupport.bytes(Map.of("parameters", rows)) > 245_760) throw new McpBindingGridSnapshot.Budget();
        return List.copyOf(rows);
    }

    /**
     * Parses one to three axes, each tied to a live parameter by both id and GUID.
     */
    private static List<McpBindingGridSnapshot.Axis> axes(final Object value, final List<Map<String, Object>> parameters) {
        if (!(value instanceof final List<?> list) || list.isEmpty() || list.size() > 3) throw new IllegalArgumentException();
        final ArrayList<McpBindingGridSnapshot.Axis> result = new ArrayList<>(); final HashSet<String> seen = new HashSet<>();
        for (final Object item : list) {
            if (!(item instanceof Map<?, ?> raw)) throw new IllegalArgumentException();
            final Map<String, Object> row = (Map<String, Object>) raw;
            fields(row, "parameterId", "parameterGuid", "keys");
            final String id = McpDomainSupport.text(row.get("parameterId"), 4_096);
            final String guid = McpDomainSupport.text(row.get("parameterGuid"), 128);
            final Map<String, Object> p = parameters.stream().filter(r -> id.equals(r.get("id")) && guid.equals(r.get("guid")))
                    .findFirst().orElseThrow(Stale::new);
            // The same parameter GUID may not appear on two axes.
            if (!seen.add(guid)) throw new IllegalArgumentException();
            // Only NORMAL parameters are accepted. repeat and combined must be exactly FALSE, so a
            // null value is refused too, and combinedWith must be unset.
            if (!"NORMAL".equals(p.get("type")) || !Boolean.FALSE.equals(p.get("repeat"))
                    || !Boolean.FALSE.equals(p.get("combined")) || p.get("combinedWith") != null) throw new UnsupportedOperationException();
            // The parameter must currently sit at its default value.
            if (!Objects.equals(p.get("value"), p.get("defaultValue"))) throw new UnsupportedOperationException();
            // These casts unbox the Float values that parameters() stored.
            final float min = (float) p.get("minimum"); final float max = (float) p.get("maximum"); final float def = (float) p.get("defaultValue");
            if (!(row.get("keys") instanceof final List<?> keys) || keys.size() < 3 || keys.size() > 9) throw new IllegalArgumentException();
            final List<Float> parsed = keys.stream().map(McpBindingInitializationDomain::number).sorted().toList();
            // The sorted keys must include the default strictly inside the list and stay within
            // the parameter range. Example: range -30 to 30 with default 0 accepts [30, -30, 0] as
            // [-30, 0, 30], but rejects [0, 10, 20] because the first key equals the default.
            if (!parsed.contains(def) || parsed.get(0) >= def || parsed.get(parsed.size() - 1) <= def
                    || parsed.get(0) < min || parsed.get(parsed.size() - 1) > max) throw new IllegalArgumentException();
            // Adjacent sorted keys must differ by more than 0.000001, so duplicates such as [-30,
            // -30, 0, 30] are rejected.
            for (int i = 1; i < parsed.size(); i++) if (parsed.get(i) - parsed.get(i - 1) <= 0.000001F) throw new IllegalArgumentException();
            result.add(new McpBindingGridSnapshot.Axis(guid, id, min, def, max, parsed));
        }
        return List.copyOf(result);
    }

    /**
     * The identity and axes the client approves; apply compares its digest with the digest of the
     * supplied target.
     */
    private static Map<String, Object> approvalTarget(final Plan plan) {
        return Map.of("objectId", plan.expected.objectId(), "kind", plan.expected.kind(),
                "sourceGuid", plan.expected.sourceGuid(), "axes", plan.axes.stream().map(McpBindingGridSnapshot.Axis::wire).toList());
    }

    /**
     * Maps the entry kind to the binding target; any other kind reports UNAVAILABLE.
     */
    private static ParameterBindingTarget target(final McpAuthoringSnapshotStore.Entry entry) {
        return switch (entry.kind()) {
            case "art_mesh" -> ParameterBindingTarget.artMesh(new ArtMeshId(entry.objectId()));
            case "warp_deformer" -> ParameterBindingTarget.warpDeformer(new DeformerId(entry.objectId()));
            case "rotation_deformer" -> ParameterBindingTarget.rotationDeformer(new DeformerId(entry.objectId()));
            default -> throw new UnsupportedOperationException();
        };
    }

    /**
     * Reads only within the caller's session. An unknown id returns OUTCOME_UNKNOWN with
     * NOT_FOUND, and a RUNNING record is returned as it stands.
     */
    private Map<String, Object> result(final Map<String, Object> args) {
        fields(args, "operationId"); final String id = McpDomainSupport.text(args.get("operationId"), 128);
        synchronized (operations) {
            final Operation op = operations.get(new Key(McpRequestRegistry.currentSessionId(), id));
            return McpWriteResults.envelope(op == null ? output(id, "OUTCOME_UNKNOWN", "NOT_FOUND", null, null, null, null, false, List.of()) : op.output);
        }
    }

    /**
     * Called only after apply has reserved the key; a key that dropSession removed meanwhile
     * stays gone. The original fingerprint is kept so later replays still match.
     */
    private void finish(final Key key, final Map<String, Object> value) {
        synchronized (operations) {
            operations.computeIfPresent(key, (k, old) -> new Operation(old.fingerprint, value));
        }
    }

    /**
     * Removes every outcome record of the session; cached plans are left to expire through prune
     * or eviction.
     */
    void dropSession(final String session) {
        synchronized (operations) {
            operations.keySet().removeIf(key -> key.session.equals(session));
        }
    }

    /**
     * Removes plans whose age, measured from their creation, has reached the snapshot TTL; callers
     * hold the plans lock.
     */
    private void prune() {
        plans.values().removeIf(p -> clock.getAsLong() - p.created >= McpAuthoringSnapshotStore.TTL_NANOS);
    }

    /**
     * The requested document and model ids must equal those of the current binding, else
     * STALE_STATE.
     */
    private static void scope(final Map<String, Object> args, final McpStoredAuthoringDomain.Context current) {
        if (!McpDomainSupport.text(args.get("documentId"), 4_096).equals(current.binding().get("documentId"))
                || !McpDomainSupport.text(args.get("modelId"), 4_096).equals(current.binding().get("modelId"))) {
            throw new Stale();
        }
    }

    /**
     * Digests the target's identity plus its projected rows, so before- and after-hashes differ
     * only when the rows differ.
     */
    private static String hash(final Plan plan, final Object nativeState) {
        return McpWriteResults.digest(Map.of("documentId", plan.expected.binding().get("documentId"),
                "modelId", plan.expected.binding().get("modelId"), "kind", plan.expected.kind(),
                "objectId", plan.expected.objectId(), "sourceGuid", plan.expected.sourceGuid(),
                "rows", McpBindingGridSnapshot.projection(nativeState)));
    }

    /**
     * The view call is made only for the checks it performs on the snapshot; the projection must
     * then fit within MAX_BYTES.
     */
    private static void budget(final Object nativeState) {
        McpBindingGridSnapshot.view(nativeState);
        if (McpDomainSupport.bytes(Map.of("source", McpBindingGridSnapshot.projection(nativeState))) > MAX_BYTES) {
            throw new McpBindingGridSnapshot.Budget();
        }
    }

    private static Map<String, Object> output(
            final String id, final String outcome, final String code, final Map<String, Object> receipt,
            final String diagnostic, final String before, final String after, final boolean verified,
            final List<Map<String, Object>> cells) {
        final LinkedHashMap<String, Object> m = new LinkedHashMap<>(McpWriteResults.out(
                id, outcome, code, receipt, diagnostic, before, after, verified));
        m.put("cells", cells);
        // Rendering is never verified here.
        m.put("renderVerified", false);
        // True only when the outcome is still ROLLED_BACK, which means the rollback readback above
        // passed.
        m.put("rollbackStateVerified", "ROLLED_BACK".equals(outcome));
        return Collections.unmodifiableMap(m);
    }

    /**
     * Checks run top to bottom and the first matching type wins; anything unlisted, such as
     * ArithmeticException, becomes READ_FAILED.
     */
    private static String code(final RuntimeException e) {
        return e instanceof Stale || e instanceof McpStoredAuthoringDomain.Stale ? "STALE_STATE"
                : e instanceof McpStoredAuthoringDomain.NoModel ? "NO_ACTIVE_MODEL"
                : e instanceof NoSuchElementException ? "NOT_FOUND"
                : e instanceof McpBindingGridSnapshot.Budget || e instanceof McpAuthoringProjection.BudgetExceeded ? "BUDGET_EXCEEDED"
                : e instanceof SecurityException || e instanceof CubismPermissionException ? "PERMISSION_DENIED"
                : e instanceof UnsupportedOperationException || e instanceof CubismEditorApiUnavailableException ? "UNAVAILABLE"
                : e instanceof IllegalArgumentException ? "INVALID_ARGUMENT" : "READ_FAILED";
    }
    private static float number(final Object value) {
        // Non-numbers, NaN and infinities are rejected before the value is narrowed to float.
        if (!(value instanceof final Number number) || !Double.isFinite(number.doubleValue())) {
            throw new IllegalArgumentException();
        }
        return finite(number.floatValue());
    }
    private static float finite(final float value) { return McpBindingGridSnapshot.zero(value); }

    /**
     * Compares the whole key set, so order does not matter but every name is required and nothing
     * else is allowed.
     */
    private static void fields(final Map<String, Object> args, final String... names) {
        if (!args.keySet().equals(Set.of(names))) throw new IllegalArgumentException();
    }

    private record Key(String session, String id) {}
    private record Operation(String fingerprint, Map<String, Object> output) {}
    /**
     * The session field ties the plan to the session that created it. created is a clock reading,
     * and bytes is the serialized size that counts toward the 16 MiB plan total.
     */
    private record Plan(String id, String session, McpAuthoringSnapshotStore.Entry expected,
                        List<Map<String, Object>> parameters, Map<String, Object> metadata,
                        List<McpBindingGridSnapshot.Axis> axes, long created, int bytes) {}

    /**
     * Reported as STALE_STATE by code().
     */
    private static final class Stale extends RuntimeException {}
}
