/*
 * Validated declaration of a parameter to create: id, name, bounds with a default, type and wrap
 * flag. Construction fails on null parts, non-finite values or bounds out of order, so every
 * instance holds minimum <= default <= maximum.
 */
package dev.calnolix.sdk.cubism.model;

import dev.calnolix.sdk.CubismEditor;
import dev.calnolix.sdk.cubism.id.ParameterId;

import java.util.Objects;

/**
 * Declaration of one model parameter.
 *
 * @param id parameter id
 * @param name display name
 * @param minimumValue lower bound
 * @param defaultValue default value, within the bounds
 * @param maximumValue upper bound
 * @param type parameter type
 * @param repeat whether the value wraps around at the bounds
 */
@CubismEditor
public record ParameterDefinition(
        ParameterId id,
        String name,
        float minimumValue,
        float defaultValue,
        float maximumValue,
        ParameterType type,
        boolean repeat) {
    /**
     * Rejects null parts, non-finite values and bounds out of order. Equal bounds pass.
     */
    public ParameterDefinition {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(type, "type");
        // Finite first: NaN fails every comparison and would pass the order check below.
        if (!Float.isFinite(minimumValue) || !Float.isFinite(defaultValue) || !Float.isFinite(maximumValue)) {
            throw new IllegalArgumentException("parameter values must be finite");
        }
        // For example, minimum -30, default 0, maximum 30 passes. Minimum 0, default 40, maximum
        // 30 fails on the second comparison, and minimum 5, default 0, maximum 30 fails on the
        // first.
        if (minimumValue > defaultValue || defaultValue > maximumValue) {
            throw new IllegalArgumentException("parameter must satisfy minimum <= default <= maximum");
        }
    }
}
