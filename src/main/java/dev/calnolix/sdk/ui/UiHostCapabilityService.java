/*
 * Single entry point through which a plugin uses the editor UI. Status messages, canvas hints and
 * settings controls return a Registration or handle whose close undoes them. choose and
 * requestFile block the calling thread until the user answers and return Optional.empty() on
 * cancel. The selection table dialog is the asynchronous case: it returns at once and reports
 * through the listener. The request records from this package arrive already validated by their
 * constructors.
 */
package dev.calnolix.sdk.ui;

import dev.calnolix.sdk.plugin.Registration;
import dev.calnolix.sdk.ui.settings.SettingsContribution;

import java.nio.file.Path;
import java.util.Optional;

/**
 * The editor UI a plugin may use: status messages, canvas hints, dialogs, file choosers and
 * settings pages. Everything a call adds ends with the plugin generation at the latest.
 */
public interface UiHostCapabilityService {
    /**
     * Shows a status message; a newer one with the same id replaces it.
     *
     * @return registration that removes the message
     */
    Registration notifyStatus(StatusNotification notification);

    /**
     * Shows a hint over the canvas.
     *
     * @return handle that removes the hint
     */
    CanvasHintHandle notifyCanvasHint(CanvasHintNotification notification);

    /**
     * Asks the user to choose; blocks until the dialog closes.
     *
     * @return id of the chosen option, empty when cancelled
     */
    Optional<String> choose(ChoiceDialogRequest request);

    /**
     * Lets the user pick a file; blocks until the chooser closes.
     *
     * @return the picked file, empty when cancelled
     */
    Optional<Path> requestFile(FileChooserRequest request);

    /**
     * Adds a control to the plugin's page of the Plugin Settings window.
     *
     * @return registration that removes the control
     */
    Registration contributeSettings(SettingsContribution contribution);

    /**
     * Opens a selection table dialog without blocking; the listener is told the outcome exactly
     * once.
     *
     * @param footer optional footer with choices that replace the rows, or null
     * @return registration whose close cancels the dialog, reported as not accepted
     */
    Registration openSelectionTableDialog(
            SelectionTableDialogRequest request,
            SelectionTableFooter footer,
            SelectionTableDialogResultListener listener);

    /**
     * Opens a selection table dialog without a footer.
     *
     * @return registration whose close cancels the dialog
     */
    default Registration openSelectionTableDialog(
            final SelectionTableDialogRequest request,
            final SelectionTableDialogResultListener listener) {
        // Passes null as the footer, which the three-argument overload accepts as meaning no
        // footer.
        return openSelectionTableDialog(request, null, listener);
    }

    /**
     * @return whether the editor UI is there
     */
    default boolean isAvailable() {
        // Defaults to true; an implementation without an editor UI overrides it.
        return true;
    }
}
