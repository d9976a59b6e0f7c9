/*
 * Computes, without writing, the keyform edits that copy per-cell geometry from a source snapshot
 * onto a target of the same snapshot class, using an explicit one-to-one axis and key mapping.
 * grid accepts each snapshot only as a complete parameter grid with a default cell. plan checks
 * that the mapping covers every axis and key on both sides. It then walks the target's non-default
 * cells in a fixed order, finds the matching source cell, and re-expresses that cell's offset from
 * the source default form relative to the target default form. The edits pass
 * McpKeyformWritePlan.prepare before they are returned with counts and both default form guids.
 */
package dev.calnolix.plugin.mcp;

import dev.calnolix.sdk.cubism.model.ArtMeshAuthoringSnapshot;
import dev.calnolix.sdk.cubism.model.Point2;
import dev.calnolix.sdk.cubism.model.RotationAuthoringSnapshot;
import dev.calnolix.sdk.cubism.model.RotationDeformerForm;
import lombok.val;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

final class McpRigTransferPlan {
    /**
     * Upper bound on keys per axis and on cells in a whole grid; with up to three axes, 2x2x16 or
     * 4x4x4 grids fit while 5x5x5 does not.
     */
    static final int MAX_CELLS = 65;
    /**
     * Cap on stored samples, counted as points times forms summed over both snapshots; the same
     * cap is also passed to the view reader.
     */
    static final int MAX_STORED_SAMPLES = 262_144;
    /**
     * Cap on target points across all planned non-default forms.
     */
    static final int MAX_PLANNED_POINTS = 4096;

    /**
     * One key correspondence on a mapped axis: a source parameter value and the target value that
     * stands for it.
     */
    record Key(float source, float target) {
        Key {
            source = McpBindingGridSnapshot.zero(source);
            target = McpBindingGridSnapshot.zero(target);
        }
    }

    /**
     * Maps one source parameter to one target parameter through its key pairs; the list is copied,
     * so later changes to the caller's list do not reach the plan.
     */
    record Axis(String sourceGuid, String targetGuid, List<Key> keys) {
        Axis {
            McpKeyformContinuity.identity(sourceGuid);
            McpKeyformContinuity.identity(targetGuid);
            keys = List.copyOf(keys);
            if (keys.size() < 2 || keys.size() > MAX_CELLS) throw new IllegalArgumentException();
        }
    }

    /**
     * Linear part of the offset mapping. Each coefficient is bounded to magnitude one million, and
     * the determinant must be nonzero, so the matrix cannot collapse all offsets onto a line or a
     * point.
     */
    record Transform(double xx, double xy, double yx, double yy) {
        Transform {
            for (double v : new double[]{xx, xy, yx, yy}) {
                if (!Double.isFinite(v) || Math.abs(v) > 1_000_000.0D) throw new IllegalArgumentException();
            }
            if (xx * yy - xy * yx == 0.0D) throw new IllegalArgumentException();
        }
        /**
         * Takes the source point's offset from the source default, transforms it by the matrix and
         * adds it to the target default. With the identity matrix, source default (10,10), source
         * (12,15) and target default (100,200) give (102,205); with xx=2 the x becomes 104.
         */
        Point2 point(Point2 targetDefault, Point2 sourceDefault, Point2 source) {
            val x = source.x() - (double) sourceDefault.x();
            val y = source.y() - (double) sourceDefault.y();
            return new Point2(
                    nativeFloat(targetDefault.x() + xx * x + xy * y),
                    nativeFloat(targetDefault.y() + yx * x + yy * y));
        }
    }

    /**
     * A validated snapshot view, with its cells keyed by their full coordinate tuple (parameter
     * guid to value) and the cell at the default values.
     */
    record Grid(McpBindingGridSnapshot.View view, Map<Map<String, Float>, McpBindingGridSnapshot.Cell> cells,
                McpBindingGridSnapshot.Cell defaultCell) {
    }

    /**
     * plannedPoints is the budgeted figure of non-default target cells times target points, not a
     * count of emitted positions.
     */
    record Result(List<Map<String, Object>> edits, String sourceDefaultFormGuid, String targetDefaultFormGuid,
                  int sourceCells, int targetCells, int plannedPoints) {
    }

    static Result plan(Object source, Object target, List<Axis> mapping, Transform transform,
                       List<Integer> sourcePointIndices, Double rotationAngleGain) {
        // Source and target must be the same snapshot class, so a rotation snapshot is never
        // mapped onto a point-based one.
        if (source.getClass() != target.getClass()) throw new UnsupportedOperationException();
        val s = grid(source);
        val t = grid(target);
        if ((long) s.view().points() * s.view().forms().size() + (long) t.view().points() * t.view().forms().size()
                > MAX_STORED_SAMPLES) throw new Budget();
        // Every source and target axis needs exactly one explicit mapping.
        if (s.view().axes().size() != mapping.size() || t.view().axes().size() != mapping.size()) {
            throw new IllegalArgumentException();
        }
        val byTarget = new HashMap<String, Axis>();
        val sourceGuids = new HashSet<String>();
        val sourceValues = new HashMap<String, Map<Float, Float>>();
        for (val axis : mapping) {
            val sa = s.view().axes().get(axis.sourceGuid());
            val ta = t.view().axes().get(axis.targetGuid());
            // Each mapping must name existing axes on both sides and use each source and target
            // guid once; together with the count check, this pairs the axes one to one.
            if (sa == null || ta == null || !sourceGuids.add(axis.sourceGuid())
                    || byTarget.putIfAbsent(axis.targetGuid(), axis) != null) {
                throw new IllegalArgumentException();
            }
            val sourceKeys = new HashSet<Float>();
            val targetKeys = new HashMap<Float, Float>();
            for (val key : axis.keys()) {
                // Within an axis, source values and target values must each be unique, so the key
                // pairs form a one-to-one correspondence.
                if (!sourceKeys.add(key.source()) || targetKeys.putIfAbsent(key.target(), key.source()) != null) {
                    throw new IllegalArgumentException();
                }
            }
            // The pairs must cover exactly the keys of both axes, and the target default key must
            // map to the source default key. For source keys {-1,0,1} and target keys {-30,0,30},
            // both with default 0, the pair (0,0) meets this last rule.
            if (!sourceKeys.equals(new HashSet<>(sa.keys()))
                    || !targetKeys.keySet().equals(new HashSet<>(ta.keys()))
                    || !Objects.equals(targetKeys.get(ta.defaultValue()), sa.defaultValue())) {
                throw new IllegalArgumentException();
            }
            // The map is stored under the target guid as target value to source value, the
            // direction needed when walking the target cells.
            sourceValues.put(axis.targetGuid(), Map.copyOf(targetKeys));
        }
        val rotation = source instanceof RotationAuthoringSnapshot;
        // Rotation snapshots take their geometry from the transform and the gain alone, so point
        // indices must be absent and the gain must be finite with magnitude at most 1000.
        if (rotation) {
            if (!sourcePointIndices.isEmpty() || rotationAngleGain == null || !Double.isFinite(rotationAngleGain)
                    || Math.abs(rotationAngleGain) > 1000.0D) throw new IllegalArgumentException();
        } else {
            // Point-based snapshots need equal point counts and one source index per target point;
            // with range and uniqueness checked below, the indices form a permutation of the
            // source points.
            if (rotationAngleGain != null || s.view().points() != t.view().points()
                    || sourcePointIndices.size() != t.view().points()) throw new IllegalArgumentException();
            val seen = new HashSet<Integer>();
            for (int p : sourcePointIndices) {
                if (p < 0 || p >= s.view().points() || !seen.add(p)) throw new IllegalArgumentException();
            }
        }
        // The default form payloads of both sides are the reference frames that every offset is
        // measured against.
        val sourceDefaultPayload = s.view().forms().get(s.defaultCell().guid());
        val targetDefaultPayload = t.view().forms().get(t.defaultCell().guid());
        // The point budget is checked before the target cells are sorted.
        int plannedAttempt = (t.cells().size() - 1) * t.view().points();
        // The default cell is left out of the count because it is skipped below; 9 target cells of
        // 500 points give 4000, within the 4096 cap.
        if (plannedAttempt > MAX_PLANNED_POINTS) throw new Budget();

        // Cells are ordered lexicographically by coordinates, taking target axes in sorted guid
        // order, so the order of the edit list depends only on the grid and not on the view's
        // iteration order.
        List<String> targetAxes = t.view().axes().keySet().stream().sorted().toList();
        var cells = t.view().cells().stream().sorted((left, right) -> {
            for (val guid : targetAxes) {
                val cmp = Float.compare(left.coordinates().get(guid), right.coordinates().get(guid));
                if (cmp != 0) return cmp;
            }
            return 0;
        }).toList();
        val edits = new ArrayList<Map<String, Object>>();
        for (val cell : cells) {
            // The default form is the reference and is not rewritten.
            if (cell.coordinates().equals(t.defaultCell().coordinates())) continue;
            // Builds the source coordinate tuple by translating each target coordinate through its
            // axis key map, keyed by the mapped source guid, which matches how grid keys the
            // source cells.
            val tuple = new HashMap<String, Float>();
            for (val targetGuid : targetAxes) {
                tuple.put(byTarget.get(targetGuid).sourceGuid(), sourceValues.get(targetGuid).get(cell.coordinates().get(targetGuid)));
            }
            val sourceCell = s.cells().get(tuple);
            if (sourceCell == null) throw new IllegalArgumentException();
            val payload = s.view().forms().get(sourceCell.guid());
            val edit = new LinkedHashMap<String, Object>();
            edit.put("formGuid", cell.guid());
            edit.put("coordinates", targetAxes.stream().map(guid -> Map.<String, Object>of(
                    "parameterGuid", guid, "value", (Serializable) cell.coordinates().get(guid))).toList());
            // The origin goes through the transform, the angle adds the gained change in source
            // angle, and the scale multiplies by the source scale ratio. For a target angle of 5,
            // source default 0, current 30 and gain 0.5, the angle is 20; a target scale of 2 with
            // source scales 1 and 1.5 gives 3.
            if (rotation) {
                val sourceForm = sourceDefaultPayload.rotation();
                val currentForm = payload.rotation();
                val targetForm = targetDefaultPayload.rotation();
                val origin = transform.point(targetForm.origin(), sourceForm.origin(), currentForm.origin());
                val angle = (float) (targetForm.angle() + rotationAngleGain
                        * ((double) currentForm.angle() - sourceForm.angle()));
                // A zero source default scale makes this ratio non-finite, which nativeFloat then
                // rejects.
                val scale = (float) (targetForm.scale() * ((double) currentForm.scale() / sourceForm.scale()));
                // Each reflection flag of the target default is flipped exactly when the current
                // source form's flag differs from the source default's.
                val form = new RotationDeformerForm(nativeFloat(angle), origin.x(), origin.y(),
                        nativeFloat(scale), targetForm.reflectedX() ^ sourceForm.reflectedX() ^ currentForm.reflectedX(),
                        targetForm.reflectedY() ^ sourceForm.reflectedY() ^ currentForm.reflectedY());
                edit.put("form", Map.of("angle", form.angle(), "originX", form.originX(),
                        "originY", form.originY(), "scale", form.scale(),
                        "reflectedX", form.reflectedX(), "reflectedY", form.reflectedY()));
            } else {
                val positions = new ArrayList<Map<String, Object>>();
                // Target point i takes its geometry from source point sourcePointIndices[i], so
                // the index list decides which source point drives each target point.
                for (int i = 0; i < sourcePointIndices.size(); i++) {
                    int from = sourcePointIndices.get(i);
                    val p = transform.point(targetDefaultPayload.points().get(i), sourceDefaultPayload.points().get(from),
                            payload.points().get(from));
                    positions.add(Map.of("x", p.x(), "y", p.y()));
                }
                // ArtMesh snapshots use the positions field, and other point-based snapshots use
                // controlPoints.
                edit.put(source instanceof ArtMeshAuthoringSnapshot ? "positions" : "controlPoints", List.copyOf(positions));
            }
            edits.add(Collections.unmodifiableMap(edit));
        }
        // Validate the planned edits with the writer's own checks before returning them.
        McpKeyformWritePlan.prepare(target, edits);
        return new Result(List.copyOf(edits), s.defaultCell().guid(), t.defaultCell().guid(),
                s.cells().size(), t.cells().size(), plannedAttempt);
    }

    /**
     * Accepts a snapshot only as a complete grid. It must have one to three axes, each with 2 to
     * 65 keys that include the default, with the first key at least the minimum and the last key
     * at most the maximum. The product of key counts may not exceed MAX_CELLS: two axes of 8 keys
     * give 64 and pass, while 9 by 8 gives 72 and throws Budget.
     */
    private static Grid grid(Object snapshot) {
        val v = McpBindingGridSnapshot.view(snapshot, MAX_CELLS, MAX_STORED_SAMPLES);
        if (v.axes().isEmpty() || v.axes().size() > 3) throw new UnsupportedOperationException();
        long count = 1L;
        var defaults = new HashMap<String, Float>();
        for (val axis : v.axes().values()) {
            McpKeyformContinuity.identity(axis.guid());
            McpKeyformContinuity.identity(axis.id());
            if (axis.keys().size() < 2 || axis.keys().size() > MAX_CELLS || !axis.keys().contains(axis.defaultValue())
                    || axis.keys().get(0) < axis.minimum() || axis.keys().get(axis.keys().size() - 1) > axis.maximum()) {
                throw new IllegalArgumentException();
            }
            count *= axis.keys().size();
            defaults.put(axis.guid(), axis.defaultValue());
        }
        if (count > MAX_CELLS) throw new Budget();
        var cells = new HashMap<Map<String, Float>, McpBindingGridSnapshot.Cell>();
        var used = new HashSet<String>();
        for (val cell : v.cells()) {
            McpKeyformContinuity.identity(cell.guid());
            if (!cell.coordinates().keySet().equals(v.axes().keySet())
                    || cells.putIfAbsent(cell.coordinates(), cell) != null || !v.forms().containsKey(cell.guid())) {
                throw new IllegalArgumentException();
            }
            for (val axis : v.axes().values()) {
                if (!axis.keys().contains(cell.coordinates().get(axis.guid()))) {
                    throw new IllegalArgumentException();
                }
            }
            used.add(cell.guid());
        }
        // Unique in-range tuples whose count equals the product of key counts mean every key
        // combination has a cell; every form must belong to a cell, and the default tuple must be
        // present.
        if (count != cells.size() || !used.equals(v.forms().keySet()) || !cells.containsKey(defaults)) {
            throw new UnsupportedOperationException();
        }
        return new Grid(v, Map.copyOf(cells), cells.get(defaults));
    }

    /**
     * Narrows to float and rejects a result that overflows to infinity or is NaN.
     */
    private static float nativeFloat(double value) {
        var f = (float) value;
        if (!Float.isFinite(f)) throw new IllegalArgumentException();
        return f;
    }

    /**
     * Thrown for the size limits in this planner and for the domain's request and result size
     * checks, and reported as BUDGET_EXCEEDED.
     */
    static final class Budget extends RuntimeException {
        static final int MAX_REQUEST_BYTES = 786_432;
        static final int MAX_RESULT_BYTES = 245_760;
    }
}
