/*
 * Turns per-pose Warp control grids into one checked edit plan for a two-axis Warp deformer whose
 * keyform grid already exists. compile checks that the yaw and pitch axes declare exactly the
 * binding keys and that the sample budget holds. It then indexes every stored cell by its
 * coordinate tuple and pairs each joint key with its form GUID and the supplied controls.
 * Non-neutral poses become edits, and the neutral pose must already match. Plan.write applies the
 * edits against the captured before snapshot, and Plan.verify then compares the full readback with
 * the predicted snapshot, so write must come first.
 */
package dev.calnolix.plugin.modelimport3d;

import dev.calnolix.sdk.cubism.id.ParameterId;
import dev.calnolix.sdk.cubism.model.Point2;
import dev.calnolix.sdk.cubism.model.WarpAuthoringSnapshot;
import dev.calnolix.sdk.cubism.model.WarpDeformer;
import dev.calnolix.sdk.cubism.model.WarpKeyformPositions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/** Pure deterministic native-key compiler for authored independent Warp keyforms. */
final class SurfaceWarpKeyformBake {
    private SurfaceWarpKeyformBake() {
    }

    /** Exact effective-pose pair. */
    record Pose(float yaw, float pitch) {
    }

    /** Pose-owned proofed control grid. */
    record Controls(Pose pose, List<Point2> points) {
        Controls {
            // List.copyOf makes the grid unmodifiable and rejects null points, so later changes to
            // the caller's list cannot alter the lookups or the predicted readback.
            points = List.copyOf(points);
        }
    }

    /** Native edit plus expected complete readback. */
    record Plan(
            WarpAuthoringSnapshot before,
            List<WarpKeyformPositions> edits,
            WarpAuthoringSnapshot expected) {
        Plan {
            edits = List.copyOf(edits);
        }

        void write(WarpDeformer warp) {
            warp.setOrdinaryKeyformPositions(before, edits);
        }

        void verify(WarpDeformer warp) {
            // Snapshot equality covers every field, so any change outside the planned control
            // points, or any planned point not stored, fails here.
            require(warp.authoringSnapshot().equals(expected), "Warp bake protected state/readback mismatch");
        }
    }

    static Plan compile(WarpAuthoringSnapshot before, ParameterId yaw, ParameterId pitch,
            SurfaceKeyPlan.Grid grid, List<Controls> controls) {
        require(!yaw.equals(pitch) && before.axes().size() == 2, "Warp bake requires exactly two distinct axes");
        var ys = SurfaceKeyformBake.bindingKeys(grid.yawKeys());
        var ps = SurfaceKeyformBake.bindingKeys(grid.pitchKeys());
        var ya = axis(before, yaw, ys);
        var pa = axis(before, pitch, ps);
        // multiplyExact throws ArithmeticException on overflow; e.g. 5 yaw keys by 3 pitch keys
        // gives 15 joint forms, and a 4x4 Warp then has 25 points per form, or 375 samples.
        int count = Math.multiplyExact(ys.size(), ps.size());
        long samples = Math.multiplyExact((long) (before.rows() + 1) * (before.columns() + 1), count);
        require(count <= 4096 && samples <= 20_000_000L && samples <= 20_000_000L,
                "Warp bake control/shape budget exceeded");
        // Each joint pose must own exactly one cell, one form and one control entry, so the nested
        // loop below can cover every form.
        require(before.cells().size() == count && before.forms().size() == count && controls.size() == count,
                "Warp bake requires complete independent joint forms");
        // Keys are immutable parameter-GUID-to-value tuples, so a later lookup with Map.of matches
        // by entry equality.
        var cells = new HashMap<Map<String, Float>, String>();
        var guids = new HashSet<String>();
        for (var cell : before.cells()) {
            var tuple = new HashMap<String, Float>();
            for (var coordinate : cell.coordinates()) {
                require(tuple.putIfAbsent(coordinate.parameterGuid(), coordinate.value()) == null,
                        "duplicate Warp dimension");
            }
            // Rejects two cells with the same tuple and two cells that point at one form GUID.
            require(cells.putIfAbsent(Map.copyOf(tuple), cell.formGuid()) == null && guids.add(cell.formGuid()),
                    "duplicate/shared Warp form");
        }
        var byPose = new HashMap<Pose, List<Point2>>();
        for (var item : List.copyOf(controls)) {
            require(byPose.putIfAbsent(item.pose(), item.points()) == null, "duplicate Warp control pose");
        }
        var forms = new HashMap<String, WarpAuthoringSnapshot.Form>();
        before.forms().forEach(form -> forms.put(form.formGuid(), form));
        var replacements = new HashMap<String, List<Point2>>();
        var edits = new ArrayList<WarpKeyformPositions>();
        for (var y : ys) {
            for (var p : ps) {
                // Boxed Float lookup uses Float.equals, so a cell stored at -0.0 does not match a
                // key of 0.0.
                var guid = cells.get(Map.of(ya.parameterGuid(), y, pa.parameterGuid(), p));
                var points = byPose.get(new Pose(y, p));
                // A grid with rows 4 and columns 4 needs exactly 5 * 5 = 25 control points.
                require(guid != null && points != null && points.size() == (long) (before.rows() + 1) * (before.columns() + 1),
                        "missing Warp pose or wrong controls");
                // Float == treats -0.0 as neutral too; the neutral form is never rewritten, only
                // proved equal to the supplied grid.
                if (y == 0f && p == 0f) {
                    require(forms.get(guid).controlPoints().equals(points), "stored Warp default is not the exact neutral grid");
                } else {
                    edits.add(new WarpKeyformPositions(List.of(
                            new WarpAuthoringSnapshot.Coordinate(ya.parameterGuid(), y),
                            new WarpAuthoringSnapshot.Coordinate(pa.parameterGuid(), p)), guid, points));
                }
                // The neutral grid is also recorded, so every visited form gets its points in the
                // predicted snapshot.
                replacements.put(guid, points);
            }
        }
        // Only control points differ from before: axes, cells and form order are carried over
        // unchanged.
        var expected = new WarpAuthoringSnapshot(before.deformerId(), before.sourceGuid(), before.rows(), before.columns(),
                before.quadTransform(), before.axes(), before.cells(),
                before.forms().stream().map(form -> new WarpAuthoringSnapshot.Form(form.formGuid(),
                        replacements.get(form.formGuid()))).toList());
        return new Plan(before, edits, expected);
    }

    /**
     * Returns the single axis for the ID, and only if it defaults to 0, spans the first to the
     * last binding key, has no duplicate keys and, once sorted, equals the binding keys.
     */
    private static WarpAuthoringSnapshot.Axis axis(WarpAuthoringSnapshot before, ParameterId id, List<Float> keys) {
        var matches = before.axes().stream().filter(a -> a.parameterId().equals(id)).toList();
        require(matches.size() == 1, "missing/ambiguous Warp parameter ID");
        WarpAuthoringSnapshot.Axis axis = matches.get(0);
        require(axis.defaultValue() == 0f && axis.minimum() == keys.get(0) && axis.maximum() == keys.get(keys.size() - 1)
                && axis.keys().size() == new HashSet<>(axis.keys()).size() && axis.keys().stream().sorted().toList().equals(keys),
                "Warp declared keys differ");
        return axis;
    }

    /**
     * Every validation failure in this class surfaces as IllegalArgumentException; only
     * multiplyExact overflow throws ArithmeticException instead.
     */
    private static void require(boolean value, String message) {
        if (!value) {
            throw new IllegalArgumentException(message);
        }
    }
}
