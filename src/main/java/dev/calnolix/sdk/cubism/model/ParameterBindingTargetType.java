package dev.calnolix.sdk.cubism.model;

import dev.calnolix.sdk.CubismEditor;

/**
 * Host/core target families that may be bound to a parameter binding slot.
 */
@CubismEditor
public enum ParameterBindingTargetType {
    /**
     * These are the same names as ModelObjectKind, minus PART.
     */
    ART_MESH,
    WARP_DEFORMER,
    ROTATION_DEFORMER
}
