/*
 * Builds a tool definition (name, title, description, input and output schemas, hint annotations)
 * for three tools chosen by exact name: the plan tool, the result tool, and any other name, which
 * is treated as the initialize tool. Plan input names the document, model, object, kind, snapshot
 * id and 1 to 3 axes; initialize input takes document and model ids, operation id, plan id and the
 * target the plan returned; result input takes only an operation id. The plan output is a oneOf of
 * a success object or an error object. The other two tools extend the shared write-result
 * properties with per-cell form guids and verification flags.
 */
package dev.calnolix.plugin.mcp;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class McpBindingInitializationSchemas {
  /**
   * Needed for the cast of the shared write-result properties further down.
   */
  @SuppressWarnings("unchecked")
  static Map<String, Object> definition(String name) {
    // A name matching neither constant gets the initialize definition, not an error.
    final var plan = name.equals("calnolix.authoring.bindings.initialize_plan");
    final var result = name.equals("calnolix.authoring.bindings.initialize_result");
    var input = new LinkedHashMap<String, Object>();
    // The result tool looks up a retained outcome by operation id only, so it takes no document or
    // model id.
    if (!result) {
      for (var field : List.of("documentId", "modelId")) {
        input.put(field, McpSchemas.text(4_096));
      }
    }
    if (plan) {
      input.put("objectId", McpSchemas.text(4_096));
      input.put("kind", Map.of("enum", List.of("art_mesh", "warp_deformer", "rotation_deformer")));
      input.put("authoringSnapshotId", McpSchemas.text(128));
      input.put(
          "axes",
          McpSchemas.array(
              McpSchemas.object(
                  Map.of(
                      "parameterId",
                      McpSchemas.text(4_096),
                      "parameterGuid",
                      McpSchemas.text(128),
                      "keys",
                      McpSchemas.array(Map.of("type", "number"), 3, 9))),
              1,
              3));
    } else {
      // Both initialize and result take an operation id, but only initialize also names the plan
      // it carries out.
      input.put("operationId", McpSchemas.text(128));
      if (!result) {
        input.put("planId", McpSchemas.text(128));
      }
    }
    // Shared by the plan output and the target object, so a change here alters both schemas.
    final var axis =
        McpSchemas.object(
            Map.of(
                "parameterId",
                McpSchemas.text(4_096),
                "parameterGuid",
                McpSchemas.text(128),
                "minimum",
                Map.of("type", "number"),
                "defaultValue",
                Map.of("type", "number"),
                "maximum",
                Map.of("type", "number"),
                "keys",
                McpSchemas.array(Map.of("type", "number"), 3, 9)));
    // Initialize input must carry this object unchanged from the plan output, as its description
    // states.
    final var target =
        McpSchemas.object(
            Map.of(
                "objectId",
                McpSchemas.text(4_096),
                "kind",
                Map.of("enum", List.of("art_mesh", "warp_deformer", "rotation_deformer")),
                "sourceGuid",
                McpSchemas.text(4_096),
                "axes",
                McpSchemas.array(axis, 1, 3)));
    if (!plan && !result) {
      input.put("target", target);
    }
    final Map<String, Object> output;
    if (plan) {
      final var state =
          McpSchemas.object(
              Map.of(
                  "documentId",
                  McpSchemas.text(4_096),
                  "modelId",
                  McpSchemas.text(4_096),
                  "historyGeneration",
                  McpSchemas.integer(0L, Long.MAX_VALUE),
                  "historyRevision",
                  McpSchemas.integer(0L, Long.MAX_VALUE),
                  "historyDocumentBinding",
                  Map.of("type", "string"),
                  "historyManagerBinding",
                  Map.of("type", "string")));
      // cellCount runs from one 3-key axis up to MAX_CELLS, and storedSamples stops at
      // MAX_SAMPLES; the success object already has ten entries, the most Map.of accepts, so an
      // eleventh would need Map.ofEntries.
      output =
          Map.of(
              "oneOf",
              List.of(
                  McpSchemas.object(
                      Map.of(
                          "ok",
                          Map.of("const", true),
                          "planId",
                          McpSchemas.text(128),
                          "objectId",
                          McpSchemas.text(4_096),
                          "sourceGuid",
                          McpSchemas.text(4_096),
                          "axes",
                          McpSchemas.array(axis, 1, 3),
                          "cellCount",
                          McpSchemas.integer(3L, 27L),
                          "storedSamples",
                          McpSchemas.integer(1L, 32_768L),
                          "state",
                          state,
                          "hostWriteAdmission",
                          Map.of("const", "UNPROVEN"),
                          "target",
                          target)),
                  McpSchemas.object(
                      Map.of("ok", Map.of("const", false), "error", McpSchemas.text(128)))));
    } else {
      // Copying into a new LinkedHashMap gives a mutable map, so the fields added below stay out
      // of the map that schema() returned.
      var fields = new LinkedHashMap<>((Map<String, Object>) McpWriteResults.schema().get("properties"));
      final var cell =
          McpSchemas.object(
              Map.of(
                  "formGuid",
                  McpSchemas.text(128),
                  "defaultCell",
                  Map.of("type", "boolean"),
                  "coordinates",
                  McpSchemas.array(
                      McpSchemas.object(
                          Map.of(
                              "parameterGuid",
                              McpSchemas.text(128),
                              "value",
                              Map.of("type", "number"))),
                      1,
                      3)));
      // Each row matches one cell returned by verify in the grid snapshot, and 27 matches
      // MAX_CELLS.
      fields.put("cells", McpSchemas.array(cell, 0, 27));
      // Fixed at false, in line with the description's statement that nothing visual is
      // guaranteed.
      fields.put("renderVerified", Map.of("const", false));
      fields.put("rollbackStateVerified", Map.of("type", "boolean"));
      output = McpSchemas.object(fields);
    }
    // readOnlyHint is true for plan and result and false only for initialize, the one tool that
    // writes.
    return Map.of(
        "name",
        name,
        "title",
        plan
            ? "Plan an ordinary binding grid"
            : result
                ? "Read retained binding initialization result"
                : "Initialize an ordinary binding grid",
        "description",
        plan
            ? "Read-only plan for one zero-axis ArtMesh/Warp/Rotation with one stored cell/form. Requires a live issued authoring snapshot, exact source/parent/lock/edit-level/history CAS and full parameter GUID/definition/current-value inventory (max512,240KiB); duplicate display IDs/GUIDs rejected. 1..3 ordinary nonrepeat/noncombined axes, at default values, 3..9 distinct keys each including exact default and keys on both sides within range; max27 Cartesian cells,4096 points,32768 samples,4MiB initial retained state. 16 plans/16MiB total/5min TTL with no extension of source snapshot TTL. No pose/selection change or write-admission probe. Runtime hierarchy/extension/exact-host/Undo admission remains authoritative."
            : result
                ? "Session-local retained result, zero host reads. Missing means OUTCOME_UNKNOWN, not no change. Max128 admitted operations, no eviction/restart recovery. Timeout/Abort does not cancel host work; reconcile before any retry."
                : "Echo plan.target unchanged in initialize input so the permission UI shows actual source/object/parameter/key scope; a changed target is rejected. Create one previously unbound ordinary grid with SDK bindValues in one owned transaction. Verify complete source, parameters and metadata before/inside/after; after each axis require exactly the full Cartesian cells, distinct independent forms, unchanged source/grid/baseAngle and every form's positions/draw-order/nullable-opacity or full Rotation form identical to the original zero-axis form. The default cell is located by exact full tuple; original form GUID placement is not assumed. Shared/missing/extra cells/forms, Morph, changed default content, moved parameter or budget failure throws inside transaction. Native allocations precede MCP readback limits. Return actual form GUID tuples only on successful final readback; source snapshot invalidated on success. Re-read authoring snapshot for rig writers; returned cells are not a writable snapshot. Readback after rollback checks declared target/parameter state; no real-host/GPU/visual/persistence guarantee. Results retain observed hash and receipt; warnings/unknown are not retry-safe. Not transactionEligible and no arbitrary target batching or legacy apply composition.",
        "inputSchema",
        McpSchemas.object(input),
        "outputSchema",
        output,
        "annotations",
        Map.of(
            "readOnlyHint",
            plan || result,
            "destructiveHint",
            false,
            "idempotentHint",
            true,
            "openWorldHint",
            false));
  }
}
