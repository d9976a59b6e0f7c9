/*
 * Converts a WarpAuthoringSnapshot into the plain axis, cell and form records used by
 * McpLandmarkRigPlan, which plans edits on the "controlPoints" field. The edits are passed to
 * McpKeyformWritePlan.prepare before they are returned, so an exception from prepare aborts the
 * plan. The two-argument overload plans with no corner corrections.
 */
package dev.calnolix.plugin.mcp;

import dev.calnolix.sdk.cubism.model.Point2;
import dev.calnolix.sdk.cubism.model.WarpAuthoringSnapshot;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class McpWarpRigPlan {
    /**
     * 4,096 points matches the schema's controlPointIndex range of 0 to 4,095.
     */
    static final int MAX_POINTS = 4_096;

    static List<Map<String, Object>> edits(WarpAuthoringSnapshot snapshot,
            List<McpLandmarkRigPlan.Axis> input) {
        return edits(snapshot, input, List.of());
    }

    static List<Map<String, Object>> edits(WarpAuthoringSnapshot snapshot,
            List<McpLandmarkRigPlan.Axis> input, List<McpLandmarkRigPlan.Corner> corners) {
        List<McpLandmarkRigPlan.NativeAxis> axes = snapshot.axes().stream().map(a ->
                new McpLandmarkRigPlan.NativeAxis(a.parameterGuid(), a.minimum(), a.defaultValue(),
                        a.maximum(), a.keys())).toList();
        List<McpLandmarkRigPlan.NativeCell> cells = snapshot.cells().stream().map(c ->
                new McpLandmarkRigPlan.NativeCell(c.formGuid(), c.coordinates().stream()
                        .map(v -> new McpLandmarkRigPlan.NativeCoordinate(v.parameterGuid(),
                                v.value())).toList())).toList();
        // Control points are keyed by form GUID; if a GUID repeats, the last form wins.
        HashMap<String, List<Point2>> forms =
                new HashMap<>();
        snapshot.forms().forEach(f -> forms.put(f.formGuid(), f.controlPoints()));
        List<Map<String, Object>> edits = McpLandmarkRigPlan.edits(axes, cells, forms, input,
                corners, "controlPoints");
        McpKeyformWritePlan.prepare(snapshot, edits);
        return edits;
    }
}
