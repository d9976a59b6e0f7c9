/*
 * Immutable key point of a parameter binding: an id plus the parameter value where the key sits.
 */
package dev.calnolix.sdk.cubism.model;

import dev.calnolix.sdk.CubismEditor;
import dev.calnolix.sdk.cubism.id.ParameterBindingPointId;

import java.util.Objects;

/**
 * One key of a parameter binding.
 *
 * @param id key point id
 * @param value parameter value of the key
 */
@CubismEditor
public record ParameterBindingPoint(ParameterBindingPointId id, float value) {
    /** Rejects a null id and a non-finite key value. */
    public ParameterBindingPoint {
        Objects.requireNonNull(id, "id");
        // Float.isFinite rejects NaN and both infinities, so Float.NaN or 1f/0f throws here.
        if (!Float.isFinite(value)) {
            throw new IllegalArgumentException("binding key must be finite");
        }
    }
}
