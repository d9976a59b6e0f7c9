/*
 * Declares only an availability check, defaulting to true, and has no operations of its own.
 */
package dev.calnolix.sdk.ui.dialog;

/**
 * Drives the editor's own dialogs on the plugin's behalf.
 */
public interface HostDialogAutomationService {
    /**
     * @return whether the service is backed by a running editor
     */
    default boolean isAvailable() {
        return true;
    }
}
