/*
 * Gathers the shell's Swing helpers. create sizes an ownerless modeless dialog to fit the usable
 * screen; show and message hand their work to the event dispatch thread through onEdt;
 * usableBounds measures the default screen without its insets. Each helper copes with a headless
 * runtime by returning null, doing nothing or using a fixed rectangle.
 */
package dev.calnolix.shell;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/** How the shell's windows are made, shown and updated. */
final class CoreDialogs {
    /** Assumed when there is no screen to measure. */
    private static final Rectangle HEADLESS_BOUNDS = new Rectangle(0, 0, 1280, 800);

    private CoreDialogs() {
    }

    /**
     * A modeless dialog of the given size, shrunk to the usable screen and centred on it. Closing
     * it hides it. Returns null without a display.
     */
    static JDialog create(String title, int width, int height) {
        if (GraphicsEnvironment.isHeadless()) {
            return null;
        }
        // The cast selects the constructor that takes a Frame owner, and the null owner makes the
        // dialog ownerless.
        JDialog dialog = new JDialog((java.awt.Frame) null, title, false);
        dialog.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
        Rectangle usable = usableBounds();
        // A 1600 by 1000 request on a 1280 by 760 usable area becomes 1280 by 760; a smaller
        // request keeps its size.
        dialog.setSize(new Dimension(Math.min(width, usable.width), Math.min(height, usable.height)));
        // Centres the dialog in the usable area: with usable x 0, width 1280 and dialog width 800,
        // x is 0 + (1280 - 800) / 2 = 240.
        dialog.setLocation(usable.x + (usable.width - dialog.getWidth()) / 2,
                usable.y + (usable.height - dialog.getHeight()) / 2);
        return dialog;
    }

    /** Shows a dialog and brings it to the front; a null dialog is ignored. */
    static void show(JDialog dialog) {
        if (dialog == null) {
            return;
        }
        onEdt(() -> {
            dialog.setVisible(true);
            dialog.toFront();
        });
    }

    /** An information message; without a display it is dropped. */
    static void message(Component parent, String title, String text) {
        if (GraphicsEnvironment.isHeadless()) {
            return;
        }
        onEdt(() -> JOptionPane.showMessageDialog(parent, text, title, JOptionPane.INFORMATION_MESSAGE));
    }

    /** Runs {@code action} on the event dispatch thread: at once when already on it, else later. */
    static void onEdt(Runnable action) {
        // On the dispatch thread the action runs at once and finishes before this returns; from
        // any other thread it is queued and this returns before it runs.
        if (SwingUtilities.isEventDispatchThread()) {
            action.run();
        } else {
            SwingUtilities.invokeLater(action);
        }
    }

    /** The default screen without task bars and docks. */
    static Rectangle usableBounds() {
        if (GraphicsEnvironment.isHeadless()) {
            // A new copy on every call, so a caller that changes the returned rectangle cannot
            // alter the constant.
            return new Rectangle(HEADLESS_BOUNDS);
        }
        GraphicsConfiguration configuration = GraphicsEnvironment.getLocalGraphicsEnvironment()
                .getDefaultScreenDevice().getDefaultConfiguration();
        Rectangle bounds = configuration.getBounds();
        // The insets are the margins of task bars and docks; a 1920 by 1080 screen with a 40-pixel
        // bottom inset gives 1920 by 1040.
        Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(configuration);
        return new Rectangle(bounds.x + insets.left, bounds.y + insets.top,
                bounds.width - insets.left - insets.right, bounds.height - insets.top - insets.bottom);
    }
}
