/*
 * Registers three MCP tools (a keyform write, a read-only preview and a result lookup) and applies
 * ordinary keyform edits to art meshes, warp deformers and rotation deformers of the active model.
 * Write and preview share prepare, which checks the request shape and budgets, ties each target to
 * a stored snapshot from the same session and binding, builds one plan per target, and verifies
 * that the live model still matches each plan's before-state. Write then reserves its key in the
 * shared operations map, runs the SDK transaction and stores the terminal output, so result and
 * replays can return it. Each key is a session and operation identity, and each entry carries a
 * SHA-256 fingerprint of the canonicalized request, so an identical repeat replays while a
 * different request under the same identity is refused.
 */
package dev.calnolix.plugin.mcp;

import dev.calnolix.sdk.cubism.CubismFacade;
import dev.calnolix.sdk.cubism.history.HistorySnapshot;
import dev.calnolix.sdk.cubism.id.DeformerId;
import dev.calnolix.sdk.cubism.model.ArtMeshAuthoringSnapshot;
import dev.calnolix.sdk.cubism.model.CubismModel;
import dev.calnolix.sdk.cubism.model.PartId;
import dev.calnolix.sdk.cubism.model.RotationAuthoringSnapshot;
import dev.calnolix.sdk.cubism.model.RotationDeformer;
import dev.calnolix.sdk.cubism.model.WarpAuthoringSnapshot;
import dev.calnolix.sdk.cubism.model.WarpDeformer;
import dev.calnolix.sdk.cubism.transaction.AuthoringTransactionOptions;
import dev.calnolix.sdk.cubism.transaction.AuthoringTransactionOutcome;
import dev.calnolix.sdk.cubism.transaction.AuthoringTransactionReceipt;
import dev.calnolix.sdk.json.Json;
import dev.calnolix.sdk.permission.CubismPermissionException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Supplier;

/** MCP writes through transaction ownership, full snapshot preflight and read-back verification. */
final class McpKeyformWriteDomain {
    static final String WRITE = "calnolix.authoring.keyforms.write";
    static final String PREVIEW = "calnolix.authoring.keyforms.preview";
    static final String RESULT = "calnolix.authoring.keyforms.result";
    /**
     * MAX_OPERATIONS caps the results retained across all sessions together, because the size
     * check in write counts the whole map; MAX_TARGETS caps the targets in one request.
     */
    static final int MAX_OPERATIONS = 256, MAX_TARGETS = 8;

    private final CubismFacade cubism;
    private final McpExecutionBridge execution;
    private final McpAuthoringSnapshotStore snapshots;
    /**
     * Supplies the live binding and model; it is called again in prepare and up to three times per
     * verify, so each read sees current host state rather than a cached one.
     */
    private final Supplier<McpStoredAuthoringDomain.Context> context;
    /**
     * Guarded by synchronizing on the map itself; only dropSession removes entries.
     */
    private final Map<OperationKey, Operation> operations = new HashMap<>();

    McpKeyformWriteDomain(CubismFacade cubism, McpExecutionBridge execution,
                          McpAuthoringSnapshotStore snapshots,
                          Supplier<McpStoredAuthoringDomain.Context> context) {
        this.cubism = Objects.requireNonNull(cubism);
        this.execution = Objects.requireNonNull(execution);
        this.snapshots = Objects.requireNonNull(snapshots);
        this.context = Objects.requireNonNull(context);
    }

    McpToolCatalog tools() {
        // The write and preview tools declare exact support for this same sorted list; the result
        // tool is registered without a version-support entry and with direct rather than UI-thread
        // affinity.
        var versions = ReviewedVersions.since("5.0.00").stream().sorted().toList();
        return McpToolCatalog.of(List.of(
            McpRegisteredTool.typed(
                McpKeyformWriteSchemas.definition(WRITE, false),
                McpOperationEffect.TRANSACTION_CONTROL, McpExecutionAffinity.UI_THREAD, false,
                McpVersionSupport.exact("cubism.editor-model.objects.write", versions,
                    List.of(McpVersionSupport.OperationSupport.available("ordinary_stored_batch",
                        McpOperationEffect.TRANSACTION_CONTROL, false,
                        McpVersionSupport.UndoVerification.RUNTIME_VERIFIED, versions,
                        "Own synchronous SDK authoring transaction, complete snapshot CAS and independent non-default ordinary forms only. ArtMesh positions, draw order or combined edits use their respective typed SDK batch writers. Runtime exact-host write/Undo admission remains authoritative; no real-host acceptance claim."))),
                execution, this::write),
            McpRegisteredTool.typed(
                McpKeyformPreviewSchemas.definition(), McpOperationEffect.READ,
                McpExecutionAffinity.UI_THREAD, false,
                McpVersionSupport.exact("cubism.editor-model.objects.read", versions,
                    List.of(McpVersionSupport.OperationSupport.available("ordinary_stored_preview",
                        McpOperationEffect.READ, false,
                        McpVersionSupport.UndoVerification.NOT_APPLICABLE, versions,
                        "Read-only shared request/CAS preflight and bounded expected-state diff; no write/Undo admission or quality acceptance."))),
                execution, this::preview),
            McpRegisteredTool.typed(
                McpKeyformWriteSchemas.definition(RESULT, true),
                McpOperationEffect.READ, McpExecutionAffinity.DIRECT,
                false, execution, this::result)));
    }

    /**
     * Order: closed-shape and identity checks, replay lookup, prepare outside the lock, capacity
     * check plus RUNNING reservation, transaction, outcome mapping, post-commit read-back, then
     * storing the terminal output and invalidating snapshots.
     */
    private Map<String, Object> write(Map<String, Object> args) {
        // Starts empty so the catch branch still has a value when the failure happens before the
        // identity is parsed.
        var operationId = "";
        OperationKey key = null;
        // Separates failures before the RUNNING entry exists, which report NOT_APPLIED with a
        // classified code, from failures after it, which report OUTCOME_UNKNOWN and are stored.
        boolean reserved = false;
        try {
            fields(args, "documentId", "modelId", "operationId", "targets");
            operationId = identity(args.get("operationId"), 128);
            var session = McpRequestRegistry.currentSessionId();
            key = new OperationKey(session, operationId);
            // canonical sorts map keys first, so reordered keys produce the same fingerprint,
            // while reordered targets or edits produce a different one.
            var fingerprint = digest(args);
            synchronized (operations) {
                var previous = operations.get(key);
                // A matching fingerprint returns whatever is stored, which may still be the
                // RUNNING placeholder; a mismatch answers OPERATION_ID_CONFLICT without touching
                // the stored entry.
                if (previous != null) return McpWriteResults.envelope(previous.fingerprint().equals(fingerprint)
                    ? previous.output() : output(operationId, "NOT_APPLIED", "OPERATION_ID_CONFLICT",
                    "Operation identity already belongs to another request", null,
                    null, List.of()));
            }
            // Preflight failures thrown here arrive in the catch with reserved still false, so
            // nothing is retained for them.
            var prepared = prepare(args, session);
            var current = prepared.context();
            var plans = prepared.targets();
            var plannedSummaries = prepared.summaries();
            var transactions = cubism.authoringTransactions();
            synchronized (operations) {
                // Only dropSession removes entries from operations, so once 256 results are held,
                // every new write is refused until a session closes. Replays of held operations
                // still answer above, because that check comes first.
                if (operations.size() >= MAX_OPERATIONS) return McpWriteResults.envelope(output(operationId,
                    "NOT_APPLIED", "RESULT_STORE_FULL", "Result retention is full; no operation was started. Results are retained until their session closes", null, null, List.of()));
                // The placeholder has ok false because RUNNING is not among the successful
                // outcomes, and result queries see it until finish replaces it.
                operations.put(key, new Operation(fingerprint, output(operationId,
                    "RUNNING", "RUNNING", "Host transaction has not returned", null, null, List.of())));
                reserved = true;
            }
            // Inside the transaction the before-state is checked again against the full binding,
            // every plan is applied, and the after-state is checked with a scope-only comparison.
            var result = transactions.execute(AuthoringTransactionOptions.of("MCP ordinary keyforms"), () -> {
                verify(current, plans, false, true);
                for (var target : plans) apply(current.model(), target.plan());
                verify(current, plans, true, false);
                return true;
            });
            // Any outcome not listed, including ones added to the SDK later, maps to NOT_APPLIED.
            var outcome = switch (result.outcome()) {
                case COMMITTED -> "APPLIED"; case NO_CHANGE -> "NO_CHANGE";
                case ROLLED_BACK -> "ROLLED_BACK"; case RECOVERY_FAILED -> "OUTCOME_UNKNOWN";
                default -> "NOT_APPLIED";
            };
            boolean verified = false;
            // A second read-back outside the transaction; if it fails, the outcome becomes
            // APPLIED_WITH_READBACK_WARNING, which output still counts as ok.
            if (result.successful()) try {
                verify(current, plans, true, false);
                verified = true;
            } catch (RuntimeException rediscovered) { outcome = "APPLIED_WITH_READBACK_WARNING"; }
            final boolean readbackVerified = verified;
            // The planned summaries were built with readbackVerified false, so each is copied with
            // the real flag.
            var summaries = plannedSummaries.stream().map(summary -> {
                var copy = new LinkedHashMap<String, Object>(summary);
                copy.put("readbackVerified", readbackVerified);
                return Collections.<String, Object>unmodifiableMap(copy);
            }).toList();
            // output returns an unmodifiable map, so it is copied here to allow diagnosticId to be
            // filled in.
            Map<String, Object> terminal = new LinkedHashMap<>(output(operationId, outcome,
                result.diagnosticId().isPresent() ? "TRANSACTION_DIAGNOSTIC" : "NONE",
                result.diagnosticId().isPresent() ? "See the SDK transaction diagnostic identity"
                    : "Use this receipt as historical operation evidence; rediscover before another write",
                result.outcome().name(), result.receipt().map(McpKeyformWriteDomain::receipt).orElse(null), summaries));
            terminal.put("diagnosticId", result.diagnosticId().orElse(null));
            finish(key, terminal);
            // After a commit or a failed recovery the host may differ from every stored snapshot,
            // so each target's snapshot is invalidated.
            if (result.successful() || result.outcome() == AuthoringTransactionOutcome.RECOVERY_FAILED)
                plans.forEach(target -> snapshots.invalidate(target.snapshot().snapshotId()));
            return McpWriteResults.envelope(terminal);
        } catch (RuntimeException failure) {
            // classify is used only before reservation; afterwards any exception means the
            // transaction's effect is unknown.
            var outcome = reserved ? "OUTCOME_UNKNOWN" : "NOT_APPLIED";
            var code = reserved ? "RESULT_UNKNOWN" : classify(failure);
            Map<String, Object> response = output(operationId, outcome, code,
                reserved ? "Transaction did not return authoritative outcome; inspect host history and geometry before any retry"
                    : "Preflight rejected; no transaction was started. Rediscover identity, capability and stored snapshots",
                null, null, List.of());
            if (reserved) finish(key, response);
            return McpWriteResults.envelope(response);
        }
    }

    /**
     * Runs the same validation and prepare as write but never reserves a key or opens a
     * transaction; each target row adds its snapshot identity and the plan's bounded diff.
     */
    private Map<String, Object> preview(Map<String, Object> args) {
        try {
            fields(args, "documentId", "modelId", "operationId", "targets");
            var operationId = identity(args.get("operationId"), 128);
            var session = McpRequestRegistry.currentSessionId();
            // A key already admitted by write in this session is refused with
            // OPERATION_ID_ALREADY_ADMITTED rather than previewed.
            requireUnusedOperation(session, operationId);
            var prepared = prepare(args, session);
            var targets = new ArrayList<Map<String, Object>>();
            for (var i = 0; i < prepared.targets().size(); i++) {
                var target = prepared.targets().get(i);
                var row = new LinkedHashMap<String, Object>(prepared.summaries().get(i));
                row.put("snapshotId", target.snapshot().snapshotId());
                row.putAll(McpKeyformPreview.summary(target.plan()));
                targets.add(Collections.unmodifiableMap(row));
            }
            // requestHash is computed exactly as write computes its fingerprint, so equal
            // arguments give equal hashes.
            Map<String, Object> output = Map.of("ok", true, "applied", false,
                "operationId", operationId, "requestHash", digest(args),
                "state", prepared.context().binding(), "requestedForms", prepared.forms(),
                "budgetedPoints", prepared.points(), "targets", List.copyOf(targets),
                "writeAdmission", "NOT_CHECKED", "reservedByPreview", false);
            // 245760 bytes is 240 KiB of UTF-8 JSON for the whole preview.
            if (Json.stringify(output).getBytes(StandardCharsets.UTF_8).length > 245760)
                throw new IllegalArgumentException("Preview budget");
            // Preview reserves nothing, so revalidate the shared state after building the bounded deltas.
            verify(prepared.context(), prepared.targets(), false, true);
            // Checked again because a write with this identity may have been admitted while the
            // preview was being built.
            requireUnusedOperation(session, operationId);
            return McpWriteResults.envelope(output);
        } catch (RuntimeException failure) {
            // AlreadyAdmitted is tested first because classify would report it, as an
            // IllegalStateException, as PREFLIGHT_FAILED.
            return McpWriteResults.envelope(Map.of("ok", false,
                "error", failure instanceof AlreadyAdmitted ? "OPERATION_ID_ALREADY_ADMITTED" : classify(failure)));
        }
    }

    /**
     * Throws AlreadyAdmitted when the session already holds any entry for this identity, whether
     * running or finished.
     */
    private void requireUnusedOperation(String session, String operationId) {
        synchronized (operations) {
            if (operations.containsKey(new OperationKey(session, operationId)))
                throw new AlreadyAdmitted();
        }
    }

    /**
     * Both history bindings must be valid identities of up to 4096 characters, and documentId and
     * modelId must equal the live binding, otherwise Stale.
     */
    private Prepared prepare(Map<String, Object> args, String session) {
        var current = context.get();
        identity(current.binding().get("historyDocumentBinding"), 4096);
        identity(current.binding().get("historyManagerBinding"), 4096);
        if (!identity(args.get("documentId"), 4096).equals(current.binding().get("documentId"))
            || !identity(args.get("modelId"), 4096).equals(current.binding().get("modelId")))
            throw new Stale();
        // Allows 1 to MAX_TARGETS targets; a missing or non-list value fails the same budget
        // check.
        if (!(args.get("targets") instanceof List<?> rawTargets)
            || rawTargets.isEmpty() || rawTargets.size() > MAX_TARGETS)
            throw new IllegalArgumentException("Target budget");
        // 786432 bytes is 768 KiB for the whole serialized request.
        if (Json.stringify(args).getBytes(StandardCharsets.UTF_8).length > 786432)
            throw new IllegalArgumentException("Request byte budget");
        var plans = new ArrayList<Target>();
        var seen = new HashSet<String>();
        var requestedForms = 0; var requestedPoints = 0;
        for (var rawTarget : rawTargets) {
            var target = fields(rawTarget, "kind", "objectId", "snapshotId", "edits");
            var kind = identity(target.get("kind"), 32);
            var objectId = identity(target.get("objectId"), 4096);
            // Every kind other than art_mesh shares the deformer prefix, so a warp and a rotation
            // target with the same objectId count as duplicates.
            if (!seen.add((kind.equals("art_mesh") ? "mesh:" : "deformer:") + objectId))
                throw new IllegalArgumentException("Duplicate object target");
            // Snapshots are looked up within the caller's session, and each one must match the
            // target's kind and object and the live binding exactly.
            var snapshot = snapshots.get(identity(target.get("snapshotId"), 128), session);
            if (!snapshot.kind().equals(kind) || !snapshot.objectId().equals(objectId)
                || !snapshot.binding().equals(current.binding())) throw new Stale();
            identity(snapshot.sourceGuid(), 4096);
            var plan = McpKeyformWritePlan.prepare(snapshot.nativeSnapshot(), target.get("edits"));
            if (plan instanceof McpKeyformWritePlan.Mesh mesh) {
                // A mesh counts its largest edit list as forms; for example 3 values, 5 position
                // edits and 2 draw orders count as 5 forms, while points sum the positions of
                // every edit.
                requestedForms += Math.max(mesh.values().size(), Math.max(mesh.edits().size(), mesh.drawOrders().size()));
                requestedPoints += mesh.edits().stream()
                    .mapToInt(editEntry -> editEntry.positions().size()).sum();
            }
            else if (plan instanceof McpKeyformWritePlan.Warp warp) {
                requestedForms += warp.edits().size();
                requestedPoints += warp.edits().stream()
                    .mapToInt(editEntry -> editEntry.controlPoints().size()).sum();
            } else if (plan instanceof McpKeyformWritePlan.Rotation rotation)
                requestedForms += rotation.edits().size();
            // Totals accumulate across targets, so the check fails on the first target that pushes
            // past 64 forms or 16384 points.
            if (requestedForms > 64 || requestedPoints > 16384)
                throw new IllegalArgumentException("Aggregate write budget");
            plans.add(new Target(snapshot, plan));
        }
        // Before-state check with full binding equality, done once every plan is built.
        verify(current, plans, false, true);
        var plannedSummaries = summaries(plans, false);
        // 96 KiB cap on the planned summaries, which write later returns in its output.
        if (Json.stringify(plannedSummaries).getBytes(StandardCharsets.UTF_8).length > 96 * 1024)
            throw new IllegalArgumentException("Result summary byte budget");
        return new Prepared(current, List.copyOf(plans), plannedSummaries,
            requestedForms, requestedPoints);
    }

    /**
     * Only the caller's session is searched, so results held by other sessions are never returned;
     * any malformed query returns INVALID_ARGUMENT with an empty operationId.
     */
    private Map<String, Object> result(Map<String, Object> args) {
        try {
            fields(args, "operationId");
            var operationId = identity(args.get("operationId"), 128);
            synchronized (operations) {
                var operation = operations.get(new OperationKey(
                    McpRequestRegistry.currentSessionId(), operationId));
                return McpWriteResults.envelope(operation == null
                    ? output(operationId, "OUTCOME_UNKNOWN", "NOT_FOUND",
                        "No retained result in this session/server; absence does not prove the host was unchanged",
                        null, null, List.of()) : operation.output());
            }
        } catch (RuntimeException failure) {
            return McpWriteResults.envelope(output("", "NOT_APPLIED", "INVALID_ARGUMENT",
                "Invalid result query", null, null, List.of()));
        }
    }

    /**
     * This assumes the key was reserved earlier; a key that dropSession removed meanwhile stays
     * gone. Keeping the original fingerprint lets later replays of the same request still match.
     */
    private void finish(OperationKey key, Map<String, Object> output) {
        synchronized (operations) {
            operations.computeIfPresent(key, (k, before) -> new Operation(before.fingerprint(),
                Collections.unmodifiableMap(new LinkedHashMap<>(output))));
        }
    }

    /**
     * Removes every result held by the session and frees its share of MAX_OPERATIONS; a write
     * still running for that session then has nothing for finish to update.
     */
    void dropSession(String session) {
        synchronized (operations) {
            operations.keySet().removeIf(key -> key.session().equals(session));
        }
    }

    /**
     * after selects whether each target must equal the plan's after or before snapshot;
     * compareSelection selects full binding equality instead of sameScope. The binding is read
     * before and after the targets so that changes during the reads are detected.
     */
    private void verify(McpStoredAuthoringDomain.Context initial,
                        List<Target> plans, boolean after, boolean compareSelection) {
        var now = context.get();
        if (compareSelection ? !initial.binding().equals(now.binding())
            : !McpDomainSupport.sameScope(initial.binding(), now.binding())) throw new Stale();
        for (var target : plans) {
            var snapshot = target.snapshot();
            Object actual; Optional<String> parentPart; Optional<String> parentDeformer;
            if (target.plan() instanceof McpKeyformWritePlan.Mesh mesh) {
                // Meshes are found by the plan's before identity, deformers by the stored
                // snapshot's objectId.
                var drawable = now.model().drawables().find(mesh.before().artMeshId());
                actual = drawable.authoringSnapshot();
                parentPart = drawable.parentPartId().map(PartId::value);
                parentDeformer = drawable.parentDeformerId().map(DeformerId::value);
            } else {
                var deformer = now.model().deformers().find(new DeformerId(snapshot.objectId()));
                // A deformer whose live type differs from the plan's kind is treated as stale.
                if (target.plan() instanceof McpKeyformWritePlan.Warp && deformer instanceof WarpDeformer warp)
                    actual = warp.authoringSnapshot();
                else if (target.plan() instanceof McpKeyformWritePlan.Rotation && deformer instanceof RotationDeformer rotation)
                    actual = rotation.authoringSnapshot();
                else throw new Stale();
                parentPart = deformer.parentPartId().map(PartId::value);
                parentDeformer = deformer.parentDeformerId().map(DeformerId::value);
            }
            if (!Objects.equals(after ? target.plan().after() : target.plan().before(), actual)) throw new Stale();
            // The stored snapshot must carry a parent_space row, and its parentPartId and
            // parentDeformerId must equal the live parents, with an absent live parent compared as
            // null.
            var parent = snapshot.rows().stream().filter(row -> "parent_space".equals(row.get("kind")))
                .findFirst().orElseThrow(Stale::new);
            if (!Objects.equals(parent.get("parentPartId"), parentPart.orElse(null))
                || !Objects.equals(parent.get("parentDeformerId"), parentDeformer.orElse(null)))
                throw new Stale();
        }
        var end = context.get();
        // The binding must not change while the targets are being read.
        if (!now.binding().equals(end.binding())) throw new Stale();
        if (compareSelection ? !initial.binding().equals(end.binding())
            : !McpDomainSupport.sameScope(initial.binding(), end.binding())) throw new Stale();
    }

    /**
     * Plans whose before and after are equal are skipped. For meshes, values take precedence and
     * the other lists are ignored; otherwise an empty edit list writes draw orders only, an empty
     * draw-order list writes positions only, and both lists present use the combined setter.
     */
    private static void apply(CubismModel model, McpKeyformWritePlan.Plan plan) {
        if (plan.before().equals(plan.after())) return;
        if (plan instanceof McpKeyformWritePlan.Mesh mesh) {
            var drawable = model.drawables().find(mesh.before().artMeshId());
            if (!mesh.values().isEmpty()) drawable.setOrdinaryKeyformValues(mesh.before(), mesh.values());
            else if (mesh.edits().isEmpty()) drawable.setOrdinaryKeyformDrawOrders(mesh.before(), mesh.drawOrders());
            else if (mesh.drawOrders().isEmpty()) drawable.setOrdinaryKeyformPositions(mesh.before(), mesh.edits());
            else drawable.setOrdinaryKeyforms(mesh.before(), mesh.edits(), mesh.drawOrders());
        } else if (plan instanceof McpKeyformWritePlan.Warp warp)
            ((WarpDeformer) model.deformers().find(warp.before().deformerId()))
                .setOrdinaryKeyformPositions(warp.before(), warp.edits());
        else if (plan instanceof McpKeyformWritePlan.Rotation rotation)
            ((RotationDeformer) model.deformers().find(rotation.before().deformerId()))
                .setOrdinaryKeyformForms(rotation.before(), rotation.edits());
    }

    /**
     * Map.of rejects nulls, so sourceGuid must be present; prepare has already checked it as an
     * identity.
     */
    private static List<Map<String, Object>> summaries(List<Target> targets, boolean readbackVerified) {
        return targets.stream().map(target -> Map.<String, Object>of(
            "kind", target.snapshot().kind(), "objectId", target.snapshot().objectId(),
            "sourceGuid", target.snapshot().sourceGuid(),
            "beforeHash", snapshotHash(target.plan().before()),
            "expectedAfterHash", snapshotHash(target.plan().after()),
            "readbackVerified", readbackVerified)).toList();
    }

    /**
     * The hash covers kind, object identity, source GUID and the projected rows, so a change to
     * any one of them changes it.
     */
    private static String snapshotHash(Object snapshot) {
        if (snapshot instanceof ArtMeshAuthoringSnapshot mesh)
            return digest(Map.of("kind", "art_mesh", "objectId", mesh.artMeshId().value(),
                "sourceGuid", mesh.sourceGuid(), "rows", McpAuthoringProjection.mesh(mesh)));
        if (snapshot instanceof WarpAuthoringSnapshot warp)
            return digest(Map.of("kind", "warp_deformer", "objectId", warp.deformerId().value(),
                "sourceGuid", warp.sourceGuid(), "rows", McpAuthoringProjection.warp(warp)));
        if (snapshot instanceof RotationAuthoringSnapshot rotation)
            return digest(Map.of("kind", "rotation_deformer", "objectId", rotation.deformerId().value(),
                "sourceGuid", rotation.sourceGuid(), "rows", McpAuthoringProjection.rotation(rotation)));
        throw new IllegalArgumentException("Unsupported snapshot");
    }

    /**
     * Uses LinkedHashMap because historyEntryId may be null, which Map.of would reject.
     */
    private static Map<String, Object> receipt(AuthoringTransactionReceipt receipt) {
        var value = new LinkedHashMap<String, Object>();
        value.put("transactionId", receipt.transactionId());
        value.put("label", receipt.label());
        value.put("historyEntryId", receipt.historyEntryId().orElse(null));
        value.put("historyBefore", history(receipt.historyBefore()));
        value.put("historyAfter", history(receipt.historyAfter()));
        return Collections.unmodifiableMap(value);
    }

    /**
     * Map.of rejects nulls, so each of these history fields must be non-null.
     */
    private static Map<String, Object> history(HistorySnapshot history) {
        return Map.of("availability", history.availability().name(), "generation", history.generation(),
            "revision", history.revision(), "position", history.position(),
            "documentBindingId", history.documentBindingId(), "managerBindingId", history.managerBindingId());
    }

    /**
     * ok is true only for APPLIED, NO_CHANGE and APPLIED_WITH_READBACK_WARNING; diagnosticId
     * starts null and write fills it in afterwards.
     */
    private static Map<String, Object> output(String operationId, String outcome, String code,
                                              String message, String transactionOutcome,
                                              Map<String, Object> receipt, List<Map<String, Object>> targets) {
        var value = new LinkedHashMap<String, Object>();
        value.put("ok", Set.of("APPLIED", "NO_CHANGE", "APPLIED_WITH_READBACK_WARNING").contains(outcome));
        value.put("operationId", operationId); value.put("outcome", outcome);
        value.put("code", code); value.put("message", message); value.put("diagnosticId", null);
        value.put("transactionOutcome", transactionOutcome); value.put("receipt", receipt);
        value.put("targets", targets); return Collections.unmodifiableMap(value);
    }

    /**
     * Order matters: both Stale types are IllegalStateException subclasses, and anything
     * unmatched, such as a ClassCastException, becomes PREFLIGHT_FAILED.
     */
    private static String classify(RuntimeException failure) {
        if (failure instanceof Stale || failure instanceof McpStoredAuthoringDomain.Stale) return "STALE_STATE";
        if (failure instanceof McpStoredAuthoringDomain.NoModel) return "NO_ACTIVE_MODEL";
        if (failure instanceof NoSuchElementException) return "NOT_FOUND";
        if (failure instanceof SecurityException
            || failure instanceof CubismPermissionException) return "PERMISSION_DENIED";
        if (failure instanceof UnsupportedOperationException) return "UNAVAILABLE";
        if (failure instanceof IllegalArgumentException) return "INVALID_ARGUMENT";
        return "PREFLIGHT_FAILED";
    }

    /**
     * The key set must equal the names exactly, so one extra or one missing key is rejected; the
     * returned copy keeps the map's own iteration order.
     */
    private static Map<String, Object> fields(Object candidate, String... names) {
        if (candidate instanceof Map<?, ?> map && map.keySet().equals(Set.of(names))) {
            var result = new LinkedHashMap<String, Object>();
            map.forEach((key, value) -> result.put((String) key, value));
            return result;
        }
        throw new IllegalArgumentException("Closed request required");
    }

    /**
     * Accepts a non-blank string of at most max UTF-16 characters with no ISO control characters.
     */
    private static String identity(Object candidate, int max) {
        if (candidate instanceof String value && !value.isBlank() && value.length() <= max
            && value.chars().noneMatch(Character::isISOControl)) return value;
        throw new IllegalArgumentException("Invalid identity");
    }

    /**
     * Recursively sorts map keys with TreeMap and keeps lists in order; a non-String key throws
     * ClassCastException.
     */
    private static Object canonical(Object value) {
        if (value instanceof Map<?, ?> map) {
            var sorted = new TreeMap<String, Object>();
            map.forEach((key, nested) -> sorted.put((String) key, canonical(nested)));
            return sorted;
        }
        if (value instanceof List<?> list) return list.stream().map(McpKeyformWriteDomain::canonical).toList();
        return value;
    }

    /**
     * Wrapping in a value map lets lists and scalars serialize the same way as maps; the result is
     * 64 lowercase hex characters.
     */
    private static String digest(Object value) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(
                Json.stringify(Map.of("value", canonical(value))).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException failure) { throw new IllegalStateException(failure); }
    }

    private record Target(McpAuthoringSnapshotStore.Entry snapshot, McpKeyformWritePlan.Plan plan) {}
    private record Prepared(McpStoredAuthoringDomain.Context context, List<Target> targets,
                            List<Map<String, Object>> summaries, int forms, int points) {}
    /**
     * Kept separate from McpStoredAuthoringDomain.Stale, but classify maps both to STALE_STATE.
     */
    private static final class Stale extends IllegalStateException {}
    private static final class AlreadyAdmitted extends IllegalStateException {}
    private record OperationKey(String session, String operationId) {}
    private record Operation(String fingerprint, Map<String, Object> output) {}
}
