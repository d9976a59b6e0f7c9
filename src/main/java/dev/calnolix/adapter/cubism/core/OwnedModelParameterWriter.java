package dev.calnolix.adapter.cubism.core;

import dev.calnolix.sdk.cubism.core.OwnedModel;

/**
 * Each call writes one parameter, addressed by its model-local identifier.
 */
public interface OwnedModelParameterWriter {
    /// Writes one Live2D Core parameter value to the adapter-owned model.
    /// @param model writable adapter-owned model
    /// @param parameterId Model-local Parameter identifier
    /// @param value Live2D Core value
    void writeParameterValue(OwnedModel model, String parameterId, float value);
}
