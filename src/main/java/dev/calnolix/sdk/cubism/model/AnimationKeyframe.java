package dev.calnolix.sdk.cubism.model;

import dev.calnolix.sdk.CubismEditor;

import java.util.Optional;
import java.util.OptionalDouble;

/**
 * value() is filled only for numeric keyframes and stays empty for POINT and other kinds; POINT
 * keyframes carry their data in pointValue() instead.
 */
@CubismEditor
public interface AnimationKeyframe {
    /**
     * Returns the frame const.
     *
     * @return the frame const
     */
    int frame();

    /**
     * Returns the numeric value, ordered by frame. Points and other non-numeric values remain empty.
     *
     * @return the numeric value, ordered by frame. Points and other
     *     non-numeric values remain empty
     */
    OptionalDouble value();

    /**
     * Returns the point value for POINT keyframes.
     *
     * @return the point value for POINT keyframes
     */
    Optional<Point2> pointValue();

    /**
     * Returns the native interpolation for this keyframe.
     *
     * @return the native interpolation for this keyframe
     */
    Optional<AnimationCurveType> curveType();

    /**
     * Returns the incoming Bezier handle.
     *
     * @return the incoming Bezier handle
     */
    Optional<AnimationBezierHandle> inHandle();

    /**
     * Returns the outgoing Bezier handle.
     *
     * @return the outgoing Bezier handle
     */
    Optional<AnimationBezierHandle> outHandle();
}
