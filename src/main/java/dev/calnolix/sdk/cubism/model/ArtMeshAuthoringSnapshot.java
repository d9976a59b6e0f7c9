/*
 * Immutable snapshot of an ArtMesh's parameter axes, keyform cells, stored forms and morph keys,
 * validated as a whole when built. The nested records check their own fields first (non-blank
 * identities, finite floats, sane axis ranges), so by the time the outer constructor runs, each
 * element is individually valid. The outer constructor then copies every list and cross-checks
 * them. Axis GUIDs and form GUIDs must be unique. Every form must match the source vertex count.
 * Each cell must name a stored form and give exactly one declared key per axis. Each morph key
 * must name a stored form. Any violation throws IllegalArgumentException.
 */
package dev.calnolix.sdk.cubism.model;

import dev.calnolix.sdk.CubismEditor;
import dev.calnolix.sdk.cubism.id.ArtMeshId;
import dev.calnolix.sdk.cubism.id.ParameterId;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

@CubismEditor(from = "5.0.00")
public record ArtMeshAuthoringSnapshot(ArtMeshId artMeshId,
        String sourceGuid,
        ArtMeshGeometry sourceGeometry,
        List<ArtMeshAuthoringSnapshot.Axis> axes,
        List<ArtMeshAuthoringSnapshot.Cell> cells,
        List<ArtMeshAuthoringSnapshot.Form> forms,
        List<ArtMeshAuthoringSnapshot.MorphKey> morphKeys) {
    public ArtMeshAuthoringSnapshot {
        Objects.requireNonNull(artMeshId, "artMeshId");
        sourceGuid = identity(sourceGuid);
        Objects.requireNonNull(sourceGeometry, "sourceGeometry");
        // List.copyOf makes unmodifiable copies and throws NullPointerException on a null list or
        // element; the checks below then run on these copies, so later changes to the caller's
        // lists cannot break them.
        axes = List.copyOf(axes);
        cells = List.copyOf(cells);
        forms = List.copyOf(forms);
        morphKeys = List.copyOf(morphKeys);
        // Index from parameter GUID to axis, used for cell lookups; putIfAbsent returns the
        // earlier axis when a GUID repeats.
        final var axisByGuid = new HashMap<String, Axis>();
        for (final var axis : axes) {
            if (axisByGuid.putIfAbsent(axis.parameterGuid(), axis) != null) {
                throw new IllegalArgumentException("duplicate axis GUID");
            }
        }
        final var formGuids = new HashSet<String>();
        for (final var form : forms) {
            if (!formGuids.add(form.formGuid())) {
                throw new IllegalArgumentException("duplicate form GUID");
            }
            // A source with 4 positions and a form with 3 throws here.
            if (form.positions().size() != sourceGeometry.positions().size()) {
                throw new IllegalArgumentException("stored form vertex count differs from source");
            }
        }
        for (final var cell : cells) {
            requireForm(formGuids, cell.formGuid());
            // Parameter GUIDs already seen in this cell, so the same axis cannot be given twice.
            final var dimensions = new HashSet<String>();
            for (final var coordinate : cell.coordinates()) {
                final var axis = axisByGuid.get(coordinate.parameterGuid());
                if (axis == null || !dimensions.add(coordinate.parameterGuid())) {
                    throw new IllegalArgumentException("unknown or duplicate cell dimension");
                }
                // List.contains compares boxed Floats with equals, so matching is exact: 0.5
                // against a key of 0.50001 fails, and 0.0 does not match -0.0.
                if (!axis.keys().contains(coordinate.value())) {
                    throw new IllegalArgumentException("cell coordinate is not a declared key");
                }
            }
            // Each counted dimension is a distinct known axis, so equal sizes mean every axis is
            // covered; with two axes, a one-coordinate cell throws, and with no axes only empty
            // cells pass.
            if (dimensions.size() != axes.size()) {
                throw new IllegalArgumentException("incomplete cell coordinates");
            }
        }
        // Morph keys only need an existing form; their parameter GUID is not matched against the
        // axes.
        for (final var morphKey : morphKeys) {
            requireForm(formGuids, morphKey.formGuid());
        }
    }

    /**
     * Null gives NullPointerException; empty or whitespace-only gives IllegalArgumentException.
     */
    private static String identity(final String value) {
        if (Objects.requireNonNull(value, "identity").isBlank()) {
            throw new IllegalArgumentException("identity must not be blank");
        }
        return value;
    }

    /**
     * Rejects NaN and both infinities.
     */
    private static void finite(final float value) {
        if (!Float.isFinite(value)) {
            throw new IllegalArgumentException("value must be finite");
        }
    }

    private static void requireForm(final HashSet<String> guids, final String guid) {
        if (!guids.contains(guid)) {
            throw new IllegalArgumentException("missing stored form: " + guid);
        }
    }

    public record Axis(String parameterGuid, ParameterId parameterId, float minimum, float defaultValue,
            float maximum, List<Float> keys) {
        public Axis {
            parameterGuid = identity(parameterGuid);
            Objects.requireNonNull(parameterId, "parameterId");
            finite(minimum);
            finite(defaultValue);
            finite(maximum);
            // minimum 0, default 1.5, maximum 1 throws; keys only need to be finite, not inside
            // this range.
            if (minimum > maximum || defaultValue < minimum || defaultValue > maximum) {
                throw new IllegalArgumentException("invalid parameter range");
            }
            keys = List.copyOf(keys);
            keys.forEach(ArtMeshAuthoringSnapshot::finite);
        }
    }

    public record Coordinate(String parameterGuid, float value) {
        public Coordinate {
            parameterGuid = identity(parameterGuid);
            finite(value);
        }
    }

    /**
     * Only the form GUID is checked here; coordinates are validated against the axes by the outer
     * constructor.
     */
    public record Cell(String formGuid, List<Coordinate> coordinates) {
        public Cell {
            formGuid = identity(formGuid);
            coordinates = List.copyOf(coordinates);
        }
    }

    public record Form(String formGuid, List<Point2> positions, int drawOrder, Optional<Float> opacity) {
        public Form {
            formGuid = identity(formGuid);
            positions = List.copyOf(positions);
            // A present opacity must be finite, but no 0..1 range is enforced here.
            Objects.requireNonNull(opacity, "opacity").ifPresent(ArtMeshAuthoringSnapshot::finite);
        }

        /**
         * Builds a form with no opacity.
         */
        public Form(String formGuid, List<Point2> positions, int drawOrder) {
            this(formGuid, positions, drawOrder, Optional.empty());
        }
    }

    public record MorphKey(String parameterGuid, String formGuid, Optional<Float> keyValue) {
        public MorphKey {
            parameterGuid = identity(parameterGuid);
            formGuid = identity(formGuid);
            Objects.requireNonNull(keyValue, "keyValue").ifPresent(ArtMeshAuthoringSnapshot::finite);
        }
    }
}
