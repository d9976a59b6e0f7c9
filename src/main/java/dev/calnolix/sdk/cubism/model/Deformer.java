/*
 * A common view of a warp or rotation deformer: its id, its nesting under a parent deformer and
 * part, and edits to visibility, lock, parent and current-keyform opacity.
 */
package dev.calnolix.sdk.cubism.model;

import dev.calnolix.sdk.CubismEditor;
import dev.calnolix.sdk.cubism.id.DeformerId;

import java.util.Optional;

/** Common view of a warp or rotation deformer. */
@CubismEditor
public interface Deformer {

    DeformerId id();

    /** Returns the deformer this one is nested in; empty at the root. */
    Optional<DeformerId> parentDeformerId();

    /** Returns the part this deformer belongs to. */
    Optional<PartId> parentPartId();

    boolean visible();

    /**
     * Writes the visibility flag that visible() reports.
     */
    void setVisible(boolean visible);

    /** Returns whether the deformer is locked against edits. */
    boolean locked();

    /**
     * Writes the lock flag that locked() reports.
     */
    void setLocked(boolean locked);

    /** Re-parents this deformer; empty moves it to the root. */
    void setTargetDeformer(Optional<DeformerId> target);

    /** Sets the opacity of the current keyform, 0 to 1. */
    void setOpacity(float opacity);

    /** Reports which boundaries of ordinary keyform writes are proven for this deformer. */
    @CubismEditor(from = "5.0.00")
    default OrdinaryKeyformWriteSupport ordinaryKeyformWriteSupport() {
        // The default throws UnsupportedOperationException, so callers must be ready for it on
        // implementations that do not override this.
        throw new UnsupportedOperationException("ordinary keyform write support is unavailable");
    }
}
