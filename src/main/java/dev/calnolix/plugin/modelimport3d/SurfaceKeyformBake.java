/*
 * Plans and applies the keyform positions for one art mesh bound to a yaw axis and a pitch axis.
 * compile checks the mesh snapshot against the key grid: two axes with matching keys, one unique
 * form per joint tuple, and a neutral default form. It then projects the source at every key pair
 * and builds the snapshot expected after writing. Plan.write requires the mesh to still equal the
 * starting snapshot and writes each non-default form, and verify compares the readback with the
 * expected snapshot.
 */
package dev.calnolix.plugin.modelimport3d;

import dev.calnolix.sdk.cubism.id.ParameterId;
import dev.calnolix.sdk.cubism.model.ArtMeshAuthoringSnapshot;
import dev.calnolix.sdk.cubism.model.ArtMeshKeyformPositions;
import dev.calnolix.sdk.cubism.model.Drawable;
import dev.calnolix.sdk.cubism.model.Point2;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/** Preflighted complete joint keyform position baking with a verified readback snapshot. */
final class SurfaceKeyformBake {
    private SurfaceKeyformBake() {}

    /**
     * One joint grid cell, holding its normalized coordinates, the form it maps to, whether it is
     * the yaw 0, pitch 0 form, and its projected positions.
     */
    record Target(
            List<ArtMeshAuthoringSnapshot.Coordinate> coordinates,
            String formGuid,
            boolean defaultForm,
            List<Point2> positions) {
        Target {
            coordinates = List.copyOf(coordinates);
            positions = List.copyOf(positions);
        }
    }

    record Plan(ArtMeshAuthoringSnapshot before, List<Target> targets, ArtMeshAuthoringSnapshot expected) {
        Plan {
            targets = List.copyOf(targets);
        }

        void write(Drawable mesh) {
            require(mesh.authoringSnapshot().equals(before), "bake source/grid changed before write");
            // The default form is left out because compile already required its positions to equal
            // the neutral projection it would receive.
            mesh.setOrdinaryKeyformPositions(
                    before,
                    targets.stream()
                            .filter(target -> !target.defaultForm())
                            .map(target -> new ArtMeshKeyformPositions(
                                    target.coordinates(), target.formGuid(), target.positions()))
                            .toList());
        }

        /**
         * The expected snapshot differs from the starting one only in form positions. So this also
         * fails if axes, cells, source geometry or morph keys changed.
         */
        void verify(Drawable mesh) {
            require(
                    mesh.authoringSnapshot().equals(expected),
                    "bake readback/protected state mismatch");
        }
    }

    static Plan compile(
            ArtMeshAuthoringSnapshot before,
            ParameterId yawAxis,
            ParameterId pitchAxis,
            List<SurfaceProjection.Vertex> source,
            SurfaceProjection.Camera camera,
            SurfaceKeyPlan.Grid grid) {
        require(!yawAxis.equals(pitchAxis), "joint axes must be distinct");
        require(
                before.axes().size() == 2 && before.morphKeys().isEmpty(),
                "bake requires exactly two ordinary axes");
        var yaw = axis(before, yawAxis, grid.yawKeys());
        var pitch = axis(before, pitchAxis, grid.pitchKeys());
        // The neutral projection must have one position per source-geometry vertex, so each
        // projected pose lines up with the mesh vertices by index.
        var zero = SurfaceProjection.project(source, camera, new SurfaceProjection.Pose(0, 0)).positions();
        require(
                before.sourceGeometry().positions().size() == zero.size(),
                "source vertex correspondence differs");
        // With 17 keys per axis the grid has 289 tuples, and the snapshot must hold exactly that
        // many cells and forms.
        var count = Math.multiplyExact(yaw.keys().size(), pitch.keys().size());
        require(
                count <= 4096
                        && before.cells().size() == count
                        && before.forms().size() == count,
                "joint grid incomplete or exceeds bake budget");
        // Each cell's tuple and form must be unique, so no two tuples write the same form.
        var byTuple = new HashMap<List<ArtMeshAuthoringSnapshot.Coordinate>, String>();
        var usedForms = new HashSet<String>();
        for (var cell : before.cells()) {
            require(
                    byTuple.putIfAbsent(normalize(cell.coordinates()), cell.formGuid()) == null
                            && usedForms.add(cell.formGuid()),
                    "duplicate tuple or shared keyform");
        }
        var formsByGuid = new HashMap<String, ArtMeshAuthoringSnapshot.Form>();
        before.forms().forEach(form -> formsByGuid.put(form.formGuid(), form));
        var targets = new ArrayList<Target>(count);
        var updated = new HashMap<String, List<Point2>>();
        // Iterates the snapshot's own axis keys, which were checked to equal the binding keys.
        // Every pair must map to an existing cell.
        for (var yawValue : yaw.keys()) {
            for (var pitchValue : pitch.keys()) {
                var coordinates = normalize(List.of(
                        new ArtMeshAuthoringSnapshot.Coordinate(yaw.parameterGuid(), yawValue),
                        new ArtMeshAuthoringSnapshot.Coordinate(pitch.parameterGuid(), pitchValue)));
                var formGuid = byTuple.get(coordinates);
                require(formGuid != null, "joint tuple missing");
                var positions =
                        SurfaceProjection.project(
                                        source,
                                        camera,
                                        new SurfaceProjection.Pose(yawValue, pitchValue))
                                .positions();
                // The default form's current positions must already equal the neutral projection,
                // which lets write skip it.
                var defaultForm = yawValue == 0 && pitchValue == 0;
                if (defaultForm) {
                    require(
                            formsByGuid.get(formGuid).positions().equals(zero),
                            "default form is not neutral");
                }
                targets.add(new Target(coordinates, formGuid, defaultForm, positions));
                updated.put(formGuid, positions);
            }
        }
        // Only form positions change: each form takes the projection recorded for its guid. The
        // default form receives the same positions it already held.
        var expected = new ArtMeshAuthoringSnapshot(
                before.artMeshId(),
                before.sourceGuid(),
                before.sourceGeometry(),
                before.axes(),
                before.cells(),
                before.forms().stream()
                        .map(old ->
                                new ArtMeshAuthoringSnapshot.Form(
                                        old.formGuid(), updated.get(old.formGuid()), old.drawOrder()))
                        .toList(),
                before.morphKeys());
        return new Plan(before, targets, expected);
    }

    /**
     * Requires 1 to 4096 keys, each finite as a float and more than 1e-6 above the previous one.
     * It rewrites -0 as 0f because List.contains uses Float.equals, which treats -0f and 0f as
     * different. Keys [-30.0, -0.0, 30.0] become [-30f, 0f, 30f].
     */
    static List<Float> bindingKeys(List<Double> keys) {
        require(!keys.isEmpty() && keys.size() <= 4096, "invalid key count");
        var result = new ArrayList<Float>();
        for (var key : keys) {
            var value = key.floatValue();
            require(Float.isFinite(value), "non-finite binding key");
            require(
                    result.isEmpty()
                            || value - result.get(result.size() - 1) > 1e-6f,
                    "binding keys collapse under native float/epsilon semantics");
            result.add(value == 0 ? 0f : value);
        }
        require(result.contains(0f), "neutral binding key missing");
        return List.copyOf(result);
    }

    /**
     * Exactly one snapshot axis must use the parameter. Its default must be 0, its keys must not
     * repeat, and its sorted keys must equal the binding keys, with minimum and maximum at their
     * ends.
     */
    private static ArtMeshAuthoringSnapshot.Axis axis(
            ArtMeshAuthoringSnapshot before, ParameterId id, List<Double> keys) {
        var matches =
                before.axes().stream()
                        .filter(axis -> axis.parameterId().equals(id))
                        .toList();
        require(matches.size() == 1, "axis identity missing/ambiguous");
        var axis = matches.get(0);
        var expected = bindingKeys(keys);
        require(
                axis.defaultValue() == 0f
                        && new HashSet<>(axis.keys()).size() == axis.keys().size()
                        && axis.keys().stream().sorted().toList().equals(expected)
                        && axis.minimum() == expected.get(0)
                        && axis.maximum() == expected.get(expected.size() - 1),
                "axis domain/keys differ from bake plan");
        return axis;
    }

    /**
     * Sorting by parameter guid makes tuples compare equal as map keys whatever order their
     * coordinates were listed in.
     */
    private static List<ArtMeshAuthoringSnapshot.Coordinate> normalize(
            List<ArtMeshAuthoringSnapshot.Coordinate> coordinates) {
        return coordinates.stream()
                .sorted(Comparator.comparing(ArtMeshAuthoringSnapshot.Coordinate::parameterGuid))
                .toList();
    }

    private static void require(boolean condition, String reason) {
        if (!condition) {
            throw new IllegalArgumentException(reason);
        }
    }
}
