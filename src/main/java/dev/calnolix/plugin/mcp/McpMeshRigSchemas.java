/*
 * Assembles one tool definition as nested maps in JSON Schema form, built from McpSchemas helpers.
 * Input properties go into an insertion-ordered map, and the required list is derived from that
 * map, so key order and required status come from one place. The output is a oneOf of a success
 * shape and an error shape. The success shape embeds the keyform write tool's input schema, so the
 * returned plan can be passed straight to that separate tool.
 */
package dev.calnolix.plugin.mcp;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the MCP tool definition for calnolix.rig.mesh.plan: the input schema, a success-or-error
 * output schema, and hints marking the tool read-only and idempotent.
 */
final class McpMeshRigSchemas {
    /**
     * Builds a new map graph on every call and keeps no state between calls.
     */
    static Map<String, Object> definition() {
        LinkedHashMap<String, Object> properties = new LinkedHashMap<>();
        // The three document, model and object identifiers share the 4096 bound.
        for (String property : List.of("documentId", "modelId", "objectId")) {
            properties.put(property, McpSchemas.text(4096));
        }
        // Snapshot and operation identifiers get the tighter 128 bound.
        for (String property : List.of("snapshotId", "operationId")) {
            properties.put(property, McpSchemas.text(128));
        }
        // vertexIndex runs from 0 to 4095 inclusive, which allows 4096 distinct indices, while dx
        // and dy are unbounded numbers.
        Map<String, Object> anchor = McpSchemas.object(Map.of(
            "vertexIndex", Map.of("type", "integer", "minimum", 0, "maximum", 4095),
            "dx", Map.of("type", "number"),
            "dy", Map.of("type", "number")));
        // A single anchors array schema of 1 to 16 items is reused for both axis sides and for
        // corner corrections.
        Map<String, Object> anchors = Map.of("type", "array", "minItems", 1, "maxItems", 16, "items", anchor);
        // Between one and three axes are allowed, and each needs both a negative and a positive
        // anchor set.
        properties.put("axes", Map.of("type", "array", "minItems", 1, "maxItems", 3, "items", McpSchemas.object(Map.of(
            "parameterGuid", McpSchemas.text(4096),
            "negativeAnchors", anchors,
            "positiveAnchors", anchors))));
        // A const makes this policy the only value that validates, and the success output repeats
        // it.
        properties.put("policy", Map.of("const", "REPLACE_POSITIONS_FROM_DEFAULT"));
        Map<String, Object> direction = McpSchemas.object(Map.of(
            "parameterGuid", McpSchemas.text(4096),
            "side", Map.of("enum", List.of("NEGATIVE", "POSITIVE"))));
        // The cap of 20 matches three axes: 3 pairs × 4 quadrants = 12, plus 8 triple octants,
        // gives 20. Two directions make a pair and three make a triple.
        properties.put("cornerCorrections", Map.of("type", "array", "minItems", 0, "maxItems", 20, "items",
            McpSchemas.object(Map.of(
            "directions", Map.of("type", "array", "minItems", 2, "maxItems", 3, "items", direction),
            "anchors", anchors))));
        // The schema is copied into a mutable map so that required can be added to it.
        LinkedHashMap<String, Object> input = new LinkedHashMap<>(McpSchemas.object(properties));
        // Every property except cornerCorrections is required, which is seven keys in insertion
        // order. Any property added later becomes required unless it is filtered out here.
        input.put("required", properties.keySet().stream().filter(key -> !key.equals("cornerCorrections")).toList());
        // ok=true together with applied=false marks a plan that has not been written. The count
        // bound of 20 matches the input array cap.
        Map<String, Object> success = McpSchemas.object(Map.of(
            "ok", Map.of("const", true),
            "applied", Map.of("const", false),
            "policy", Map.of("const", "REPLACE_POSITIONS_FROM_DEFAULT"),
            "cornerCorrectionCount", Map.of("type", "integer", "minimum", 0, "maximum", 20),
            "writeTool", Map.of("const", "calnolix.authoring.keyforms.write"),
            "writeRequest", McpKeyformWriteSchemas.input(),
            "limitations", Map.of("type", "array", "items", McpSchemas.text(256), "maxItems", 8)));
        // The branch is chosen by ok=false, and the error carries a bounded code and message.
        Map<String, Object> error = McpSchemas.object(Map.of("ok", Map.of("const", false), "error",
            McpSchemas.object(Map.of("code", McpSchemas.text(128), "message", McpSchemas.text(1024)))));
        return Map.of(
            "name", "calnolix.rig.mesh.plan",
            "title", "Preview landmark-driven stored ArtMesh rig",
            "description",
            "Read-only plan from an issued meshes.read snapshot. Explicit GUIDs must cover its one to three ordinary axes. "
                + "Each axis needs unique declared keys on both sides of an exact default and a complete independent Cartesian grid "
                + "(max 65 cells). Negative/positive endpoint landmark displacements use native stored coordinates, source topology "
                + "vertexIndex, 1..16 unique noncoincident anchors per side. Inverse-square-distance interpolation reproduces exact "
                + "anchors; other vertices get normalized weighted displacements. Each key interpolates default-to-declared-extreme "
                + "displacement; Axis fields add. Optional cornerCorrections declare two or three distinct bound axis GUIDs with "
                + "NEGATIVE/POSITIVE sides and residual-displacement anchors, not absolute positions. At most 20 unique pair/triple "
                + "side maps (12 pair quadrants + 8 triple octants for three axes). Weights multiply only the declared axes' "
                + "nonnegative normalized magnitudes on their specified sides, zero when any declared axis is default or on its "
                + "opposite side; endpoint-corner weight is one. Undeclared axes do not affect that residual: pair corrections "
                + "extend across all third-axis keys; triple corrections vanish on any default plane. Corrections use the same "
                + "landmark interpolation and do not alter default/single-axis forms. These are stored key plans, not proof of "
                + "evaluated interpolation or visual quality. REPLACE_POSITIONS_FROM_DEFAULT replaces target positions, preserving "
                + "source positions/UV/indices, stored draw orders, default and axes/cells. Max 64 edits, 4096 planned points, "
                + "240KiB output. Not perspective/anatomy inference, foldover/art/visual acceptance. Returns keyforms.write request for "
                + "separate admission/CAS. Does not write, move pose/selection, render or start a transaction.",
            "inputSchema", input,
            "outputSchema", Map.of("oneOf", List.of(success, error)),
            "annotations", Map.of("readOnlyHint", true, "destructiveHint", false,
                "idempotentHint", true, "openWorldHint", false));
    }
}
