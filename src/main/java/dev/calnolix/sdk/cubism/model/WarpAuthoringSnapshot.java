/*
 * Immutable, validated copy of a warp deformer's stored authoring data: grid size, parameter axes,
 * cells placed on axis keys, and the control-point forms they point to. The constructor checks
 * grid size and sample budget, then axes, then forms, then cells, since each cell is resolved
 * against the axis map and form GUID set built before it; any broken rule throws.
 */
package dev.calnolix.sdk.cubism.model;

import dev.calnolix.sdk.CubismEditor;
import dev.calnolix.sdk.cubism.id.DeformerId;
import dev.calnolix.sdk.cubism.id.ParameterId;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

@CubismEditor(from = "5.0.00")
public record WarpAuthoringSnapshot(
        DeformerId deformerId,
        String sourceGuid,
        int rows,
        int columns,
        boolean quadTransform,
        List<Axis> axes,
        List<Cell> cells,
        List<Form> forms) {
    /**
     * Cap on total stored control points, counted as forms times points per form.
     */
    public static final long MAX_CONTROL_SAMPLES = 20_000_000L;

    public WarpAuthoringSnapshot {
        Objects.requireNonNull(deformerId, "deformerId");
        sourceGuid = identity(sourceGuid);
        if (rows < 1 || columns < 1) {
            throw new IllegalArgumentException("positive Warp grid required");
        }
        // A rows by columns grid has (rows+1)(columns+1) control points, e.g. 2 by 3 gives 12;
        // long arithmetic keeps large sizes from overflowing int.
        var controlCount = (columns + 1L) * (rows + 1L);
        axes = List.copyOf(axes);
        cells = List.copyOf(cells);
        forms = List.copyOf(forms);
        // Dividing instead of multiplying keeps the check exact without overflow: with 12 points
        // per form, 20,000,000 / 12 = 1,666,666 forms is the most allowed.
        if (controlCount > MAX_CONTROL_SAMPLES
                || forms.size() > MAX_CONTROL_SAMPLES / controlCount) {
            throw new IllegalArgumentException("Warp stored control sample budget exceeded");
        }
        var dimensions = new HashMap<String, Axis>();
        for (var axis : axes)
            if (dimensions.putIfAbsent(axis.parameterGuid(), axis) != null)
                throw new IllegalArgumentException("duplicate Warp axis GUID");
        var guids = new HashSet<String>();
        for (var form : forms)
            if (!guids.add(form.formGuid()) || form.controlPoints().size() != controlCount)
                throw new IllegalArgumentException("duplicate Warp form or wrong grid size");
        for (var cell : cells) {
            if (!guids.contains(cell.formGuid()))
                throw new IllegalArgumentException("missing Warp form");
            var seen = new HashSet<String>();
            for (var coordinate : cell.coordinates()) {
                var axis = dimensions.get(coordinate.parameterGuid());
                // A coordinate must name a known axis, appear once per cell and equal one of that
                // axis's keys under Float.equals, so 14.9 fails against keys [0, 15, 30].
                if (axis == null
                        || !seen.add(coordinate.parameterGuid())
                        || !axis.keys().contains(coordinate.value()))
                    throw new IllegalArgumentException("invalid Warp cell coordinate");
            }
            // Equal counts plus the once-only rule mean every axis has exactly one coordinate.
            if (seen.size() != axes.size())
                throw new IllegalArgumentException("incomplete Warp cell");
        }
    }

    private static String identity(String value) {
        if (Objects.requireNonNull(value, "identity").isBlank())
            throw new IllegalArgumentException("blank Warp identity");
        return value;
    }

    private static void finite(float value) {
        if (!Float.isFinite(value))
            throw new IllegalArgumentException("nonfinite Warp value");
    }

    public record Axis(String parameterGuid, ParameterId parameterId, float minimum,
            float defaultValue, float maximum, List<Float> keys) {

        public Axis {
            parameterGuid = identity(parameterGuid);
            Objects.requireNonNull(parameterId, "parameterId");
            finite(minimum);
            finite(defaultValue);
            finite(maximum);
            if (minimum > defaultValue || defaultValue > maximum)
                throw new IllegalArgumentException("invalid Warp axis range");
            keys = List.copyOf(keys);
            keys.forEach(WarpAuthoringSnapshot::finite);
        }
    }

    public record Coordinate(String parameterGuid, float value) {

        public Coordinate {
            parameterGuid = identity(parameterGuid);
            finite(value);
        }
    }

    public record Cell(String formGuid, List<Coordinate> coordinates) {

        public Cell {
            formGuid = identity(formGuid);
            coordinates = List.copyOf(coordinates);
        }
    }

    public record Form(String formGuid, List<Point2> controlPoints) {

        public Form {
            formGuid = identity(formGuid);
            controlPoints = List.copyOf(controlPoints);
        }
    }
}
