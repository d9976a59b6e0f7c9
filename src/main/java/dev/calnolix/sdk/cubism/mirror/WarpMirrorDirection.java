/*
 * Declares four direction constants, two horizontal and two vertical.
 */
package dev.calnolix.sdk.cubism.mirror;

import dev.calnolix.sdk.CubismEditor;

@CubismEditor
public enum WarpMirrorDirection {
    LEFT_TO_RIGHT,
    RIGHT_TO_LEFT,
    TOP_TO_BOTTOM,
    BOTTOM_TO_TOP
}
