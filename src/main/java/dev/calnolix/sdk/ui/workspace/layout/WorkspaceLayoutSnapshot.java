package dev.calnolix.sdk.ui.workspace.layout;

import java.util.Objects;

/// The editor's dock layout at one moment.
///
/// @param root the outermost dock area
public record WorkspaceLayoutSnapshot(DockComponent root) {
    public WorkspaceLayoutSnapshot {
        Objects.requireNonNull(root, "root");
    }
}
