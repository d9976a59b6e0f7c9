/*
 * An immutable pairing of a file command with the file it acts on and the editor command id that
 * performs it, checked on construction.
 */
package dev.calnolix.adapter.cubism.command;

import dev.calnolix.sdk.cubism.command.EditorFileCommand;

import java.nio.file.Path;
import java.util.Objects;

/**
 * A completed file command resolved to the live editor command that performs it, with the file it
 * acts on.
 *
 * @param command  the file command
 * @param file     the file it opens or saves to
 * @param nativeId the editor's command id
 */
public record ResolvedEditorFileCommand(EditorFileCommand command, Path file, String nativeId) {
    public ResolvedEditorFileCommand {
        Objects.requireNonNull(command, "command");
        Objects.requireNonNull(file, "file");
        // A null id fails with NullPointerException and a blank one, such as spaces only, with
        // IllegalArgumentException; command and file only have to be non-null.
        if (Objects.requireNonNull(nativeId, "nativeId").isBlank()) {
            throw new IllegalArgumentException("nativeId must not be blank");
        }
    }
}
