/*
 * Captures the live evaluation state of one ArtMesh on the Swing event dispatch thread. Checks run
 * first: rendering properties, then generation admission and feature authorization. It then reads
 * the source GUID and vertex count from the source element, and the current and last-updated
 * parameter sets and the last pass time from the model. Last comes the calculated form, if one
 * exists, checked against the source vertex count. Every value arrives through resolver aliases
 * and is type-checked, with mismatches raising IllegalStateException.
 */
package dev.calnolix.adapter.cubism.editor;

import dev.calnolix.mapping.verification.VerifiedMemberResolver;
import dev.calnolix.mapping.verification.selector.EditorArtMeshEvaluationReadSelectorContract;
import dev.calnolix.sdk.cubism.id.ArtMeshId;
import dev.calnolix.sdk.cubism.id.ParameterId;
import dev.calnolix.sdk.cubism.model.ArtMeshEvaluationSnapshot;
import dev.calnolix.sdk.cubism.model.Point2;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.swing.SwingUtilities;

/** Reads the calculated ArtMesh form and parameter state from the live model. */
final class EditorArtMeshEvaluationReadAccess {
    private final VerifiedMemberResolver resolver;

    EditorArtMeshEvaluationReadAccess(VerifiedMemberResolver resolver) {
        this.resolver = Objects.requireNonNull(resolver, "resolver");
    }

    ArtMeshEvaluationSnapshot read(
            ArtMeshId id,
            Object sourceElement,
            Object calculatedElement,
            Object model
    ) {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("calculated ArtMesh reads require the Editor thread");
        }
        // The rendering configuration is checked before authorization, so an unsupported property
        // setting is reported even on an unverified generation.
        requireSamplingConfiguration();
        if (!EditorReviewedGeneration.admits(resolver)
                || !resolver.authorizesFeature(
                "adapter.editor-model.readwrite",
                "cubism.editor-model.art-mesh.evaluated-read",
                EditorArtMeshEvaluationReadSelectorContract.REQUIRED_ALIASES
        )) {
            throw new UnsupportedOperationException("verified calculated ArtMesh reads are unavailable");
        }
        String sourceGuid = text(invoke(
                "cubism.editor-model.guid.value",
                invoke("cubism.editor-model.art-mesh-source.guid", sourceElement)
        ));
        // Only the number of source vertices is kept; it is the reference for the calculated
        // positions below.
        int vertexCount = points(invoke(
                "cubism.editor-model.art-mesh-source.positions",
                sourceElement
        )).size();
        ArtMeshEvaluationSnapshot.ParameterState parameters = parameters(invoke(
                "cubism.editor-model.model.parameter-set",
                model
        ));
        // Two parameter states are captured: the model's current set and the set recorded at its
        // last update.
        ArtMeshEvaluationSnapshot.ParameterState consumedParameters = parameters(invoke(
                "cubism.editor-model.model.last-updated-parameter-set",
                model
        ));
        Object stamp = invoke("cubism.editor-model.model.last-updated-time", model);
        // Only a boxed Long is accepted as the pass time.
        if (!(stamp instanceof Long passTime)) {
            throw new IllegalStateException("native pass time is not a long");
        }

        Object calculated = invoke(
                "cubism.editor-model.art-mesh.calculated-form",
                calculatedElement
        );
        Object interpolated = invoke(
                "cubism.editor-model.art-mesh.interpolated-form",
                calculatedElement
        );
        Optional<ArtMeshEvaluationSnapshot.Form> form = Optional.empty();
        // A null calculated form yields an empty form, not an error; the interpolated form is
        // still fetched but only used for the identity comparison.
        if (calculated != null) {
            List<Point2> positions = points(invoke(
                    "cubism.editor-model.art-mesh-form.positions",
                    calculated
            ));
            // With 4 source vertices, a calculated array of 6 floats gives 3 points and the read
            // fails.
            if (positions.size() != vertexCount) {
                throw new IllegalStateException("calculated/source vertex count differs");
            }
            // The final flag is reference equality: true only when the calculated and interpolated
            // forms are the same object.
            form = Optional.of(new ArtMeshEvaluationSnapshot.Form(
                    positions,
                    integer(invoke(
                            "cubism.editor-model.drawable-form.draw-order",
                            calculated
                    )),
                    text(invoke(
                            "cubism.editor-model.coord-type.label",
                            invoke("cubism.editor-model.drawable-form.coord-type", calculated)
                    )),
                    calculated == interpolated
            ));
        }
        return new ArtMeshEvaluationSnapshot(
                id,
                sourceGuid,
                form,
                parameters,
                consumedParameters,
                passTime
        );
    }

    private ArtMeshEvaluationSnapshot.ParameterState parameters(Object set) {
        // The set's update version is stored with the values so that the two captured states can
        // be told apart.
        int version = integer(invoke("cubism.editor-model.parameter-set.update-version", set));
        Object items = invoke("cubism.editor-model.parameter-set.parameters", set);
        if (!(items instanceof List<?> list)) {
            throw new IllegalStateException("native parameters are not a list");
        }
        ArrayList<ArtMeshEvaluationSnapshot.ParameterValue> values = new ArrayList<>();
        // Iterates a copy, so the native list cannot change during the loop; a null element makes
        // List.copyOf throw.
        for (Object parameter : List.copyOf(list)) {
            Object source = invoke("cubism.editor-model.parameter.source", parameter);
            String guid = text(invoke(
                    "cubism.editor-model.guid.value",
                    invoke("cubism.editor-model.parameter-source.guid", source)
            ));
            ParameterId id = new ParameterId(text(invoke(
                    "cubism.editor-model.id.value",
                    invoke("cubism.editor-model.parameter.id", parameter)
            )));
            Object raw = invoke("cubism.editor-model.parameter.value", parameter);
            // NaN and infinite values are rejected here, as are non-Float values.
            if (!(raw instanceof Float value) || !Float.isFinite(value)) {
                throw new IllegalStateException("native parameter value is not a finite float");
            }
            values.add(new ArtMeshEvaluationSnapshot.ParameterValue(
                    guid,
                    id,
                    value
            ));
        }
        return new ArtMeshEvaluationSnapshot.ParameterState(version, values);
    }

    /** Rejects any of the listed rendering properties set to a value other than "false". */
    static void requireSamplingConfiguration() {
        for (String property : List.of("sun.java2d.opengl", "jogl.gljpanel.noogl")) {
            String value = System.getProperty(property);
            // Unset passes, and so does exactly "false"; the comparison is case-sensitive, so
            // "False" or "true" both throw.
            if (value != null && !value.equals("false")) {
                throw new UnsupportedOperationException(
                        "unsupported calculated-read rendering configuration: " + property
                );
            }
        }
    }

    private Object invoke(String alias, Object target) {
        // The alias doubles as the null-check message, naming the member whose target was missing.
        return resolver.invoke(alias, Objects.requireNonNull(target, alias));
    }

    private static String text(Object value) {
        if (value instanceof String text && !text.isBlank()) {
            return text;
        }
        throw new IllegalStateException("missing native calculated-form identity or coordinate label");
    }

    private static int integer(Object value) {
        // Only a boxed Integer passes; Long or Short values are not narrowed.
        if (!(value instanceof Integer number)) {
            throw new IllegalStateException("native calculated-form value is not an int");
        }
        return number;
    }

    private static List<Point2> points(Object value) {
        // {0,0,1,1} becomes two points, while an odd-length array or a non-float array is
        // rejected.
        if (!(value instanceof float[] array) || array.length % 2 != 0) {
            throw new IllegalStateException("native calculated positions are not coordinate pairs");
        }
        ArrayList<Point2> points = new ArrayList<>(array.length / 2);
        for (int i = 0; i < array.length; i += 2) {
            points.add(new Point2(array[i], array[i + 1]));
        }
        return List.copyOf(points);
    }
}
