package dev.calnolix.ui;

import dev.calnolix.sdk.ui.CanvasHintHandle;
import dev.calnolix.sdk.ui.CanvasHintNotification;
import dev.calnolix.sdk.ui.ChoiceDialogRequest;
import dev.calnolix.sdk.ui.FileChooserRequest;

import java.nio.file.Path;
import java.util.Optional;

/** The editor's canvas and dialogs as the runtime reaches them. */
public interface UiSurfaceHost {

    /** Shows the owner's hint over the canvas; closing the handle removes it. */
    CanvasHintHandle showCanvasHint(String ownerId, CanvasHintNotification notification);

    /** Asks the user to choose; blocks until the dialog closes, empty when cancelled. */
    Optional<String> choose(ChoiceDialogRequest request);

    /** Lets the user pick a file; blocks until the chooser closes, empty when cancelled. */
    Optional<Path> requestFile(FileChooserRequest request);
}
