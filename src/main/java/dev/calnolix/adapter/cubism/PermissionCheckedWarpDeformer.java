/*
 * Adds permission checks and operation routing around a warp deformer. Reads call requireModelRead
 * and return the wrapped value. Writes call requireModelWrite, validate or copy their input, and
 * then run inside facade.runSemantic. Each such call passes an operation kind, a key built from
 * the deformer id, a supplier of the snapshot that the edit changes, and the action that applies
 * it. For morph keyforms the key also includes the parameter id and the key value. Grid
 * replacement also goes through the facade's editor object lifecycle instead of calling the
 * deformer directly.
 */
package dev.calnolix.adapter.cubism;

import dev.calnolix.sdk.cubism.event.CubismOperation;
import dev.calnolix.sdk.cubism.id.ParameterId;
import dev.calnolix.sdk.cubism.model.Point2;
import dev.calnolix.sdk.cubism.model.WarpAuthoringSnapshot;
import dev.calnolix.sdk.cubism.model.WarpDeformer;
import dev.calnolix.sdk.cubism.model.WarpGrid;
import dev.calnolix.sdk.cubism.model.WarpKeyformPositions;
import dev.calnolix.sdk.cubism.model.WarpMorphSnapshot;

import java.util.List;
import java.util.Objects;

final class PermissionCheckedWarpDeformer extends PermissionCheckedDeformer implements WarpDeformer {
    /**
     * Holds the same delegate as the superclass, typed as WarpDeformer so that the warp-specific
     * methods can be called on it.
     */
    final WarpDeformer warp;

    PermissionCheckedWarpDeformer(
            CubismFacadeImpl facade,
            Object wrapperOwner,
            WarpDeformer delegate
    ) {
        super(facade, wrapperOwner, delegate);
        warp = delegate;
    }

    @Override
    public WarpGrid grid() {
        facade.requireModelRead("warpDeformer.grid");
        return warp.grid();
    }

    @Override
    public WarpAuthoringSnapshot authoringSnapshot() {
        facade.requireModelRead("warpDeformer.authoringSnapshot");
        return warp.authoringSnapshot();
    }

    @Override
    public void setOrdinaryKeyformPositions(WarpAuthoringSnapshot expected, List<WarpKeyformPositions> edits) {
        facade.requireModelWrite("warpDeformer.setOrdinaryKeyformPositions");
        // List.copyOf takes a snapshot before the action runs, so later changes to the caller's
        // list do not reach it. It throws NullPointerException on a null list or a null element.
        var input = List.copyOf(edits);
        facade.runSemantic(
                CubismOperation.SET_WARP_KEYFORM_POSITIONS_BATCH,
                warp.id().value(),
                warp::authoringSnapshot,
                () -> warp.setOrdinaryKeyformPositions(expected, input)
        );
    }

    @Override
    public WarpMorphSnapshot morphSnapshot() {
        facade.requireModelRead("warpDeformer.morphSnapshot");
        return warp.morphSnapshot();
    }

    @Override
    public void createOpacityMorphKeyform(ParameterId parameterId, float keyValue, float absoluteOpacity) {
        facade.requireModelWrite("warpDeformer.createOpacityMorphKeyform");
        // Rejects a blank parameter id, a non-finite or zero key, and an opacity outside 0 to 1.
        // For example, key 0.5 with opacity 1.0 passes, while key 0.0 or opacity 1.2 throws.
        if (Objects.requireNonNull(parameterId, "parameterId").value().isBlank()
                || !Float.isFinite(keyValue)
                || keyValue == 0.0f
                || !Float.isFinite(absoluteOpacity)
                || absoluteOpacity < 0.0f
                || absoluteOpacity > 1.0f) {
            throw new IllegalArgumentException("invalid Warp opacity morph key");
        }
        facade.runSemantic(
                CubismOperation.CREATE_WARP_OPACITY_MORPH_KEYFORM,
                warp.id().value() + ":" + parameterId.value() + ":" + Float.toString(keyValue),
                warp::morphSnapshot,
                () -> warp.createOpacityMorphKeyform(parameterId, keyValue, absoluteOpacity)
        );
    }

    @Override
    public void createMorphKeyform(ParameterId parameterId, float keyValue, List<Point2> controls) {
        facade.requireModelWrite("warpDeformer.createMorphKeyform");
        Objects.requireNonNull(parameterId, "parameterId");
        // The controls are copied before the key is checked, so a null list or element fails with
        // NullPointerException ahead of the IllegalArgumentException.
        var input = List.copyOf(controls);
        if (!Float.isFinite(keyValue) || keyValue == 0.0f) {
            throw new IllegalArgumentException("nonzero morph key required");
        }
        facade.runSemantic(
                CubismOperation.CREATE_WARP_MORPH_KEYFORM,
                warp.id().value() + ":" + parameterId.value() + ":" + Float.toString(keyValue),
                warp::morphSnapshot,
                () -> warp.createMorphKeyform(parameterId, keyValue, input)
        );
    }

    @Override
    public void replaceGrid(WarpGrid grid) {
        facade.requireModelWrite("warpDeformer.replaceGrid");
        facade.runSemantic(
                CubismOperation.REPLACE_WARP_DEFORMER_GRID,
                id().value(),
                warp::grid,
                () -> facade.editorObjectLifecycle.deformer()
                        .replaceGrid(this, grid, warp::replaceGrid)
        );
    }

}
