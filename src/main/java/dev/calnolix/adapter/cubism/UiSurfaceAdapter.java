package dev.calnolix.adapter.cubism;

import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.util.Optional;

/** The editor window that dialogs opened for plugins are owned by. */
public interface UiSurfaceAdapter {

    Optional<Window> ownerWindow();

    /**
     * The active window of this process, or else the first showing frame; empty while the editor
     * shows no window.
     */
    static UiSurfaceAdapter activeWindow() {
        return () -> {
            Window active = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
            if (active != null && active.isShowing()) {
                return Optional.of(active);
            }
            for (Frame frame : Frame.getFrames()) {
                if (frame.isShowing()) {
                    return Optional.of(frame);
                }
            }
            return Optional.empty();
        };
    }
}
