/*
 * A dialog that lets the user pick a model preset, prepares it on one background daemon thread,
 * and shows a 3D preview and a description before confirmation is allowed. Each selection change
 * increments a generation counter, clears the current result and submits a preparation. The worker
 * posts its outcome back to the event thread, where publish drops it if the generation or selected
 * preset has since changed. show displays the dialog and then returns the prepared import only if
 * confirm was pressed while enabled. close stops the worker, invalidates pending results and
 * closes the preview panel.
 */
package dev.calnolix.plugin.modelimport3d;

import dev.calnolix.plugin.modelimport3d.viewer.ModelPreviewPanel;
import dev.calnolix.plugin.modelimport3d.viewer.ViewerScene;
import dev.calnolix.sdk.ui.window.CalnolixWindowFactory;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

final class PresetImportDialog implements AutoCloseable {
    private static final int DESCRIPTION_ROWS = 9;

    private final JDialog dialog;
    private final Function<String, String> text;
    private final Consumer<Throwable> log;
    private final Preparer preparer;
    private final Describer describer;
    private final JComboBox<ModelPreset> presets;
    private final JPanel previewHost = new JPanel(new BorderLayout());
    private final JTextArea description = new JTextArea(DESCRIPTION_ROWS, 48);
    private final JButton confirm;
    /**
     * A single thread runs preparations one at a time in submission order; the daemon flag keeps
     * it from holding the JVM open.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        var thread = new Thread(runnable, "calnolix-import-preset-preview");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Incremented for every preview request and on close; a result is published only if it carries
     * the current value.
     */
    private final AtomicInteger generation = new AtomicInteger();
    /**
     * Volatile because close may run on a different thread from the one that reads the flag.
     */
    private volatile boolean closed;
    private boolean confirmed;
    private ModelPreviewPanel preview;
    /**
     * The latest successfully described result; it is null while a preparation is pending or after
     * a failure.
     */
    private ModelImportPlugin.PreparedImport prepared;

    PresetImportDialog(
            Window owner,
            List<ModelPreset> availablePresets,
            ModelPreset selected,
            Preparer preparer,
            Describer describer,
            Function<String, String> text,
            Consumer<Throwable> log
    ) {
        this.text = Objects.requireNonNull(text, "text");
        this.log = Objects.requireNonNull(log, "log");
        this.preparer = Objects.requireNonNull(preparer, "preparer");
        this.describer = Objects.requireNonNull(describer, "describer");
        // The dialog factory may return null, and that case is turned into an exception here.
        dialog = CalnolixWindowFactory.dialog(owner, text.apply("dialog.preset.title"), true);
        if (dialog == null) {
            throw new IllegalStateException("A preset preview needs a graphical environment");
        }
        dialog.setName("model-import-preset");
        presets = new JComboBox<>(availablePresets.toArray(ModelPreset[]::new));
        presets.setRenderer(new PresetRenderer());
        // The selection is set before the action listener is added, so no request fires here; the
        // explicit call at the end of the constructor starts the first one.
        presets.setSelectedItem(selected);
        confirm = new JButton(text.apply("dialog.preset.confirm"));
        var cancel = new JButton(text.apply("dialog.preset.cancel"));
        description.setEditable(false);
        description.setLineWrap(true);
        description.setWrapStyleWord(true);
        description.setOpaque(false);
        description.setBorder(null);
        description.setName("model-import-preset-description");

        var header = new JPanel(new BorderLayout(8, 0));
        var label = new JLabel(text.apply("dialog.preset.select"));
        label.setLabelFor(presets);
        header.add(label, BorderLayout.WEST);
        header.add(presets, BorderLayout.CENTER);
        var note = new JLabel(text.apply("dialog.preset.hint"));
        note.setName("model-import-preset-hint");
        var top = new JPanel(new BorderLayout(0, 6));
        top.add(header, BorderLayout.NORTH);
        top.add(note, BorderLayout.CENTER);
        previewHost.setPreferredSize(new Dimension(320, 300));
        var body = new JPanel(new BorderLayout(0, 8));
        body.add(previewHost, BorderLayout.CENTER);
        var descriptionScroll = new JScrollPane(description);
        descriptionScroll.setBorder(BorderFactory.createEmptyBorder());
        body.add(descriptionScroll, BorderLayout.SOUTH);
        body.setBorder(BorderFactory.createEmptyBorder(8, 0, 0, 0));
        var buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        buttons.add(cancel);
        buttons.add(confirm);
        var content = new JPanel(new BorderLayout(0, 8));
        content.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        content.add(top, BorderLayout.NORTH);
        content.add(body, BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        dialog.setContentPane(content);
        dialog.getRootPane().setDefaultButton(confirm);
        // Escape disposes without setting confirmed, so it behaves like cancel.
        dialog.getRootPane().registerKeyboardAction(event -> dialog.dispose(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        // Confirm stays disabled until a preview has been prepared and described.
        confirm.setEnabled(false);
        confirm.addActionListener(event -> {
            confirmed = true;
            dialog.dispose();
        });
        cancel.addActionListener(event -> dialog.dispose());
        presets.addActionListener(event -> requestPreview());
        dialog.pack();
        dialog.setLocationRelativeTo(owner);
        requestPreview();
    }

    Optional<ModelImportPlugin.PreparedImport> show() {
        if (closed) {
            return Optional.empty();
        }
        dialog.setVisible(true);
        var accepted = prepared;
        // Pressing confirm is not enough on its own: the button must still be enabled and a result
        // present, so a pending or failed preparation returns empty.
        return confirmed && confirm.isEnabled() && accepted != null ? Optional.of(accepted) : Optional.empty();
    }

    private void requestPreview() {
        var preset = (ModelPreset) presets.getSelectedItem();
        if (preset == null || closed) {
            return;
        }
        // Captures the generation for this request so that publish can tell whether a newer
        // request has replaced it.
        var call = generation.incrementAndGet();
        prepared = null;
        confirm.setEnabled(false);
        showPreview(null);
        description.setText(text.apply("dialog.preset.preparing"));
        worker.execute(() -> {
            try {
                var value = preparer.prepare(preset);
                SwingUtilities.invokeLater(() -> publish(call, preset, value, null));
            } catch (ThreadDeath | VirtualMachineError error) {
                throw error;
            } catch (Throwable error) {
                SwingUtilities.invokeLater(() -> publish(call, preset, null, error));
            }
        });
    }

    private void publish(
            int call,
            ModelPreset preset,
            ModelImportPlugin.PreparedImport value,
            Throwable failure
    ) {
        // Drops results that arrive after close, after a newer request, or for a preset that is no
        // longer selected.
        if (closed || call != generation.get() || presets.getSelectedItem() != preset) {
            return;
        }
        if (failure != null) {
            log.accept(failure);
            prepared = null;
            confirm.setEnabled(false);
            showPreview(null);
            description.setText(text.apply("dialog.preset.failed") + " " + messageOf(failure));
            return;
        }
        // The description is built before prepared is set, so a failing describer leaves nothing
        // to accept.
        try {
            var summary = describer.describe(value);
            prepared = value;
            showPreview(value.previewScene());
            description.setText(summary);
            // Moves the caret to the start so the scroll pane shows the top of the description.
            description.setCaretPosition(0);
            confirm.setEnabled(true);
        } catch (Exception error) {
            log.accept(error);
            prepared = null;
            confirm.setEnabled(false);
            showPreview(null);
            description.setText(text.apply("dialog.preset.failed") + " " + messageOf(error));
        }
    }

    /**
     * Closes the old preview panel before replacing it; a null scene leaves the host empty.
     */
    private void showPreview(ViewerScene scene) {
        previewHost.removeAll();
        if (preview != null) {
            preview.close();
            preview = null;
        }
        if (scene != null) {
            preview = new ModelPreviewPanel(scene, text, log);
            previewHost.add(preview, BorderLayout.CENTER);
        }
        // Revalidate and repaint are needed after removeAll and add so Swing lays out and draws
        // the new child.
        previewHost.revalidate();
        previewHost.repaint();
    }

    /**
     * Follows causes only while the message is null. A wrapper with no message around a cause
     * whose message is "disk full" yields "disk full", and a blank final message falls back to the
     * class's simple name.
     */
    private static String messageOf(Throwable failure) {
        var cause = failure;
        while (cause.getCause() != null && cause.getMessage() == null) {
            cause = cause.getCause();
        }
        var message = cause.getMessage();
        return message == null || message.isBlank() ? cause.getClass().getSimpleName() : message;
    }

    @Override
    public void close() {
        closed = true;
        // The increment makes publish drop any result already queued with invokeLater.
        generation.incrementAndGet();
        // shutdownNow interrupts a running preparation and discards queued ones.
        worker.shutdownNow();
        if (preview != null) {
            preview.close();
            preview = null;
        }
        dialog.dispose();
    }

    /**
     * Runs on the worker thread and may throw any exception, which becomes a failure message in
     * the dialog.
     */
    @FunctionalInterface
    interface Preparer {
        ModelImportPlugin.PreparedImport prepare(ModelPreset preset) throws Exception;
    }

    /**
     * Runs on the event thread inside publish; a thrown exception keeps confirm disabled.
     */
    @FunctionalInterface
    interface Describer {
        String describe(ModelImportPlugin.PreparedImport preview) throws Exception;
    }

    private final class PresetRenderer extends DefaultListCellRenderer {
        /**
         * Presets are shown by their localized label key; any other value, including null, falls
         * back to String.valueOf.
         */
        @Override
        public Component getListCellRendererComponent(
                JList<?> list,
                Object value,
                int index,
                boolean selected,
                boolean focused
        ) {
            var display = value instanceof ModelPreset preset
                    ? text.apply(preset.labelKey())
                    : String.valueOf(value);
            return super.getListCellRendererComponent(list, display, index, selected, focused);
        }
    }
}
