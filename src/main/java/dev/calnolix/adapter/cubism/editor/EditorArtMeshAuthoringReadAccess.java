/*
 * Builds an ArtMeshAuthoringSnapshot of a mesh's stored authoring data by calling resolver aliases
 * on the source object, on the Swing event dispatch thread only. After the authorization checks,
 * it reads the source GUID and geometry, then the keyform grid's bindings as axes, then each
 * keyform with its grid cells, then the morph-target keys. The axes are recorded by binding object
 * identity while the grid is read, and every cell coordinate is later resolved against them. Every
 * value whose type or shape does not match raises IllegalStateException rather than being coerced.
 */
package dev.calnolix.adapter.cubism.editor;

import dev.calnolix.mapping.verification.VerifiedMemberResolver;
import dev.calnolix.mapping.verification.selector.EditorArtMeshAuthoringReadSelectorContract;
import dev.calnolix.sdk.cubism.id.ArtMeshId;
import dev.calnolix.sdk.cubism.id.ParameterId;
import dev.calnolix.sdk.cubism.model.ArtMeshAuthoringSnapshot;
import dev.calnolix.sdk.cubism.model.ArtMeshGeometry;
import dev.calnolix.sdk.cubism.model.Point2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.swing.SwingUtilities;

/** Reads the stored ArtMesh authoring facts from a model source. */
final class EditorArtMeshAuthoringReadAccess {
    private final VerifiedMemberResolver resolver;

    EditorArtMeshAuthoringReadAccess(VerifiedMemberResolver resolver) {
        this.resolver = Objects.requireNonNull(resolver, "resolver");
    }

    /**
     * Read order matters: the grid's axes must all be collected before the forms loop, because
     * each cell coordinate looks up its axis by binding.
     */
    ArtMeshAuthoringSnapshot read(ArtMeshId id, Object source) {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("stored authoring reads require the Editor thread");
        }
        // Authorization runs before the first resolver call, so an unverified generation never
        // reaches the native members.
        requireAuthorized();
        String sourceGuid = guid(model(
                "cubism.editor-model.art-mesh-source.guid",
                source
        ));
        List<Point2> sourcePositions = points(model(
                "cubism.editor-model.art-mesh-source.positions",
                source
        ));
        List<Point2> sourceUvs = points(model(
                "cubism.editor-model.art-mesh-source.uvs",
                source
        ));
        List<Integer> sourceIndices = indices(model(
                "cubism.editor-model.art-mesh-source.indices",
                source
        ));
        final ArtMeshGeometry geometry;
        try {
            geometry = new ArtMeshGeometry(sourcePositions, sourceUvs, sourceIndices);
        } catch (IllegalArgumentException invalid) {
            // Rewraps the geometry failure with the raw counts for diagnosis; for an empty index
            // list, min and max both report -1 through orElse.
            throw new IllegalArgumentException(
                    "Invalid source geometry for " + id.value()
                            + ": vertices=" + sourcePositions.size()
                            + ", uvs=" + sourceUvs.size()
                            + ", indexCount=" + sourceIndices.size()
                            + ", indexMin=" + sourceIndices.stream().mapToInt(Integer::intValue).min().orElse(-1)
                            + ", indexMax=" + sourceIndices.stream().mapToInt(Integer::intValue).max().orElse(-1)
                            + "; " + invalid.getMessage(),
                    invalid
            );
        }

        // The same grid object is used twice: here for its bindings, and below to look up the
        // cells belonging to each form.
        Object grid = model("cubism.editor-model.parameter-controllable.keyform-grid", source);
        ArrayList<ArtMeshAuthoringSnapshot.Axis> axes = new ArrayList<>();
        // Keyed by reference identity rather than equals, so a cell coordinate only matches an
        // axis if the resolver returns the very same binding object that was enumerated here.
        IdentityHashMap<Object, ArtMeshAuthoringSnapshot.Axis> axisByBinding = new IdentityHashMap<>();
        for (Object binding : list(model("cubism.editor-model.keyform-grid.bindings", grid))) {
            // The parameter is reached through the binding and supplies the axis range and
            // default.
            Object parameter = semantic("cubism.editor-history.semantic.keyform-binding.parameter", binding);
            ArrayList<Float> keys = new ArrayList<>();
            for (Object key : list(model("cubism.editor-model.keyform-binding.keys", binding))) {
                keys.add(number(key));
            }
            ArtMeshAuthoringSnapshot.Axis axis = new ArtMeshAuthoringSnapshot.Axis(
                    guid(model("cubism.editor-model.keyform-binding.parameter-guid", binding)),
                    new ParameterId(text(model(
                            "cubism.editor-model.id.value",
                            model("cubism.editor-model.keyform-binding.parameter-id", binding)
                    ))),
                    number(model("cubism.editor-model.parameter-source.minimum", parameter)),
                    number(model("cubism.editor-model.parameter-source.default", parameter)),
                    number(model("cubism.editor-model.parameter-source.maximum", parameter)),
                    keys
            );
            axes.add(axis);
            // Two entries in the bindings list that are the same object would otherwise map
            // silently onto one axis; the second put returns the first axis and aborts the read.
            if (axisByBinding.put(binding, axis) != null) {
                throw new IllegalStateException("duplicate native grid binding");
            }
        }

        // Opacity is optional: without this authorization each form carries Optional.empty()
        // instead of the whole read failing.
        boolean opacityReadable = resolver.authorizesFeature(
                "adapter.editor-model.readwrite",
                "cubism.editor-model.read",
                Set.of("cubism.editor-model.drawable-form.opacity")
        );
        ArrayList<ArtMeshAuthoringSnapshot.Form> forms = new ArrayList<>();
        ArrayList<ArtMeshAuthoringSnapshot.Cell> cells = new ArrayList<>();
        for (Object form : list(model("cubism.editor-model.art-mesh-source.keyforms", source))) {
            // The native GUID object is kept as well as its text, because the grid lookup below
            // takes the native object.
            Object nativeGuid = semantic("cubism.editor-history.semantic.form.guid", form);
            String formGuid = formGuid(nativeGuid);
            Object order = model("cubism.editor-model.drawable-form.draw-order", form);
            // Only a boxed Integer passes; any other numeric type is rejected rather than
            // narrowed.
            if (!(order instanceof Integer drawOrder)) {
                throw new IllegalStateException("stored draw order is not an int");
            }
            forms.add(new ArtMeshAuthoringSnapshot.Form(
                    formGuid,
                    points(model("cubism.editor-model.art-mesh-form.positions", form)),
                    drawOrder,
                    opacityReadable
                            ? Optional.of(number(model(
                                    "cubism.editor-model.drawable-form.opacity",
                                    form
                            )))
                            : Optional.empty()
            ));
            // Each grid row for this form becomes one cell tagged with the form's GUID, so a form
            // may yield zero, one or several cells.
            for (Object row : list(semantic(
                    "cubism.editor-history.semantic.keyform-grid.forms-for-guid",
                    grid,
                    nativeGuid
            ))) {
                Object accessKey = semantic("cubism.editor-history.semantic.keyform-on-grid.access-key", row);
                ArrayList<ArtMeshAuthoringSnapshot.Coordinate> coordinates = new ArrayList<>();
                for (Object coordinate : list(semantic(
                        "cubism.editor-history.semantic.keyform-access-key.coordinates",
                        accessKey
                ))) {
                    Object binding = semantic("cubism.editor-history.semantic.key-on-parameter.binding", coordinate);
                    ArtMeshAuthoringSnapshot.Axis axis = axisByBinding.get(binding);
                    // A coordinate whose binding was not among this grid's bindings cannot be
                    // placed on any axis, so the read stops.
                    if (axis == null) {
                        throw new IllegalStateException("cell refers to a foreign grid binding");
                    }
                    coordinates.add(new ArtMeshAuthoringSnapshot.Coordinate(
                            axis.parameterGuid(),
                            number(semantic(
                                    "cubism.editor-history.semantic.key-on-parameter.value",
                                    coordinate
                            ))
                    ));
                }
                // Coordinates are keyed by the axis's parameter GUID, not by the binding, so the
                // snapshot does not depend on native objects.
                cells.add(new ArtMeshAuthoringSnapshot.Cell(formGuid, coordinates));
            }
        }

        ArrayList<ArtMeshAuthoringSnapshot.MorphKey> morphKeys = new ArrayList<>();
        Object set = model("cubism.editor-model.parameter-controllable.morph-target-set", source);
        for (Object target : list(model("cubism.editor-model.morph-target-set.morph-targets", set))) {
            Object key = model("cubism.editor-model.morph-target.key-value", target);
            morphKeys.add(new ArtMeshAuthoringSnapshot.MorphKey(
                    guid(model("cubism.editor-model.morph-target.parameter-guid", target)),
                    formGuid(model("cubism.editor-model.morph-target.keyform-guid", target)),
                    key == null ? Optional.empty() : Optional.of(number(key))
            ));
        }
        return new ArtMeshAuthoringSnapshot(id, sourceGuid, geometry, axes, cells, forms, morphKeys);
    }

    /**
     * Requires an admitted generation and then each capability in the contract, each checked
     * against the contract's required aliases. Any single refusal produces the same unavailable
     * exception.
     */
    private void requireAuthorized() {
        if (!EditorReviewedGeneration.admits(resolver)) {
            throw unavailable();
        }
        for (String capability : EditorArtMeshAuthoringReadSelectorContract.CAPABILITY_IDS) {
            if (!resolver.authorizesFeature(
                    "adapter.editor-model.readwrite",
                    capability,
                    EditorArtMeshAuthoringReadSelectorContract.REQUIRED_ALIASES
            )) {
                throw unavailable();
            }
        }
    }

    private static UnsupportedOperationException unavailable() {
        return new UnsupportedOperationException("verified stored ArtMesh authoring reads are unavailable");
    }

    /**
     * Forwards to the resolver with the alias as the null-check message, so a missing target names
     * the member that needed it.
     */
    private Object model(String alias, Object target, Object... arguments) {
        return resolver.invoke(alias, Objects.requireNonNull(target, alias), arguments);
    }

    /**
     * Forwards to the resolver exactly as model does, with the alias as the null-check message.
     */
    private Object semantic(String alias, Object target, Object... arguments) {
        return resolver.invoke(alias, Objects.requireNonNull(target, alias), arguments);
    }

    private String guid(Object value) {
        return text(model("cubism.editor-model.guid.value", value));
    }

    private String formGuid(Object value) {
        return text(model("cubism.editor-model.form-guid.value", value));
    }

    private static String text(Object value) {
        // Blank strings such as "  " count as missing, just like null or a non-string.
        if (value instanceof String text && !text.isBlank()) {
            return text;
        }
        throw new IllegalStateException("missing stored authoring identity");
    }

    private static List<?> list(Object value) {
        if (value instanceof List<?> list) {
            // Copying gives a snapshot, so later changes to the native list do not affect
            // iteration; List.copyOf also rejects null elements with NullPointerException.
            return List.copyOf(list);
        }
        throw new IllegalStateException("stored authoring collection is not a list");
    }

    private static float number(Object value) {
        // Only a boxed Float is accepted, so a Double, NaN or an infinity all fail.
        if (value instanceof Float number && Float.isFinite(number)) {
            return number;
        }
        throw new IllegalStateException("stored authoring value is not a finite float");
    }

    private static List<Point2> points(Object value) {
        // The flat array holds x,y pairs: {1,2,3,4} becomes (1,2),(3,4), a length-3 array is
        // rejected, and an empty array gives an empty list.
        if (!(value instanceof float[] array) || array.length % 2 != 0) {
            throw new IllegalStateException("stored positions are not coordinate pairs");
        }
        ArrayList<Point2> points = new ArrayList<>(array.length / 2);
        for (int i = 0; i < array.length; i += 2) {
            points.add(new Point2(array[i], array[i + 1]));
        }
        return List.copyOf(points);
    }

    private static List<Integer> indices(Object value) {
        if (!(value instanceof int[] array)) {
            throw new IllegalStateException("stored indices are not ints");
        }
        // The result is an unmodifiable list; an empty array yields an empty list.
        return Arrays.stream(array).boxed().toList();
    }
}
