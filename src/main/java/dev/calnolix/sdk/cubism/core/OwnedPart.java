package dev.calnolix.sdk.cubism.core;

import dev.calnolix.sdk.CubismEditor;

/** One part of a Core model instance. */
@CubismEditor
public interface OwnedPart {

    /** Returns the model-local id. */
    String id();
}
