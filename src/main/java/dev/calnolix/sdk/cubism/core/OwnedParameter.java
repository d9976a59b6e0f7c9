package dev.calnolix.sdk.cubism.core;

import dev.calnolix.sdk.CubismEditor;

/** One parameter of a Core model instance. */
@CubismEditor
public interface OwnedParameter {

    /** Returns the model-local id. */
    String id();
}
