/*
 * Declares three constants; their ordinals follow declaration order, with UNKNOWN at zero.
 */
package dev.calnolix.sdk.cubism.model;

import dev.calnolix.sdk.CubismEditor;

/** Model parameter type. */
@CubismEditor
public enum ParameterType {
    UNKNOWN,
    NORMAL,
    BLEND_SHAPE;
}
