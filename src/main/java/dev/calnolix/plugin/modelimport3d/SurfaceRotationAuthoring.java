/*
 * Builds a roll control: a rotation deformer pivoted at the camera's projected pivot, a new
 * parameter from -180 to 180, and one keyform for each value in KEYS. The forms are written
 * through the authoring snapshot API, and the code compares each snapshot with what it expects
 * both before and after the edit; any mismatch throws IllegalStateException. These checks run
 * after the deformer, the parameter and the bindings already exist in the model.
 */
package dev.calnolix.plugin.modelimport3d;

import dev.calnolix.sdk.cubism.id.ParameterBindingPointId;
import dev.calnolix.sdk.cubism.id.ParameterGroupId;
import dev.calnolix.sdk.cubism.id.ParameterId;
import dev.calnolix.sdk.cubism.model.CubismModel;
import dev.calnolix.sdk.cubism.model.ParameterBindingPoint;
import dev.calnolix.sdk.cubism.model.ParameterBindingTarget;
import dev.calnolix.sdk.cubism.model.ParameterDefinition;
import dev.calnolix.sdk.cubism.model.ParameterType;
import dev.calnolix.sdk.cubism.model.Part;
import dev.calnolix.sdk.cubism.model.RotationAuthoringSnapshot;
import dev.calnolix.sdk.cubism.model.RotationDeformer;
import dev.calnolix.sdk.cubism.model.RotationDeformerForm;
import dev.calnolix.sdk.cubism.model.RotationKeyformForm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;

/** Creates the Z roll rotation deformer, its parameter and its keyed forms around the camera pivot. */
final class SurfaceRotationAuthoring {
    private SurfaceRotationAuthoring() {
    }

    /**
     * The binding keys of the roll parameter; the snapshot checks below require exactly these five
     * values.
     */
    static final List<Float> KEYS = List.of(-180f, -90f, 0f, 90f, 180f);

    static RotationDeformer create(CubismModel model, Part parent, SurfaceImport.Request request) {
        return create(model, parent, request, Optional.empty());
    }

    static RotationDeformer create(CubismModel model, Part parent,
                                   SurfaceImport.Request request,
                                   Optional<ParameterGroupId> parameterGroup) {
        // The request must carry a roll parameter ID, and an ID that already exists in the model
        // is rejected.
        ParameterId axis = request.roll().orElseThrow();
        if (model.parameters().all().stream().anyMatch(p -> p.id().equals(axis))) {
            throw new IllegalArgumentException("Roll parameter ID already exists");
        }

        SurfaceProjection.Camera camera = request.camera();
        // Pivot in canvas units: the camera pivot scaled about the camera centre, with y negated.
        float x = (float) (camera.centerX() + camera.scale() * camera.pivot().x());
        float y = (float) (camera.centerY() - camera.scale() * camera.pivot().y());
        RotationDeformer rotation = model.deformers().createRotation(
                request.rotationName("Z"), parent, -1);
        RotationDeformerForm neutral = new RotationDeformerForm(0f, x, y, 1f, false, false);
        rotation.replaceForm(neutral);
        model.parameters().createMany(List.of(new ParameterDefinition(
                axis, request.rotationName("Z"), -180f, 0f, 180f,
                ParameterType.NORMAL, false)), parameterGroup);
        ArrayList<ParameterBindingPoint> points = new ArrayList<>();
        for (int k = 0; k < KEYS.size(); k++) {
            points.add(new ParameterBindingPoint(new ParameterBindingPointId(
                    "ROLL_" + axis.value() + "_" + k), KEYS.get(k)));
        }
        model.parameterBindings(axis).bind(ParameterBindingTarget.rotationDeformer(rotation.id()), points);

        // The newly bound deformer must have one axis on the new parameter with the five keys,
        // five separate cells and forms, and every form still neutral.
        RotationAuthoringSnapshot before = rotation.authoringSnapshot();
        if (before.axes().size() != 1
                || !before.axes().get(0).parameterId().equals(axis)
                || !before.axes().get(0).keys().equals(KEYS)
                || before.axes().get(0).defaultValue() != 0f
                || before.cells().size() != 5 || before.forms().size() != 5
                || before.forms().stream().anyMatch(f -> !f.value().equals(neutral))) {
            throw new IllegalStateException("independent native Roll form grid required");
        }
        ArrayList<RotationKeyformForm> edits = new ArrayList<>();
        HashMap<String, RotationDeformerForm> desired = new HashMap<>();
        HashSet<Float> seen = new HashSet<>();
        for (RotationAuthoringSnapshot.Cell cell : before.cells()) {
            if (cell.coordinates().size() != 1
                    || !cell.coordinates().get(0).parameterGuid().equals(before.axes().get(0).parameterGuid())) {
                throw new IllegalStateException("Roll grid coordinate changed");
            }
            float value = cell.coordinates().get(0).value();
            if (!seen.add(value) || !KEYS.contains(value)) {
                throw new IllegalStateException("Roll grid key changed");
            }
            // The angle is the key negated, so key 90 gives -90, while key 0 stays positive zero
            // rather than -0.
            RotationDeformerForm form = new RotationDeformerForm(
                    value == 0f ? 0f : -value, x, y, 1f, false, false);
            // If two cells pointed at one form, that form could not hold both of their angles.
            if (desired.put(cell.formGuid(), form) != null) {
                throw new IllegalStateException("shared Roll form");
            }
            // The key-0 form already equals the neutral form and is left as it is.
            if (value != 0f) {
                edits.add(new RotationKeyformForm(cell.coordinates(), cell.formGuid(), form));
            }
        }
        rotation.setOrdinaryKeyformForms(before, edits);
        // Expected readback: only the form values change, each one to its desired form.
        RotationAuthoringSnapshot expected = new RotationAuthoringSnapshot(
                before.deformerId(), before.sourceGuid(), before.baseAngle(), before.axes(), before.cells(),
                before.forms().stream().map(f -> new RotationAuthoringSnapshot.Form(
                        f.formGuid(), desired.get(f.formGuid()))).toList());
        if (!expected.equals(rotation.authoringSnapshot())) {
            throw new IllegalStateException("Roll form readback changed");
        }
        return rotation;
    }
}
