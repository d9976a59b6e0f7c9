/*
 * Builds the tool definition for the continuity validator as nested maps: name, title,
 * description, an input schema and an output schema, plus behaviour hints. The input schema is a
 * oneOf with one branch per object kind, because the proposed edit shape depends on the kind. The
 * output schema is a oneOf between the full success report and an ok=false error object with code
 * and message. coordinate() and thresholds() are shared, so edits and findings use the same
 * coordinate shape, and input and output use the same threshold limits.
 */
package dev.calnolix.plugin.mcp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Schema contract for the read-only continuity validator. */
final class McpContinuitySchemas {
  static Map<String, Object> definition() {
    var objectAlternatives = new ArrayList<Object>();
    // Each kind gets its own branch with "kind" fixed as a const, so a request matches exactly one
    // branch.
    for (String kind : List.of("art_mesh", "warp_deformer", "rotation_deformer")) {
      var properties = new LinkedHashMap<String, Object>();
      for (String field : List.of("documentId", "modelId", "objectId", "snapshotId")) {
        properties.put(field, McpSchemas.id());
      }
      properties.put("kind", Map.of("const", kind));
      properties.put("thresholds", thresholds());
      // This upper bound of 200 matches the 200-item cap on findings in the output.
      properties.put("maxFindings", McpSchemas.integer(1, 200));
      // required is captured before proposedEdits is added, which makes proposedEdits the only
      // optional input field.
      List<String> required = List.copyOf(properties.keySet());
      var edit = new LinkedHashMap<String, Object>();
      edit.put("formGuid", McpSchemas.id());
      // Up to three coordinates, one per axis, matching the 1 to 3 axes the analysis accepts.
      edit.put("coordinates", McpSchemas.boundedArray(coordinate(), 3));
      // Rotation edits carry a full form whose scale must be strictly positive; the other kinds
      // carry point lists instead.
      if (kind.equals("rotation_deformer")) {
        var form = new LinkedHashMap<String, Object>();
        for (String field : List.of("angle", "originX", "originY")) {
          form.put(field, McpSchemas.numberSchema());
        }
        form.put("scale", Map.of("type", "number", "exclusiveMinimum", 0));
        for (String field : List.of("reflectedX", "reflectedY")) {
          form.put(field, Map.of("type", "boolean"));
        }
        edit.put("form", McpSchemas.object(form));
      } else {
        // ArtMesh edits use "positions" and warp edits use "controlPoints", each up to 4096 x/y
        // points.
        edit.put(
            kind.equals("art_mesh") ? "positions" : "controlPoints",
            McpSchemas.boundedArray(
                McpSchemas.object(
                    Map.of("x", McpSchemas.numberSchema(), "y", McpSchemas.numberSchema())),
                4096));
      }
      // Between 1 and 64 edits, consistent with proposedEditCount being bounded 0 to 64 in the
      // output.
      properties.put(
          "proposedEdits",
          Map.of(
              "type", "array",
              "minItems", 1,
              "maxItems", 64,
              "items", McpSchemas.object(edit)));
      // The object schema is copied into a LinkedHashMap so that the required list can be added
      // alongside it.
      var branch = new LinkedHashMap<String, Object>(McpSchemas.object(properties));
      branch.put("required", required);
      objectAlternatives.add(branch);
    }

    var output = new LinkedHashMap<String, Object>();
    output.put("ok", Map.of("const", true));
    for (String key : List.of("objectId", "snapshotId", "sourceGuid", "coordinateSpace")) {
      output.put(key, McpSchemas.id());
    }
    output.put("kind", Map.of("enum", List.of("art_mesh", "warp_deformer", "rotation_deformer")));
    var state = new LinkedHashMap<String, Object>();
    // The state object describes the binding that validate echoes back as "state".
    for (String key : List.of("documentId", "modelId", "historyDocumentBinding", "historyManagerBinding")) {
      state.put(key, Map.of("type", "string"));
    }
    for (String key : List.of("historyGeneration", "historyRevision")) {
      state.put(key, McpSchemas.integer(0, Long.MAX_VALUE));
    }
    output.put("state", McpSchemas.object(state));
    output.put("thresholds", thresholds());
    // Up to three axes with at most nine keys each, reporting each parameter's range and actual
    // keys.
    output.put(
        "axes",
        McpSchemas.boundedArray(
            McpSchemas.object(
                Map.of(
                    "parameterGuid",
                    McpSchemas.id(),
                    "parameterId",
                    McpSchemas.id(),
                    "minimum",
                    McpSchemas.numberSchema(),
                    "defaultValue",
                    McpSchemas.numberSchema(),
                    "maximum",
                    McpSchemas.numberSchema(),
                    "keys",
                    McpSchemas.boundedArray(
                        McpSchemas.numberSchema(), 9))),
            3));
    output.put("proposedEditCount", McpSchemas.integer(0, 64));
    output.put(
        "implementedChecks",
        McpSchemas.boundedArray(McpSchemas.id(), 16));
    output.put(
        "notImplementedChecks",
        McpSchemas.boundedArray(McpSchemas.id(), 16));
    output.put("verdict", Map.of("enum", List.of("FINDINGS", "NO_FINDINGS_FOR_IMPLEMENTED_CHECKS")));
    output.put("analysisComplete", Map.of("const", true));
    output.put("findingsTruncated", Map.of("type", "boolean"));
    var finding = new LinkedHashMap<String, Object>();
    finding.put("parameterGuid", McpSchemas.id());
    finding.put("centerCoordinates", McpSchemas.boundedArray(coordinate(), 3));
    // Each finding names the three forms of one adjacent triple and their three axis values.
    finding.put("formGuids", Map.of("type", "array", "minItems", 3, "maxItems", 3, "items", McpSchemas.id()));
    finding.put("axisValues", Map.of("type", "array", "minItems", 3, "maxItems", 3, "items", McpSchemas.numberSchema()));
    finding.put("code", Map.of("enum", List.of("POSITION_SLOPE_CHANGE", "ANGLE_SLOPE_CHANGE", "SCALE_SLOPE_CHANGE", "REFLECTION_CHANGE")));
    finding.put("severity", Map.of("const", "WARNING"));
    finding.put("component", Map.of("enum", List.of("positions", "origin", "angle", "scale", "reflectedX", "reflectedY")));
    // pointIndex is null for components that are not point positions, such as angle or scale.
    finding.put("pointIndex", Map.of("oneOf", List.of(McpSchemas.integer(0, 4095L), Map.of("type", "null"))));
    finding.put("observed", Map.of("type", "number", "minimum", 0));
    finding.put("threshold", Map.of("type", "number", "minimum", 0));
    output.put("findings", McpSchemas.boundedArray(McpSchemas.object(finding), 200));
    var statistics = new LinkedHashMap<String, Object>();
    for (String key : List.of("triples", "pointComparisons", "findingCount", "retainedFindingCount")) {
      statistics.put(key, McpSchemas.integer(0, Long.MAX_VALUE));
    }
    // The position maximum is always a number; the angle and scale maxima allow null, because
    // validate puts null for non-rotation kinds.
    for (String key : List.of("maximumPositionSlopeChange", "maximumAngleSlopeChange", "maximumScaleSlopeChange")) {
      statistics.put(
          key,
          key.equals("maximumPositionSlopeChange")
              ? Map.of("type", "number", "minimum", 0)
              : Map.of(
                  "oneOf",
                  List.of(Map.of("type", "number", "minimum", 0), Map.of("type", "null"))));
    }
    output.put("statistics", McpSchemas.object(statistics));
    // The annotations mark the tool as read-only, non-destructive and idempotent, in line with the
    // READ effect registered in McpContinuityDomain.
    return Map.of(
        "name",
        McpContinuityDomain.VALIDATE,
        "title",
        "Inspect ordinary keyform slope changes",
        "description",
        "Read-only stored/proposed ordinary ArtMesh/Warp/Rotation secant-slope diagnostics using an issued"
            + " authoring snapshot. Requires a complete Cartesian grid of 1..3 axes, 3..9 distinct in-range"
            + " keys each, at most27 cells/forms,4096 points/form,32768 stored point samples."
            + " Shared/default ordinary forms may be READ; ArtMesh Morph snapshots are rejected, Warp/Rotation"
            + " snapshots do not describe Morph combinations. All adjacent triples along every axis are checked"
            + " holding all other GUID coordinates fixed. Slope is delta stored value / (delta axis key / full"
            + " parameter range); findings compare right minus left slope. Position uses Euclidean norm, angle"
            + " raw native degrees without wrapping, scale raw scalar; reflection changes always warn. Thresholds"
            + " are explicit 0..1e12, not aesthetic defaults. Output includes actual axis ranges/keys; rotation-only"
            + " maxima are null for point geometry, not measured zero. Nonuniform keys use their actual"
            + " intervals, never collection order or display IDs. This detects changes between secants,"
            + " not C0/C1/native interpolator continuity or between-key geometry safety;"
            + " intentional curvature may warn. Native stored coordinates remain local, no parent/pixel/evaluated"
            + " conversions. DrawOrder/opacity, mixed derivatives, Morph and visual quality omitted. Optional"
            + " closed positions/controlPoints/full Rotation proposedEdits reuse ordinary writer preflight and"
            + " cannot edit default/shared forms; no commit. Checks native full snapshot/parents/history before and after"
            + " analysis, no pose/selection/render/write. At most200 retained warnings but all scoped"
            + " comparisons counted; findingsTruncated is explicit, result240KiB, request768KiB. Oversized/unsupported/incomplete grids fail without"
            + " verdict; no findings is not model acceptance.",
        "inputSchema",
        Map.of("oneOf", objectAlternatives),
        "outputSchema",
        Map.of(
            "oneOf",
            List.of(
                McpSchemas.object(output),
                McpSchemas.object(
                    Map.of(
                        "ok",
                        Map.of("const", false),
                        "error",
                        McpSchemas.object(
                            Map.of("code", McpSchemas.id(), "message", McpSchemas.id())))))),
        "annotations",
        Map.of(
            "readOnlyHint", true,
            "destructiveHint", false,
            "idempotentHint", true,
            "openWorldHint", false));
  }

  private static Map<String, Object> coordinate() {
    return McpSchemas.object(Map.of("parameterGuid", McpSchemas.id(), "value", McpSchemas.numberSchema()));
  }

  /**
   * One field schema is reused for all three thresholds, each bounded 0 to 1e12. Here the schema
   * limits the range, and McpContinuityDomain.number separately rejects non-numeric and non-finite
   * values.
   */
  private static Map<String, Object> thresholds() {
    var field = Map.of("type", "number", "minimum", 0, "maximum", 1E12);
    return McpSchemas.object(
        Map.of(
            "maximumPositionSlopeChange",
            field,
            "maximumAngleSlopeChange",
            field,
            "maximumScaleSlopeChange",
            field));
  }
}
