/*
 * Assembles the MCP tool definition map for the rotation rig planner: name, title, description, an
 * input schema, an output schema that is either a success or an error shape, and behaviour hints.
 * The input schema lists the properties of both accepted request shapes, requires only the shared
 * identifier fields, and uses oneOf to choose between a single-axis shape and a multi-axis shape.
 */
package dev.calnolix.plugin.mcp;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the tool definition for calnolix.rig.rotation.plan. It is a read-only preview whose
 * result is a keyforms.write request that must be submitted separately.
 */
final class McpRotationRigSchemas {
    static Map<String,Object> definition(){
        // Fields common to both request shapes: object identifiers allow up to 4096 characters,
        // snapshot and operation ids up to 128, and policy accepts one fixed value.
        LinkedHashMap<String,Object> ids=new LinkedHashMap<>();
        for(String k:List.of("documentId","modelId","objectId"))ids.put(k,McpSchemas.text(4096));
        for(String k:List.of("snapshotId","operationId"))ids.put(k,McpSchemas.text(128));
        ids.put("policy",Map.of("const","REPLACE_ANGLE_FROM_DEFAULT"));
        // Single-axis shape: the shared fields plus one parameter GUID and its gain, as flat
        // top-level properties.
        LinkedHashMap<String,Object> legacy=new LinkedHashMap<>(ids);
        legacy.put("parameterGuid",McpSchemas.text(4096));
        legacy.put("nativeAnglePerParameterUnit",Map.of("type","number"));
        // Multi-axis shape: the shared fields plus an axes array of one to three GUID/gain
        // objects.
        LinkedHashMap<String,Object> multi=new LinkedHashMap<>(ids);
        multi.put("axes",Map.of("type","array","minItems",1,"maxItems",3,"items",McpSchemas.object(Map.of(
            "parameterGuid",McpSchemas.text(4096),"nativeAnglePerParameterUnit",Map.of("type","number")))));
        LinkedHashMap<String,Object> all=new LinkedHashMap<>(legacy);
        all.put("axes",multi.get("axes"));
        // The top-level property list is the union of both shapes and is copied into a
        // LinkedHashMap so required and oneOf can be added. Required holds the six shared keys,
        // documentId through policy, in insertion order, so the axis fields are checked only by
        // the oneOf branches.
        LinkedHashMap<String,Object> input=new LinkedHashMap<>(McpSchemas.object(all));
        input.put("required",List.copyOf(ids.keySet()));
        input.put("oneOf",List.of(McpSchemas.object(legacy),McpSchemas.object(multi)));
        // applied is fixed to false and writeRequest reuses the keyforms.write input schema, so a
        // plan validates as a request for that tool; limitations holds at most 8 strings of up to
        // 256 characters.
        Map<String,Object> output=McpSchemas.object(Map.of("ok",Map.of("const",true),"applied",Map.of("const",false),
            "policy",Map.of("const","REPLACE_ANGLE_FROM_DEFAULT"),"writeTool",Map.of("const","calnolix.authoring.keyforms.write"),
            "writeRequest",McpKeyformWriteSchemas.input(),"limitations",Map.of("type","array","items",McpSchemas.text(256),"maxItems",8)));
        Map<String,Object> error=McpSchemas.object(Map.of("ok",Map.of("const",false),"error",McpSchemas.object(Map.of(
            "code",McpSchemas.text(128),"message",McpSchemas.text(1024)))));
        return Map.of("name","calnolix.rig.rotation.plan","title","Preview a stored Rotation angle rig",
            "description","Read-only plan from an issued rotations.read snapshot. Use either legacy parameterGuid/nativeAnglePerParameterUnit (single ordinary axis only), or axes with 1..3 explicit GUID/gain entries covering every ordinary axis exactly once. Requires unique in-range keys, an exact default on every axis, a complete independent Cartesian grid of at most 65 cells and at most 64 non-default edits. Each axis must have at least two keys. Replaces each target angle with all-default stored angle + sum((cellKey - axisDefault) * gain), summed in snapshot axis order and rounded once to native float. Preserves each target pivot/scale/reflections, default form, baseAngle, axes/cells and unrelated forms. No native angle-unit conversion, rotation composition, semantic XYZ/pivot inference or quality acceptance. Returns a closed keyforms.write request for separate approval and fresh CAS. Repeated planning does not accumulate offsets. No setters, pose/selection movement, render or transaction. Max 128KiB output; default/shared form writes remain excluded.",
            "inputSchema",input,"outputSchema",Map.of("oneOf",List.of(output,error)),"annotations",Map.of("readOnlyHint",true,"destructiveHint",false,"idempotentHint",true,"openWorldHint",false));
    }
}
