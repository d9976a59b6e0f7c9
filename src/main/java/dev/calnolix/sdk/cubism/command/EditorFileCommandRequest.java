/*
 * Bundles a file command, the granted file and an overwrite policy for
 * EditorCommandService.execute.
 */
package dev.calnolix.sdk.cubism.command;

import dev.calnolix.sdk.CubismEditor;
import dev.calnolix.sdk.ui.UserFileHandle;

import java.util.Objects;

/**
 * A file command on a file the user granted.
 *
 * @param command the command
 * @param file the granted file
 * @param overwritePolicy how a save treats an existing file
 */
@CubismEditor
public record EditorFileCommandRequest(EditorFileCommand command, UserFileHandle file, EditorOverwritePolicy overwritePolicy) {
    /**
     * All three parts are required; a null in any one fails here, before dispatch.
     */
    public EditorFileCommandRequest {
        Objects.requireNonNull(command, "command");
        Objects.requireNonNull(file, "file");
        Objects.requireNonNull(overwritePolicy, "overwritePolicy");
    }
}
