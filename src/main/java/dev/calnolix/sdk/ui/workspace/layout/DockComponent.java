package dev.calnolix.sdk.ui.workspace.layout;

/// A dockable node: either a nested split or a palette.
public sealed interface DockComponent permits SplitDock, PaletteDock {
}
