/*
 * Plain value holding one rotation deformer form; no checks run, so any float, NaN included, is
 * accepted.
 */
package dev.calnolix.sdk.cubism.model;

import dev.calnolix.sdk.CubismEditor;

/**
 * One rotation deformer form: angle in degrees, origin, scale and reflections.
 *
 * @param angle rotation angle in degrees
 * @param originX origin X
 * @param originY origin Y
 * @param scale uniform scale
 * @param reflectedX whether the form is mirrored horizontally
 * @param reflectedY whether the form is mirrored vertically
 */
@CubismEditor
public record RotationDeformerForm(
        float angle, float originX, float originY, float scale, boolean reflectedX, boolean reflectedY) {

    /** Returns the origin as a point. */
    public Point2 origin() {
        // Builds a new Point2 from the two stored fields on every call.
        return new Point2(originX, originY);
    }
}
