/*
 * Answers whether some window of this process is active by asking the AWT focus manager on each
 * call; it holds no state and cannot be instantiated.
 */
package dev.calnolix.adapter.cubism;

import java.awt.KeyboardFocusManager;
import java.awt.Window;

/** Whether the editor process currently owns the active window. */
public final class EditorForegroundState {
    private EditorForegroundState() {
    }

    /**
     * True while any window of this process (the editor's or one of ours) is the active window;
     * false when another application has focus or the process runs headless.
     */
    public static boolean isForeground() {
        Window active = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
        // A null active window means another application has focus, and a window that is no longer
        // showing does not count.
        return active != null && active.isShowing();
    }
}
