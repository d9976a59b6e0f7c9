/*
 * Adds an owner-window lookup to the UI surface host and offers two factories. One builds a Swing
 * surface owned by the current editor window; the other builds a surface that shows nothing.
 */
package dev.calnolix.adapter.cubism;

import dev.calnolix.sdk.ui.CanvasHintHandle;
import dev.calnolix.sdk.ui.CanvasHintNotification;
import dev.calnolix.sdk.ui.ChoiceDialogRequest;
import dev.calnolix.sdk.ui.FileChooserRequest;
import dev.calnolix.ui.UiSurfaceHost;

import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.nio.file.Path;
import java.util.Optional;

/** The editor window plugins' dialogs and hints belong to. */
public interface UiSurfaceAdapter extends UiSurfaceHost {

    /**
     * Empty when no window qualifies; the Swing surface then opens dialogs without a parent and
     * skips hints.
     */
    Optional<Window> ownerWindow();

    /**
     * The active window of this process, or else the first showing frame, with Swing dialogs and
     * hints owned by it.
     */
    static UiSurfaceAdapter activeWindow() {
        return new SwingUiSurfaceAdapter(() -> {
            // Runs on each use, so it follows focus changes, and the active window is preferred
            // whenever it is showing.
            Window active = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
            if (active != null && active.isShowing()) {
                return Optional.of(active);
            }
            // Used when another application has focus: the first showing frame is taken, in the
            // order Frame.getFrames returns them.
            for (Frame frame : Frame.getFrames()) {
                if (frame.isShowing()) {
                    return Optional.of(frame);
                }
            }
            return Optional.empty();
        });
    }

    /** A surface without a window: nothing is shown and every dialog ends cancelled. */
    static UiSurfaceAdapter none() {
        // Dialogs answer empty at once, the same result a cancelled Swing dialog gives.
        return new UiSurfaceAdapter() {
            @Override
            public Optional<Window> ownerWindow() {
                return Optional.empty();
            }

            @Override
            public CanvasHintHandle showCanvasHint(String ownerId, CanvasHintNotification notification) {
                return () -> {
                };
            }

            @Override
            public Optional<String> choose(ChoiceDialogRequest request) {
                return Optional.empty();
            }

            @Override
            public Optional<Path> requestFile(FileChooserRequest request) {
                return Optional.empty();
            }
        };
    }
}
