/*
 * Builds the tool definition map for the Warp plan tool: input schema, output schema, description
 * and read-only annotations. The landmark and head-volume inputs are built as separate object
 * schemas that share the identity field schemas. They are then merged into one schema whose
 * properties are the union of both, with a common required list and a oneOf over the two variants,
 * which mirrors the key-set check in McpWarpRigDomain.plan. The output is a oneOf of a success
 * object, whose writeRequest reuses the keyform write input schema, and an error object.
 */
package dev.calnolix.plugin.mcp;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class McpWarpRigSchemas {

    static Map<String, Object> definition() {

    // properties
    LinkedHashMap<String, Object> fields = new LinkedHashMap<>();
    // Document, model and object ids allow up to 4,096 characters; snapshot and operation ids use
    // the 128-character schema.
    for (String field : List.of("documentId", "modelId", "objectId")) {
        fields.put(field, McpSchemas.text(4_096));
    }
    for (String field : List.of("snapshotId", "operationId")) {
        fields.put(field, McpSchemas.text(128));
    }
    // The index bound of 0 to 4,095 keeps every row-major control point index within the
    // 4,096-point limit.
    Map<String, Object> anchor = McpSchemas.object(Map.of(
            "controlPointIndex", Map.of(
                    "type", "integer",
                    "minimum", 0,
                    "maximum", 4_095
            ),
            "dx", Map.of("type", "number"),
            "dy", Map.of("type", "number")
    ));
    // One anchor-list schema is shared by the negative and positive sides and by corner
    // corrections, so changing it changes all three.
    Map<String, Object> anchors = Map.of(
            "type", "array",
            "minItems", 1,
            "maxItems", 16,
            "items", anchor
    );
    fields.put("axes", Map.of(
            "type", "array",
            "minItems", 1,
            "maxItems", 3,
            "items", McpSchemas.object(Map.of(
                    "parameterGuid", McpSchemas.text(4_096),
                    "negativeAnchors", anchors,
                    "positiveAnchors", anchors
            ))
    ));
    // The landmark variant pins policy to a single constant; the combined schema later widens it
    // to an enum.
    fields.put("policy", Map.of("const", "REPLACE_CONTROLS_FROM_DEFAULT"));

    Map<String, Object> direction = McpSchemas.object(Map.of(
            "parameterGuid", McpSchemas.text(4_096),
            "side", Map.of("enum", List.of("NEGATIVE", "POSITIVE"))
    ));
    // Up to 20 corrections, matching the 20-item limit enforced when the corrections are parsed.
    fields.put("cornerCorrections", Map.of(
            "type", "array",
            "minItems", 0,
            "maxItems", 20,
            "items", McpSchemas.object(Map.of(
                    "directions", Map.of("type", "array", "minItems", 2,
                            "maxItems", 3, "items", direction),
                    "anchors", anchors
            ))
    ));

    LinkedHashMap<String, Object> input = new LinkedHashMap<>(McpSchemas.object(fields));
    // fields keeps insertion order, so this yields documentId, modelId, objectId, snapshotId,
    // operationId, axes, policy, with only cornerCorrections left optional.
    input.put("required", fields.keySet().stream().filter(k -> !k.equals("cornerCorrections")).toList());

    LinkedHashMap<String, Object> volumeFields = new LinkedHashMap<>();
    // Reuses the exact identity schemas of the landmark variant, so both variants validate ids the
    // same way.
    for (String field : List.of("documentId", "modelId", "objectId", "snapshotId", "operationId")) {
        volumeFields.put(field, fields.get(field));
    }
    volumeFields.put("policy", Map.of("const", "PROJECT_HEAD_VOLUME_FROM_DEFAULT"));
    volumeFields.put("axes", Map.of(
            "type", "array",
            "minItems", 1,
            "maxItems", 3,
            "items", McpSchemas.object(Map.of(
                    "parameterGuid", McpSchemas.text(4_096),
                    "component", Map.of("enum", List.of("YAW", "PITCH", "ROLL")),
                    "degreesPerParameterUnit", Map.of("type", "number")
            ))
    ));
    // Only sign limits are expressed here; the cross-field rules, such as cameraDistance above
    // depth, exist only in the description text.
    volumeFields.put("headVolume", McpSchemas.object(Map.of(
            "centerX", Map.of("type", "number"),
            "centerY", Map.of("type", "number"),
            "radiusX", Map.of("type", "number", "exclusiveMinimum", 0),
            "radiusY", Map.of("type", "number", "exclusiveMinimum", 0),
            "depth", Map.of("type", "number", "minimum", 0),
            "cameraDistance", Map.of("type", "number", "exclusiveMinimum", 0)
    )));
    Map<String, Object> volume = McpSchemas.object(volumeFields);
    // Starts from the landmark fields, so cornerCorrections stays among the union's properties
    // even though the volume variant leaves it out.
    LinkedHashMap<String, Object> union = new LinkedHashMap<>(fields);
    union.put("policy", Map.of("enum", List.of(
            "REPLACE_CONTROLS_FROM_DEFAULT",
            "PROJECT_HEAD_VOLUME_FROM_DEFAULT")));
    // axes accepts either item shape here; the oneOf over whole variants below is what ties each
    // shape to its policy.
    union.put("axes", Map.of("oneOf", List.of(fields.get("axes"), volumeFields.get("axes"))));
    union.put("headVolume", volumeFields.get("headVolume"));
    // The required list holds only the seven keys common to both variants; headVolume becomes
    // required through the volume branch of oneOf.
    LinkedHashMap<String, Object> combinedInput = new LinkedHashMap<>(McpSchemas.object(union));
    combinedInput.put("required", List.of("documentId", "modelId", "objectId", "snapshotId",
            "operationId", "axes", "policy"));
    combinedInput.put("oneOf", List.of(input, volume));

    // output
    Map<String, Object> success = McpSchemas.object(Map.of(
            "ok", Map.of("const", true),
            "applied", Map.of("const", false),
            "policy", Map.of("enum", List.of(
                    "REPLACE_CONTROLS_FROM_DEFAULT",
                    "PROJECT_HEAD_VOLUME_FROM_DEFAULT")),
            "cornerCorrectionCount", Map.of("type", "integer", "minimum", 0, "maximum", 20),
            "writeTool", Map.of("const", "calnolix.authoring.keyforms.write"),
            "writeRequest", McpKeyformWriteSchemas.input(),
            "limitations", Map.of("type", "array", "items", McpSchemas.text(256), "maxItems", 8)
    ));
    // The error object carries a code and a message, matching the shape built in the catch block
    // of plan.
    Map<String, Object> error = McpSchemas.object(Map.of(
            "ok", Map.of("const", false),
            "error", McpSchemas.object(Map.of(
                    "code", McpSchemas.text(128),
                    "message", McpSchemas.text(1_024)
            ))
    ));
    // The annotations mark the tool as read-only and idempotent, consistent with the READ effect
    // used when it is registered.
    return Map.of(
            "name", McpWarpRigDomain.PLAN,
            "title", "Preview stored Warp rig templates",
            "description", "Read-only plan from an issued warps.read snapshot. Explicit GUIDs must cover its one to three ordinary axes. Each axis needs unique declared keys on both sides of an exact default and a complete independent Cartesian grid (max 65 cells). Negative/positive endpoint landmark displacements use native stored coordinates, row-major controlPointIndex, 1..16 unique noncoincident anchors per side. Inverse-square-distance interpolation reproduces exact anchors; other controls get normalized weighted displacements. Each key interpolates default-to-declared-extreme displacement; Axis fields add. Optional cornerCorrections declare two or three distinct bound axis GUIDs with NEGATIVE/POSITIVE sides and residual-displacement anchors, not absolute positions. At most 20 unique pair/triple side maps (12 pair quadrants + 8 triple octants for three axes). Weights multiply only the declared axes' nonnegative normalized magnitudes on their specified sides, zero when any declared axis is default or on its opposite side; endpoint-corner weight is one. Undeclared axes do not affect that residual: pair corrections extend across all third-axis keys; triple corrections vanish on any default plane. Corrections use the same landmark interpolation and do not alter default/single-axis forms. These are stored key plans, not proof of evaluated interpolation or visual quality. REPLACE_CONTROLS_FROM_DEFAULT replaces target controls, preserving default/grid/quadTransform/axes/cells. Max 64 edits, 4096 planned points, 240KiB output. Not perspective/anatomy inference, foldover/art/visual acceptance. Returns keyforms.write request for separate admission/CAS. Does not write, move pose/selection, render or start a transaction. Alternatively PROJECT_HEAD_VOLUME_FROM_DEFAULT uses mutually exclusive axes {parameterGuid,component:YAW/PITCH/ROLL,degreesPerParameterUnit} and headVolume {centerX,centerY,radiusX,radiusY,depth,cameraDistance}; cornerCorrections/landmark fields are forbidden. Map every actual ordinary GUID exactly once to a unique component. In native stored coordinates let u=(x-centerX)/radiusX, v=(y-centerY)/radiusY, z=depth*sqrt(max(0,1-u*u-v*v)), with z=0 outside the ellipse. Lift default points along camera rays using X=(x-centerX)*(d-z)/d and Y similarly, then rotate about center/z=0 in mathematical +Y yaw, +X pitch, +Z roll order and project centerX+d*X'/(d-Z'), likewise Y. Angles are (key-default)*gain in degrees; no native angle-unit inference. Positive z faces the camera. Preserve zero-angle points exactly. Reject nonpositive radii, negative depth, camera<=depth or camera-depth below 1% of cameraDistance, per-cell yaw/pitch beyond +/-85 degrees, roll beyond +/-180, near-camera denominators below 1% of d, nonfinite/native float overflow. This is an explicit image-defined depth-field approximation on Warp controls, not 3D reconstruction, occlusion correction or child surface evaluation. Caller must verify parent coordinate space, profile/axis mapping, proposed Warp geometry and real rendered poses. Returns cornerCorrectionCount=0 in volume mode; all normal grid/budget/CAS protections remain.",
            "inputSchema", combinedInput,
            "outputSchema", Map.of("oneOf", List.of(success, error)),
            "annotations", Map.of(
                    "readOnlyHint", true,
                    "destructiveHint", false,
                    "idempotentHint", true,
                    "openWorldHint", false
            )
    );
    }
}
