/*
 * Turns a PanelView tree into Swing components: render builds a new runtime-owned root, update
 * clears and refills a root it recognizes by its ROOT marker, and both go through fill, which
 * recurses over the view with component. Rows become flow panels, Centered views fixed-size
 * grid-bag cells, text labels, inputs labelled text fields, and buttons plain or icon buttons;
 * every action goes through fire to the caller's BiConsumer. The locale sets both the root's
 * locale and its left-to-right or right-to-left orientation.
 */
package dev.calnolix.ui.panel;

import dev.calnolix.core.runtime.work.FatalErrors;
import dev.calnolix.runtime.log.RuntimeDiagnostics;
import dev.calnolix.sdk.action.UiActionEvent;
import dev.calnolix.sdk.ui.PanelView;

import java.awt.BorderLayout;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiConsumer;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/// Renders a plugin's declarative [PanelView] with Swing components, on the EDT.
///
/// Buttons fire their action id with no event; a text input fires its action id with its text when
/// Enter is pressed or when it loses focus after an edit. The callback's failures are reported and
/// never reach Swing. The rendered root is runtime-owned, so host theming leaves it alone, and
/// [#update] re-renders into the same root.
public final class SwingPanelViewRenderer {
    private static final String DIAGNOSTIC = "ui.panel-view";
    /**
     * Client property marking a root made by render; update reuses only components that carry it.
     */
    private static final String ROOT = "calnolix.panelView.root";
    private static final int GAP = 6;
    private static final int TEXT_COLUMNS = 16;

    private SwingPanelViewRenderer() {
    }

    public static JComponent render(PanelView view, BiConsumer<String, Optional<UiActionEvent>> actions) {
        return render(view, actions, Locale.getDefault());
    }

    public static JComponent render(
            PanelView view, BiConsumer<String, Optional<UiActionEvent>> actions, Locale locale) {
        Objects.requireNonNull(view, "view");
        Objects.requireNonNull(actions, "actions");
        Objects.requireNonNull(locale, "locale");
        JPanel root = NativeComponentTree.markRuntimeOwned(new JPanel(new BorderLayout()));
        // Non-opaque so the host window's background shows through.
        root.setOpaque(false);
        root.putClientProperty(ROOT, Boolean.TRUE);
        fill(root, view, actions, locale);
        return root;
    }

    /**
     * Shows the view in a root this renderer made before, and returns that root; any other
     * component is replaced by a new rendering.
     */
    public static JComponent update(
            JComponent previous,
            PanelView view,
            BiConsumer<String, Optional<UiActionEvent>> actions,
            Locale locale) {
        Objects.requireNonNull(previous, "previous");
        // A foreign component is never cleared; a new root is returned instead, so callers must
        // use the returned component.
        if (!Boolean.TRUE.equals(previous.getClientProperty(ROOT))) {
            return render(view, actions, locale);
        }
        Objects.requireNonNull(view, "view");
        Objects.requireNonNull(actions, "actions");
        Objects.requireNonNull(locale, "locale");
        // Removing everything first leaves the CENTER slot to the one new child; revalidate and
        // repaint then lay it out and draw it.
        previous.removeAll();
        fill(previous, view, actions, locale);
        previous.revalidate();
        previous.repaint();
        return previous;
    }

    private static void fill(
            JComponent root, PanelView view, BiConsumer<String, Optional<UiActionEvent>> actions, Locale locale) {
        root.setLocale(locale);
        root.add(component(view, actions, locale), BorderLayout.CENTER);
        // Applied after the content is added, since applyComponentOrientation reaches only the
        // component and its current descendants.
        root.applyComponentOrientation(ComponentOrientation.getOrientation(locale));
    }

    private static JComponent component(
            PanelView view, BiConsumer<String, Optional<UiActionEvent>> actions, Locale locale) {
        return switch (view) {
            case PanelView.Row row -> {
                // LEADING follows the orientation set later in fill, so rows start at the right in
                // right-to-left locales.
                JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEADING, GAP, 0));
                panel.setOpaque(false);
                for (PanelView child : row.children()) {
                    panel.add(component(child, actions, locale));
                }
                yield panel;
            }
            case PanelView.Centered centered -> {
                JPanel cell = new JPanel(new GridBagLayout());
                cell.setOpaque(false);
                // Preferred and minimum sizes are both fixed; GridBagLayout with default
                // constraints centers the single child in the cell.
                Dimension size = new Dimension(centered.width(), centered.height());
                cell.setPreferredSize(size);
                cell.setMinimumSize(size);
                cell.add(component(centered.content(), actions, locale));
                yield cell;
            }
            case PanelView.Text text -> new JLabel(text.text());
            case PanelView.TextInput input -> textInput(input, actions);
            case PanelView.Button button -> {
                JButton swing = new JButton(button.label());
                swing.setName(button.id());
                swing.addActionListener(event -> fire(actions, button.actionId(), Optional.empty()));
                yield swing;
            }
            case PanelView.ColorIconButton button -> iconButton(button, actions);
        };
    }

    private static JComponent textInput(PanelView.TextInput input, BiConsumer<String, Optional<UiActionEvent>> actions) {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEADING, GAP, 0));
        panel.setOpaque(false);
        JLabel label = new JLabel(input.label());
        JTextField field = new JTextField(input.value(), TEXT_COLUMNS);
        field.setName(input.id());
        label.setLabelFor(field);
        // One-element array so the lambdas can record the last fired text; starting from the
        // initial value means an unedited field fires nothing.
        String[] fired = {input.value()};
        Runnable commit = () -> {
            String text = field.getText();
            // Example: value "a", the user types "ab" and presses Enter, firing "ab"; leaving the
            // field afterwards fires nothing because the text still equals "ab".
            if (!text.equals(fired[0])) {
                fired[0] = text;
                fire(actions, input.actionId(), Optional.of(new UiActionEvent(new UiActionEvent.TextValue(text))));
            }
        };
        field.addActionListener(event -> commit.run());
        field.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent event) {
                commit.run();
            }
        });
        panel.add(label);
        panel.add(field);
        return panel;
    }

    private static JComponent iconButton(
            PanelView.ColorIconButton button, BiConsumer<String, Optional<UiActionEvent>> actions) {
        JButton swing = new JButton();
        swing.setName(button.id());
        swing.setToolTipText(button.label());
        swing.getAccessibleContext().setAccessibleName(button.label());
        swing.setEnabled(button.enabled());
        try {
            // ImageIO.read gives null when no reader recognizes the bytes and throws IOException
            // on a read failure; both fall back to the label as text.
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(button.png()));
            if (image == null) {
                swing.setText(button.label());
            } else {
                swing.setIcon(new ImageIcon(image));
            }
        } catch (IOException unreadable) {
            swing.setText(button.label());
        }
        swing.addActionListener(event -> fire(actions, button.actionId(), Optional.empty()));
        return swing;
    }

    private static void fire(
            BiConsumer<String, Optional<UiActionEvent>> actions, String actionId, Optional<UiActionEvent> event) {
        try {
            actions.accept(actionId, event);
        } catch (Throwable failure) {
            // Fatal errors propagate; others are logged with the action id, so a plugin callback
            // never breaks Swing event dispatch.
            FatalErrors.rethrowIfFatal(failure);
            RuntimeDiagnostics.error(DIAGNOSTIC, "Panel action " + actionId + " failed", failure);
        }
    }
}
