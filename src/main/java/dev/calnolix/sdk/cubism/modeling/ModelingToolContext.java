package dev.calnolix.sdk.cubism.modeling;

import dev.calnolix.sdk.CubismEditor;

/** Access to the current modeling session controls. */
@CubismEditor(from = "5.2.00")
public interface ModelingToolContext {

    /** @return A handle to the modeling brush. */
    ModelingBrush selectionBrush();
}
