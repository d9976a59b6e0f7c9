/*
 * Owns one Core model instance and exposes its native address, canvas and its parameter, part,
 * drawable, glue and deformer views. Call update after parameter writes, and close frees the
 * native model.
 */
package dev.calnolix.sdk.cubism.core;

import dev.calnolix.sdk.CubismEditor;

import java.util.List;

/** A Core model instance owned by the caller; close releases it. */
@CubismEditor
public interface OwnedModel extends AutoCloseable {

    /** Returns the native address of the model. */
    long nativeHandle();

    OwnedCanvasInfo canvasInfo();

    List<OwnedParameter> parameters();

    List<OwnedPart> parts();

    List<OwnedDrawable> drawables();

    List<OwnedGlue> glues();

    List<OwnedDeformer> deformers();

    /** Re-evaluates the model after parameter writes. */
    void update();

    /** Releases the native model. */
    @Override
    void close();
}
