/*
 * Exposes one read-only tool that turns landmark displacements on a stored ArtMesh snapshot into a
 * ready keyform write request without performing the write. plan checks the argument map field by
 * field and matches the document, model, snapshot and object identity against the live editor
 * context. It then hands the arithmetic to McpMeshRigPlan and checks the live state again before
 * and after building the request. Every runtime failure is caught and mapped to an error code in
 * the same envelope, and the context supplier is queried repeatedly so that a model change during
 * planning is detected.
 */
package dev.calnolix.plugin.mcp;

import dev.calnolix.sdk.cubism.id.ArtMeshId;
import dev.calnolix.sdk.cubism.model.ArtMeshAuthoringSnapshot;
import dev.calnolix.sdk.cubism.model.Drawable;
import dev.calnolix.sdk.json.Json;
import dev.calnolix.sdk.permission.CubismPermissionException;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

final class McpMeshRigDomain {
    static final String PLAN = "calnolix.rig.mesh.plan";
    private final McpAuthoringSnapshotStore snapshots;
    private final McpExecutionBridge execution;
    private final Supplier<McpStoredAuthoringDomain.Context> context;
    /**
     * All three collaborators are required, so a null fails at construction rather than on the
     * first call.
     */
    McpMeshRigDomain(McpAuthoringSnapshotStore snapshots, McpExecutionBridge execution, Supplier<McpStoredAuthoringDomain.Context> context) {
        this.snapshots = Objects.requireNonNull(snapshots); this.execution = Objects.requireNonNull(execution); this.context = Objects.requireNonNull(context);
    }

    /**
     * Registers the planner as a READ tool with UI-thread affinity, supported for the reviewed
     * versions from 5.0.00 onward, listed in sorted order.
     */
    McpToolCatalog tools() {
        List<String> versions = ReviewedVersions.since("5.0.00").stream().sorted().toList();
        return McpToolCatalog.of(List.of(McpRegisteredTool.typed(McpMeshRigSchemas.definition(), McpOperationEffect.READ,
                McpExecutionAffinity.UI_THREAD, false, McpVersionSupport.exact("cubism.editor-model.objects.read", versions,
                List.of(McpVersionSupport.OperationSupport.available("landmark_mesh_plan", McpOperationEffect.READ, false,
                        McpVersionSupport.UndoVerification.NOT_APPLICABLE, versions,
                        "Read-only landmark displacement field planning on a complete one to three axis stored ArtMesh grid; no anatomical or visual acceptance."))),
                execution, this::plan)));
    }

    private Map<String, Object> plan(Map<String, Object> args) {
        try {
            // The arguments must hold all seven required keys, and cornerCorrections is the only
            // optional key. A missing or extra key gives INVALID_ARGUMENT.
            Set<String> required = Set.of("documentId", "modelId", "objectId", "snapshotId", "operationId", "axes", "policy");
            HashSet<String> allowed = new HashSet<>(required); allowed.add("cornerCorrections");
            if (!args.keySet().containsAll(required) || !allowed.containsAll(args.keySet())) throw new IllegalArgumentException();
            // The return values are discarded; these calls matter only for any exception they
            // raise, and the fields are read from args again below.
            for (String field : List.of("documentId", "modelId", "objectId", "snapshotId", "operationId")) McpDomainSupport.text(args.get(field), 4096);
            if (!"REPLACE_POSITIONS_FROM_DEFAULT".equals(args.get("policy"))) throw new IllegalArgumentException();
            McpStoredAuthoringDomain.Context initial = context.get();
            // The IDs must equal the live binding's IDs. A mismatch is reported as STALE_STATE,
            // not INVALID_ARGUMENT.
            if (!args.get("documentId").equals(initial.binding().get("documentId")) || !args.get("modelId").equals(initial.binding().get("modelId"))) throw new Stale();
            // The lookup is keyed by the current request session as well as the snapshot ID.
            McpAuthoringSnapshotStore.Entry snapshot = snapshots.get(McpDomainSupport.text(args.get("snapshotId"), 4096), McpRequestRegistry.currentSessionId());
            // Only art_mesh entries holding an ArtMeshAuthoringSnapshot qualify, and anything else
            // maps to UNAVAILABLE. The pattern binds mesh for the planning step.
            if (!"art_mesh".equals(snapshot.kind()) || !(snapshot.nativeSnapshot() instanceof ArtMeshAuthoringSnapshot mesh)) throw new UnsupportedOperationException();
            // Ties the snapshot, the request and the native snapshot together: the same binding,
            // the requested objectId, and an ArtMesh ID and source GUID that match the entry.
            if (!snapshot.binding().equals(initial.binding()) || !snapshot.objectId().equals(args.get("objectId")) || !mesh.artMeshId().value().equals(snapshot.objectId()) || !mesh.sourceGuid().equals(snapshot.sourceGuid())) throw new Stale();
            // The first check rejects any drift of the live model since the snapshot was taken,
            // before any planning work is done.
            verify(snapshot, initial);
            // Corrections are parsed before axes, so when both are malformed the error comes from
            // the corner parser. Both paths end in INVALID_ARGUMENT.
            List<McpLandmarkRigPlan.Corner> corrections = corners(args.getOrDefault("cornerCorrections", List.of()));
            List<Map<String, Object>> edits = McpMeshRigPlan.edits(mesh, axes(args.get("axes")), corrections);
            // The request targets the single snapshot mesh and reuses the caller's document, model
            // and operation IDs, so it can be sent to the keyform write tool unchanged.
            Map<String, Object> request = Map.of("documentId", args.get("documentId"), "modelId", args.get("modelId"),
                    "operationId", args.get("operationId"), "targets", List.of(Map.of("kind", "art_mesh",
                            "objectId", snapshot.objectId(), "snapshotId", snapshot.snapshotId(), "edits", edits)));
            Map<String, Object> output = Map.of("ok", true, "applied", false, "policy", args.get("policy"),
                    "cornerCorrectionCount", corrections.size(), "writeTool", "calnolix.authoring.keyforms.write",
                    "writeRequest", request, "limitations", List.of("NATIVE_STORED_COORDINATES_ONLY",
                            "REPLACES_EXISTING_TARGET_POSITIONS", "PAIR_TRIPLE_CORRECTIONS_REQUIRE_EXPLICIT_LANDMARKS",
                            "STORED_KEY_PLAN_NOT_EVALUATED_INTERPOLATION", "NO_ANATOMICAL_INFERENCE_OR_VISUAL_ACCEPTANCE",
                            "WRITE_REQUIRES_FRESH_CAS_AND_SEPARATE_AUTHORIZATION"));
            // Fails with BUDGET_EXCEEDED when the UTF-8 JSON of the output exceeds 245760 bytes
            // (240 KiB).
            if (Json.stringify(output).getBytes(StandardCharsets.UTF_8).length > 245_760) throw new BudgetExceeded();
            // Checks again after planning, so the returned request was computed against live state
            // that did not change during the computation.
            verify(snapshot, initial);
            return McpWriteResults.envelope(output);
        } catch (RuntimeException failure) {
            // The tests run in order and the first match wins. Any runtime failure not listed,
            // such as ArithmeticException, becomes READ_FAILED.
            String code = failure instanceof BudgetExceeded ? "BUDGET_EXCEEDED" : failure instanceof Stale || failure instanceof McpStoredAuthoringDomain.Stale ? "STALE_STATE" : failure instanceof McpStoredAuthoringDomain.NoModel ? "NO_ACTIVE_MODEL" : failure instanceof NoSuchElementException ? "NOT_FOUND" : failure instanceof SecurityException || failure instanceof CubismPermissionException ? "PERMISSION_DENIED" : failure instanceof UnsupportedOperationException ? "UNAVAILABLE" : failure instanceof IllegalArgumentException ? "INVALID_ARGUMENT" : "READ_FAILED";
            // The message is identical for every failure; only code tells them apart.
            return McpWriteResults.envelope(Map.of("ok", false, "error", Map.of("code", code, "message", "ArtMesh plan rejected; rediscover identity, supported scope and snapshots. No write performed")));
        }
    }
    /**
     * Compares the bindings, then compares the live drawable's native authoring snapshot with
     * equals, then checks its parent part and deformer against the snapshot's parent_space row,
     * which must exist. The final re-read of the context catches a binding change made while these
     * checks ran.
     */
    private void verify(McpAuthoringSnapshotStore.Entry snapshot, McpStoredAuthoringDomain.Context initial) {
        McpStoredAuthoringDomain.Context now = context.get();
        if (!initial.binding().equals(now.binding()) || !snapshot.binding().equals(now.binding())) throw new Stale();
        Drawable mesh = now.model().drawables().find(new ArtMeshId(snapshot.objectId()));
        if (!snapshot.nativeSnapshot().equals(mesh.authoringSnapshot())) throw new Stale();
        Map<String, Object> parent = snapshot.rows().stream().filter(row -> "parent_space".equals(row.get("kind"))).findFirst().orElseThrow(Stale::new);
        // An absent parent maps to null, so a mesh without a parent deformer matches a row whose
        // parentDeformerId is null or missing.
        if (!Objects.equals(parent.get("parentPartId"), mesh.parentPartId().map(v -> v.value()).orElse(null)) || !Objects.equals(parent.get("parentDeformerId"), mesh.parentDeformerId().map(v -> v.value()).orElse(null))) throw new Stale();
        if (!initial.binding().equals(context.get().binding())) throw new Stale();
    }
    private static List<McpLandmarkRigPlan.Corner> corners(Object raw) {
        // Allows at most 20 corrections. Each must have exactly the keys directions and anchors,
        // with 2 or 3 directions.
        if (!(raw instanceof List<?> values) || values.size() > 20) throw new IllegalArgumentException();
        ArrayList<McpLandmarkRigPlan.Corner> result = new ArrayList<>();
        for (Object value : values) {
            if (!(value instanceof Map<?, ?> corner) || !corner.keySet().equals(Set.of("directions", "anchors")) || !(corner.get("directions") instanceof List<?> directions) || directions.size() < 2 || directions.size() > 3) throw new IllegalArgumentException();
            HashMap<String, Boolean> sides = new HashMap<>();
            for (Object direction : directions) {
                // Each direction needs exactly parameterGuid and side, with side NEGATIVE or
                // POSITIVE. A non-null putIfAbsent result means a repeated GUID, which is
                // rejected. For example, g1 POSITIVE and g2 NEGATIVE give sides {g1=true,
                // g2=false}.
                if (!(direction instanceof Map<?, ?> axis) || !axis.keySet().equals(Set.of("parameterGuid", "side")) || !Set.of("NEGATIVE", "POSITIVE").contains(axis.get("side")) || sides.putIfAbsent(McpDomainSupport.text(axis.get("parameterGuid"), 4096), "POSITIVE".equals(axis.get("side"))) != null) throw new IllegalArgumentException();
            }
            result.add(new McpLandmarkRigPlan.Corner(Map.copyOf(sides), anchors(corner.get("anchors"))));
        }
        return List.copyOf(result);
    }
    private static List<McpLandmarkRigPlan.Axis> axes(Object raw) {
        // Accepts 1 to 3 axes. Each needs exactly parameterGuid, negativeAnchors and
        // positiveAnchors, and each anchor list is checked by anchors().
        if (!(raw instanceof List<?> values) || values.isEmpty() || values.size() > 3) throw new IllegalArgumentException();
        ArrayList<McpLandmarkRigPlan.Axis> result = new ArrayList<>();
        for (Object value : values) {
            if (!(value instanceof Map<?, ?> axis) || !axis.keySet().equals(Set.of("parameterGuid", "negativeAnchors", "positiveAnchors"))) throw new IllegalArgumentException();
            result.add(new McpLandmarkRigPlan.Axis(McpDomainSupport.text(axis.get("parameterGuid"), 4096), anchors(axis.get("negativeAnchors")), anchors(axis.get("positiveAnchors"))));
        }
        return List.copyOf(result);
    }
    private static List<McpLandmarkRigPlan.Anchor> anchors(Object raw) {
        // Accepts 1 to 16 anchors, each with exactly vertexIndex, dx and dy as Numbers.
        if (!(raw instanceof List<?> values) || values.isEmpty() || values.size() > 16) throw new IllegalArgumentException();
        ArrayList<McpLandmarkRigPlan.Anchor> result = new ArrayList<>();
        for (Object value : values) {
            if (!(value instanceof Map<?, ?> anchor) || !anchor.keySet().equals(Set.of("vertexIndex", "dx", "dy")) || !(anchor.get("vertexIndex") instanceof Number index) || !(anchor.get("dx") instanceof Number x) || !(anchor.get("dy") instanceof Number y)) throw new IllegalArgumentException();
            // Going through BigDecimal of the text form turns 7.0 into 7. intValueExact throws
            // ArithmeticException for values such as 7.5 or values outside the int range.
            int point = new BigDecimal(index.toString()).intValueExact();
            result.add(new McpLandmarkRigPlan.Anchor(point, x.doubleValue(), y.doubleValue()));
        }
        return List.copyOf(result);
    }
    /**
     * Private markers that exist only so the catch block can map them to BUDGET_EXCEEDED and
     * STALE_STATE.
     */
    private static final class BudgetExceeded extends RuntimeException {}
    private static final class Stale extends RuntimeException {}
}
