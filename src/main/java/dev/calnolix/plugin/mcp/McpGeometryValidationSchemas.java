/*
 * Builds the tool definition for geometry validation: its name, title, usage description, input
 * and output schemas and read-only hints. input() and output() share thresholds() and
 * nullableString(), so threshold ranges and nullable fields read the same in request and result.
 * The output schema is a oneOf of the success shape and an {ok:false, error:{code, message}}
 * shape, matching the two envelopes the domain returns.
 */
package dev.calnolix.plugin.mcp;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class McpGeometryValidationSchemas {
  static Map<String, Object> definition() {
    // Per the description's aspect formula, an equilateral triangle with side 1 has squared edge
    // lengths summing to 3 and doubleArea sqrt(3)/2. That gives 3 / (2*sqrt(3)*sqrt(3)/2) = 3/3 =
    // 1.
    return Map.of(
        "name", McpGeometryValidationDomain.VALIDATE,
        "title", "Validate scoped stored ArtMesh geometry",
        "description",
        "Read-only geometric diagnostics, not model acceptance. Use an issued meshes.read snapshot and explicit stored referenceFormGuid for form comparisons; source coordinates are never assumed equivalent to stored ones. source-only requires formGuids=[] and referenceFormGuid=null. Only ordinary cell forms not referenced by Morph are comparable; default/shared ordinary forms may be read. Area tolerance uses absolute signed double-area / bounding-box diagonal squared. Aspect is sum(edgeLengthSquared)/(2*sqrt(3)*abs(doubleArea)), equilateral=1. Ratios compare native stored forms of the same object, not evaluated meshes. Positive-area triangle interior overlaps use a bounded AABB sweep and robust separating-axis predicates, including exact binary-float fallback near roundoff. Shared boundaries alone are not findings; disconnected containment and adjacent fold-over are. Pair findings locate triangleIndex/relatedTriangleIndex. Boundary contacts, cross-object intersections and cracks remain omitted. Budget exhaustion marks intersectionCheckComplete/analysisComplete/comparisonComplete false and verdict INCOMPLETE, with tested-pair/sweep/work statistics. Report exact implemented/omitted checks, truncation and skipped comparisons; no findings is scoped to these checks. Optional positions-only proposedEdits reuse ordinary writer preflight without committing, can replace only selected targets and never the explicit reference. Stored source/UV/indices and draw order remain unchanged. Max 32 forms, 200 retained findings, 2M estimated work, 240KiB result. No writes, rendering or automatic repair.",
        "inputSchema",
        input(),
        "outputSchema",
        Map.of("oneOf", List.of(output(), McpSchemas.object(Map.of("ok", Map.of("const", false), "error", McpSchemas.object(Map.of("code", McpSchemas.id(), "message", McpSchemas.id())))))),
        "annotations",
        Map.of("readOnlyHint", true, "destructiveHint", false, "idempotentHint", true, "openWorldHint", false));
  }

  private static Map<String, Object> input() {
    LinkedHashMap<String, Object> properties = new LinkedHashMap<>();
    for (String id : List.of("documentId", "modelId", "objectId", "snapshotId")) {
      properties.put(id, McpSchemas.id());
    }
    properties.put("includeSource", Map.of("type", "boolean"));
    properties.put("referenceFormGuid", nullableString());
    properties.put("formGuids", McpSchemas.boundedArray(McpSchemas.id(), 32));
    properties.put("thresholds", thresholds());
    // The upper bound of 200 matches the retained-findings cap stated in the description.
    properties.put("maxFindings", Map.of("type", "integer", "minimum", 1, "maximum", 200));
    // required is copied before proposedEdits is added, so proposedEdits is the only optional
    // property, matching the domain's required key set.
    List<String> required = List.copyOf(properties.keySet());
    Map<String, Object> point = McpSchemas.object(Map.of("x", Map.of("type", "number"), "y", Map.of("type", "number")));
    Map<String, Object> coordinate =
        McpSchemas.object(Map.of("parameterGuid", McpSchemas.id(), "value", Map.of("type", "number")));
    // Allows up to 64 edits, each with up to 64 parameter coordinates and 16384 points.
    properties.put(
        "proposedEdits",
        Map.of(
            "type",
            "array",
            "minItems",
            1,
            "maxItems",
            64,
            "items",
            McpSchemas.object(
                Map.of(
                    "formGuid", McpSchemas.id(),
                    "coordinates", McpSchemas.boundedArray(coordinate, 64),
                    "positions", McpSchemas.boundedArray(point, 16384)))));
    // Copying into a LinkedHashMap lets required be set on top of what McpSchemas.object returns.
    LinkedHashMap<String, Object> schema = new LinkedHashMap<>(McpSchemas.object(properties));
    schema.put("required", required);
    return schema;
  }

  /**
   * Aspect and stretch start at 1 because an equilateral triangle, or an unchanged edge, scores
   * exactly 1. Compression must lie in (0, 1].
   */
  private static Map<String, Object> thresholds() {
    return McpSchemas.object(
        Map.of(
            "minimumAreaRatio", Map.of("type", "number", "minimum", 0, "maximum", 1),
            "maximumEdgeStretch", Map.of("type", "number", "minimum", 1, "maximum", 1000),
            "minimumEdgeCompression", Map.of("type", "number", "exclusiveMinimum", 0, "maximum", 1),
            "maximumTriangleAspectRatio", Map.of("type", "number", "minimum", 1, "maximum", 1000)));
  }

  /**
   * The property names follow the success output map that validate builds.
   */
  private static Map<String, Object> output() {
    LinkedHashMap<String, Object> properties = new LinkedHashMap<>();
    properties.put("ok", Map.of("const", true));
    for (String id : List.of("objectId", "snapshotId", "sourceGuid", "coordinateSpace")) {
      properties.put(id, McpSchemas.id());
    }
    LinkedHashMap<String, Object> state = new LinkedHashMap<>();
    // These fields describe the binding that validate echoes as state.
    for (String id : List.of("documentId", "modelId", "historyDocumentBinding", "historyManagerBinding")) {
      state.put(id, Map.of("type", "string"));
    }
    state.put("historyGeneration", McpSchemas.nonNegativeInteger());
    state.put("historyRevision", McpSchemas.nonNegativeInteger());
    properties.put("state", McpSchemas.object(state));
    properties.put("proposedEditCount", McpSchemas.nonNegativeInteger());
    properties.put("includeSource", Map.of("type", "boolean"));
    properties.put("referenceFormGuid", nullableString());
    properties.put("checkedForms", McpSchemas.boundedArray(McpSchemas.id(), 32));
    properties.put("thresholds", thresholds());
    properties.put("implementedChecks", McpSchemas.boundedArray(McpSchemas.id(), 32));
    properties.put("notImplementedChecks", McpSchemas.boundedArray(McpSchemas.id(), 32));
    properties.put(
        "verdict", Map.of("enum", List.of("NO_FINDINGS_FOR_IMPLEMENTED_CHECKS", "FINDINGS", "INCOMPLETE")));
    properties.put("analysisComplete", Map.of("type", "boolean"));
    properties.put("intersectionCheckComplete", Map.of("type", "boolean"));
    properties.put("comparisonComplete", Map.of("type", "boolean"));
    properties.put("findingsTruncated", Map.of("type", "boolean"));
    properties.put("findings", McpSchemas.boundedArray(finding(), 200));
    LinkedHashMap<String, Object> stats = new LinkedHashMap<>();
    // These keys match the statistics map in validate one for one.
    for (String id :
        List.of(
            "vertices",
            "trianglesPerGeometry",
            "uniqueEdges",
            "checkedGeometries",
            "findingCount",
            "retainedFindingCount",
            "skippedComparisons",
            "intersectionPairsTested",
            "intersectionSweepVisits",
            "estimatedWork")) {
      stats.put(id, McpSchemas.nonNegativeInteger());
    }
    properties.put("statistics", McpSchemas.object(stats));
    return McpSchemas.object(properties);
  }

  /**
   * triangleIndex and relatedTriangleIndex are nullable because only pair findings locate a second
   * triangle.
   */
  private static Map<String, Object> finding() {
    return McpSchemas.object(
        Map.of(
            "code", McpSchemas.id(),
            "severity", Map.of("enum", List.of("ERROR", "WARNING")),
            "scope", Map.of("enum", List.of("source", "stored", "reference", "topology")),
            "formGuid", nullableString(),
            "triangleIndex", Map.of("type", List.of("integer", "null")),
            "relatedTriangleIndex", Map.of("type", List.of("integer", "null")),
            "indices", McpSchemas.boundedArray(McpSchemas.nonNegativeInteger(), 3),
            "observed", Map.of("type", List.of("number", "null")),
            "threshold", Map.of("type", List.of("number", "null"))));
  }

  private static Map<String, Object> nullableString() {
    return Map.of("type", List.of("string", "null"));
  }
}
