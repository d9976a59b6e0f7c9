package dev.calnolix.sdk.cubism.model;

import dev.calnolix.sdk.CubismEditor;

import java.util.Objects;

/**
 * Interpolation profile exposed per parameter.
 *
 * <p>{@code insertPointCount} must be in {@code 0..64}. {@code angleScale} must be finite and
 * strictly positive.
 */
@CubismEditor(from = "5.0.00")
public record ParameterInterpolation(Method method, int insertPointCount, float angleScale) {
    public enum Method {
        LINEAR, ELLIPSE, SNS_CURVE;
    }

    public ParameterInterpolation {
        Objects.requireNonNull(method, "method");
        // Both bounds are inclusive, so 0 and 64 are accepted and 65 throws.
        if (insertPointCount < 0 || insertPointCount > 64) {
            throw new IllegalArgumentException("insertPointCount must be in 0..64");
        }
        // Rejects NaN, both infinities, zero and negatives. The smallest accepted value is
        // Float.MIN_VALUE.
        if (!Float.isFinite(angleScale) || angleScale <= 0F) {
            throw new IllegalArgumentException("angleScale must be finite and positive");
        }
    }
}
