/*
 * Builds the tool definition for a read-only tool that pages through rows of the last calculated
 * mesh observation, as nested maps in JSON-Schema style. definition assembles the name, title,
 * description, input schema and a oneOf output schema. That output is either a success page or an
 * {ok:false, error} object. rows and row supply one object schema per row kind, and text gives the
 * shared bounded-string schema. Nothing is kept between calls, so each call builds a fresh map
 * tree.
 */
package dev.calnolix.plugin.mcp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Pure evaluated-mesh tool contract. */
final class McpEvaluatedMeshSchemas {
    static Map<String, Object> definition() {
        LinkedHashMap<String, Object> in = new LinkedHashMap<>();
        // All five identifiers share the bounded text schema. snapshotId is declared but left out
        // of the required list below, so callers may omit it while the other four are mandatory.
        for (String key : List.of("documentId", "modelId", "objectId", "authoringSnapshotId", "snapshotId")) {
            in.put(key, text());
        }
        in.put("offset", McpSchemas.nonNegativeInteger());
        // Page size runs from 1 to 512, matching the 512 maxItems on the output rows array.
        in.put("limit", Map.of("type", "integer", "minimum", 1, "maximum", 512));
        // additionalProperties false makes any key outside the seven properties declared above
        // invalid.
        Map<String, Object> input = Map.of("type", "object", "properties",
                in, "required", List.of("documentId", "modelId", "objectId", "authoringSnapshotId"), "additionalProperties", false);
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        out.put("ok", Map.of("const", true));
        for (String key : List.of("objectId", "sourceGuid", "snapshotId", "authoringSnapshotId", "coordinateSpace")) {
            out.put(key, text());
        }
        // Binding and history fields use a plain string type with no length bounds, unlike the
        // text() identifiers. They are nested as one object under state.
        LinkedHashMap<String, Object> state = new LinkedHashMap<>();
        for (String key : List.of("documentId", "modelId", "historyDocumentBinding", "historyManagerBinding")) {
            state.put(key, Map.of("type", "string"));
        }
        for (String key : List.of("historyGeneration", "historyRevision")) {
            state.put(key, McpSchemas.nonNegativeInteger());
        }
        out.put("state", McpSchemas.object(state));
        // freshness is a constant, so a success result can never carry a value other than
        // UNPROVEN.
        out.put("freshness", Map.of("const", "UNPROVEN"));
        out.put("rows", Map.of("type", "array", "items", rows(), "maxItems", 512));
        out.put("offset", McpSchemas.nonNegativeInteger());
        out.put("totalRows", McpSchemas.nonNegativeInteger());
        // nextOffset admits null as well as an integer and, unlike offset, carries no minimum.
        out.put("nextOffset", Map.of("type", java.util.List.of("integer", "null")));
        // The error branch nests code and message strings under error. The annotations mark the
        // tool read-only, non-destructive and idempotent.
        return Map.of("name", "calnolix.authoring.meshes.evaluated.read",
                "title", "Observe last calculated ArtMesh geometry",
                "description", "Read-only native evaluationSnapshot observation using a same-session meshes.read authoringSnapshotId. Does not evaluate or assert freshness/success; freshness is always UNPROVEN. Native passEntryTimeMillis is written at pass entry, not successful mesh completion. live/consumed counters are independent signed values; never compare them for equality. liveConsumedValuesMatch compares GUID/value maps only and does not prove successful evaluation. interpolatedIdentity is native object identity, not interpolation success. Native coordinateType is not Core/source/stored/pixel coordinates. Null calculated form returns no position rows; never substitutes stored geometry. Max 65536 positions, 2048 live and consumed parameters each, 4MiB immutable sample; 512 rows/240KiB page. TTL/cache/session budgets shared with authoring snapshots. Every page verifies stored state/parents/history and complete native sample; pose/calculated changes reject. No parameters/selection/model.update/render calls. Exact-host/rendering-configuration admission remains authoritative.",
                "inputSchema", input,
                "outputSchema", Map.of("oneOf", List.of(McpSchemas.object(out), McpSchemas.object(Map.of("ok",
                        Map.of("const", false), "error", McpSchemas.object(Map.of("code", text(), "message", text())))))),
                "annotations", Map.of("readOnlyHint", true, "destructiveHint", false, "idempotentHint", true, "openWorldHint", false));
    }

    /**
     * Returns a oneOf over seven row schemas, each tagged by a constant kind: observation,
     * calculated_form and calculated_position, then live_state, live_parameter, consumed_state and
     * consumed_parameter from the loop.
     */
    private static Map<String, Object> rows() {
        ArrayList<Map<String, Object>> r = new ArrayList<>();
        // passEntryTimeMillis allows -1 as its lowest value, one below the non-negative range used
        // elsewhere.
        r.add(row("observation", Map.of("authoringSnapshotId", text(), "sampledAt", text(),
                "passEntryTimeMillis", Map.of("type", "integer", "minimum", -1), "calculatedFormPresent", Map.of("type", "boolean"),
                "liveConsumedValuesMatch", Map.of("type", "boolean"))));
        r.add(row("calculated_form", Map.of("drawOrder", Map.of("type", "integer"), "coordinateType", text(),
                "interpolatedIdentity", Map.of("type", "boolean"), "pointCount", McpSchemas.nonNegativeInteger())));
        r.add(row("calculated_position", Map.of("index", McpSchemas.nonNegativeInteger(), "x",
                Map.of("type", "number"), "y", Map.of("type", "number"))));
        for (String kind : List.of("live", "consumed")) {
            // updateVersion spans the full signed 32-bit range, so negative versions validate.
            // parameterCount is capped at 2048 for each kind.
            r.add(row(kind + "_state", Map.of("updateVersion", Map.of("type", "integer", "minimum", Integer.MIN_VALUE,
                    "maximum", Integer.MAX_VALUE), "parameterCount", Map.of("type", "integer", "minimum", 0, "maximum", 2048))));
            r.add(row(kind + "_parameter", Map.of("parameterGuid", text(), "parameterId", text(),
                    "value", Map.of("type", "number"))));
        }
        return Map.of("oneOf", r);
    }

    /**
     * Every shown caller passes an immutable Map.of, so it is copied into a LinkedHashMap before
     * kind is added. kind goes in last and would replace a caller-supplied kind key.
     */
    private static Map<String, Object> row(String kind, Map<String, Object> values) {
        LinkedHashMap<String, Object> value = new LinkedHashMap<>(values);
        value.put("kind", Map.of("const", kind));
        return McpSchemas.object(value);
    }

    /**
     * Shared string schema of 1 to 4096 characters.
     */
    private static Map<String, Object> text() {
        return Map.of("type", "string", "minLength", 1, "maxLength", 4096);
    }
}
