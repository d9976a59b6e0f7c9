package dev.calnolix.sdk.cubism.command;

import dev.calnolix.sdk.CubismEditor;

/** Arguments of one parameterized editor command. */
@CubismEditor
public interface EditorParameterizedRequest {

    /** Returns the command the arguments are for. */
    EditorParameterizedCommand command();
}
