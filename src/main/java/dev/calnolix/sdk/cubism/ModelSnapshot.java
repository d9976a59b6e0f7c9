/*
 * Identifies an open model by its editor id, which must not be null.
 */
package dev.calnolix.sdk.cubism;

import dev.calnolix.sdk.CubismEditor;

import java.util.Objects;

/**
 * Identity of an open model.
 *
 * @param modelId editor id of the model
 */
@CubismEditor
public record ModelSnapshot(String modelId) {
    public ModelSnapshot {
        Objects.requireNonNull(modelId, "modelId");
    }
}
