/*
 * Edits the parameter rows of a controller's AutoMeshParameterModel, either in a modal JDialog
 * (`show`) or in an embeddable panel (`buildPreviewPanel`); both are built by the nested View. A
 * View lays out a header with the algorithm name, the preset combo and the preset buttons, then a
 * scrolling column of one AutoMeshParameterControl per row, then a footer with a status line and
 * reset, cancel and OK. Control edits go through `apply` into the model. OK stores the model's
 * values through the controller, and preset actions call the controller, then reload the combo and
 * the controls. Each host sets View's `onAccepted` and `onCancelled` to decide what closing means.
 */
package dev.calnolix.automesh;

import dev.calnolix.sdk.cubism.mesh.automesh.AlgorithmPreset;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Window;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;

/**
 * Modal dialog editing per-algorithm parameters and their presets. Controls
 * are built from the parameter descriptors and offer reset, preset management
 * and cancel; activating a preset discards unsaved edits.
 */
public final class AutoMeshParameterDialog {

    /** Preferred size of the preview panel. */
    public static final int PREVIEW_WIDTH = 560;
    public static final int PREVIEW_HEIGHT = 520;

    private static final String ALGORITHM_KEY = "dialog.parameters.algorithm";
    private static final String PRESET_KEY = "dialog.parameters.preset";
    static final String TITLE_KEY = "dialog.parameters.title";
    static final String PRESET_SAVE_KEY = "dialog.parameters.preset.save";
    static final String PRESET_ADD_KEY = "dialog.parameters.preset.add";
    static final String PRESET_RENAME_KEY = "dialog.parameters.preset.rename";
    static final String PRESET_DELETE_KEY = "dialog.parameters.preset.delete";
    static final String PRESET_RESTORE_KEY = "dialog.parameters.preset.restoreDefaults";
    static final String PRESET_PROMPT_KEY = "dialog.parameters.preset.promptName";
    static final String PRESET_RENAME_PROMPT_KEY = "dialog.parameters.preset.promptRename";
    private static final String OK_KEY = "dialog.parameters.ok";
    private static final String CANCEL_KEY = "dialog.parameters.cancel";
    private static final String RESET_KEY = "dialog.parameters.reset";
    private static final String INVALID_KEY = "dialog.parameters.invalid";
    private static final String EMPTY_STATUS = " ";
    private static final int ROW_INSET = 4;
    private static final int LABEL_GAP = 12;
    private static final int GROUP_GAP = 8;
    private static final int BUTTON_GAP = 6;
    /**
     * Combo index 0 is an entry that is not a preset, so combo index i maps to position i - 1 in
     * `controller.presets()`.
     */
    private static final int NO_PRESET_INDEX = 0;
    /**
     * Caps the dialog at 90% of the usable screen in each dimension.
     */
    private static final double MAX_DIALOG_SCREEN_RATIO = 0.9;

    private AutoMeshParameterDialog() {
        // utility
    }

    /**
     * Shows the modal parameter dialog for the controller's resolved
     * algorithm. Returns {@code true} when the edited values were accepted
     * and stored; {@code false} when cancelled or when the controller has no
     * parameter model.
     */
    public static boolean show(Window parent, AutoMeshSelectorController controller, Locale locale) {
        Objects.requireNonNull(controller, "controller");
        Optional<AutoMeshParameterModel> model = controller.parameterModel();
        if (model.isEmpty()) {
            return false;
        }
        // A one-element array so the `onAccepted` lambda can record the outcome that is read after
        // the modal loop ends.
        boolean[] accepted = {false};
        var dialog = new JDialog(parent, AutoMeshText.text(locale, TITLE_KEY));
        // A modal dialog makes `setVisible(true)` below block until the dialog is disposed, so
        // `accepted[0]` is read only after the user closes it.
        dialog.setModal(true);
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        var view = new View(controller, model.get(), locale);
        view.onAccepted = () -> {
            accepted[0] = true;
            dialog.dispose();
        };
        // Cancel, like closing through the window frame, disposes the dialog without setting
        // `accepted`, so `show` returns false.
        view.onCancelled = dialog::dispose;
        dialog.getContentPane().add(view.content());
        dialog.pack();
        // `pack` first computes the preferred size, which is then clamped to the screen; the rows
        // sit in a scroll pane, so a shortened dialog scrolls instead of hiding rows.
        dialog.setSize(boundedDialogSize(dialog.getSize(), usableScreenBounds()));
        dialog.setLocationRelativeTo(parent);
        dialog.getRootPane().setDefaultButton(view.defaultButton());
        dialog.setVisible(true);
        // Releases the dialog's resources however the modal loop ended.
        dialog.dispose();
        return accepted[0];
    }

    /**
     * Example: usable screen 1920x1040 and preferred 800x1200 give limits 1728x936, so the result
     * is 800x936. Null or non-positive screen bounds return an unclamped copy.
     */
    static Dimension boundedDialogSize(Dimension preferred, Rectangle usableScreen) {
        if (usableScreen == null || usableScreen.width <= 0 || usableScreen.height <= 0) {
            return new Dimension(preferred);
        }
        int maximumWidth = (int) Math.floor(usableScreen.width * MAX_DIALOG_SCREEN_RATIO);
        int maximumHeight = (int) Math.floor(usableScreen.height * MAX_DIALOG_SCREEN_RATIO);
        return new Dimension(Math.min(preferred.width, maximumWidth), Math.min(preferred.height, maximumHeight));
    }

    /**
     * Returns null when the graphics environment cannot report bounds, for example in a headless
     * runtime, and `boundedDialogSize` then keeps the preferred size.
     */
    private static Rectangle usableScreenBounds() {
        try {
            return GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        } catch (RuntimeException | LinkageError unavailable) {
            return null;
        }
    }

    /**
     * Builds the parameter editor as an embeddable panel for the controller's
     * resolved algorithm. Accepting or cancelling only refreshes the controls.
     */
    public static JPanel buildPreviewPanel(AutoMeshSelectorController controller, Locale locale) {
        Objects.requireNonNull(controller, "controller");
        var preview = new JPanel(new BorderLayout());
        preview.setPreferredSize(new Dimension(PREVIEW_WIDTH, PREVIEW_HEIGHT));
        Optional<AutoMeshParameterModel> model = controller.parameterModel();
        // Without a parameter model the caller still gets an empty panel of the preview size.
        if (model.isEmpty()) {
            return preview;
        }
        var view = new View(controller, model.get(), locale);
        // In a panel there is nothing to close, so accepting stores the values and redisplays
        // them, and cancelling only redisplays the model's values.
        view.onAccepted = view::refresh;
        view.onCancelled = view::refresh;
        preview.add(view.content(), BorderLayout.CENTER);
        return preview;
    }

    /** Dialog state across the UI-independent model and Swing controls. */
    private static final class View {
        private final AutoMeshSelectorController controller;
        private final Locale locale;
        private final JPanel content = new JPanel(new BorderLayout());
        private final JLabel statusLabel = new JLabel(EMPTY_STATUS);
        /**
         * Keyed by parameter id in row order; `refresh` finds each row's control here.
         */
        private final Map<String, AutoMeshParameterControl> controls = new LinkedHashMap<>();
        /**
         * Filled by `buildRow` so `buildRows` can give all labels one width.
         */
        private final List<JLabel> labels = new ArrayList<>();
        private final JComboBox<String> presetCombo = new JComboBox<>();
        private final JButton savePresetButton;
        private final JButton renamePresetButton;
        private final JButton deletePresetButton;
        private final JButton restorePresetButton;
        private final JButton okButton;
        /**
         * Not final: deleting or restoring presets swaps in the controller's fresh model.
         */
        private AutoMeshParameterModel model;
        private Runnable onAccepted = () -> {};
        private Runnable onCancelled = () -> {};
        /**
         * Set while `refreshPresets` repopulates the combo. Removing, adding and selecting items
         * fire action events, and without this flag they would be taken as user preset choices.
         */
        private boolean syncingPresets;

        /**
         * The preset buttons and OK are created first because `buildHeader` and `buildFooter` add
         * them. The combo listener goes in before `refreshPresets` fills the combo, which is why
         * that fill runs behind the sync guard.
         */
        private View(AutoMeshSelectorController controller, AutoMeshParameterModel model, Locale locale) {
            this.controller = controller;
            this.model = model;
            this.locale = locale;
            this.savePresetButton = button(PRESET_SAVE_KEY, this::savePreset);
            this.renamePresetButton = button(PRESET_RENAME_KEY, this::renamePreset);
            this.deletePresetButton = button(PRESET_DELETE_KEY, this::deletePreset);
            this.restorePresetButton = button(PRESET_RESTORE_KEY, this::restorePresets);
            this.okButton = button(OK_KEY, this::accept);
            presetCombo.addActionListener(event -> onPresetChosen());
            content.add(buildHeader(), BorderLayout.NORTH);
            content.add(buildRows(), BorderLayout.CENTER);
            content.add(buildFooter(), BorderLayout.SOUTH);
            refreshPresets();
        }

        private JPanel content() {
            return content;
        }

        private JButton defaultButton() {
            return okButton;
        }

        private JPanel buildHeader() {
            var header = new JPanel(new GridBagLayout());
            header.setBorder(BorderFactory.createEmptyBorder(GROUP_GAP, GROUP_GAP, 0, GROUP_GAP));
            addHeaderRow(header, 0, AutoMeshText.text(locale, ALGORITHM_KEY),
                    new JLabel(model.algorithm().displayName()));
            addHeaderRow(header, 1, AutoMeshText.text(locale, PRESET_KEY), presetCombo);
            var actions = new JPanel(new FlowLayout(FlowLayout.LEFT, BUTTON_GAP, 0));
            actions.add(button(PRESET_ADD_KEY, this::addPreset));
            actions.add(savePresetButton);
            actions.add(renamePresetButton);
            actions.add(deletePresetButton);
            actions.add(restorePresetButton);
            // The action buttons take grid row 2 and span both columns under the two labelled
            // rows.
            var constraints = headerConstraints(2);
            constraints.gridwidth = 2;
            header.add(actions, constraints);
            return header;
        }

        private void addHeaderRow(JPanel header, int row, String label, JComponent component) {
            header.add(new JLabel(label), headerConstraints(row));
            var valueConstraints = headerConstraints(row);
            valueConstraints.gridx = 1;
            valueConstraints.weightx = 1;
            valueConstraints.fill = GridBagConstraints.HORIZONTAL;
            header.add(component, valueConstraints);
        }

        private static GridBagConstraints headerConstraints(int row) {
            var constraints = new GridBagConstraints();
            constraints.insets = new java.awt.Insets(ROW_INSET, ROW_INSET, ROW_INSET, LABEL_GAP);
            constraints.anchor = GridBagConstraints.WEST;
            constraints.gridx = 0;
            constraints.gridy = row;
            return constraints;
        }

        private JScrollPane buildRows() {
            var rows = new JPanel();
            rows.setLayout(new BoxLayout(rows, BoxLayout.Y_AXIS));
            rows.setBorder(BorderFactory.createEmptyBorder(GROUP_GAP, GROUP_GAP, GROUP_GAP, GROUP_GAP));
            for (var row : model.rows()) {
                rows.add(buildRow(row));
                rows.add(Box.createVerticalStrut(ROW_INSET));
            }
            // Align labels through one shared preferred width so the controls
            // line up.
            int labelWidth = labels.stream().mapToInt(label -> label.getPreferredSize().width).max().orElse(0);
            for (var label : labels) {
                label.setPreferredSize(new Dimension(labelWidth, label.getPreferredSize().height));
            }
            var scroll = new JScrollPane(rows);
            scroll.setBorder(BorderFactory.createEmptyBorder());
            return scroll;
        }

        private JPanel buildRow(AutoMeshParameterModel.Row row) {
            var line = new JPanel(new GridBagLayout());
            var labelConstraints = new GridBagConstraints();
            labelConstraints.insets = new java.awt.Insets(0, 0, 0, LABEL_GAP);
            labelConstraints.anchor = GridBagConstraints.WEST;
            labelConstraints.gridx = 0;
            labelConstraints.gridy = 0;
            var label = new JLabel(row.label());
            labels.add(label);
            if (!row.descriptor().description().isEmpty()) {
                label.setToolTipText(row.descriptor().description());
            }
            line.add(label, labelConstraints);
            // Each control reports edits to `apply` with its own row's id, captured at build time.
            var control = AutoMeshParameterControl.of(row.descriptor(), row.value(),
                    value -> apply(row.parameterId(), value));
            controls.put(row.parameterId(), control);
            var controlConstraints = new GridBagConstraints();
            controlConstraints.gridx = 1;
            controlConstraints.gridy = 0;
            controlConstraints.weightx = 1;
            controlConstraints.fill = GridBagConstraints.HORIZONTAL;
            controlConstraints.anchor = GridBagConstraints.WEST;
            line.add(control.component(), controlConstraints);
            return line;
        }

        private JPanel buildFooter() {
            var footer = new JPanel(new BorderLayout(BUTTON_GAP, 0));
            footer.setBorder(BorderFactory.createEmptyBorder(GROUP_GAP, GROUP_GAP, GROUP_GAP, GROUP_GAP));
            statusLabel.setVisible(false);
            footer.add(statusLabel, BorderLayout.CENTER);
            var buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, BUTTON_GAP, 0));
            buttons.add(button(RESET_KEY, this::reset));
            buttons.add(button(CANCEL_KEY, this::cancel));
            buttons.add(okButton);
            footer.add(buttons, BorderLayout.EAST);
            return footer;
        }

        private JButton button(String key, Runnable action) {
            var button = new JButton(AutoMeshText.text(locale, key));
            button.addActionListener(event -> action.run());
            return button;
        }

        /**
         * An invalid model shows the generic message and leaves the editor open without running
         * `onAccepted`. After storing, the preset combo is reloaded from the controller before the
         * host callback runs.
         */
        private void accept() {
            if (!model.valid()) {
                showStatus(AutoMeshText.text(locale, INVALID_KEY));
                return;
            }
            controller.storeParameters(model.algorithm(), model.values());
            refreshPresets();
            onAccepted.run();
        }

        private void cancel() {
            onCancelled.run();
        }

        private void reset() {
            model.reset();
            refresh();
        }

        /**
         * Guarded so only user choices act. Example: combo index 2 is preset position 1, and
         * `selectPreset` receives the combo index. For the no-preset entry or a refused selection,
         * only the buttons are updated and the current edits stay.
         */
        private void onPresetChosen() {
            if (syncingPresets) {
                return;
            }
            List<AlgorithmPreset> presets = controller.presets();
            int position = presetCombo.getSelectedIndex() - 1;
            if (position < 0 || position >= presets.size() || !controller.selectPreset(position + 1)) {
                updatePresetButtons();
                return;
            }
            // Activating a preset discards unsaved edits.
            model.applyPreset(presets, presets.get(position).name());
            refresh();
            refreshPresets();
        }

        private void addPreset() {
            // `prompt` returns null when the input dialog is cancelled; null and blank names are
            // ignored.
            String name = prompt(AutoMeshText.text(locale, PRESET_PROMPT_KEY), "");
            if (name == null || name.isBlank()) {
                return;
            }
            if (savePreset(name)) {
                refreshPresets();
            }
        }

        private void savePreset() {
            // Overwrites the selected preset with the current values; does nothing when no preset
            // is selected.
            selectedPresetName().ifPresent(name -> savePreset(name));
        }

        /**
         * The controller signals a rejected name or value set with IllegalArgumentException. Its
         * message is shown inline, and false tells `addPreset` that nothing was saved.
         */
        private boolean savePreset(String name) {
            try {
                controller.savePreset(name.trim(), model.values());
            } catch (IllegalArgumentException rejected) {
                showStatus(rejected.getMessage());
                return false;
            }
            refreshPresets();
            return true;
        }

        private void renamePreset() {
            Optional<String> active = selectedPresetName();
            if (active.isEmpty()) {
                return;
            }
            // The prompt is prefilled with the current name; the new name is trimmed before the
            // controller sees it.
            String name = prompt(AutoMeshText.text(locale, PRESET_RENAME_PROMPT_KEY), active.get());
            if (name == null || name.isBlank()) {
                return;
            }
            try {
                controller.renamePreset(active.get(), name.trim());
            } catch (IllegalArgumentException rejected) {
                showStatus(rejected.getMessage());
                return;
            }
            refreshPresets();
        }

        private void deletePreset() {
            Optional<String> active = selectedPresetName();
            // When nothing is selected or the controller refuses the delete, the editor is left
            // unchanged.
            if (active.isEmpty() || !controller.deletePreset(active.get())) {
                return;
            }
            adoptStoredValues();
            refreshPresets();
        }

        private void restorePresets() {
            controller.restoreDefaultPresets();
            adoptStoredValues();
            refreshPresets();
        }

        /**
         * Replaces the model with the controller's stored one, discarding unsaved edits. If the
         * controller has none, the old model stays but the controls are still redrawn.
         */
        private void adoptStoredValues() {
            controller.parameterModel().ifPresent(replacement -> model = replacement);
            refresh();
        }

        private void refreshPresets() {
            syncingPresets = true;
            try {
                presetCombo.removeAllItems();
                controller.presetEntries().forEach(presetCombo::addItem);
                // The selection comes from the controller, not from what the user last picked.
                presetCombo.setSelectedIndex(controller.selectedPresetIndex());
            } finally {
                syncingPresets = false;
            }
            updatePresetButtons();
        }

        private void updatePresetButtons() {
            // Save needs both a selected preset and valid values; restore is always available.
            boolean presetSelected = presetCombo.getSelectedIndex() > NO_PRESET_INDEX;
            savePresetButton.setEnabled(presetSelected && model.valid());
            renamePresetButton.setEnabled(presetSelected);
            deletePresetButton.setEnabled(presetSelected);
            restorePresetButton.setEnabled(true);
        }

        private Optional<String> selectedPresetName() {
            List<AlgorithmPreset> presets = controller.presets();
            int position = presetCombo.getSelectedIndex() - 1;
            if (position < 0 || position >= presets.size()) {
                return Optional.empty();
            }
            return Optional.of(presets.get(position).name());
        }

        private String prompt(String message, String initialValue) {
            return JOptionPane.showInputDialog(content, message, initialValue);
        }

        /** Stores one control edit and reports a rejection message inline. */
        private void apply(String parameterId, String value) {
            // `set` returns false when the model rejects the value. The message then comes from
            // that row, or from the generic invalid text when the row has none. The buttons are
            // updated in both cases because validity may have changed.
            if (model.set(parameterId, value)) {
                showStatus(null);
                updatePresetButtons();
                return;
            }
            showStatus(model.rows().stream()
                    .filter(row -> row.parameterId().equals(parameterId))
                    .findFirst()
                    .flatMap(AutoMeshParameterModel.Row::message)
                    .orElse(AutoMeshText.text(locale, INVALID_KEY)));
            updatePresetButtons();
        }

        private void showStatus(String message) {
            statusLabel.setText(message == null ? EMPTY_STATUS : message);
            // A null message hides the label; any other text shows it.
            statusLabel.setVisible(message != null);
        }

        private void refresh() {
            // `show` suppresses reporting, so redrawing a control never calls back into `apply`.
            // Rows with no control are skipped.
            for (var row : model.rows()) {
                var control = controls.get(row.parameterId());
                if (control != null) {
                    control.show(row.value());
                }
            }
            showStatus(null);
            updatePresetButtons();
        }
    }
}
