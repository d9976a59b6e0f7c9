/*
 * Builds Swing dialogs and frames for plugins and gives them icons taken from the editor. dialog
 * and frame create a hidden window and pass it to style. style leaves a window that already has
 * icons alone; otherwise it copies the first non-empty icon list found up the owner chain,
 * starting at the window's owner or, for a window with no owner, at the editor's main frame.
 */
package dev.calnolix.sdk.ui.window;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Window;
import java.util.List;
import java.util.Objects;

import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * Creates plugin windows that look like they belong to the editor. Call on the UI thread.
 */
public final class CalnolixWindowFactory {
    /**
     * Matched as a substring of frame titles in editorFrame, so a title with extra text around it
     * still counts.
     */
    private static final String EDITOR_TITLE = "Live2D Cubism Editor";

    private CalnolixWindowFactory() {
    }

    /**
     * @param owner owner window, or null for none
     * @param title window title
     * @param modal whether the dialog blocks its owner
     * @return a styled, hidden dialog; null when there is no display
     */
    public static JDialog dialog(final Window owner, final String title, final boolean modal) {
        Objects.requireNonNull(title, "title");
        // Checked before anything is built, because constructing a JDialog without a display
        // throws HeadlessException.
        if (GraphicsEnvironment.isHeadless()) {
            return null;
        }
        final JDialog dialog = new JDialog(owner, title,
                modal ? Dialog.DEFAULT_MODALITY_TYPE : Dialog.ModalityType.MODELESS);
        style(dialog);
        return dialog;
    }

    /**
     * @param title window title
     * @return a styled, hidden top-level frame
     */
    public static JFrame frame(final String title) {
        // There is no headless check here, unlike dialog, so without a display the JFrame
        // constructor throws HeadlessException.
        final JFrame frame = new JFrame(Objects.requireNonNull(title, "title"));
        style(frame);
        return frame;
    }

    /**
     * Gives a window the icons of its owner chain or, without an owner, of the editor's main
     * frame. A window that already has icons keeps them.
     *
     * @param window window to style
     */
    public static void style(final Window window) {
        Objects.requireNonNull(window, "window");
        if (!window.getIconImages().isEmpty()) {
            return;
        }
        // A window with an owner never falls back to the editor frame, even when no owner in its
        // chain has icons.
        final List<Image> icons = iconsOf(window.getOwner() != null ? window.getOwner() : editorFrame());
        if (!icons.isEmpty()) {
            window.setIconImages(icons);
        }
    }

    private static List<Image> iconsOf(final Window source) {
        // Walks from owner to owner and returns the first non-empty icon list; a null source, such
        // as a missing editor frame, yields an empty list, and style then sets nothing.
        for (Window current = source; current != null; current = current.getOwner()) {
            if (!current.getIconImages().isEmpty()) {
                return current.getIconImages();
            }
        }
        return List.of();
    }

    private static Frame editorFrame() {
        for (final Frame frame : Frame.getFrames()) {
            final String title = frame.getTitle();
            // isDisplayable skips frames that were disposed but are still listed by
            // Frame.getFrames.
            if (frame.isDisplayable() && title != null && title.contains(EDITOR_TITLE)) {
                return frame;
            }
        }
        return null;
    }
}
