/*
 * Gathers one open Cubism model's id with service views over its canvas, drawables, deformers,
 * parts, parameters, parameter groups and textures. It also offers model-wide edits such as
 * renaming deformers and replacing clip masks. Parameter writes reach the evaluated pose only
 * after update(), so call update before rendering or before reads that depend on the pose.
 */
package dev.calnolix.sdk.cubism.model;

import dev.calnolix.sdk.CubismEditor;
import dev.calnolix.sdk.cubism.clipmask.ClipMaskReplacement;
import dev.calnolix.sdk.cubism.id.ModelId;
import dev.calnolix.sdk.cubism.id.ParameterId;

import java.util.List;

/** One open Cubism model and the services that read and change it. */
@CubismEditor
public interface CubismModel {

    ModelId id();

    Canvas canvas();

    Drawables drawables();

    /**
     * This view covers warp and rotation deformers together. warpDeformers() and
     * rotationDeformers() give the typed subsets.
     */
    Deformers deformers();

    WarpDeformers warpDeformers();

    RotationDeformers rotationDeformers();

    Parts parts();

    /**
     * Values written through this view need update() before the evaluated model reflects them.
     */
    Parameters parameters();

    ParameterGroups parameterGroups();

    ModelTextures textures();

    /** Returns the bindings of one parameter. */
    ParameterBindings parameterBindings(ParameterId parameterId);

    /** Returns the batch writer for binding interpolation settings. */
    @CubismEditor(from = "5.0.00")
    ParameterBindingBatch parameterBindingBatch();

    /** Returns the names of the model's objects. */
    ModelNamingIndex namingIndex();

    /** Renames several deformers in one edit. */
    @CubismEditor(from = "5.0.00")
    void renameDeformers(List<DeformerRename> renames);

    /** Returns the edit level the model is authored at. */
    ModelEditLevel editLevel();

    /** Returns whether the default keyform is locked against edits. */
    boolean defaultKeyformLocked();

    /** Re-evaluates the model after parameter writes. */
    void update();

    /** Renders the model with the current pose into at most {@code width x height} pixels. */
    @CubismEditor(from = "5.0.00")
    CubismRenderedPixels renderPixels(int width, int height);

    /** Exports the model as MOC3 with its textures. */
    @CubismEditor(from = "5.3.00")
    CubismMocExport exportMoc(CubismMocExportSettings settings);

    /** Replaces the clip masks of several art meshes. */
    @CubismEditor(from = "5.0.00")
    void replaceArtMeshClipMasks(List<ClipMaskReplacement> replacements);
}
