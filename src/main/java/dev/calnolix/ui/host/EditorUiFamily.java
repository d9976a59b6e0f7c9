/*
 * Names the surface families that plugin registries are bound to and that the host lifecycle
 * reports as ready.
 */
package dev.calnolix.ui.host;

/**
 * The kinds of editor surfaces plugin contributions are placed on. One host connection installs
 * at most one provider per family.
 */
public enum EditorUiFamily {
    MAIN_TOOLBAR,
    TOP_MENU,
    CONTEXT_MENU,
    PALETTE_TOOLBAR,
    PALETTE_FILTER,
    EMBEDDED_PANEL,
    BOUNDING_BOX_OVERLAY
}
