/*
 * Holds a keyframe's Bezier handle as frame and value offsets from that keyframe.
 */
package dev.calnolix.sdk.cubism.model;

import dev.calnolix.sdk.CubismEditor;

/**
 * A Bezier handle of an animation keyframe, relative to the keyframe.
 *
 * @param frameOffset offset along the timeline in frames
 * @param valueOffset offset of the value
 */
@CubismEditor
public record AnimationBezierHandle(float frameOffset, float valueOffset) {
    /** Rejects a non-finite handle. */
    public AnimationBezierHandle {
        // A NaN or infinite offset throws. Zero and negative offsets are allowed, since handles
        // may point backward.
        if (!Float.isFinite(frameOffset) || !Float.isFinite(valueOffset)) {
            throw new IllegalArgumentException("Bezier handle must be finite");
        }
    }
}
