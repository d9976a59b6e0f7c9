/*
 * Serves the read tool for an art mesh's calculated (evaluated) form and its live and consumed
 * parameter values. The handler is registered as a READ tool on the UI thread. Each call ties a
 * previously stored authoring snapshot to the current document/model binding, then either reuses
 * an evaluated snapshot stored earlier in the same session or samples the native evaluation, turns
 * it into rows and stores it. Before answering it rechecks the binding, the drawable's authoring
 * snapshot and the native sample against live state. It pages the rows under a response byte
 * budget and maps every failure to an error code.
 */
package dev.calnolix.plugin.mcp;

import dev.calnolix.sdk.cubism.id.ArtMeshId;
import dev.calnolix.sdk.cubism.id.DeformerId;
import dev.calnolix.sdk.cubism.model.ArtMeshAuthoringSnapshot;
import dev.calnolix.sdk.cubism.model.ArtMeshEvaluationSnapshot;
import dev.calnolix.sdk.cubism.model.Drawable;
import dev.calnolix.sdk.cubism.model.PartId;
import dev.calnolix.sdk.cubism.model.Point2;
import dev.calnolix.sdk.json.Json;
import dev.calnolix.sdk.permission.CubismPermissionException;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

final class McpEvaluatedMeshDomain {
    static final String READ = "calnolix.authoring.meshes.evaluated.read";
    /**
     * MAX_POINTS bounds the calculated form's position count, and MAX_PARAMETERS bounds the live
     * and consumed parameter lists each on their own.
     */
    static final int MAX_POINTS = 65536;
    static final int MAX_PARAMETERS = 2048;

    /**
     * Holds both the art_mesh authoring entries read here and the art_mesh_evaluated entries
     * written here, looked up per session.
     */
    private final McpAuthoringSnapshotStore snapshots;
    private final McpExecutionBridge execution;
    /**
     * Called again at each check instead of cached, so a binding or model change between checks
     * shows up as a mismatch.
     */
    private final Supplier<McpStoredAuthoringDomain.Context> context;

    McpEvaluatedMeshDomain(McpAuthoringSnapshotStore snapshots, McpExecutionBridge execution,
                           Supplier<McpStoredAuthoringDomain.Context> context) {
        this.snapshots = Objects.requireNonNull(snapshots);
        this.execution = Objects.requireNonNull(execution);
        this.context = Objects.requireNonNull(context);
    }

    McpToolCatalog tools() {
        // Versions from "5.0.00" on are sorted and used both for the exact-host support entry and
        // for its single operation entry.
        List<String> versions = ReviewedVersions.since("5.0.00").stream().sorted().toList();
        return McpToolCatalog.of(List.of(McpRegisteredTool.typed(McpEvaluatedMeshSchemas.definition(),
                McpOperationEffect.READ, McpExecutionAffinity.UI_THREAD, false,
                McpVersionSupport.exact("cubism.editor-model.objects.read", versions, List.of(
                        McpVersionSupport.OperationSupport.available("calculated_observation",
                                McpOperationEffect.READ, false, McpVersionSupport.UndoVerification.NOT_APPLICABLE,
                                versions, "Native calculated-form observation only; exact-host and rendering-configuration admission remains authoritative. No forced update, Core substitution or freshness/success proof."))),
                execution, this::read)));
    }

    /**
     * Every failure, including the internal Stale and Budget markers, is caught at the end and
     * becomes an ok=false envelope.
     */
    private Map<String, Object> read(Map<String, Object> args) {
        try {
            // Unknown keys are rejected here. Required keys that are missing fail later, because
            // text rejects null.
            if (!Set.of("documentId", "modelId", "objectId", "authoringSnapshotId", "snapshotId", "offset", "limit")
                    .containsAll(args.keySet())) {
                throw new IllegalArgumentException();
            }
            String id = text(args.get("objectId"));
            String session = McpRequestRegistry.currentSessionId();
            String authoringId = text(args.get("authoringSnapshotId"));
            McpStoredAuthoringDomain.Context initial = context.get();
            // The caller's documentId and modelId must equal the binding observed at the start, or
            // the call is treated as stale.
            if (!text(args.get("documentId")).equals(initial.binding().get("documentId"))
                    || !text(args.get("modelId")).equals(initial.binding().get("modelId"))) {
                throw new Stale();
            }
            var authoring = snapshots.get(authoringId, session);
            // The authoring entry must be an art_mesh for this objectId under the same binding,
            // and must hold an ArtMeshAuthoringSnapshot, which is bound to stored for later
            // geometry checks.
            if (!authoring.kind().equals("art_mesh") || !authoring.objectId().equals(id)
                    || !authoring.binding().equals(initial.binding())
                    || !(authoring.nativeSnapshot() instanceof ArtMeshAuthoringSnapshot stored)) {
                throw new Stale();
            }
            // offset may be 0 to Integer.MAX_VALUE and defaults to 0. limit may be 1 to 512 and
            // defaults to 128.
            int offset = index(args.getOrDefault("offset", 0), Integer.MAX_VALUE);
            int limit = index(args.getOrDefault("limit", 128), 512);
            if (limit < 1) throw new IllegalArgumentException();
            verifyAuthoring(initial, authoring);
            McpAuthoringSnapshotStore.Entry sampled;
            if (args.containsKey("snapshotId")) {
                sampled = snapshots.get(text(args.get("snapshotId")), session);
                // A reused evaluated entry must match the object, the source GUID and the binding.
                // Its first row is the observation header written by project, so its
                // authoringSnapshotId must name the same authoring snapshot.
                if (!sampled.kind().equals("art_mesh_evaluated")
                        || !sampled.objectId().equals(id) || !sampled.sourceGuid().equals(authoring.sourceGuid())
                        || !sampled.binding().equals(initial.binding())
                        || !authoringId.equals(sampled.rows().get(0).get("authoringSnapshotId"))) {
                    throw new Stale();
                }
            } else {
                // A fresh sample can only start at offset 0. Later pages need the snapshotId
                // returned with the first page.
                if (offset != 0) throw new IllegalArgumentException();
                ArtMeshEvaluationSnapshot nativeSample =
                        initial.model().drawables().find(new ArtMeshId(id)).evaluationSnapshot();
                validate(nativeSample, id, stored);
                List<Map<String, Object>> rows = project(nativeSample, authoringId);
                // A second native read must equal the first. Otherwise the evaluation changed
                // while rows were being built, and the rows could mix two states.
                if (!nativeSample.equals(initial.model().drawables().find(new ArtMeshId(id)).evaluationSnapshot())) {
                    throw new Stale();
                }
                verifyAuthoring(initial, authoring);
                // The stored rows may take up to 4194304 bytes (4 MiB), which is much larger than
                // the per-response limit that paging enforces below.
                int bytes = Json.stringify(rows).getBytes(StandardCharsets.UTF_8).length;
                if (bytes > 4194304) throw new Budget();
                sampled = snapshots.put(session, initial.binding(), "art_mesh_evaluated", id,
                        nativeSample.sourceGuid(), nativeSample, rows, bytes, authoringId);
            }
            // Both branches end here: the stored sample is checked again and compared with the
            // live evaluation, so a reused snapshot is served only while it still matches.
            if (!(sampled.nativeSnapshot() instanceof ArtMeshEvaluationSnapshot nativeSample)) throw new Stale();
            validate(nativeSample, id, stored);
            if (!nativeSample.equals(initial.model().drawables().find(new ArtMeshId(id)).evaluationSnapshot())) {
                throw new Stale();
            }
            verifyAuthoring(initial, authoring);
            // offset equal to the row count is allowed and gives an empty page. For 300 rows,
            // offset 256 and limit 128, end = 256 + min(128, 44) = 300.
            if (offset > sampled.rows().size()) throw new IllegalArgumentException();
            int end = offset + Math.min(limit, sampled.rows().size() - offset);
            // Halve the page until the encoded output fits the response budget.
            while (true) {
                Map<String, Object> output = new LinkedHashMap<>();
                output.put("ok", true);
                output.put("objectId", id);
                output.put("sourceGuid", sampled.sourceGuid());
                output.put("snapshotId", sampled.snapshotId());
                output.put("authoringSnapshotId", authoringId);
                output.put("state", sampled.binding());
                output.put("freshness", "UNPROVEN");
                output.put("coordinateSpace", "Native calculated-form coordinateType label only; no Core/source/stored/pixel equivalence or conversion is asserted.");
                output.put("rows", sampled.rows().subList(offset, end));
                output.put("offset", offset);
                output.put("totalRows", sampled.rows().size());
                output.put("nextOffset", end < sampled.rows().size() ? end : null);
                if (Json.stringify(output).getBytes(StandardCharsets.UTF_8).length
                        <= 245760) return envelope(output);
                if (end - offset <= 1) throw new Budget();
                end = offset + ((end - offset) / 2);
            }
        } catch (RuntimeException e) {
            // The message is fixed, so exception details never reach the caller, and only the
            // mapped code varies.
            return envelope(Map.of("ok", false, "error", Map.of("code", code(e), "message",
                    "Calculated observation unavailable or changed; no geometry substitution or freshness verdict returned")));
        }
    }

    /**
     * Before, during and after the checks the binding must stay equal. The drawable's current
     * authoring snapshot must equal the stored one, and the stored parent_space row must name the
     * drawable's current parent part and deformer, where a missing parent compares as null.
     */
    private void verifyAuthoring(McpStoredAuthoringDomain.Context initial,
                                 McpAuthoringSnapshotStore.Entry expected) {
        McpStoredAuthoringDomain.Context now = context.get();
        if (!initial.binding().equals(now.binding())) throw new Stale();
        Drawable drawable = now.model().drawables().find(new ArtMeshId(expected.objectId()));
        if (!expected.nativeSnapshot().equals(drawable.authoringSnapshot())) throw new Stale();
        Map<String, Object> parent = expected.rows().stream()
                .filter(r -> "parent_space".equals(r.get("kind"))).findFirst().orElseThrow(Stale::new);
        if (!Objects.equals(parent.get("parentPartId"), drawable.parentPartId().map(PartId::value).orElse(null))
                || !Objects.equals(parent.get("parentDeformerId"),
                drawable.parentDeformerId().map(DeformerId::value).orElse(null))) {
            throw new Stale();
        }
        // This final binding read detects a model switch that happened during the drawable lookups
        // above.
        if (!initial.binding().equals(context.get().binding())) throw new Stale();
    }

    /**
     * Checks identity against the authoring snapshot, enforces the size budgets, requires the
     * calculated point count to equal the authoring source geometry's point count, and runs every
     * string that project will emit through text.
     */
    private static void validate(ArtMeshEvaluationSnapshot sample, String id, ArtMeshAuthoringSnapshot authoring) {
        if (!sample.artMeshId().value().equals(id) || !sample.sourceGuid().equals(authoring.sourceGuid())) throw new Stale();
        if (sample.liveParameters().parameters().size() > MAX_PARAMETERS
                || sample.consumedParameters().parameters().size() > MAX_PARAMETERS) throw new Budget();
        // The point and coordinateType checks apply only when a calculated form exists. The
        // parameter checks always run.
        if (sample.calculatedForm().isPresent()) {
            ArtMeshEvaluationSnapshot.Form form = sample.calculatedForm().get();
            if (form.positions().size() > MAX_POINTS) throw new Budget();
            if (form.positions().size() != authoring.sourceGeometry().positions().size()) throw new Stale();
            text(form.coordinateType());
        }
        for (ArtMeshEvaluationSnapshot.ParameterState state : List.of(sample.liveParameters(), sample.consumedParameters())) {
            for (ArtMeshEvaluationSnapshot.ParameterValue parameter : state.parameters()) {
                text(parameter.parameterGuid());
                text(parameter.parameterId().value());
            }
        }
    }

    /**
     * Rows come out in a fixed order: one observation header, then the calculated_form row and one
     * row per position when a form exists, then a live_state row with its parameters, then
     * consumed_state with its parameters. For 3 points, 2 live and 2 consumed parameters that is
     * 1+1+3+1+2+1+2 = 11 rows.
     */
    private static List<Map<String, Object>> project(ArtMeshEvaluationSnapshot sample, String authoringId) {
        ArrayList<Map<String, Object>> rows = new ArrayList<>();
        LinkedHashMap<String, Object> header = new LinkedHashMap<>();
        header.put("kind", "observation");
        header.put("authoringSnapshotId", authoringId);
        // sampledAt uses wall-clock time, so the staleness checks compare native snapshots, never
        // these rows.
        header.put("sampledAt", Instant.now().toString());
        header.put("passEntryTimeMillis", sample.passEntryTimeMillis());
        header.put("calculatedFormPresent", sample.calculatedForm().isPresent());
        // Values are compared as GUID-to-value maps, so order does not matter and a repeated GUID
        // keeps its last value. Float.equals treats NaN as equal to NaN and tells 0.0 apart from
        // -0.0.
        header.put("liveConsumedValuesMatch", values(sample.liveParameters())
                .equals(values(sample.consumedParameters())));
        rows.add(header);
        if (sample.calculatedForm().isPresent()) {
            ArtMeshEvaluationSnapshot.Form form = sample.calculatedForm().get();
            rows.add(Map.of("kind", "calculated_form", "drawOrder", form.drawOrder(),
                    "coordinateType", form.coordinateType(), "interpolatedIdentity", form.interpolated(),
                    "pointCount", form.positions().size()));
            for (int i = 0; i < form.positions().size(); i++) {
                Point2 p = form.positions().get(i);
                rows.add(Map.of("kind", "calculated_position", "index", i, "x", p.x(), "y", p.y()));
            }
        }
        for (boolean live : List.of(true, false)) {
            String kind = live ? "live" : "consumed";
            ArtMeshEvaluationSnapshot.ParameterState state = live
                    ? sample.liveParameters() : sample.consumedParameters();
            rows.add(Map.of("kind", kind + "_state", "updateVersion", state.updateVersion(),
                    "parameterCount", state.parameters().size()));
            for (ArtMeshEvaluationSnapshot.ParameterValue parameter : state.parameters()) {
                rows.add(Map.of("kind", kind + "_parameter", "parameterGuid", parameter.parameterGuid(),
                        "parameterId", parameter.parameterId().value(), "value", parameter.value()));
            }
        }
        return List.copyOf(rows);
    }

    private static Map<String, Float> values(ArtMeshEvaluationSnapshot.ParameterState state) {
        HashMap<String, Float> values = new HashMap<>();
        state.parameters().forEach(p -> values.put(p.parameterGuid(), p.value()));
        return values;
    }

    /**
     * Like the shared integer check, with a range added: 2.0 becomes 2, while 2.5, -1 or a value
     * above max throw IllegalArgumentException.
     */
    private static int index(Object raw, int max) {
        if (raw instanceof Number n) {
            try {
                int value = new BigDecimal(n.toString()).intValueExact();
                if (value < 0 || value > max) throw new IllegalArgumentException();
                return value;
            } catch (ArithmeticException e) {
                throw new IllegalArgumentException(e);
            }
        }
        throw new IllegalArgumentException();
    }

    /**
     * Same rules as the shared text check, with the length fixed at 4096.
     */
    private static String text(Object raw) {
        if (raw instanceof String s && !s.isBlank() && s.length() <= 4096
                && s.chars().noneMatch(Character::isISOControl)) return s;
        throw new IllegalArgumentException();
    }

    private static Map<String, Object> envelope(Map<String, Object> value) {
        Map<String, Object> safe = McpJsonSupport.encodable(value);
        // isError is taken from the original map's ok value, not from the encodable copy.
        return Map.of("content", List.of(Map.of("type", "text", "text", Json.stringify(safe))),
                "structuredContent", safe, "isError", !Boolean.TRUE.equals(value.get("ok")));
    }

    /**
     * Order matters: Budget extends IllegalArgumentException, so it must be tested before the
     * INVALID_ARGUMENT fallback or budget failures would be misreported.
     */
    private static String code(RuntimeException e) {
        if (e instanceof Stale || e instanceof McpStoredAuthoringDomain.Stale) return "STALE_STATE";
        if (e instanceof McpStoredAuthoringDomain.NoModel) return "NO_ACTIVE_MODEL";
        if (e instanceof NoSuchElementException) return "NOT_FOUND";
        if (e instanceof Budget) return "BUDGET_EXCEEDED";
        if (e instanceof SecurityException || e instanceof CubismPermissionException) return "PERMISSION_DENIED";
        if (e instanceof UnsupportedOperationException) return "UNAVAILABLE";
        if (e instanceof IllegalArgumentException) return "INVALID_ARGUMENT";
        return "READ_FAILED";
    }

    /**
     * Private marker types that code() maps to STALE_STATE and BUDGET_EXCEEDED. Their superclasses
     * make them RuntimeExceptions, so read's catch handles them.
     */
    private static final class Stale extends IllegalStateException {}
    private static final class Budget extends IllegalArgumentException {}
}
