/*
 * Forwards editor command queries and executions to the command service connected at each call, so
 * one object serves the whole session across reconnects.
 */
package dev.calnolix.adapter.host;

import dev.calnolix.sdk.cubism.command.EditorCommand;
import dev.calnolix.sdk.cubism.command.EditorCommandResult;
import dev.calnolix.sdk.cubism.command.EditorCommandService;
import dev.calnolix.sdk.cubism.command.EditorFileCommandRequest;

import java.util.Objects;
import java.util.Set;

/** The session's editor commands across reconnects: calls go to the commands connected now. */
final class DynamicEditorCommandAdapter implements EditorCommandService {
    /**
     * Volatile so a swap made by connect or deactivate is seen by callers on other threads; it
     * starts unavailable until the first connect.
     */
    private volatile EditorCommandService current = EditorCommandService.unavailable();

    void connect(EditorCommandService commands) {
        // Null is rejected, so current is never null and no forwarding method needs a check.
        current = Objects.requireNonNull(commands, "commands");
    }

    void deactivate() {
        current = EditorCommandService.unavailable();
    }

    @Override
    public Set<EditorCommand> available() {
        return current.available();
    }

    @Override
    public EditorCommandResult execute(EditorCommand command) {
        return current.execute(command);
    }

    @Override
    public EditorCommandResult execute(EditorFileCommandRequest request) {
        return current.execute(request);
    }

    @Override
    public boolean isAvailable() {
        return current.isAvailable();
    }
}
