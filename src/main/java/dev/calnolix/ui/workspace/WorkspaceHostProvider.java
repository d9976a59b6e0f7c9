package dev.calnolix.ui.workspace;

/** The editor's named workspaces, as one host connection reaches them. */
public interface WorkspaceHostProvider {

    /** Whether the editor's workspaces can be reached now. */
    boolean isAvailable();
}
