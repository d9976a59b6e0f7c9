package dev.calnolix.ui.workspace.layout;

import dev.calnolix.sdk.ui.workspace.layout.WorkspaceLayoutSnapshot;

/** Supplies the current workspace layout snapshot. */
public interface WorkspaceLayoutHostProvider {
    /**
     * Supplies the layout as the host currently holds it.
     */
    WorkspaceLayoutSnapshot readLayout();
}
