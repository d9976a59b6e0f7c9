/*
 * Builds the prompt editor: a wrapping text area below a row of attachment cards, above a bottom
 * row of option buttons and the attach and send buttons. Two flags, connected and running, drive
 * refresh, which enables the controls and turns the send button into a stop button during a turn.
 * Enter and the send button both go through sendOrStop. Sending copies and clears the text and
 * attachments before handing them to the Actions callback, and option menus report choices through
 * configure.
 */
package dev.calnolix.plugin.acp;

import dev.calnolix.sdk.i18n.PluginLocalization;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.text.JTextComponent;
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;

/**
 * Where the user writes a prompt: the text, its attachments, the session's configuration options,
 * and the attach and send/stop buttons. Enter sends, Shift+Enter starts a new line.
 */
final class AcpComposerPanel extends JPanel {
    /** What the composer asks its window to do. */
    interface Actions {
        /**
         * Receives the stripped text and a copy of the attachments; the text may be empty when
         * attachments are present.
         */
        void send(String text, List<AcpAttachment> attachments);

        /**
         * Called instead of send while a turn runs, from either Enter or the button.
         */
        void stop();

        void attach();

        /**
         * Receives the option's id and the chosen entry's value field, both as text.
         */
        void configure(String configId, String value);
    }

    private final PluginLocalization localization;
    private final Actions actions;
    private final PromptArea input;
    private final JPanel attachmentRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 4));
    private final JPanel optionRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
    private final JButton attach = new JButton();
    private final JButton send = new JButton();
    /**
     * Kept in step with the cards in attachmentRow; a card's remove action drops both.
     */
    private final List<AcpAttachment> attachments = new ArrayList<>();
    private boolean running;
    private boolean connected;

    AcpComposerPanel(PluginLocalization localization, Actions actions) {
        super(new BorderLayout(0, 4));
        this.localization = Objects.requireNonNull(localization, "localization");
        this.actions = Objects.requireNonNull(actions, "actions");
        setBorder(BorderFactory.createCompoundBorder(AcpThemeControls.dynamicLineBorder(),
                BorderFactory.createEmptyBorder(6, 8, 6, 8)));
        setBackground(AcpChatTheme.inputBackground());
        // A fresh Random picks the placeholder, so it can differ each time a composer is built.
        input = new PromptArea(AcpComposerPlaceholder.choose(localization, new java.util.Random()));
        input.setRows(3);
        input.setLineWrap(true);
        input.setWrapStyleWord(true);
        input.setOpaque(false);
        input.setForeground(AcpChatTheme.foreground());
        input.setCaretColor(AcpChatTheme.foreground());
        // Plain Enter is bound to the send action, and Shift+Enter is mapped to the text area's
        // own insert-break action so it still adds a newline.
        input.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "calnolix-acp-send");
        input.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.SHIFT_DOWN_MASK), "insert-break");
        input.getActionMap().put("calnolix-acp-send", new javax.swing.AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                sendOrStop();
            }
        });
        var scroll = new JScrollPane(input, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        scroll.setOpaque(false);
        scroll.getViewport().setOpaque(false);
        AcpThemeControls.configureScrollPane(scroll, true);
        attachmentRow.setOpaque(false);
        // Hidden until the first attachment, so an empty row takes no space.
        attachmentRow.setVisible(false);
        optionRow.setOpaque(false);

        attach.setIcon(AcpIcons.compactIcon(AcpIcons.Kind.ATTACH));
        attach.setText(localization.text("composer.attach"));
        attach.setToolTipText(localization.text("composer.attach"));
        attach.getAccessibleContext().setAccessibleName(localization.text("composer.attach"));
        AcpThemeControls.styleButton(attach, AcpThemeControls.ButtonVariant.GHOST);
        attach.addActionListener(ignored -> actions.attach());
        AcpThemeControls.styleButton(send, AcpThemeControls.ButtonVariant.PRIMARY);
        send.addActionListener(ignored -> sendOrStop());

        var buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
        buttons.setOpaque(false);
        buttons.add(attach);
        buttons.add(send);
        var bottom = new JPanel(new BorderLayout());
        bottom.setOpaque(false);
        bottom.add(optionRow, BorderLayout.CENTER);
        bottom.add(buttons, BorderLayout.EAST);
        add(attachmentRow, BorderLayout.NORTH);
        add(scroll, BorderLayout.CENTER);
        add(bottom, BorderLayout.SOUTH);
        // Applies the initial state: connected starts false, so input, send and attach begin
        // disabled.
        refresh();
    }

    /** Whether a session is open to send to. */
    void setConnected(boolean connected) {
        this.connected = connected;
        refresh();
    }

    /** While a turn runs, the send button stops it. */
    void setRunning(boolean running) {
        this.running = running;
        refresh();
    }

    /** Adds an attachment; false when the composer already holds {@link AcpAttachment#MAX_COUNT}. */
    boolean addAttachment(AcpAttachment attachment) {
        // Once the list holds MAX_COUNT items, further calls return false and add no card.
        if (attachments.size() >= AcpAttachment.MAX_COUNT) {
            return false;
        }
        attachments.add(attachment);
        var card = new AcpAttachmentCard(attachment, localization.text("composer.remove-attachment"));
        // A null or unreadable preview still leaves the card added; only the preview image is
        // missing.
        try {
            var preview = attachment.preview();
            if (preview != null) {
                card.setPreview(preview);
            }
        } catch (java.io.IOException unreadable) {
            // The card shows the file type instead of a preview.
        }
        // Removes exactly this attachment and its card, and hides the row once it is empty.
        card.addActionListener(ignored -> {
            attachments.remove(attachment);
            attachmentRow.remove(card);
            attachmentRow.setVisible(!attachments.isEmpty());
            revalidate();
            repaint();
        });
        attachmentRow.add(card);
        attachmentRow.setVisible(true);
        revalidate();
        repaint();
        return true;
    }

    /**
     * Shows the session's configuration options as buttons, each opening a menu of its values.
     *
     * @param options ACP config options: {id, name, currentValue, options:[{value, name, description}]}
     */
    void setOptions(List<Map<String, Object>> options) {
        // Every call rebuilds all buttons, so the row always matches the latest list from the
        // agent.
        optionRow.removeAll();
        for (var option : options) {
            var id = NativeAgentTransport.text(option.get("id"));
            var current = NativeAgentTransport.text(option.get("currentValue"));
            var values = NativeAgentTransport.list(option.get("options"));
            // Options without an id or without any values get no button.
            if (id.isBlank() || values.isEmpty()) {
                continue;
            }
            // The button's label is the display name of the current value.
            var button = new OptionButton(label(values, current));
            button.setToolTipText(NativeAgentTransport.text(option.get("name")));
            button.setIcon(icon(NativeAgentTransport.text(option.get("category"))));
            var menu = new AcpThemeControls.ThemedPopupMenu(localization.text("composer.filter"));
            for (var raw : values) {
                var value = NativeAgentTransport.object(raw);
                var text = NativeAgentTransport.text(value.get("value"));
                menu.addChoice(label(List.of(value), text), NativeAgentTransport.text(value.get("description")),
                        text.equals(current), null, () -> actions.configure(id, text));
            }
            AcpThemeControls.attachPopup(button, menu.finish());
            // A click shows the popup that attachPopup stored on the button.
            button.addActionListener(ignored -> AcpThemeControls.showPopup(button, AcpThemeControls.attachedPopup(button)));
            optionRow.add(button);
        }
        optionRow.revalidate();
        optionRow.repaint();
    }

    /**
     * Returns the name of the entry whose value equals current, or current itself. For example,
     * [{value:"fast", name:"Fast"}] with current "fast" gives "Fast", and with current "slow"
     * gives "slow". Called with a one-entry list, it labels a single menu entry.
     */
    private static String label(List<Object> values, String current) {
        for (var raw : values) {
            var value = NativeAgentTransport.object(raw);
            if (current.equals(NativeAgentTransport.text(value.get("value")))) {
                var name = NativeAgentTransport.text(value.get("name"));
                return name.isBlank() ? current : name;
            }
        }
        return current;
    }

    private static Icon icon(String category) {
        // Unknown or blank categories get the settings icon.
        return switch (category) {
            case "mode" -> AcpIcons.compactIcon(AcpIcons.Kind.PLAN);
            case "thought_level" -> AcpIcons.compactIcon(AcpIcons.Kind.FAST);
            case "model" -> AcpIcons.compactIcon(AcpIcons.Kind.AGENT);
            default -> AcpIcons.compactIcon(AcpIcons.Kind.SETTINGS);
        };
    }

    private void sendOrStop() {
        // While a turn runs, any typed text is left untouched and only stop is requested.
        if (running) {
            actions.stop();
            return;
        }
        var text = input.getText().strip();
        // Nothing is sent while disconnected or when there is neither text nor an attachment;
        // whitespace-only text counts as empty.
        if (!connected || (text.isEmpty() && attachments.isEmpty())) {
            return;
        }
        // Copied before clearing, so the callback keeps its list after the composer empties its
        // own.
        var sent = List.copyOf(attachments);
        input.setText("");
        attachments.clear();
        attachmentRow.removeAll();
        attachmentRow.setVisible(false);
        revalidate();
        actions.send(text, sent);
    }

    private void refresh() {
        send.setIcon(AcpIcons.compactIcon(running ? AcpIcons.Kind.STOP : AcpIcons.Kind.SEND));
        var label = localization.text(running ? "composer.stop" : "composer.send");
        send.setText(label);
        send.setToolTipText(label);
        send.getAccessibleContext().setAccessibleName(label);
        // Send stays enabled during a turn so it can stop it, while attach is disabled then.
        send.setEnabled(connected);
        attach.setEnabled(connected && !running);
        input.setEnabled(connected);
    }

    /** The prompt text field, for focus. */
    JComponent input() {
        return input;
    }

    /** A compact button showing an option's current value. */
    static final class OptionButton extends JButton {
        OptionButton(String label) {
            super(label);
            AcpThemeControls.styleButton(this, AcpThemeControls.ButtonVariant.GHOST);
            // A muted foreground keeps option buttons quieter than the send button.
            setForeground(AcpChatTheme.muted());
        }
    }

    /** A one-line text field showing a greyed placeholder while it is empty. */
    static final class PromptSearchField extends JTextField {
        private final String placeholder;

        PromptSearchField(String placeholder) {
            // A null placeholder becomes empty, which paintPlaceholder treats as no placeholder.
            this.placeholder = Objects.requireNonNullElse(placeholder, "");
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            super.paintComponent(graphics);
            paintPlaceholder(this, placeholder, graphics);
        }
    }

    private static final class PromptArea extends JTextArea {
        private final String placeholder;

        PromptArea(String placeholder) {
            this.placeholder = placeholder;
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            // Drawn after normal painting, so the placeholder sits over the empty area.
            super.paintComponent(graphics);
            paintPlaceholder(this, placeholder, graphics);
        }
    }

    /**
     * Draws only while the field is empty, on a copy of the Graphics so the hint, color and font
     * changes never reach the caller, and the copy is disposed in finally. The text is cut to the
     * inner width, clamped at 0, and its baseline is the top inset plus the font ascent so it
     * lines up with the first text line.
     */
    private static void paintPlaceholder(JTextComponent field, String placeholder, Graphics graphics) {
        if (!field.getText().isEmpty() || placeholder.isEmpty()) {
            return;
        }
        var g = (Graphics2D) graphics.create();
        try {
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setColor(AcpChatTheme.muted());
            g.setFont(field.getFont());
            Insets insets = field.getInsets();
            var metrics = g.getFontMetrics();
            int width = field.getWidth() - insets.left - insets.right;
            g.drawString(AcpThemeControls.truncateEnd(placeholder, metrics, Math.max(0, width)), insets.left,
                    insets.top + metrics.getAscent());
        } finally {
            g.dispose();
        }
    }
}
