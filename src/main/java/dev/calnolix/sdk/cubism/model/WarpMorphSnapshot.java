/*
 * Immutable copy of a warp deformer's morph data: a base form of control points and opacity, plus
 * parameter keys each holding its own form. Nested records validate themselves on construction.
 */
package dev.calnolix.sdk.cubism.model;

import dev.calnolix.sdk.CubismEditor;
import dev.calnolix.sdk.cubism.id.DeformerId;

import java.util.List;
import java.util.Objects;

@CubismEditor(from = "5.0.00")
public record WarpMorphSnapshot(
        DeformerId deformerId,
        String sourceGuid,
        Form base,
        List<Key> keys) {

    public WarpMorphSnapshot {
        Objects.requireNonNull(deformerId, "deformerId");
        // identity only validates, so the GUID is stored as passed.
        identity(sourceGuid);
        Objects.requireNonNull(base, "base");
        keys = List.copyOf(keys);
    }

    private static void identity(String value) {
        if (Objects.requireNonNull(value, "identity").isBlank())
            throw new IllegalArgumentException("blank identity");
    }

    private static void validateOpacity(float value) {
        // Finite and within 0..1 inclusive; NaN fails the isFinite test first.
        if (!Float.isFinite(value) || value < 0 || value > 1)
            throw new IllegalArgumentException("opacity outside 0..1");
    }

    public record Form(String formGuid, List<Point2> controlPoints, float opacity) {

        public Form {
            identity(formGuid);
            controlPoints = List.copyOf(controlPoints);
            validateOpacity(opacity);
        }
    }

    public record Key(String parameterGuid, float keyValue, Form form) {

        public Key {
            identity(parameterGuid);
            // Zero keys are rejected, including -0.0f since it compares equal to 0; e.g. 1.0
            // passes, 0.0 throws.
            if (!Float.isFinite(keyValue) || keyValue == 0)
                throw new IllegalArgumentException("non-basic morph key required");
            Objects.requireNonNull(form, "form");
        }
    }
}
