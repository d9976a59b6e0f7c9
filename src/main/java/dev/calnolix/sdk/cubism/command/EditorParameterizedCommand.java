/*
 * Lists the editor commands that need arguments through an EditorParameterizedRequest.
 */
package dev.calnolix.sdk.cubism.command;

import dev.calnolix.sdk.CubismEditor;

/** Editor commands that take arguments, passed as an {@link EditorParameterizedRequest}. */
@CubismEditor
public enum EditorParameterizedCommand {
    MODELING_STATISTICS
}
