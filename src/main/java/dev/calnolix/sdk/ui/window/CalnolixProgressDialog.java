package dev.calnolix.sdk.ui.window;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * A non-modal progress dialog that ignores the window close button. It is centered on its owner window, or on the editor
 * when none is supplied.
 *
 * <h3>Usage</h3>
 * <p>Show it, update its label and progress from any thread, then {@link #close()} it; close is idempotent.</p>
 */
public final class CalnolixProgressDialog implements AutoCloseable {
    private final Window owner;
    private final String title;
    /**
     * Set once and read from any thread. The Swing fields, value and maximum below are written
     * only inside onEdt actions.
     */
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Volatile because setMessage writes it on the caller's thread while the event thread reads
     * it.
     */
    private volatile String message;
    private JDialog dialog;
    private JLabel label;
    private JProgressBar progress;
    private int value;
    private int maximum;

    public CalnolixProgressDialog(String title, String message) {
        this(null, title, message);
    }

    private CalnolixProgressDialog(Window owner, String title, String message) {
        this.owner = owner;
        this.title = Objects.requireNonNull(title, "title");
        this.message = Objects.requireNonNull(message, "message");
    }

    /** Shows the dialog if needed; safe to call repeatedly and from any thread. */
    public void show() {
        onEdt(() -> {
            if (closed.get()) return;
            if (dialog == null) {
                Window parent = owner != null ? owner : editorOwner();
                dialog = CalnolixWindowFactory.dialog(parent, title, false);
                // With no dialog from the factory, this show does nothing and a later show tries
                // again.
                if (dialog == null) return;
                // The close button is ignored, so only close() disposes the dialog.
                dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
                dialog.setResizable(false);
                label = new JLabel(message);
                progress = new JProgressBar();
                // Runs before packing so progress set before show() is already reflected. A zero
                // maximum gives an indeterminate bar.
                applyProgress();
                JPanel content = new JPanel(new BorderLayout(0, 12));
                content.setBorder(BorderFactory.createEmptyBorder(18, 20, 18, 20));
                content.add(label, BorderLayout.NORTH);
                content.add(progress, BorderLayout.CENTER);
                dialog.setContentPane(content);
                dialog.pack();
                // Keeps the width at least 380 and the packed height.
                dialog.setSize(new Dimension(Math.max(380, dialog.getWidth()), dialog.getHeight()));
            }
            // Centers only while hidden, so a repeat show does not move a dialog that is already
            // on screen.
            if (!dialog.isVisible()) dialog.setLocationRelativeTo(dialog.getOwner());
            dialog.setVisible(true);
            dialog.toFront();
            paintNow();
        });
    }

    /** Repaints a visible dialog immediately; safe to call repeatedly and from any thread. */
    public void flush() {
        onEdt(this::paintNow);
    }

    /** Brings a visible dialog to the front and requests focus; safe to call repeatedly and from any thread. */
    public void focus() {
        onEdt(() -> {
            if (dialog == null || closed.get()) return;
            dialog.toFront();
            dialog.requestFocus();
        });
    }

    /** Replaces the visible message without changing the immutable title. */
    public void setMessage(String text) {
        message = Objects.requireNonNull(text, "text");
        onEdt(() -> {
            if (label != null && !closed.get()) label.setText(message);
        });
    }

    /** Updates determinate progress; the maximum must be positive and the value within zero and the maximum. */
    public void setProgress(int value, int maximum) {
        // For example, (0, 10) and (10, 10) pass, while (0, 0) and (11, 10) throw. A zero maximum
        // is never accepted here, so once a bar is determinate it stays determinate.
        if (maximum <= 0 || value < 0 || value > maximum) {
            throw new IllegalArgumentException("progress must be between zero and a positive maximum");
        }
        onEdt(() -> {
            if (closed.get()) return;
            this.value = value;
            this.maximum = maximum;
            if (progress != null) applyProgress();
        });
    }

    /** Disposes the dialog; calling it again has no effect. */
    @Override
    public void close() {
        // Only the first caller schedules disposal. Actions already queued then see closed and
        // skip.
        if (!closed.compareAndSet(false, true)) return;
        onEdt(() -> {
            if (dialog != null) dialog.dispose();
            dialog = null;
            label = null;
            progress = null;
        });
    }

    /** Zero maximum (no progress set yet) shows indeterminate work. */
    private void applyProgress() {
        progress.setIndeterminate(maximum == 0);
        if (maximum > 0) {
            progress.setMaximum(maximum);
            progress.setValue(value);
        }
    }

    private void paintNow() {
        if (dialog == null || closed.get() || !dialog.isShowing()) return;
        dialog.validate();
        JComponent root = dialog.getRootPane();
        // Paints synchronously instead of queueing a repaint, so updates show even while the event
        // thread is busy.
        root.paintImmediately(0, 0, root.getWidth(), root.getHeight());
    }

    /** Prefers the showing editor frame, otherwise the top-level owner of the active window. */
    private static Window editorOwner() {
        for (Frame frame : Frame.getFrames()) {
            // Matches the editor's main frame by text in its title.
            if (frame.isShowing() && frame.getTitle().contains("Live2D Cubism Editor")) return frame;
        }
        Window active = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
        while (active != null && active.getOwner() != null) active = active.getOwner();
        return active;
    }

    private static void onEdt(Runnable action) {
        // On the event thread the action runs inline and takes effect before the call returns.
        // Other threads queue it.
        if (SwingUtilities.isEventDispatchThread()) action.run();
        else SwingUtilities.invokeLater(action);
    }
}
