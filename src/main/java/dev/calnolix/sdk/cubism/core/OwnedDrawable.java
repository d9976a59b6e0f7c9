package dev.calnolix.sdk.cubism.core;

import dev.calnolix.sdk.CubismEditor;

/** One drawable of a Core model instance. */
@CubismEditor
public interface OwnedDrawable {

    /** Returns the model-local id. */
    String id();
}
