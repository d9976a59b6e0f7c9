/*
 * Dispatches editor commands, plain or tied to a file, and reports each outcome as an
 * EditorCommandResult. Without an editor, unavailable() returns a singleton that offers nothing
 * and answers UNAVAILABLE to every dispatch instead of throwing.
 */
package dev.calnolix.sdk.cubism.command;

import dev.calnolix.sdk.CubismEditor;

import java.util.Set;

/** Dispatches the editor's own commands. */
@CubismEditor
public interface EditorCommandService {

    /** Returns the commands the running editor offers. */
    Set<EditorCommand> available();

    /**
     * Runs a command that takes no file.
     */
    EditorCommandResult execute(EditorCommand command);

    /**
     * Runs an open or save-as command on the file the user granted, following the request's
     * overwrite policy.
     */
    EditorCommandResult execute(EditorFileCommandRequest request);

    default boolean isAvailable() {
        return true;
    }

    /**
     * Always the same shared instance.
     */
    static EditorCommandService unavailable() {
        return Unavailable.INSTANCE;
    }

    /** Shared unavailable service: nothing is offered and every dispatch reports UNAVAILABLE. */
    enum Unavailable implements EditorCommandService {
        INSTANCE;

        @Override
        public Set<EditorCommand> available() {
            return Set.of();
        }

        @Override
        public EditorCommandResult execute(EditorCommand command) {
            // The id comes from the command, so a null command throws NullPointerException here.
            return new EditorCommandResult(command.id(), EditorCommandResult.Status.UNAVAILABLE);
        }

        @Override
        public EditorCommandResult execute(EditorFileCommandRequest request) {
            // Reports under the file command's id, for example file.open.
            return new EditorCommandResult(request.command().id(), EditorCommandResult.Status.UNAVAILABLE);
        }

        @Override
        public boolean isAvailable() {
            return false;
        }
    }
}
