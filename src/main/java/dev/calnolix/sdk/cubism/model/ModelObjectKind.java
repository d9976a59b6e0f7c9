package dev.calnolix.sdk.cubism.model;

import dev.calnolix.sdk.CubismEditor;

/**
 * Portable object categories exposed by the model facade.
 */
@CubismEditor
public enum ModelObjectKind {
    /**
     * PART is the only kind with no counterpart in ParameterBindingTargetType.
     */
    PART,
    ART_MESH,
    WARP_DEFORMER,
    ROTATION_DEFORMER
}
