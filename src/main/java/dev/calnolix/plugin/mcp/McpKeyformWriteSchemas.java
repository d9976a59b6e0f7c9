/*
 * Builds the JSON Schema maps for two MCP tools: the keyform write tool and a read-only query that
 * returns a retained write result. definition chooses the title, description and input by the
 * query flag, taking the write request from input(), and gives both tools the same output()
 * schema, so a queried result has the shape of the write's own reply. The array caps in the
 * schemas (8 targets, 64 edits, 16384 points per array) echo the limits stated in the write
 * description.
 */
package dev.calnolix.plugin.mcp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class McpKeyformWriteSchemas {
  /**
   * With query true, readOnlyHint is true and the input is only an operationId of up to 128
   * characters, the same limit as the write input's operationId.
   */
  static Map<String, Object> definition(String name, boolean query) {
    return Map.of(
        "name", name,
        "title", query ? "Read retained keyform operation result" : "Write ordinary stored keyforms",
        "description", query
            ? "Read a historical operation result in the current MCP session without touching the model. Missing result means unknown, not unchanged. Retention lasts until session close, at most 256 admitted operations; no eviction/replay."
            : "Edit independent non-default ordinary ArtMesh/Warp/Rotation forms using issued session snapshots. All targets are preflighted against complete stored state and parent identities before one SDK transaction. ArtMesh edits accept positions, integer drawOrder (0..1000), and/or absolute ordinary opacity (0..1, requires observed stored opacity and independent native admission); omitted fields retain expected snapshot values. Combined batches preserve omitted fields; opacity batches include all retained target vertices in the point budget. Max 8 objects/64 forms/16384 points/768KiB. Reuse the same operationId and exact request to retrieve an admitted result; conflicting reuse is rejected. Query keyforms.result after timeout; do not blindly retry. No default/shared/Morph/topology writes, parameter movement, file saving or UI selection. Reread snapshots after commit. This tool owns its transaction and cannot nest in transaction.execute.",
        "inputSchema", query
            ? McpSchemas.object(Map.of("operationId", McpSchemas.text(128)))
            : input(),
        "outputSchema", output(),
        "annotations", Map.of(
            "readOnlyHint", query,
            "destructiveHint", false,
            "idempotentHint", true,
            "openWorldHint", false));
  }

  static Map<String, Object> input() {
    // Every edit of every kind locates its keyform by one to 64 parameter GUID and value pairs.
    Map<String, Object> coordinates = McpSchemas.nonEmptyBoundedArray(
        McpSchemas.object(Map.of("parameterGuid", McpSchemas.text(4096), "value", Map.of("type", "number"))), 64);
    Map<String, Object> point = McpSchemas.object(Map.of(
        "x", Map.of("type", "number"),
        "y", Map.of("type", "number")));
    Map<String, Object> rotation = McpSchemas.object(Map.of(
        "angle", Map.of("type", "number"),
        "originX", Map.of("type", "number"),
        "originY", Map.of("type", "number"),
        "scale", Map.of("type", "number", "exclusiveMinimum", 0),
        "reflectedX", Map.of("type", "boolean"),
        "reflectedY", Map.of("type", "boolean")));
    List<Object> targets = new ArrayList<>();
    for (String kind : List.of("art_mesh", "warp_deformer", "rotation_deformer")) {
      // Geometry sits under a kind-specific field; rotation deformers take one rotation object,
      // whose scale must be strictly positive, instead of a point array.
      String field = switch (kind) {
        case "art_mesh" -> "positions";
        case "warp_deformer" -> "controlPoints";
        default -> "form";
      };
      Map<String, Object> edit = McpSchemas.object(Map.of(
          "formGuid", McpSchemas.text(4096),
          "coordinates", coordinates,
          field, kind.equals("rotation_deformer") ? rotation : McpSchemas.nonEmptyBoundedArray(point, 16384)));
      if (kind.equals("art_mesh")) {
        // One alternative per non-empty combination of positions, drawOrder and opacity.
        List<Object> alternatives = new ArrayList<>();
        List<String> names = List.of("positions", "drawOrder", "opacity");
        List<Map<String, ? extends Object>> schemas = List.of(McpSchemas.nonEmptyBoundedArray(point, 16384),
            Map.of("type", "integer", "minimum", 0, "maximum", 1000), Map.of("type", "number", "minimum", 0, "maximum", 1));
        // Bit 0 adds positions, bit 1 drawOrder and bit 2 opacity, so mask 5 (binary 101) gives
        // positions plus opacity and mask 2 gives a drawOrder-only edit; starting at 1 leaves out
        // the edit with none of them.
        for (int mask = 1; mask < 8; mask++) {
          Map<String, Object> fields = new LinkedHashMap<>();
          fields.put("formGuid", McpSchemas.text(4096));
          fields.put("coordinates", coordinates);
          for (int bit = 0; bit < 3; bit++) if ((mask & (1 << bit)) != 0) fields.put(names.get(bit), schemas.get(bit));
          alternatives.add(McpSchemas.object(fields));
        }
        // For art meshes the edit built above is replaced by these seven alternatives, so
        // positions are no longer a fixed field.
        edit = Map.of("oneOf", alternatives);
      }
      // Each target names an object and the snapshotId it was read under, and carries one to 64
      // edits of its kind.
      targets.add(McpSchemas.object(Map.of("kind", Map.of("const", kind), "objectId", McpSchemas.text(4096), "snapshotId",
          McpSchemas.text(128), "edits", McpSchemas.nonEmptyBoundedArray(edit, 64))));
    }
    return McpSchemas.object(Map.of(
        "documentId", McpSchemas.text(4096),
        "modelId", McpSchemas.text(4096),
        "operationId", McpSchemas.text(128),
        "targets", McpSchemas.nonEmptyBoundedArray(Map.of("oneOf", targets), 8)));
  }

  /**
   * One history schema serves both historyBefore and historyAfter, and the targets array is capped
   * at 8 like the input's targets.
   */
  private static Map<String, Object> output() {
    Map<String, Object> history = McpSchemas.object(Map.of("availability", Map.of("type", "string"),
        "generation", Map.of("type", "integer"), "revision", Map.of("type", "integer"),
        "position", Map.of("type", "integer"), "documentBindingId", Map.of("type", "string"),
        "managerBindingId", Map.of("type", "string")));
    Map<String, Object> receipt = McpSchemas.object(Map.of(
        "transactionId", Map.of("type", "string"),
        "label", Map.of("type", "string"),
        "historyEntryId", McpSchemas.nullableString(),
        "historyBefore", history,
        "historyAfter", history));
    Map<String, Object> target = McpSchemas.object(Map.of(
        "kind", Map.of("enum", List.of("art_mesh", "warp_deformer", "rotation_deformer")),
        "objectId", Map.of("type", "string"),
        "sourceGuid", Map.of("type", "string"),
        "beforeHash", Map.of("type", "string"),
        "expectedAfterHash", Map.of("type", "string"),
        "readbackVerified", Map.of("type", "boolean")));
    Map<String, Object> fields = new LinkedHashMap<>();
    fields.put("ok", Map.of("type", "boolean"));
    fields.put("operationId", Map.of("type", "string"));
    // RUNNING and OUTCOME_UNKNOWN are outcomes of their own, distinct from NOT_APPLIED, which the
    // description pairs with querying keyforms.result after a timeout.
    fields.put("outcome", Map.of("enum", List.of("APPLIED", "NO_CHANGE", "APPLIED_WITH_READBACK_WARNING",
        "ROLLED_BACK", "NOT_APPLIED", "OUTCOME_UNKNOWN", "RUNNING")));
    fields.put("code", Map.of("type", "string"));
    fields.put("message", Map.of("type", "string"));
    fields.put("transactionOutcome", McpSchemas.nullableString());
    fields.put("diagnosticId", McpSchemas.nullableString());
    // receipt may be null instead of a receipt object.
    fields.put("receipt", Map.of("oneOf", List.of(receipt, Map.of("type", "null"))));
    fields.put("targets", Map.of("type", "array", "maxItems", 8, "items", target));
    return McpSchemas.object(fields);
  }
}
