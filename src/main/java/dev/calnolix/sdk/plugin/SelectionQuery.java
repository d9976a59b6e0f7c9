package dev.calnolix.sdk.plugin;

import dev.calnolix.sdk.cubism.SelectionSnapshot;

/**
 * Reads what is selected in the editor's workspace.
 */
public interface SelectionQuery {
    /**
     * @return the current selection
     */
    SelectionSnapshot currentSelection();
}
