/*
 * Lists the three host containers an auto mesh action can come from, each paired with a fixed
 * string token.
 */
package dev.calnolix.automesh.host;

public enum AutoMeshContainer {

    MODELING_DIALOG_PANEL("modeling-dialog-panel"),
    MODELING_POPUP_DIALOG("modeling-popup-dialog"),
    MESH_EDITOR_POPUP_DIALOG("mesh-editor-popup-dialog");

    private final String token;

    AutoMeshContainer(final String token) {
        this.token = token;
    }

    public String token() {
        return token;
    }
}
