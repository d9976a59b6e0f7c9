/*
 * Plans a Warp deformer rig edit from an issued authoring snapshot and returns a keyform write
 * request without writing anything. tools() registers one READ tool whose handler is plan, with
 * its schema taken from McpWarpRigSchemas.definition(). plan checks the argument keys for the
 * chosen policy and the document and model binding, then checks the stored snapshot against the
 * live model in verify. It then hands the parsed axes to McpWarpRigPlan for the landmark policy or
 * to McpWarpHeadVolumePlan for the volume policy. The live state is verified again after planning,
 * so a model that changes mid-plan yields STALE_STATE instead of a plan. Each RuntimeException is
 * turned into an error envelope, so plan returns a result rather than throwing one.
 */
package dev.calnolix.plugin.mcp;

import dev.calnolix.sdk.cubism.id.DeformerId;
import dev.calnolix.sdk.cubism.model.Deformer;
import dev.calnolix.sdk.cubism.model.WarpAuthoringSnapshot;
import dev.calnolix.sdk.cubism.model.WarpDeformer;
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

/**
 * Holds no mutable state of its own; each plan call reads fresh state through the store and the
 * context supplier.
 */
final class McpWarpRigDomain {
    /**
     * Tool name, also used as the "name" of the definition built in McpWarpRigSchemas.
     */
    static final String PLAN = "calnolix.rig.warp.plan";
    /**
     * Snapshots are looked up by id together with the current session id.
     */
    private final McpAuthoringSnapshotStore snapshots;
    private final McpExecutionBridge execution;
    /**
     * Called more than once per plan, at the start and inside verify, so it must yield the current
     * binding and model each time for the stale checks to mean anything.
     */
    private final Supplier<McpStoredAuthoringDomain.Context> context;

    McpWarpRigDomain(McpAuthoringSnapshotStore snapshots, McpExecutionBridge execution, Supplier<McpStoredAuthoringDomain.Context> context) {
        this.snapshots = Objects.requireNonNull(snapshots); this.execution = Objects.requireNonNull(execution);
        this.context = Objects.requireNonNull(context);
    }

    McpToolCatalog tools() {
        // Both advertised operations share this one sorted version list.
        List<String> versions = ReviewedVersions.since("5.0.00").stream().sorted().toList();
        return McpToolCatalog.of(List.of(McpRegisteredTool.typed(
                McpWarpRigSchemas.definition(), McpOperationEffect.READ,
                McpExecutionAffinity.UI_THREAD, false,
                McpVersionSupport.exact("cubism.editor-model.objects.read", versions, List.of(
                McpVersionSupport.OperationSupport.available("landmark_warp_plan", McpOperationEffect.READ,
                        false, McpVersionSupport.UndoVerification.NOT_APPLICABLE, versions,
                        "Read-only landmark displacement field planning on a complete one to three axis stored Warp grid; no anatomical or visual acceptance."),
                McpVersionSupport.OperationSupport.available("head_volume_warp_plan", McpOperationEffect.READ,
                        false, McpVersionSupport.UndoVerification.NOT_APPLICABLE, versions,
                        "Explicit image-defined ellipsoidal depth field and camera projection on stored default controls; no anatomy inference, surface evaluation or visual acceptance."))),
                execution, this::plan)));
    }

    /**
     * Rejects the call unless the key set fits the policy exactly: the seven base keys are always
     * required, headVolume is required and allowed only for PROJECT_HEAD_VOLUME_FROM_DEFAULT, and
     * cornerCorrections is optional otherwise; for example, a landmark call that also carries
     * headVolume fails the allowed check with INVALID_ARGUMENT.
     */
    private Map<String, Object> plan(Map<String, Object> args) {
        try {
            Set<String> required = Set.of("documentId", "modelId", "objectId", "snapshotId", "operationId", "axes", "policy");
            HashSet<String> allowed = new HashSet<>(required);
            // The policy picks the key sets before it is itself validated, so an unknown policy is
            // treated as the landmark case and is then rejected by the later policy check.
            boolean volume = "PROJECT_HEAD_VOLUME_FROM_DEFAULT".equals(args.get("policy"));
            // Set.of is immutable, so required is copied into a HashSet before headVolume is
            // added.
            if (volume) { required = new HashSet<>(required); required.add("headVolume"); allowed.add("headVolume"); }
            else allowed.add("cornerCorrections");
            if (!args.keySet().containsAll(required) || !allowed.containsAll(args.keySet())) throw new IllegalArgumentException();
            // The returned values are discarded; this loop only runs the checks inside
            // McpDomainSupport.text on each identity field.
            for (String field : List.of("documentId", "modelId", "objectId", "snapshotId", "operationId")) McpDomainSupport.text(args.get(field), 4096);
            if (!volume && !"REPLACE_CONTROLS_FROM_DEFAULT".equals(args.get("policy"))) throw new IllegalArgumentException();
            // The context captured here is the baseline that verify compares against later; a
            // documentId or modelId that differs from it gives STALE_STATE, not INVALID_ARGUMENT.
            McpStoredAuthoringDomain.Context initial = context.get();
            if (!args.get("documentId").equals(initial.binding().get("documentId"))
                    || !args.get("modelId").equals(initial.binding().get("modelId"))) throw new Stale();
            McpAuthoringSnapshotStore.Entry snapshot = snapshots.get(McpDomainSupport.text(args.get("snapshotId"), 4096), McpRequestRegistry.currentSessionId());
            // A snapshot of another kind, or one without a WarpAuthoringSnapshot payload, maps to
            // UNAVAILABLE.
            if (!"warp_deformer".equals(snapshot.kind()) || !(snapshot.nativeSnapshot() instanceof WarpAuthoringSnapshot warp))
                throw new UnsupportedOperationException();
            // The binding, the requested objectId, the deformer id inside the native snapshot and
            // its source GUID must all agree with the stored entry; any mismatch is STALE_STATE.
            if (!snapshot.binding().equals(initial.binding()) || !snapshot.objectId().equals(args.get("objectId"))
                    || !warp.deformerId().value().equals(snapshot.objectId()) || !warp.sourceGuid().equals(snapshot.sourceGuid()))
                throw new Stale();
            // Runs before any planning work, so stale snapshots are rejected without computing
            // edits.
            verify(snapshot, initial);
            // In volume mode cornerCorrections cannot be present, so this yields an empty list and
            // cornerCorrectionCount is 0.
            List<McpLandmarkRigPlan.Corner> corrections = corners(args.getOrDefault("cornerCorrections", List.of()));
            List<Map<String, Object>> edits = volume
                    ? McpWarpHeadVolumePlan.edits(warp, volumeAxes(args.get("axes")), profile(args.get("headVolume")))
                    : McpWarpRigPlan.edits(warp, axes(args.get("axes")), corrections);
            // snapshotId and objectId come from the stored entry rather than the raw arguments;
            // the write tool gets exactly one warp_deformer target.
            Map<String, Object> request = Map.of("documentId", args.get("documentId"), "modelId", args.get("modelId"),
                    "operationId", args.get("operationId"), "targets", List.of(Map.of("kind", "warp_deformer",
                    "objectId", snapshot.objectId(), "snapshotId", snapshot.snapshotId(), "edits", edits)));
            // applied is false in every success result, because this method only builds the
            // request for the separate write tool.
            Map<String, Object> output = Map.of("ok", true, "applied", false, "policy", args.get("policy"),
                    "cornerCorrectionCount", corrections.size(),
                    "writeTool", "calnolix.authoring.keyforms.write", "writeRequest", request,
                    "limitations", List.of("NATIVE_STORED_COORDINATES_ONLY", "REPLACES_EXISTING_TARGET_CONTROLS",
                            volume ? "EXPLICIT_DEPTH_PROFILE_NOT_3D_RECONSTRUCTION"
                                    : "PAIR_TRIPLE_CORRECTIONS_REQUIRE_EXPLICIT_LANDMARKS",
                            "STORED_KEY_PLAN_NOT_EVALUATED_INTERPOLATION",
                            "NO_ANATOMICAL_INFERENCE_OR_VISUAL_ACCEPTANCE",
                            "WRITE_REQUIRES_FRESH_CAS_AND_SEPARATE_AUTHORIZATION"));
            // The limit is 240 * 1024 = 245,760 bytes of UTF-8 JSON for the whole output, counted
            // before the envelope is added.
            if (Json.stringify(output).getBytes(StandardCharsets.UTF_8).length > 240 * 1024) throw new BudgetExceeded();
            // The second verify catches a model or binding change that happened while the edits
            // were being computed.
            verify(snapshot, initial); return McpWriteResults.envelope(output);
        } catch (RuntimeException failure) {
            // The checks run in order, so subclasses must be tested before their supertypes; for
            // example, an unknown component name makes Enum.valueOf throw
            // IllegalArgumentException, which gives INVALID_ARGUMENT, while an ArithmeticException
            // from a fractional controlPointIndex matches no branch and gives READ_FAILED.
            String code = failure instanceof BudgetExceeded ? "BUDGET_EXCEEDED"
                    : failure instanceof Stale || failure instanceof McpStoredAuthoringDomain.Stale ? "STALE_STATE"
                    : failure instanceof McpStoredAuthoringDomain.NoModel ? "NO_ACTIVE_MODEL"
                    : failure instanceof NoSuchElementException ? "NOT_FOUND"
                    : failure instanceof SecurityException || failure instanceof CubismPermissionException ? "PERMISSION_DENIED"
                    : failure instanceof UnsupportedOperationException ? "UNAVAILABLE"
                    : failure instanceof IllegalArgumentException ? "INVALID_ARGUMENT" : "READ_FAILED";
            // The message is the same for every code, so only the code tells callers which check
            // failed.
            return McpWriteResults.envelope(Map.of("ok", false, "error", Map.of("code", code,
                    "message", "Warp plan rejected; rediscover identity, supported scope and snapshots. No write performed")));
        }
    }

    /**
     * Compares the live model with the stored snapshot: the binding must be unchanged, the
     * deformer must still be a WarpDeformer whose authoring snapshot equals the stored one, and
     * its parent part and parent deformer must match the snapshot's parent_space row. A snapshot
     * without that row counts as stale. Objects.equals lets an absent parent, null on both sides,
     * match. The binding is read again at the end to catch a change made during these reads.
     */
    private void verify(McpAuthoringSnapshotStore.Entry snapshot, McpStoredAuthoringDomain.Context initial) {
        McpStoredAuthoringDomain.Context now = context.get();
        if (!initial.binding().equals(now.binding())) throw new Stale();
        Deformer object = now.model().deformers().find(new DeformerId(snapshot.objectId()));
        if (!(object instanceof WarpDeformer warp) || !snapshot.nativeSnapshot().equals(warp.authoringSnapshot())) throw new Stale();
        Map<String, Object> parent = snapshot.rows().stream().filter(r -> "parent_space".equals(r.get("kind")))
                .findFirst().orElseThrow(Stale::new);
        if (!Objects.equals(parent.get("parentPartId"), warp.parentPartId().map(v -> v.value()).orElse(null))
                || !Objects.equals(parent.get("parentDeformerId"), warp.parentDeformerId().map(v -> v.value()).orElse(null))
                || !initial.binding().equals(context.get().binding())) throw new Stale();
    }

    /**
     * Requires exactly the six profile keys, no more and no fewer; range rules such as positive
     * radii are not applied here, so they are left to the planner.
     */
    private static McpWarpHeadVolumePlan.Profile profile(Object raw) {
        if (!(raw instanceof Map<?, ?> values)
                || !values.keySet().equals(Set.of("centerX", "centerY", "radiusX", "radiusY", "depth", "cameraDistance")))
            throw new IllegalArgumentException();
        return new McpWarpHeadVolumePlan.Profile(McpDomainSupport.number(values.get("centerX")),
                McpDomainSupport.number(values.get("centerY")), McpDomainSupport.number(values.get("radiusX")),
                McpDomainSupport.number(values.get("radiusY")), McpDomainSupport.number(values.get("depth")),
                McpDomainSupport.number(values.get("cameraDistance")));
    }

    /**
     * Accepts one to three axis maps with exactly these three keys; a component name that is not a
     * Component constant throws IllegalArgumentException from valueOf.
     */
    private static List<McpWarpHeadVolumePlan.Axis> volumeAxes(Object raw) {
        if (!(raw instanceof List<?> values) || values.isEmpty() || values.size() > 3) throw new IllegalArgumentException();
        ArrayList<McpWarpHeadVolumePlan.Axis> result = new ArrayList<>();
        for (Object value : values) {
            if (!(value instanceof Map<?, ?> axis)
                    || !axis.keySet().equals(Set.of("parameterGuid", "component", "degreesPerParameterUnit")))
                throw new IllegalArgumentException();
            result.add(new McpWarpHeadVolumePlan.Axis(McpDomainSupport.text(axis.get("parameterGuid"), 4096),
                    McpWarpHeadVolumePlan.Component.valueOf(McpDomainSupport.text(axis.get("component"), 4096)),
                    McpDomainSupport.number(axis.get("degreesPerParameterUnit"))));
        }
        return List.copyOf(result);
    }

    private static double number(Object raw) {
        if (raw instanceof Number value && Double.isFinite(value.doubleValue())) return value.doubleValue();
        throw new IllegalArgumentException();
    }

    /**
     * Unlike axes, the list may be empty, and at most 20 corrections are accepted. Each correction
     * maps two or three parameter GUIDs to true for POSITIVE and false for NEGATIVE.
     */
    private static List<McpLandmarkRigPlan.Corner> corners(Object raw) {
        if (!(raw instanceof List<?> values) || values.size() > 20) throw new IllegalArgumentException();
        ArrayList<McpLandmarkRigPlan.Corner> result = new ArrayList<>();
        for (Object value : values) {
            if (!(value instanceof Map<?, ?> corner) || !corner.keySet().equals(Set.of("directions", "anchors"))
                    || !(corner.get("directions") instanceof List<?> directions)
                    || directions.size() < 2 || directions.size() > 3) throw new IllegalArgumentException();
            HashMap<String, Boolean> sides = new HashMap<>();
            for (Object direction : directions) {
                // The side is validated before putIfAbsent runs, so an invalid side is never
                // stored; a non-null result from putIfAbsent means the GUID repeats, so
                // [{g1,NEGATIVE},{g1,POSITIVE}] is rejected.
                if (!(direction instanceof Map<?, ?> axis)
                        || !axis.keySet().equals(Set.of("parameterGuid", "side"))
                        || !Set.of("NEGATIVE", "POSITIVE").contains(axis.get("side"))
                        || sides.putIfAbsent(McpDomainSupport.text(axis.get("parameterGuid"), 4096),
                        "POSITIVE".equals(axis.get("side"))) != null)
                    throw new IllegalArgumentException();
            }
            result.add(new McpLandmarkRigPlan.Corner(Map.copyOf(sides), anchors(corner.get("anchors"))));
        }
        return List.copyOf(result);
    }

    /**
     * Parses the landmark axes: one to three entries, each with a GUID and anchor lists for its
     * negative and positive sides.
     */
    private static List<McpLandmarkRigPlan.Axis> axes(Object raw) {
        if (!(raw instanceof List<?> values) || values.isEmpty() || values.size() > 3)
            throw new IllegalArgumentException();
        ArrayList<McpLandmarkRigPlan.Axis> result = new ArrayList<>();
        for (Object value : values) {
            if (!(value instanceof Map<?, ?> axis)
                    || !axis.keySet().equals(Set.of("parameterGuid", "negativeAnchors", "positiveAnchors")))
                throw new IllegalArgumentException();
            result.add(new McpLandmarkRigPlan.Axis(McpDomainSupport.text(axis.get("parameterGuid"), 4096),
                    anchors(axis.get("negativeAnchors")), anchors(axis.get("positiveAnchors"))));
        }
        return List.copyOf(result);
    }

    /**
     * Accepts 1 to 16 anchors, each with a numeric index and numeric dx and dy.
     */
    private static List<McpLandmarkRigPlan.Anchor> anchors(Object raw) {
        if (!(raw instanceof List<?> values) || values.isEmpty() || values.size() > 16)
            throw new IllegalArgumentException();
        ArrayList<McpLandmarkRigPlan.Anchor> result = new ArrayList<>();
        for (Object value : values) {
            if (!(value instanceof Map<?, ?> anchor)
                    || !anchor.keySet().equals(Set.of("controlPointIndex", "dx", "dy"))
                    || !(anchor.get("controlPointIndex") instanceof Number index)
                    || !(anchor.get("dx") instanceof Number x) || !(anchor.get("dy") instanceof Number y))
                throw new IllegalArgumentException();
            // Going through BigDecimal accepts whole-valued numbers of any Number type: 3.0
            // becomes "3.0" and then 3, while 3.5 makes intValueExact throw ArithmeticException.
            int point = new BigDecimal(index.toString()).intValueExact();
            result.add(new McpLandmarkRigPlan.Anchor(point, x.doubleValue(), y.doubleValue()));
        }
        return List.copyOf(result);
    }

    /**
     * Private markers thrown only in this class; the catch in plan maps them to STALE_STATE and
     * BUDGET_EXCEEDED.
     */
    private static final class Stale extends RuntimeException {}
    private static final class BudgetExceeded extends RuntimeException {}
}
