package dev.calnolix.sdk.cubism.core;

import dev.calnolix.sdk.CubismEditor;

/** One glue of a Core model instance. */
@CubismEditor
public interface OwnedGlue {

    /** Returns the model-local id. */
    String id();
}
