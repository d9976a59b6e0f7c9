package dev.calnolix.adapter.cubism.command;

import dev.calnolix.sdk.cubism.command.EditorFileCommandRequest;

/// Resolves host file commands into an optional typed live Editor command.
///
/// Returning `null` leaves the completion to replay from the saved file.
public interface EditorFileCommandResolver {
    /// Resolves one completed file command.
    /// @param request the completed file request.
    /// @return one file command, or `null` when that completion must replay.
    ResolvedEditorFileCommand resolve(EditorFileCommandRequest request);

    /// Returns a resolver that always selects replay.
    /// @return a resolver that returns `null` for every request.
    static EditorFileCommandResolver unavailable() {
        // Ignores the request, even a null one, so every completion falls back to replay from the
        // saved file.
        return request -> null;
    }
}
