/*
 * Builds the tool definition for the Warp validation tool: name, title, description, input schema,
 * output schema and hint annotations. The output schema is either the full success shape or an
 * ok=false error shape holding a code and message. Input and output maps use LinkedHashMap so
 * properties keep their insertion order.
 */
package dev.calnolix.plugin.mcp;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class McpWarpValidationSchemas {
    static Map<String, Object> definition() {
        var input = new LinkedHashMap<String, Object>();
        for (var k : List.of("documentId", "modelId", "objectId", "snapshotId", "referenceFormGuid"))
            input.put(k, McpSchemas.id());
        input.put("formGuids", Map.of("type","array","minItems",1,"maxItems",32,"items",McpSchemas.id()));
        input.put("minimumAbsJacobianRatio", Map.of("type","number","minimum",0,"maximum",1));
        input.put("maxFindings", Map.of("type","integer","minimum",1,"maximum",200));
        // The required list is captured before proposedEdits is added, so every input except
        // proposedEdits is mandatory; this matches the key check in the domain's validate.
        var required = List.copyOf(input.keySet());
        var coordinate = McpSchemas.object(Map.of("parameterGuid",McpSchemas.id(),"value",Map.of("type","number")));
        var point = McpSchemas.object(Map.of("x",Map.of("type","number"),"y",Map.of("type","number")));
        // Allows up to 64 edits, each with at most 16 parameter coordinates and 16,384 control
        // points.
        input.put("proposedEdits", Map.of("type","array","minItems",1,"maxItems",64,"items",McpSchemas.object(Map.of(
            "formGuid",McpSchemas.id(),"coordinates",McpSchemas.boundedArray(coordinate,16),
            "controlPoints",McpSchemas.boundedArray(point,16_384)))));
        // Copied into a mutable LinkedHashMap so the required list can be attached to the object
        // schema.
        var in = new LinkedHashMap<String, Object>(McpSchemas.object(input));
        in.put("required", required);

        var output = new LinkedHashMap<String, Object>();
        output.put("ok", Map.of("const", true));
        for (var k : List.of("objectId", "snapshotId", "sourceGuid", "coordinateSpace","referenceFormGuid")) output.put(k, McpSchemas.id());
        var state = new LinkedHashMap<String, Object>();
        // Describes the binding map that validate echoes as state: four string fields plus two
        // non-negative history counters.
        for (var k : List.of("documentId","modelId","historyDocumentBinding","historyManagerBinding")) state.put(k, Map.of("type","string"));
        state.put("historyGeneration", McpSchemas.nonNegativeInteger());
        state.put("historyRevision", McpSchemas.nonNegativeInteger());
        output.put("state", McpSchemas.object(state));
        // checkedForms is capped at 32 entries, the same bound as the formGuids input.
        output.put("checkedForms", McpSchemas.boundedArray(McpSchemas.id(), 32));
        output.put("proposedEditCount", McpSchemas.nonNegativeInteger());
        output.put("minimumAbsJacobianRatio", Map.of("type","number","minimum",0,"maximum",1));
        output.put("implementedChecks", McpSchemas.boundedArray(McpSchemas.id(), 32));
        output.put("notImplementedChecks", McpSchemas.boundedArray(McpSchemas.id(), 32));
        output.put("verdict", Map.of("enum", List.of("NO_FINDINGS_FOR_IMPLEMENTED_CHECKS","FINDINGS")));
        for (var k : List.of("analysisComplete","comparisonComplete","findingsTruncated")) output.put(k, Map.of("type","boolean"));
        // Allows at most 200 findings, the maxFindings ceiling. Each finding lists at most four
        // control-point indices and carries the threshold alongside the observed ratio.
        output.put("findings", McpSchemas.boundedArray(McpSchemas.object(Map.of(
            "code",McpSchemas.id(),"severity",Map.of("const","WARNING"),
            "scope",Map.of("enum",List.of("reference","target")),"formGuid",McpSchemas.id(),
            "row",McpSchemas.nonNegativeInteger(),"column",McpSchemas.nonNegativeInteger(),
            "controlPointIndices",McpSchemas.boundedArray(McpSchemas.nonNegativeInteger(),4),
            "observedMinimumAbsJacobianRatio",Map.of("type","number"),"threshold",Map.of("type","number"))),200));
        var stats = new LinkedHashMap<String,Object>();
        for(var k:List.of("cellsPerForm","checkedFormCount","cellSamples","referenceIrregularCells","skippedOrientationComparisons","findingCount","retainedFindingCount"))stats.put(k,McpSchemas.nonNegativeInteger());
        output.put("statistics",McpSchemas.object(stats));
        // The description is plain text for clients; editing it changes no behaviour in the
        // validation code.
        return Map.of("name", McpWarpValidationDomain.VALIDATE,
                "title", "Inspect stored or proposed Warp control cells",
                "description",
                "Read-only diagnostics on an issued warps.read snapshot. Explicit ordinary reference and 1..32 target form GUIDs. Optional proposedEdits use ordinary keyforms.write preflight without writing; may replace only selected targets, never the reference. Analyze four exact binary-float bilinear Jacobian corner determinants per row-major control cell: mixed signs indicate a local fold, abs(det)/cell bounding-box diagonal squared at or below the explicit threshold indicates degeneracy, regular cells compare orientation to the reference. A globally mirrored regular reference is valid. This bilinear control-cell proxy is not Cubism native surface evaluation; quadTransform does not upgrade this claim. Default/shared ordinary forms may be observed; unreferenced forms are rejected. Irregular reference/target cells skip orientation comparison and set comparisonComplete=false. Max 8192 cell samples including reference, 200 retained findings, 240KiB output. Exceeding budget produces no verdict. Findings are warnings for review, not model acceptance or automatic repair; global overlaps, evaluated geometry, pose continuity and art quality are omitted. Full native/parent/document/history checks before and after; no setters, pose changes, rendering or transactions.",
                "inputSchema", in,
                "outputSchema", Map.of("oneOf",List.of(McpSchemas.object(output),McpSchemas.object(Map.of("ok",Map.of("const",false),"error",McpSchemas.object(Map.of("code",McpSchemas.id(),"message",McpSchemas.id())))))),
                "annotations", Map.of("readOnlyHint", true, "destructiveHint", false,
                        "idempotentHint", true, "openWorldHint", false));
    }
}
