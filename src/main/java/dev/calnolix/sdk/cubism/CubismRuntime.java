package dev.calnolix.sdk.cubism;

import dev.calnolix.sdk.CubismEditor;

/** Live editor UI state that is not part of the model. */
@CubismEditor
public interface CubismRuntime {

    /** Returns the current selection. */
    SelectionSnapshot selection();
}
