/*
 * Shows a modal Swing dialog that asks one or more questions and returns the user's answers, or a
 * cancelled response. `show` builds a `Session`, which creates one `QuestionCard` per request item
 * in a `CardLayout`. When there is more than one item, it also adds step tabs plus Back and Next
 * buttons. Each card reports every selection or text edit to `Session.refreshState`, which
 * recomputes button visibility, enablement and the default button. Submit gathers every card's
 * answer through `collectResponse` and passes it to a completion callback, which stores it and
 * disposes the dialog. Closing the window, Escape, Cancel and external cancellation all leave the
 * stored result as `CANCELLED`.
 */
package dev.calnolix.plugin.acp;

import dev.calnolix.sdk.i18n.PluginLocalization;
import dev.calnolix.sdk.ui.window.CalnolixWindowFactory;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Modal question dialog. Supports single-question and multi-step review flows.
 */
final class AcpQuestionDialog {
    /**
     * Lower size bound for the dialog, applied both through `setMinimumSize` and again after
     * `pack` through `ensureMinimumSize`.
     */
    private static final Dimension MINIMUM_SIZE = new Dimension(500, 260);
    /**
     * Caps each card's scroll pane height in pixels, so long option lists scroll instead of
     * growing the dialog.
     */
    private static final int MAX_SCROLL_HEIGHT = 340;
    /**
     * Option previews longer than this many characters are cut and followed by a newline and an
     * ellipsis.
     */
    private static final int PREVIEW_MAX_CHARS = 600;
    /**
     * Names assigned with `setName` to the dialog and its buttons, giving each component a fixed
     * name it can be found by.
     */
    private static final String DIALOG_NAME = "calnolix-acp.question";
    private static final String SUBMIT_NAME = "calnolix-acp.question.submit";
    private static final String CANCEL_NAME = "calnolix-acp.question.cancel";
    private static final String NEXT_NAME = "calnolix-acp.question.next";
    private static final String BACK_NAME = "calnolix-acp.question.back";

    /**
     * Holds only static members and is never instantiated.
     */
    private AcpQuestionDialog() {
    }

    /**
     * Blocks until the modal dialog closes and returns the collected response. It returns
     * `CANCELLED` without showing anything when the request has no items, is already cancelled, or
     * the window factory yields no dialog.
     */
    static AcpQuestion.Response show(java.awt.Frame owner,
                                     PluginLocalization localization,
                                     AcpQuestion.Request request) {
        Objects.requireNonNull(localization, "localization");
        Objects.requireNonNull(request, "request");
        if (request.items().isEmpty() || request.cancellation().isCancelled()) {
            return AcpQuestion.Response.CANCELLED;
        }
        JDialog dialog = CalnolixWindowFactory.dialog(owner, localization.text("question.title"), true);
        if (dialog == null) {
            return AcpQuestion.Response.CANCELLED;
        }
        // Starts as `CANCELLED`, so every way of closing except Submit reports cancellation; only
        // the completion callback overwrites it.
        AtomicReference<AcpQuestion.Response> result = new AtomicReference<>(AcpQuestion.Response.CANCELLED);
        // Cancellation may be signalled off the event dispatch thread, so disposal is posted with
        // `invokeLater`. Disposing ends the modal `setVisible` call below.
        AcpPermissionCancellation.Registration cancellation = request.cancellation()
                .onCancel(() -> SwingUtilities.invokeLater(dialog::dispose));
        try {
            // Checked again now that the listener is registered, covering a cancellation that
            // arrived between the first check and the registration.
            if (request.cancellation().isCancelled()) {
                return AcpQuestion.Response.CANCELLED;
            }
            dialog.setName(DIALOG_NAME);
            dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            dialog.setMinimumSize(MINIMUM_SIZE);
            // The completion callback records the response before disposing, so the value is
            // already set when `setVisible` returns.
            Session session = new Session(localization, request, response -> {
                result.set(response);
                dialog.dispose();
            });
            // Escape disposes without touching `result`, so it reads as a cancel.
            dialog.getRootPane().registerKeyboardAction(
                    ignored -> dialog.dispose(),
                    KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                    JRootPane.WHEN_IN_FOCUSED_WINDOW);
            dialog.setContentPane(session.root);
            // During `Session` construction `root` is not yet inside a window, so `refreshState`
            // could not set a default button. It is set here once, and later `refreshState` calls
            // keep it current.
            dialog.getRootPane().setDefaultButton(session.primaryAction());
            dialog.pack();
            // `pack` can produce a size below the minimum, so the minimum is enforced again
            // afterwards.
            AcpChatWindow.ensureMinimumSize(dialog, MINIMUM_SIZE);
            dialog.setLocationRelativeTo(owner);
            // Modal call: execution waits here until the dialog is disposed.
            dialog.setVisible(true);
            // A cancellation that lands while the dialog is open wins, even over answers that were
            // already submitted.
            return request.cancellation().isCancelled() ? AcpQuestion.Response.CANCELLED : result.get();
        } finally {
            // Runs on every exit path, including the early return above, releasing the cancel
            // listener and disposing the dialog.
            cancellation.close();
            dialog.dispose();
        }
    }

    /**
     * Builds a `Session` whose completion callback does nothing, so its buttons and cards can be
     * driven without a dialog.
     */
    static Session createSessionForTest(PluginLocalization localization, AcpQuestion.Request request) {
        return new Session(localization, request, ignored -> {
        });
    }

    static final class Session {
        final JPanel root;
        /**
         * One card per request item, in request order. Card index i is also its `CardLayout` key
         * `String.valueOf(i)` and its step tab index.
         */
        final List<QuestionCard> cards = new ArrayList<>();
        final JButton back = new JButton();
        final JButton next = new JButton();
        final JButton submit = new JButton();
        final JButton cancel = new JButton();

        private final PluginLocalization localization;
        /**
         * Filled only for multi-item requests; otherwise it stays empty, and the tab loop in
         * `showCard` does nothing.
         */
        private final List<JButton> stepTabs = new ArrayList<>();
        private final JPanel cardHost = new JPanel(new CardLayout());
        private final JLabel stepLabel = new JLabel();
        /**
         * Index of the visible card. Only `showCard` changes it, and it keeps the index in range.
         */
        private int currentIndex;

        Session(PluginLocalization localization,
                AcpQuestion.Request request,
                Consumer<AcpQuestion.Response> onComplete) {
            this.localization = Objects.requireNonNull(localization, "localization");
            root = new JPanel(new BorderLayout(0, 8));
            root.setBorder(BorderFactory.createEmptyBorder(14, 18, 10, 18));

            JPanel headerBar = new JPanel(new BorderLayout(8, 6));
            headerBar.setOpaque(false);
            // Tabs and the step label exist only for multi-item requests.
            if (request.items().size() > 1) {
                JPanel tabs = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
                tabs.setOpaque(false);
                for (int i = 0; i < request.items().size(); i++) {
                    final int idx = i;
                    AcpQuestion.Item item = request.items().get(i);
                    // For example, the second item with header "Scope" is labelled "2. Scope";
                    // without a header it is just "2".
                    String label = item.header().isEmpty() ? String.valueOf(i + 1) : (i + 1) + ". " + item.header();
                    JButton tab = new AcpComposerPanel.OptionButton(label);
                    tab.setFont(tab.getFont().deriveFont(Font.PLAIN));
                    tab.setContentAreaFilled(false);
                    tab.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
                    // `html.disable` stops Swing from rendering text that starts with `<html>` as
                    // HTML, so item text is shown literally.
                    tab.putClientProperty("html.disable", true);
                    // A tab jumps straight to its card, regardless of whether earlier cards are
                    // satisfied.
                    tab.addActionListener(ignored -> showCard(idx));
                    stepTabs.add(tab);
                    tabs.add(tab);
                }
                headerBar.add(tabs, BorderLayout.CENTER);
                stepLabel.putClientProperty("acp.preserve-foreground", Boolean.TRUE);
                stepLabel.setForeground(AcpChatTheme.muted());
                headerBar.add(stepLabel, BorderLayout.EAST);
                root.add(headerBar, BorderLayout.NORTH);
            }

            cardHost.setOpaque(false);
            for (int i = 0; i < request.items().size(); i++) {
                // Each card calls `refreshState` on every selection or text change, keeping the
                // buttons in step with the answers.
                QuestionCard card = new QuestionCard(localization, request.items().get(i), this::refreshState);
                cards.add(card);
                cardHost.add(card.panel, String.valueOf(i));
            }
            root.add(cardHost, BorderLayout.CENTER);

            cancel.setName(CANCEL_NAME);
            cancel.setText(localization.text("question.cancel"));
            AcpThemeControls.styleButton(cancel, AcpThemeControls.ButtonVariant.SECONDARY);
            // Cancel reports `CANCELLED` through the same callback as Submit, which closes the
            // dialog.
            cancel.addActionListener(ignored -> onComplete.accept(AcpQuestion.Response.CANCELLED));

            back.setName(BACK_NAME);
            back.setText(localization.text("question.back"));
            AcpThemeControls.styleButton(back, AcpThemeControls.ButtonVariant.SECONDARY);
            // Back and Next move one step. `showCard` ignores out-of-range indices, so Back on the
            // first card does nothing.
            back.addActionListener(ignored -> showCard(currentIndex - 1));

            next.setName(NEXT_NAME);
            next.setText(localization.text("question.next"));
            AcpThemeControls.styleButton(next, AcpThemeControls.ButtonVariant.PRIMARY);
            next.addActionListener(ignored -> showCard(currentIndex + 1));

            submit.setName(SUBMIT_NAME);
            submit.setText(localization.text("question.submit"));
            AcpThemeControls.styleButton(submit, AcpThemeControls.ButtonVariant.PRIMARY);
            // Answers are read from the cards at click time. `refreshState` enables Submit only
            // when every card is satisfied.
            submit.addActionListener(ignored -> onComplete.accept(collectResponse()));

            JPanel buttons = new JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT, 8, 4));
            buttons.setOpaque(false);
            buttons.add(cancel);
            // Back and Next are added only for multi-step flows; on a single item they stay
            // detached.
            if (request.items().size() > 1) {
                buttons.add(back);
                buttons.add(next);
            }
            buttons.add(submit);
            root.add(buttons, BorderLayout.SOUTH);

            AcpThemeControls.applyThemeTree(root);
            showCard(0);
            // Repeated because `showCard` returns early when there are no cards. In that case
            // Submit ends up visible and enabled.
            refreshState();
        }

        /**
         * Next while cards remain after the current one, otherwise Submit. For example, with 3
         * cards, index 1 gives 2 < 3, so Next; index 2 gives Submit.
         */
        JButton primaryAction() {
            return currentIndex + 1 < cards.size() ? next : submit;
        }

        AcpQuestion.Response collectResponse() {
            // Yields exactly one answer per card, in card order.
            List<AcpQuestion.Answer> answers = new ArrayList<>(cards.size());
            for (QuestionCard card : cards) {
                answers.add(card.toAnswer());
            }
            return new AcpQuestion.Response(false, answers);
        }

        private void showCard(int index) {
            // Out-of-range requests, such as Back on card 0 or Next on the last card, leave state
            // unchanged.
            if (index < 0 || index >= cards.size()) {
                return;
            }
            currentIndex = index;
            ((CardLayout) cardHost.getLayout()).show(cardHost, String.valueOf(index));
            if (cards.size() > 1) {
                stepLabel.setText(localization.format("question.step-of", index + 1, cards.size()));
            }
            for (int i = 0; i < stepTabs.size(); i++) {
                // Flags only the selected tab as active and repaints each tab so the change shows
                // at once.
                stepTabs.get(i).putClientProperty("acp.active-mode", i == index);
                stepTabs.get(i).repaint();
            }
            refreshState();
            // Focus moves to the new card's default control on every switch.
            cards.get(index).focusDefaultControl();
        }

        private void refreshState() {
            boolean multiStep = cards.size() > 1;
            // With a single card, this is always true.
            boolean onLast = currentIndex + 1 >= cards.size();
            if (multiStep) {
                back.setEnabled(currentIndex > 0);
                next.setVisible(!onLast);
                // Next requires the current card to be satisfied; the tabs bypass this check.
                next.setEnabled(cards.get(currentIndex).isSatisfied());
            }
            // A single question always shows Submit; a multi-step flow shows it only on the last
            // card.
            submit.setVisible(!multiStep || onLast);
            // Submit requires all cards to be satisfied, not only the visible one.
            boolean allSatisfied = true;
            for (QuestionCard card : cards) {
                if (!card.isSatisfied()) {
                    allSatisfied = false;
                    break;
                }
            }
            submit.setEnabled(allSatisfied);
            // This stays null until `root` is placed in a window, so calls made during
            // construction skip it.
            JRootPane rootPane = SwingUtilities.getRootPane(root);
            if (rootPane != null) {
                rootPane.setDefaultButton(primaryAction());
            }
        }
    }

    /**
     * Builds the UI for one item: optional header, prompt, one row per option (a radio for
     * single-select, a checkbox for multi-select) and an optional free-text field.
     */
    static final class QuestionCard {
        final AcpQuestion.Item item;
        final JPanel panel = new JPanel(new BorderLayout(0, 10));
        /**
         * Entry i of `radioButtons` or `checkBoxes` matches `item.options()` index i; `toAnswer`
         * relies on this to map selections back to labels.
         */
        final List<JRadioButton> radioButtons = new ArrayList<>();
        final List<JCheckBox> checkBoxes = new ArrayList<>();
        /**
         * Created only for single-select items that have options and allow other answers, so it is
         * left unassigned otherwise.
         */
        JRadioButton otherRadio;
        /**
         * Null when the item does not allow other answers; a `JPasswordField` when the item is
         * secret.
         */
        final JTextField customField;

        QuestionCard(PluginLocalization localization, AcpQuestion.Item item, Runnable onChange) {
            this.item = item;
            panel.setOpaque(false);

            JPanel top = new JPanel();
            top.setLayout(new javax.swing.BoxLayout(top, javax.swing.BoxLayout.Y_AXIS));
            top.setOpaque(false);
            if (!item.header().isEmpty()) {
                JLabel headerLabel = new JLabel(item.header());
                headerLabel.putClientProperty("html.disable", true);
                headerLabel.putClientProperty("acp.preserve-foreground", Boolean.TRUE);
                headerLabel.setFont(headerLabel.getFont().deriveFont(Font.BOLD));
                headerLabel.setForeground(AcpChatTheme.accent());
                headerLabel.setAlignmentX(JLabel.LEFT_ALIGNMENT);
                top.add(headerLabel);
                top.add(javax.swing.Box.createVerticalStrut(4));
            }
            JTextArea promptArea = new JTextArea(item.question());
            promptArea.setEditable(false);
            promptArea.setLineWrap(true);
            promptArea.setWrapStyleWord(true);
            promptArea.setOpaque(false);
            promptArea.setBorder(BorderFactory.createEmptyBorder());
            promptArea.setFont(promptArea.getFont().deriveFont(Font.BOLD, promptArea.getFont().getSize2D() + 1f));
            promptArea.setAlignmentX(JTextArea.LEFT_ALIGNMENT);
            top.add(promptArea);
            panel.add(top, BorderLayout.NORTH);

            JPanel body = new JPanel();
            body.setLayout(new javax.swing.BoxLayout(body, javax.swing.BoxLayout.Y_AXIS));
            body.setOpaque(false);

            // A single-select item shares one `ButtonGroup` across its radios and the Other radio,
            // so at most one is selected. It is null for multi-select items, where it is never
            // used.
            ButtonGroup singleGroup = item.multiSelect() ? null : new ButtonGroup();

            for (AcpQuestion.Option option : item.options()) {
                JPanel row = new JPanel();
                row.setLayout(new javax.swing.BoxLayout(row, javax.swing.BoxLayout.Y_AXIS));
                row.setOpaque(false);
                row.setAlignmentX(JPanel.LEFT_ALIGNMENT);
                row.setBorder(BorderFactory.createEmptyBorder(3, 0, 5, 4));

                if (item.multiSelect()) {
                    JCheckBox check = new JCheckBox(option.label());
                    check.putClientProperty("html.disable", true);
                    check.setOpaque(false);
                    check.setFont(check.getFont().deriveFont(Font.BOLD));
                    check.setAlignmentX(JCheckBox.LEFT_ALIGNMENT);
                    check.addActionListener(ignored -> onChange.run());
                    checkBoxes.add(check);
                    row.add(check);
                } else {
                    JRadioButton radio = new JRadioButton(option.label());
                    radio.putClientProperty("html.disable", true);
                    radio.setOpaque(false);
                    radio.setFont(radio.getFont().deriveFont(Font.BOLD));
                    radio.setAlignmentX(JRadioButton.LEFT_ALIGNMENT);
                    radio.addActionListener(ignored -> onChange.run());
                    singleGroup.add(radio);
                    radioButtons.add(radio);
                    row.add(radio);
                }

                if (!option.description().isEmpty()) {
                    JTextArea desc = new JTextArea(option.description());
                    desc.setEditable(false);
                    desc.setLineWrap(true);
                    desc.setWrapStyleWord(true);
                    desc.setOpaque(false);
                    desc.setBorder(BorderFactory.createEmptyBorder(2, 22, 0, 4));
                    desc.putClientProperty("acp.preserve-foreground", Boolean.TRUE);
                    desc.setForeground(AcpChatTheme.muted());
                    desc.setAlignmentX(JTextArea.LEFT_ALIGNMENT);
                    row.add(desc);
                }

                if (!option.preview().isEmpty()) {
                    // For example, a 1000-character preview shows its first 600 characters, then a
                    // newline and the ellipsis character.
                    String slice = option.preview().length() > PREVIEW_MAX_CHARS
                            ? option.preview().substring(0, PREVIEW_MAX_CHARS) + "\n\u2026"
                            : option.preview();
                    JTextArea preview = new JTextArea(slice);
                    preview.setEditable(false);
                    preview.setLineWrap(true);
                    preview.setWrapStyleWord(false);
                    // One point smaller than the default font, but never below 11.
                    preview.setFont(new Font(Font.MONOSPACED, Font.PLAIN, Math.max(11, preview.getFont().getSize() - 1)));
                    preview.setBorder(BorderFactory.createCompoundBorder(
                            AcpThemeControls.dynamicLineBorder(),
                            BorderFactory.createEmptyBorder(6, 8, 6, 8)));
                    preview.setAlignmentX(JTextArea.LEFT_ALIGNMENT);
                    row.add(javax.swing.Box.createVerticalStrut(4));
                    row.add(preview);
                }

                body.add(row);
            }

            if (item.allowOther()) {
                // An empty item placeholder falls back to the localized default.
                String placeholder = item.placeholder().isEmpty()
                        ? localization.text("question.other-placeholder")
                        : item.placeholder();
                // A secret item gets a password field, which masks input and does not receive the
                // placeholder.
                customField = item.secret()
                        ? new JPasswordField(28)
                        : new AcpComposerPanel.PromptSearchField(placeholder);
                AcpThemeControls.styleTextField(customField);
                // Width may stretch without limit, but the height is held at 32 pixels inside the
                // vertical box.
                customField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 32));
                customField.setAlignmentX(JTextField.LEFT_ALIGNMENT);
                // The Other radio is needed only to compete with option radios. In multi-select
                // items or items without options, the field stands alone.
                if (!item.options().isEmpty() && !item.multiSelect()) {
                    otherRadio = new JRadioButton(localization.text("question.other-option"));
                    otherRadio.putClientProperty("html.disable", true);
                    otherRadio.setOpaque(false);
                    otherRadio.setAlignmentX(JRadioButton.LEFT_ALIGNMENT);
                    singleGroup.add(otherRadio);
                    // Choosing Other moves focus into the text field so the user can type right
                    // away.
                    otherRadio.addActionListener(ignored -> {
                        if (otherRadio.isSelected()) {
                            customField.requestFocusInWindow();
                        }
                        onChange.run();
                    });
                    body.add(otherRadio);
                    body.add(javax.swing.Box.createVerticalStrut(4));
                }
                // Every edit reruns `onChange`, so satisfaction and button state follow the text
                // as it changes.
                customField.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
                    @Override
                    public void insertUpdate(javax.swing.event.DocumentEvent e) {
                        activateOtherOnType();
                    }

                    @Override
                    public void removeUpdate(javax.swing.event.DocumentEvent e) {
                        onChange.run();
                    }

                    @Override
                    public void changedUpdate(javax.swing.event.DocumentEvent e) {
                        onChange.run();
                    }

                    private void activateOtherOnType() {
                        // Typing non-blank text selects Other if it exists, so the typed text
                        // becomes the answer instead of a previously selected radio.
                        if (otherRadio != null && !otherRadio.isSelected() && !customText().isEmpty()) {
                            otherRadio.setSelected(true);
                        }
                        onChange.run();
                    }
                });
                body.add(customField);
            } else {
                customField = null;
            }

            // The first option is preselected, so a single-select item with options starts
            // satisfied.
            if (!item.multiSelect() && !radioButtons.isEmpty() && item.options().size() > 0) {
                radioButtons.get(0).setSelected(true);
            }

            JScrollPane scroll = new JScrollPane(body,
                    JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                    JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            scroll.setBorder(BorderFactory.createEmptyBorder());
            scroll.setOpaque(false);
            scroll.getViewport().setOpaque(false);
            AcpThemeControls.configureScrollPane(scroll, true);
            Dimension pref = body.getPreferredSize();
            // Height is the body's preferred height plus 8, clamped to 80–340. For example, a body
            // of 50 gives 80, 200 gives 208 and 500 gives 340; width is fixed at 460.
            scroll.setPreferredSize(new Dimension(460, Math.min(MAX_SCROLL_HEIGHT, Math.max(80, pref.height + 8))));
            panel.add(scroll, BorderLayout.CENTER);
        }

        void focusDefaultControl() {
            // The text field gets focus only when it is the sole way to answer, that is, when the
            // item has no options.
            if (customField != null && item.options().isEmpty()) {
                customField.requestFocusInWindow();
            } else if (!radioButtons.isEmpty()) {
                radioButtons.get(0).requestFocusInWindow();
            } else if (!checkBoxes.isEmpty()) {
                checkBoxes.get(0).requestFocusInWindow();
            }
        }

        /**
         * Returns an empty string when there is no field. The password field is read through
         * `getPassword`, and both kinds of text are stripped of surrounding whitespace.
         */
        String customText() {
            if (customField == null) {
                return "";
            }
            if (customField instanceof JPasswordField pw) {
                return new String(pw.getPassword()).strip();
            }
            return customField.getText().strip();
        }

        /**
         * `allowEmpty` always passes. Multi-select needs a ticked box or non-blank text. Other
         * needs non-blank text. Otherwise, a selected radio passes, and an item without options
         * needs non-blank text.
         */
        boolean isSatisfied() {
            if (item.allowEmpty()) {
                return true;
            }
            if (item.multiSelect()) {
                for (JCheckBox box : checkBoxes) {
                    if (box.isSelected()) {
                        return true;
                    }
                }
                return !customText().isEmpty();
            }
            if (otherRadio != null && otherRadio.isSelected()) {
                return !customText().isEmpty();
            }
            for (JRadioButton radio : radioButtons) {
                if (radio.isSelected()) {
                    return true;
                }
            }
            // Reached only when no radio is selected; for an item without options, free text is
            // the only possible answer.
            return item.options().isEmpty() && !customText().isEmpty();
        }

        /**
         * Builds the answer from the current controls. Multi-select sends the ticked option labels
         * plus any custom text; Other sends no labels and the custom text; otherwise at most one
         * radio label is sent.
         */
        AcpQuestion.Answer toAnswer() {
            List<String> selected = new ArrayList<>();
            if (item.multiSelect()) {
                for (int i = 0; i < checkBoxes.size(); i++) {
                    if (checkBoxes.get(i).isSelected()) {
                        selected.add(item.options().get(i).label());
                    }
                }
                return new AcpQuestion.Answer(item.id(), item.header(), item.question(), selected, customText());
            }
            if (otherRadio != null && otherRadio.isSelected()) {
                return new AcpQuestion.Answer(item.id(), item.header(), item.question(), List.of(), customText());
            }
            for (int i = 0; i < radioButtons.size(); i++) {
                if (radioButtons.get(i).isSelected()) {
                    selected.add(item.options().get(i).label());
                    break;
                }
            }
            // When options exist and a radio rather than Other is selected, field text is dropped.
            // This happens if the user types and then picks a radio again.
            String custom = item.options().isEmpty() ? customText() : "";
            return new AcpQuestion.Answer(item.id(), item.header(), item.question(), selected, custom);
        }
    }
}
