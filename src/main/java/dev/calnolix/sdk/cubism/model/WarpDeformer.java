/*
 * Warp deformer contract: the grid is read and replaced directly, while stored authoring reads,
 * ordinary keyform position edits, and morph reads and creation are defaults that throw
 * UnsupportedOperationException unless an implementation overrides them.
 */
package dev.calnolix.sdk.cubism.model;

import dev.calnolix.sdk.CubismEditor;
import dev.calnolix.sdk.cubism.id.ParameterId;

import java.util.List;

@CubismEditor
public interface WarpDeformer extends Deformer {

    WarpGrid grid();

    void replaceGrid(WarpGrid grid);

    /** Returns the stored authoring snapshot of this Warp. */
    @CubismEditor(from = "5.0.00")
    default WarpAuthoringSnapshot authoringSnapshot() {
        throw new UnsupportedOperationException("stored Warp authoring reads are unavailable");
    }

    /** Replaces the control positions of ordinary keyforms, checked against the expected snapshot. */
    @CubismEditor(from = "5.0.00")
    default void setOrdinaryKeyformPositions(
            WarpAuthoringSnapshot expected, List<WarpKeyformPositions> edits) {
        throw new UnsupportedOperationException("stored Warp keyform editing is unavailable");
    }

    @CubismEditor(from = "5.0.00")
    default WarpMorphSnapshot morphSnapshot() {
        throw new UnsupportedOperationException("Warp morph reads are unavailable");
    }

    /**
     * Opacity morph keys take one parameter key value and an absolute opacity; WarpMorphSnapshot
     * only accepts opacities within 0..1 and non-zero key values.
     */
    @CubismEditor(from = "5.0.00")
    default void createOpacityMorphKeyform(ParameterId parameterId, float keyValue, float absoluteOpacity) {
        throw new UnsupportedOperationException("Warp opacity morph creation is unavailable");
    }

    /**
     * Control morph counterpart taking absolute control points rather than an opacity.
     */
    @CubismEditor(from = "5.0.00")
    default void createMorphKeyform(
            ParameterId parameterId, float keyValue, List<Point2> absoluteControlPoints) {
        throw new UnsupportedOperationException("Warp control morph creation is unavailable");
    }
}
