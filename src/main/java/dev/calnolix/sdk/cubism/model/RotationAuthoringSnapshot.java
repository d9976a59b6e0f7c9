/*
 * Immutable, validated copy of a rotation deformer's stored authoring data: parameter axes, cells
 * placed on axis keys, and the form each cell points to. The constructor checks axes, then forms,
 * then cells, since each cell is resolved against the axis map and form GUID set built before it;
 * any broken rule throws.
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
public record RotationAuthoringSnapshot(
        DeformerId deformerId,
        String sourceGuid,
        float baseAngle,
        List<Axis> axes,
        List<Cell> cells,
        List<Form> forms) {
    /**
     * Upper bound on stored forms; a list of 4097 forms is rejected.
     */
    public static final int MAX_FORMS = 4096;

    public RotationAuthoringSnapshot {
        Objects.requireNonNull(deformerId, "deformerId");
        sourceGuid = identity(sourceGuid);
        finite(baseAngle);
        // List.copyOf detaches the record from the caller's lists and throws NullPointerException
        // on a null list or element.
        axes = List.copyOf(axes);
        cells = List.copyOf(cells);
        forms = List.copyOf(forms);
        if (forms.size() > MAX_FORMS) {
            throw new IllegalArgumentException("Rotation stored control sample budget exceeded");
        }
        // Indexes axes by parameter GUID; putIfAbsent returns the earlier axis when a GUID
        // repeats, which triggers the error.
        var dimensions = new HashMap<String, Axis>();
        for (var axis : axes)
            if (dimensions.putIfAbsent(axis.parameterGuid(), axis) != null)
                throw new IllegalArgumentException("duplicate Rotation axis GUID");
        var guids = new HashSet<String>();
        for (var form : forms)
            if (!guids.add(form.formGuid()))
                throw new IllegalArgumentException("duplicate Rotation form");
        for (var cell : cells) {
            if (!guids.contains(cell.formGuid()))
                throw new IllegalArgumentException("missing Rotation form");
            var seen = new HashSet<String>();
            for (var coordinate : cell.coordinates()) {
                var axis = dimensions.get(coordinate.parameterGuid());
                // A coordinate must name a known axis, appear once per cell and sit exactly on one
                // of that axis's keys; contains uses Float.equals, so with keys [0, 15, 30] the
                // value 15 passes and 14.9 fails.
                if (axis == null || !seen.add(coordinate.parameterGuid()) || !axis.keys().contains(coordinate.value()))
                    throw new IllegalArgumentException("invalid Rotation cell coordinate");
            }
            // Together with the once-only rule, equal sizes mean the cell has one coordinate for
            // every axis; with two axes, a cell giving only one is rejected.
            if (seen.size() != axes.size())
                throw new IllegalArgumentException("incomplete Rotation cell");
        }
    }

    /**
     * Returns the value unchanged after rejecting null with NullPointerException and blank or
     * whitespace-only text with IllegalArgumentException.
     */
    private static String identity(String value) {
        if (Objects.requireNonNull(value, "identity").isBlank()) {
            throw new IllegalArgumentException("blank Rotation identity");
        }
        return value;
    }

    private static void finite(float value) {
        if (!Float.isFinite(value)) {
            throw new IllegalArgumentException("nonfinite Rotation value");
        }
    }

    public record Axis(
            String parameterGuid,
            ParameterId parameterId,
            float minimum,
            float defaultValue,
            float maximum,
            List<Float> keys) {

        public Axis {
            parameterGuid = identity(parameterGuid);
            Objects.requireNonNull(parameterId, "parameterId");
            finite(minimum);
            finite(defaultValue);
            finite(maximum);
            if (minimum > defaultValue || defaultValue > maximum) {
                throw new IllegalArgumentException("invalid Rotation axis range");
            }
            keys = List.copyOf(keys);
            keys.forEach(RotationAuthoringSnapshot::finite);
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

    public record Form(String formGuid, RotationDeformerForm value) {

        public Form {
            formGuid = identity(formGuid);
            Objects.requireNonNull(value, "value");
        }
    }
}
