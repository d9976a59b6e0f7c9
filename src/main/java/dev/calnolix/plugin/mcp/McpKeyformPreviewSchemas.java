/*
 * Builds the MCP tool definition for the read-only keyform preview. It first assembles a
 * per-target result schema, then nests it inside the success schema. The tool takes the write
 * tool's input schema unchanged and offers a oneOf output of that success object or an ok=false
 * error object. Helpers from McpSchemas and the local array method supply the reusable schema
 * fragments.
 */
package dev.calnolix.plugin.mcp;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class McpKeyformPreviewSchemas {
    static Map<String, Object> definition() {
        // LinkedHashMap keeps properties in insertion order, which Map.of does not guarantee.
        LinkedHashMap<String, Object> target = new LinkedHashMap<>();
        target.put("kind", Map.of("enum", List.of("art_mesh", "warp_deformer", "rotation_deformer")));
        // These five identifier and hash fields share one text schema with a 4096 limit.
        for (String field : List.of("objectId", "sourceGuid", "snapshotId", "beforeHash", "expectedAfterHash")) {
            target.put(field, McpSchemas.text(4_096));
        }
        // A preview only predicts the after-state; it never claims a verified
        // readback or a write receipt.
        target.put("readbackVerified", Map.of("const", Boolean.FALSE));
        // Per-target counts are capped at 16384, the same as the batch-wide budgetedPoints
        // ceiling. A minimum of 0 allows targets where nothing changed.
        for (String field : List.of(
                "requestedForms", "changedForms", "budgetedPoints",
                "changedPoints", "changedDrawOrders", "changedOpacities",
                "changedReflectionFlags")) {
            target.put(field, Map.of("type", "integer", "minimum", 0, "maximum", 16_384));
        }
        // These have a lower bound only. The angle delta is absolute in native units rather than
        // wrapped degrees, so no 360 cap applies.
        for (String field : List.of(
                "maxPointDisplacement", "maxAngleDelta", "maxOriginDisplacement", "maxScaleDelta")) {
            target.put(field, Map.of("type", "number", "minimum", 0));
        }
        // A target holds 1 to 64 forms. changedFields may be empty, which lets no-op forms stay
        // listed. Its maximum of 9 equals the number of enum values.
        target.put("forms", array(McpSchemas.object(Map.of(
                "formGuid", McpSchemas.text(4_096),
                "changedFields", array(Map.of("enum", List.of(
                        "positions", "controlPoints", "drawOrder", "opacity",
                        "angle", "origin", "scale", "reflectedX", "reflectedY")),
                        0, 9))), 1, 64));

        LinkedHashMap<String, Object> success = new LinkedHashMap<>();
        // Together with the error branch's ok=false, this constant makes every output match
        // exactly one oneOf branch.
        success.put("ok", Map.of("const", Boolean.TRUE));
        // A preview always reports that nothing was written.
        success.put("applied", Map.of("const", Boolean.FALSE));
        success.put("operationId", McpSchemas.text(128));
        success.put("requestHash", McpSchemas.text(64));
        success.put("state", McpSchemas.object(Map.of(
                "documentId", McpSchemas.text(4_096),
                "modelId", McpSchemas.text(4_096),
                "historyGeneration", Map.of("type", "integer", "minimum", 0),
                "historyRevision", Map.of("type", "integer", "minimum", 0),
                "historyDocumentBinding", McpSchemas.text(4_096),
                "historyManagerBinding", McpSchemas.text(4_096))));
        // The batch total must be at least 1, while the per-target requestedForms may be 0.
        success.put("requestedForms",
                Map.of("type", "integer", "minimum", 1, "maximum", 64));
        success.put("budgetedPoints",
                Map.of("type", "integer", "minimum", 0, "maximum", 16_384));
        // Each success carries between 1 and 8 target entries.
        success.put("targets", array(McpSchemas.object(target), 1, 8));
        // Write admission is never evaluated here, so the only allowed value is NOT_CHECKED.
        success.put("writeAdmission", Map.of("const", "NOT_CHECKED"));
        // A preview never reserves the operation.
        success.put("reservedByPreview", Map.of("const", Boolean.FALSE));

        return Map.of(
                "name", "calnolix.authoring.keyforms.preview",
                "title", "Preview a typed ordinary keyform batch",
                "description", "Read-only preflight of the exact keyforms.write request across ArtMesh/Warp/Rotation. Reuses session snapshots, full stored-state/parent/history CAS, ordinary/default/shared/Morph protections and aggregate input/form/point budgets. Verifies all targets before/after computing bounded native-space diffs and hashes. No setter, parameter/selection movement, render, transaction resolution, operation reservation or snapshot invalidation. Rejects an already admitted operationId: query keyforms.result instead. Returns per-object/form changedFields, exact changed point/order/opacity/reflection counts and maximum native point/origin displacement, absolute native angle delta (not wrapped degrees) and scale delta. No cross-parent/model-space distance, geometry/visual QA or live writer/permission/Undo admission is claimed. readbackVerified=false describes predicted state, never a write receipt. requestHash fingerprints the exact submitted request; preview cannot grant write authorization or prevent a later stale state. Write performs fresh checks. Max 8 targets/64 forms/16384 budgeted points/768KiB input/240KiB preview; opacity batches count retained positions. No-op forms remain visible in requestedForms with empty changedFields.",
                "inputSchema", McpKeyformWriteSchemas.input(),
                "outputSchema", Map.of("oneOf", List.of(
                        McpSchemas.object(success),
                        McpSchemas.object(Map.of(
                                "ok", Map.of("const", Boolean.FALSE),
                                "error", McpSchemas.text(128))))),
                "annotations", Map.of(
                        "readOnlyHint", true,
                        "destructiveHint", false,
                        "idempotentHint", true,
                        "openWorldHint", false));
    }

    /**
     * Builds a JSON Schema array with inclusive item bounds. For example, array(x, 1, 8) accepts 1
     * through 8 items, each matching x.
     */
    private static Map<String, Object> array(Object item, int min, int max) {
        return Map.of("type", "array", "minItems", min, "maxItems", max,
                "items", item);
    }
}
