/*
 * Declares five interpolation curve constants with no fields or behavior.
 */
package dev.calnolix.sdk.cubism.model;

import dev.calnolix.sdk.CubismEditor;

@CubismEditor
public enum AnimationCurveType {
    LINEAR,
    BEZIER,
    SMOOTH,
    STEP,
    INVERSE_STEP
}
