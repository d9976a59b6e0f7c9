/*
 * Exposes one read-only tool. The tool takes two stored authoring snapshots and caller-supplied
 * key, matrix and point mappings, and turns them into a ready-made request for the separate
 * keyform write tool, without writing anything. The handler checks the request size and identities
 * and confirms that the request names the document and model bound in the current context. It then
 * loads both snapshots for the current session, parses the mappings and delegates the geometry to
 * McpRigTransferPlan.plan. Both snapshots are verified before planning and again after the result
 * is built. Runtime failures are folded into one error envelope that carries a code.
 */
package dev.calnolix.plugin.mcp;

import dev.calnolix.sdk.permission.CubismPermissionException;
import lombok.val;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.function.Supplier;

final class McpRigTransferDomain {
    static final String PLAN = "calnolix.rig.transfer_geometry.plan";

    private final McpAuthoringSnapshotStore snapshots;
    private final McpExecutionBridge execution;
    /**
     * Read once per request as the initial context, and also handed as the supplier itself to each
     * verification rather than only the value read at the start.
     */
    private final Supplier<McpStoredAuthoringDomain.Context> context;

    McpRigTransferDomain(McpAuthoringSnapshotStore snapshots, McpExecutionBridge execution,
                         Supplier<McpStoredAuthoringDomain.Context> context) {
        this.snapshots = Objects.requireNonNull(snapshots);
        this.execution = Objects.requireNonNull(execution);
        this.context = Objects.requireNonNull(context);
    }

    /**
     * Builds a catalog with a single tool that is declared READ, runs on the UI thread and is tied
     * to an exact list of reviewed editor versions; its handler is plan.
     */
    McpToolCatalog tools() {
        List<String> versions = ReviewedVersions.since("5.0.00").stream().sorted().toList();
        return McpToolCatalog.of(List.of(McpRegisteredTool.typed(McpRigTransferSchemas.definition(),
                McpOperationEffect.READ, McpExecutionAffinity.UI_THREAD, false,
                McpVersionSupport.exact("cubism.editor-model.objects.read", versions, List.of(
                        // Read-only plan; the native write and its Undo admission are a separate operation.
                        McpVersionSupport.OperationSupport.available("explicit_stored_geometry_transfer_plan",
                                McpOperationEffect.READ, false,
                                McpVersionSupport.UndoVerification.NOT_APPLICABLE, versions,
                                "Explicit stored key/point correspondence plan; native write/Undo admission remains separate, no complete rig-copy or visual acceptance claim."))),
                execution, this::plan)));
    }

    private Map<String, Object> plan(Map<String, Object> args) {
        try {
            // Size is measured on the raw arguments before anything is parsed, and an oversized
            // request is reported as BUDGET_EXCEEDED.
            if (McpDomainSupport.bytes(args) > McpRigTransferPlan.Budget.MAX_REQUEST_BYTES) {
                throw new McpRigTransferPlan.Budget();
            }
            // Each of the three identity strings passes McpKeyformContinuity.identity; a value
            // that is not a string fails the cast and ends in the catch below.
            for (String field : List.of("documentId", "modelId", "operationId")) {
                McpKeyformContinuity.identity((String) args.get(field));
            }
            // Reject a request for another document or model before the snapshots are read.
            val initial = context.get();
            if (!Objects.equals(args.get("documentId"), initial.binding().get("documentId"))
                    || !Objects.equals(args.get("modelId"), initial.binding().get("modelId"))) {
                throw new McpStoredSnapshotVerification.Stale();
            }
            // Both references must name a stored snapshot of the requested kind; entry applies the
            // checks to each one.
            val source = entry(args.get("source"), args.get("kind"), initial);
            val target = entry(args.get("target"), args.get("kind"), initial);
            // A transfer onto itself is refused: the two sides must differ in both object id and
            // source guid, otherwise the result is INVALID_ARGUMENT.
            if (source.objectId().equals(target.objectId()) || source.sourceGuid().equals(target.sourceGuid())) {
                throw new IllegalArgumentException();
            }
            var axes = new ArrayList<McpRigTransferPlan.Axis>();
            // Each axis entry becomes one Axis of key pairs. Every key value goes through key, so
            // it must be a number that a float represents exactly, and Axis rejects fewer than two
            // or more than 65 keys.
            for (Object raw : (List<?>) args.get("axes")) {
                val map = (Map<?, ?>) raw;
                var keys = new ArrayList<McpRigTransferPlan.Key>();
                for (Object value : (List<?>) map.get("keys")) {
                    val key = (Map<?, ?>) value;
                    keys.add(new McpRigTransferPlan.Key(key(key.get("sourceValue")), key(key.get("targetValue"))));
                }
                axes.add(new McpRigTransferPlan.Axis((String) map.get("sourceParameterGuid"),
                        (String) map.get("targetParameterGuid"), keys));
            }
            // The four coefficients form the 2x2 matrix applied to point and origin offsets;
            // number rejects non-numeric or non-finite entries, and Transform rejects a singular
            // matrix.
            val matrix = (Map<?, ?>) args.get("deltaTransform");
            val transform = new McpRigTransferPlan.Transform(number(matrix.get("xx")), number(matrix.get("xy")),
                    number(matrix.get("yx")), number(matrix.get("yy")));
            // Omitting the indices yields an empty list, which plan requires for rotation
            // snapshots and rejects for point-based ones.
            var pointMap = new ArrayList<Integer>();
            if (args.containsKey("sourcePointIndices")) {
                for (Object p : (List<?>) args.get("sourcePointIndices")) {
                    // Parsing through BigDecimal accepts 3 or 3.0 as index 3, while 2.5 or a value
                    // beyond int range throws ArithmeticException, reported as INVALID_ARGUMENT.
                    pointMap.add(new BigDecimal(p.toString()).intValueExact());
                }
            }
            // An absent gain stays null; plan requires a gain for rotation snapshots and forbids
            // one otherwise.
            val angleGain = args.containsKey("angleGain") ? number(args.get("angleGain")) : null;
            // The first verification happens before any geometry is computed from the snapshots.
            verify(source, target, initial);
            val plan = McpRigTransferPlan.plan(source.nativeSnapshot(), target.nativeSnapshot(), axes,
                    transform, pointMap, angleGain);
            // The plan is handed back as a request for the separate keyform write tool.
            val request = Map.of("documentId", args.get("documentId"), "modelId", args.get("modelId"),
                    "operationId", args.get("operationId"),
                    "targets", List.of(Map.of("kind", target.kind(), "objectId", target.objectId(),
                            "snapshotId", target.snapshotId(), "edits", plan.edits())));
            // The output states that nothing was applied, no operation id was reserved and write
            // admission was not checked, so the caller still has to submit writeRequest through
            // the write tool.
            val output = new LinkedHashMap<String, Object>();
            output.put("ok", true);
            output.put("applied", false);
            output.put("state", initial.binding());
            output.put("writeTool", "calnolix.authoring.keyforms.write");
            output.put("writeRequest", request);
            output.put("operationIdReserved", false);
            output.put("writeAdmission", "NOT_CHECKED");
            output.put("sourceReadScope", "VERIFIED_AT_PLAN_ONLY");
            output.put("source", reference(source, plan.sourceDefaultFormGuid()));
            output.put("target", reference(target, plan.targetDefaultFormGuid()));
            output.put("statistics", Map.of("sourceCells", plan.sourceCells(), "targetCells", plan.targetCells(),
                    "plannedForms", plan.edits().size(), "plannedPoints", plan.plannedPoints()));
            output.put("limitations", List.of(
                    "EXPLICIT_MAPPING_NOT_ANATOMICAL_INFERENCE",
                    "REPLACES_TARGET_NONDEFAULT_GEOMETRY",
                    "TARGET_DEFAULT_SOURCE_TOPOLOGY_BINDINGS_PRESERVED",
                    "NO_DRAW_ORDER_OPACITY_OR_BINDING_TRANSFER",
                    "ROTATION_COMPONENT_DELTAS_NOT_COMPOSITION",
                    "SOURCE_VERIFIED_AT_PLAN_NOT_GUARDED_BY_TARGET_WRITE",
                    "NO_PARENT_OR_COORDINATE_SPACE_CONVERSION",
                    "NO_GEOMETRY_OR_VISUAL_ACCEPTANCE",
                    "SEPARATE_PREVIEW_WRITE_CAS_AND_AUTHORIZATION_REQUIRED"));
            // The result size can only be checked once the full output exists, since the edits are
            // known only after planning.
            if (McpDomainSupport.bytes(output) > McpRigTransferPlan.Budget.MAX_RESULT_BYTES) {
                throw new McpRigTransferPlan.Budget();
            }
            // The second verification runs after all work is done: if either snapshot no longer
            // passes, the finished plan is discarded and an error envelope is returned instead.
            verify(source, target, initial);
            return McpWriteResults.envelope(output);
        } catch (RuntimeException expected) {
            // Exceptions are matched in this order, and any type not listed, such as a failed
            // cast, becomes READ_FAILED; the message text is the same for every code.
            val code = expected instanceof McpStoredSnapshotVerification.Stale
                    || expected instanceof McpStoredAuthoringDomain.Stale ? "STALE_STATE"
                    : expected instanceof McpStoredAuthoringDomain.NoModel ? "NO_ACTIVE_MODEL"
                    : expected instanceof NoSuchElementException ? "NOT_FOUND"
                    : expected instanceof McpRigTransferPlan.Budget
                    || expected instanceof McpBindingGridSnapshot.Budget ? "BUDGET_EXCEEDED"
                    : expected instanceof SecurityException || expected instanceof CubismPermissionException
                    ? "PERMISSION_DENIED"
                    : expected instanceof UnsupportedOperationException ? "UNAVAILABLE"
                    : expected instanceof IllegalArgumentException || expected instanceof ArithmeticException
                    ? "INVALID_ARGUMENT" : "READ_FAILED";
            return McpWriteResults.envelope(Map.of("ok", false, "error",
                    Map.of("code", code, "message",
                            "Geometry transfer plan rejected. Rediscover both stored snapshots and explicit mappings; no write performed.")));
        }
    }

    /**
     * Looks up one snapshot reference by its snapshotId within the current request session. It
     * throws Stale unless the stored kind, object id and binding match the request and the initial
     * context. The stored object id and source guid must also pass the identity check.
     */
    private McpAuthoringSnapshotStore.Entry entry(Object ref, Object kind, McpStoredAuthoringDomain.Context initial) {
        val map = (Map<?, ?>) ref;
        val entry = snapshots.get((String) map.get("snapshotId"), McpRequestRegistry.currentSessionId());
        if (!Objects.equals(entry.kind(), kind)
                || !Objects.equals(entry.objectId(), map.get("objectId"))
                || !entry.binding().equals(initial.binding())) {
            throw new McpStoredSnapshotVerification.Stale();
        }
        McpKeyformContinuity.identity(entry.objectId());
        McpKeyformContinuity.identity(entry.sourceGuid());
        return entry;
    }

    /**
     * Verifies source and then target; either failure propagates and aborts the request.
     */
    private void verify(McpAuthoringSnapshotStore.Entry source, McpAuthoringSnapshotStore.Entry target,
                        McpStoredAuthoringDomain.Context initial) {
        McpStoredSnapshotVerification.verify(source, initial, context);
        McpStoredSnapshotVerification.verify(target, initial, context);
    }

    /**
     * Echoes the snapshot identity plus the default form guid that plan found for that side.
     */
    private static Map<String, Object> reference(McpAuthoringSnapshotStore.Entry entry, String form) {
        return Map.of("objectId", entry.objectId(), "snapshotId", entry.snapshotId(),
                "sourceGuid", entry.sourceGuid(), "defaultFormGuid", form);
    }

    /**
     * Narrows a key value to float and rejects it unless the float's decimal form equals the
     * supplied number; compareTo ignores scale, so 1 and 1.0 both pass. For example, 0.5 passes,
     * while 0.123456789 becomes 0.12345679f and is rejected.
     */
    private static float key(Object raw) {
        val value = (float) number(raw);
        if (!Float.isFinite(value) || new BigDecimal(raw.toString())
                .compareTo(new BigDecimal(Float.toString(value))) != 0) {
            throw new IllegalArgumentException();
        }
        return value;
    }

    /**
     * Only Number instances with a finite double value pass, so numeric strings are rejected.
     */
    private static double number(Object raw) {
        if (raw instanceof Number n && Double.isFinite(n.doubleValue())) return n.doubleValue();
        throw new IllegalArgumentException();
    }
}
