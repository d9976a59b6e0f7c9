/*
 * Converts an ArtMesh authoring snapshot into the landmark planner's axis, cell, coordinate and
 * form records. It runs the planner against the positions field and passes the resulting edits to
 * the keyform write planner before returning them. The two-argument overload plans without corner
 * corrections.
 */
package dev.calnolix.plugin.mcp;

import dev.calnolix.sdk.cubism.model.ArtMeshAuthoringSnapshot;
import dev.calnolix.sdk.cubism.model.Point2;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class McpMeshRigPlan {
    static final int MAX_POINTS = 4096;
    static List<Map<String, Object>> edits(ArtMeshAuthoringSnapshot snapshot, List<McpLandmarkRigPlan.Axis> input) {
        return edits(snapshot, input, List.of());
    }

    static List<Map<String, Object>> edits(ArtMeshAuthoringSnapshot snapshot, List<McpLandmarkRigPlan.Axis> input,
                                           List<McpLandmarkRigPlan.Corner> corners) {
        List<McpLandmarkRigPlan.NativeAxis> axes = snapshot.axes().stream().map(a ->
                new McpLandmarkRigPlan.NativeAxis(a.parameterGuid(), a.minimum(), a.defaultValue(), a.maximum(), a.keys())).toList();
        List<McpLandmarkRigPlan.NativeCell> cells = snapshot.cells().stream().map(c ->
                new McpLandmarkRigPlan.NativeCell(c.formGuid(), c.coordinates().stream().map(v ->
                        new McpLandmarkRigPlan.NativeCoordinate(v.parameterGuid(), v.value())).toList())).toList();
        // Forms are keyed by form GUID; if a GUID repeats, the later form's positions replace the
        // earlier ones.
        HashMap<String, List<Point2>> forms = new HashMap<>();
        snapshot.forms().forEach(f -> forms.put(f.formGuid(), f.positions()));
        List<Map<String, Object>> edits = McpLandmarkRigPlan.edits(axes, cells, forms, input,
                corners, "positions");
        // The return value of prepare is not used. The call runs so that the keyform write planner
        // processes the edits before they are returned to the caller.
        McpKeyformWritePlan.prepare(snapshot, edits);
        return edits;
    }
}
