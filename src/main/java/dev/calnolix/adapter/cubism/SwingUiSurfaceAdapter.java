/*
 * Implements plugin dialogs and canvas hints with Swing, parented to whatever window the supplied
 * owner lookup returns at the moment of use. All Swing work runs on the event dispatch thread
 * through EdtDispatch. Hints are queued and the method returns at once; dialogs go through
 * EdtDispatch.call and hand their answer back. A one-element array shares a hint's window between
 * the queued task and its handle.
 */
package dev.calnolix.adapter.cubism;

import dev.calnolix.sdk.ui.CanvasHintHandle;
import dev.calnolix.sdk.ui.CanvasHintNotification;
import dev.calnolix.sdk.ui.ChoiceDialogOption;
import dev.calnolix.sdk.ui.ChoiceDialogRequest;
import dev.calnolix.sdk.ui.FileChooserRequest;
import dev.calnolix.ui.host.EdtDispatch;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.Window;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JWindow;
import javax.swing.Timer;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Dialogs and canvas hints as plain Swing windows owned by the editor window. Dialogs are modal
 * and block the caller until they close; a hint is a small window over the editor's centre that
 * closes after its duration or when its handle closes.
 */
final class SwingUiSurfaceAdapter implements UiSurfaceAdapter {
    /**
     * Asked again on each use, so the owner can change between calls.
     */
    private final Supplier<Optional<Window>> owner;

    SwingUiSurfaceAdapter(Supplier<Optional<Window>> owner) {
        this.owner = Objects.requireNonNull(owner, "owner");
    }

    @Override
    public Optional<Window> ownerWindow() {
        return owner.get();
    }

    @Override
    public CanvasHintHandle showCanvasHint(String ownerId, CanvasHintNotification notification) {
        Objects.requireNonNull(ownerId, "ownerId");
        Objects.requireNonNull(notification, "notification");
        // Holds the window that the event thread creates later, so the handle can reach it; it
        // stays null if no hint was shown.
        JWindow[] shown = new JWindow[1];
        EdtDispatch.runEventually("canvas hint " + notification.id(), () -> {
            Window parent = ownerWindow().orElse(null);
            // Without an owner window no hint appears, and closing its handle does nothing.
            if (parent == null) {
                return;
            }
            JWindow hint = new JWindow(parent);
            JLabel text = new JLabel(notification.text());
            text.setBorder(BorderFactory.createEmptyBorder(6, 12, 6, 12));
            hint.getContentPane().add(text, BorderLayout.CENTER);
            hint.pack();
            Point origin = parent.getLocationOnScreen();
            // Centres the hint on the parent. Example: a parent at (100, 50) sized 800 by 600 and
            // a hint 200 by 40 gives (100 + 300, 50 + 280) = (400, 330).
            hint.setLocation(origin.x + (parent.getWidth() - hint.getWidth()) / 2,
                    origin.y + (parent.getHeight() - hint.getHeight()) / 2);
            hint.setVisible(true);
            shown[0] = hint;
            // The duration in seconds becomes rounded milliseconds, so 2.5 s gives a 2500 ms
            // delay.
            Timer timer = new Timer(Math.round(notification.durationSeconds() * 1000f), event -> hint.dispose());
            // The timer fires once, disposing the hint a single time.
            timer.setRepeats(false);
            timer.start();
        });
        // Closing is queued on the event thread as well, and it disposes the hint only if one was
        // shown.
        return () -> EdtDispatch.runEventually("canvas hint close", () -> {
            if (shown[0] != null) {
                shown[0].dispose();
            }
        });
    }

    /** The options are offered as radio buttons; disabled ones are shown but cannot be chosen. */
    @Override
    public Optional<String> choose(ChoiceDialogRequest request) {
        Objects.requireNonNull(request, "request");
        // Options are listed in request order, followed by the footnote when it is not blank.
        return EdtDispatch.call("choice dialog " + request.id(), () -> {
            JPanel panel = new JPanel();
            panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
            panel.add(new JLabel(request.message()));
            request.details().forEach(detail -> panel.add(new JLabel(detail)));
            ButtonGroup group = new ButtonGroup();
            List<JRadioButton> buttons = new ArrayList<>();
            for (ChoiceDialogOption option : request.options()) {
                JRadioButton button = new JRadioButton(option.label(),
                        request.selected().map(option.id()::equals).orElse(false));
                // A blank description gives no tooltip rather than an empty one.
                button.setToolTipText(option.description().isBlank() ? null : option.description());
                button.setEnabled(option.enabled());
                // The button group keeps at most one option selected.
                group.add(button);
                buttons.add(button);
                panel.add(button);
            }
            if (!request.footnote().isBlank()) {
                panel.add(new JLabel(request.footnote()));
            }
            // Index 0 is accept and index 1 is cancel, and accept is the default button.
            Object[] actions = {request.acceptLabel(), request.cancelLabel()};
            int answer = JOptionPane.showOptionDialog(ownerWindow().orElse(null), panel, request.title(),
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, actions, actions[0]);
            // Any answer other than accept returns empty. That includes cancel and closing the
            // dialog, which JOptionPane reports as CLOSED_OPTION, -1.
            if (answer != 0) {
                return Optional.<String>empty();
            }
            // Buttons were added in option order, so the selected button's index maps back to its
            // option; accepting with nothing selected returns empty.
            for (int index = 0; index < buttons.size(); index++) {
                if (buttons.get(index).isSelected()) {
                    return Optional.of(request.options().get(index).id());
                }
            }
            return Optional.<String>empty();
        });
    }

    @Override
    public Optional<Path> requestFile(FileChooserRequest request) {
        Objects.requireNonNull(request, "request");
        return EdtDispatch.call("file chooser " + request.id(), () -> {
            JFileChooser chooser = new JFileChooser();
            chooser.setDialogTitle(request.title());
            if (!request.extensions().isEmpty()) {
                // The filter's description joins the extensions, so [png, jpg] shows as "png,
                // jpg", and the filter accepts files with any of them; with no extensions every
                // file is shown.
                chooser.setFileFilter(new FileNameExtensionFilter(String.join(", ", request.extensions()),
                        request.extensions().toArray(String[]::new)));
            }
            // Only approval yields a path; cancelling or closing the chooser returns empty.
            return chooser.showOpenDialog(ownerWindow().orElse(null)) == JFileChooser.APPROVE_OPTION
                    ? Optional.of(chooser.getSelectedFile().toPath())
                    : Optional.<Path>empty();
        });
    }
}
