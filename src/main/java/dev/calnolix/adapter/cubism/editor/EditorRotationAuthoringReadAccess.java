/*
 * Reads a stored Rotation deformer's authoring data from Editor host objects into a
 * RotationAuthoringSnapshot. read must be called on the Swing event thread, and only after the
 * runtime generation and every capability are admitted. It then collects the base angle, one axis
 * per grid binding and one form per stored keyform. Each grid row for a form's guid becomes a cell
 * whose coordinates are matched to axes by binding identity. The helpers at the end strictly
 * type-check each host value and fail with IllegalStateException when a value has the wrong shape.
 */
package dev.calnolix.adapter.cubism.editor;

import dev.calnolix.mapping.verification.VerifiedMemberResolver;
import dev.calnolix.mapping.verification.selector.EditorRotationAuthoringSelectorContract;
import dev.calnolix.sdk.cubism.id.DeformerId;
import dev.calnolix.sdk.cubism.id.ParameterId;
import dev.calnolix.sdk.cubism.model.RotationAuthoringSnapshot;
import dev.calnolix.sdk.cubism.model.RotationDeformerForm;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;

import javax.swing.SwingUtilities;

final class EditorRotationAuthoringReadAccess {

    private final VerifiedMemberResolver resolver;

    EditorRotationAuthoringReadAccess(VerifiedMemberResolver resolver) {
        this.resolver = Objects.requireNonNull(resolver);
    }

    /**
     * The thread, generation and capability checks all run before any host member is invoked.
     */
    RotationAuthoringSnapshot read(DeformerId id, Object source) {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("stored Rotation reads require Editor thread");
        }
        if (!EditorReviewedGeneration.admits(resolver)) {
            throw unavailable();
        }
        // Every capability ID must be authorized, and the first one refused aborts the read.
        for (String capability : EditorRotationAuthoringSelectorContract.CAPABILITY_IDS) {
            if (!resolver.authorizesFeature(
                    "adapter.editor-model.readwrite",
                    capability,
                    EditorRotationAuthoringSelectorContract.READ_ALIASES)) {
                throw unavailable();
            }
        }
        String sourceGuid = text(resolver.invoke(
                "cubism.editor-model.guid.value",
                resolver.invoke("cubism.editor-model.deformer-source.guid", source)));
        float baseAngle = number(resolver.invoke(
                "cubism.editor-model.rotation-source.base-angle", source));
        List<?> nativeForms = list(resolver.invoke(
                "cubism.editor-model.rotation-source.keyforms", source));
        // Over 4,096 stored forms are rejected before any form or grid data is read.
        if (nativeForms.size() > 4_096) {
            throw new IllegalArgumentException("Rotation stored form budget exceeded");
        }
        Object morph = resolver.invoke(
                "cubism.editor-model.parameter-controllable.morph-target-set", source);
        // Morph data blocks the read only when a morph-target set exists and has at least one
        // target. A null set or an empty list passes.
        if (morph != null && !list(resolver.invoke(
                "cubism.editor-model.morph-target-set.morph-targets", morph)).isEmpty()) {
            throw new UnsupportedOperationException(
                    "morph-enabled Rotation stored authoring is unavailable");
        }
        Object grid = resolver.invoke(
                "cubism.editor-model.parameter-controllable.keyform-grid", source);
        ArrayList<RotationAuthoringSnapshot.Axis> axes = new ArrayList<>();
        // Keyed by the binding object's identity, so coordinates later resolve to axes only when
        // they point at the very same binding objects read from the grid.
        IdentityHashMap<Object, RotationAuthoringSnapshot.Axis> byBinding = new IdentityHashMap<>();
        for (Object binding : list(resolver.invoke(
                "cubism.editor-model.keyform-grid.bindings", grid))) {
            var parameter = resolver.invoke(
                    "cubism.editor-history.semantic.keyform-binding.parameter", binding);
            ArrayList<Float> keys = new ArrayList<>();
            for (Object key : list(resolver.invoke(
                    "cubism.editor-model.keyform-binding.keys", binding))) {
                keys.add(number(key));
            }
            var axis = new RotationAuthoringSnapshot.Axis(
                    text(resolver.invoke("cubism.editor-model.guid.value",
                            resolver.invoke("cubism.editor-model.keyform-binding.parameter-guid", binding))),
                    new ParameterId(text(resolver.invoke("cubism.editor-model.id.value",
                            resolver.invoke("cubism.editor-model.keyform-binding.parameter-id", binding)))),
                    number(resolver.invoke("cubism.editor-model.parameter-source.minimum", parameter)),
                    number(resolver.invoke("cubism.editor-model.parameter-source.default", parameter)),
                    number(resolver.invoke("cubism.editor-model.parameter-source.maximum", parameter)),
                    keys);
            axes.add(axis);
            // put returns the previous axis, so a non-null result means the grid listed the same
            // binding object twice.
            if (byBinding.put(binding, axis) != null) {
                throw new IllegalStateException("duplicate Rotation grid binding");
            }
        }
        ArrayList<RotationAuthoringSnapshot.Form> forms = new ArrayList<>();
        ArrayList<RotationAuthoringSnapshot.Cell> cells = new ArrayList<>();
        // Each native form adds one Form, plus one Cell for every grid row the grid returns for
        // that form's guid. All of those cells share the form's guid string.
        for (Object form : nativeForms) {
            Object guid = resolver.invoke("cubism.editor-history.semantic.form.guid", form);
            String value = text(resolver.invoke("cubism.editor-model.form-guid.value", guid));
            forms.add(new RotationAuthoringSnapshot.Form(value, value(form)));
            for (Object row : list(resolver.invoke(
                    "cubism.editor-history.semantic.keyform-grid.forms-for-guid", grid, guid))) {
                Object access = resolver.invoke(
                        "cubism.editor-history.semantic.keyform-on-grid.access-key", row);
                ArrayList<RotationAuthoringSnapshot.Coordinate> coordinates = new ArrayList<>();
                for (Object coordinate : list(resolver.invoke(
                        "cubism.editor-history.semantic.keyform-access-key.coordinates", access))) {
                    Object binding = resolver.invoke(
                            "cubism.editor-history.semantic.key-on-parameter.binding", coordinate);
                    // A coordinate whose binding was not among the grid's bindings has no axis,
                    // and the read fails rather than guessing the parameter.
                    var axis = byBinding.get(binding);
                    if (axis == null) {
                        throw new IllegalStateException("foreign Rotation grid binding");
                    }
                    coordinates.add(new RotationAuthoringSnapshot.Coordinate(
                            axis.parameterGuid(), number(resolver.invoke(
                                    "cubism.editor-history.semantic.key-on-parameter.value", coordinate))));
                }
                cells.add(new RotationAuthoringSnapshot.Cell(value, coordinates));
            }
        }
        return new RotationAuthoringSnapshot(id, sourceGuid, baseAngle, axes, cells, forms);
    }

    /**
     * Builds the form's value from four finite floats and two boolean reflect flags, each checked
     * by number or flag.
     */
    private RotationDeformerForm value(Object form) {
        return new RotationDeformerForm(
                number(resolver.invoke("cubism.editor-model.rotation-form.angle", form)),
                number(resolver.invoke("cubism.editor-model.rotation-form.origin-x", form)),
                number(resolver.invoke("cubism.editor-model.rotation-form.origin-y", form)),
                number(resolver.invoke("cubism.editor-model.rotation-form.scale", form)),
                flag(resolver.invoke("cubism.editor-model.rotation-form.reflect-x", form)),
                flag(resolver.invoke("cubism.editor-model.rotation-form.reflect-y", form)));
    }

    private static boolean flag(Object raw) {
        if (raw instanceof Boolean value) {
            return value;
        }
        throw new IllegalStateException("Rotation reflection is not a boolean");
    }

    /**
     * Only a boxed Float that is finite is accepted. A Double, NaN or infinity is rejected.
     */
    private static float number(Object raw) {
        if (raw instanceof Float value && Float.isFinite(value)) {
            return value;
        }
        throw new IllegalStateException("Rotation coordinate is not a finite float");
    }

    /**
     * Rejects null, non-String values and strings that are empty or only whitespace.
     */
    private static String text(Object raw) {
        if (raw instanceof String value && !value.isBlank()) {
            return value;
        }
        throw new IllegalStateException("missing Rotation identity");
    }

    /**
     * List.copyOf takes a fixed copy and throws on null elements, so later host changes cannot
     * alter what this method iterates.
     */
    private static List<?> list(Object raw) {
        if (raw instanceof List<?> value) {
            return List.copyOf(value);
        }
        throw new IllegalStateException("Rotation collection is not a list");
    }

    private static UnsupportedOperationException unavailable() {
        return new UnsupportedOperationException(
                "verified stored Rotation reads are unavailable");
    }
}
