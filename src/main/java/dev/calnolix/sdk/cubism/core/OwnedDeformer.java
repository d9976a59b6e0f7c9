package dev.calnolix.sdk.cubism.core;

import dev.calnolix.sdk.CubismEditor;

/** One deformer of a Core model instance. */
@CubismEditor
public interface OwnedDeformer {

    /** Returns the model-local id. */
    String id();
}
