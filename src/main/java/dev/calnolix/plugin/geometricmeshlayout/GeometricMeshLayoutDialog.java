/*
 * Builds a non-modal Swing form that edits the settings of a generated multi-ring mesh and reports
 * them to a Listener as GeometricMeshConfig records. The constructor lays out the controls and
 * wires their handlers last, so building the form fires no callbacks. After that, each user edit
 * runs through one handler: it mirrors the value into its paired control under the shared
 * syncingControls flag, then calls onConfigChanged once with currentConfig(). The JDialog is
 * created lazily by show(), kept across hide() and dropped by dispose(), while the panel and its
 * controls live as long as the instance. Confirm goes to onConfirm, while Cancel and closing the
 * window go to onCancel.
 */
package dev.calnolix.plugin.geometricmeshlayout;

import dev.calnolix.sdk.cubism.model.Point2;
import dev.calnolix.sdk.i18n.PluginLocalization;
import dev.calnolix.sdk.ui.window.CalnolixWindowFactory;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Locale;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Swing dialog for editing generated multi-ring mesh layout settings.
 */
final class GeometricMeshLayoutDialog {

    /**
     * Set as the component name of the lazily created JDialog in show().
     */
    static final String DIALOG_NAME = "calnolix:geometric-mesh-layout-dialog";

    /**
     * Upper bound of the radius slider only; the spinner accepts up to 4096, so larger radii leave
     * the slider pinned at 500 while the spinner keeps the real value.
     */
    private static final int SLIDER_MAX_RADIUS = 500;
    /**
     * Upper bound of the sides slider only; the sides spinner accepts up to 128, and any count
     * above 64 leaves the slider at 64.
     */
    private static final int SLIDER_MAX_SIDES = 64;

    private final Listener listener;
    private final Texts texts;
    private final JPanel rootPanel;
    private final JLabel anchorValueLabel;
    private final JComboBox<PresetItem> presetCombo;
    private final JSpinner radiusSpinner;
    private final JSlider radiusSlider;
    private final JSpinner sidesSpinner;
    private final JSlider sidesSlider;
    private final JSlider ringsSlider;
    private final JSpinner ringsSpinner;
    private final JCheckBox createCenterCheck;
    private final JCheckBox connectToCenterCheck;
    private final JButton confirmButton;
    private final JButton cancelButton;
    /**
     * Created on the first show() and reset to null by dispose(), so it is null before the first
     * show and after disposal; each method that touches it checks for null.
     */
    private JDialog dialog;
    /**
     * Set while a handler pushes a value into a paired control; every handler returns at once
     * while it is set, which stops the programmatic change from bouncing back and from raising a
     * second onConfigChanged.
     */
    private boolean syncingControls;
    /**
     * Keeps the dialog from being re-centered on later show() calls, so a position the user chose
     * survives hide and show.
     */
    private boolean positionedOnce;

    /**
     * Receives dialog lifecycle callbacks.
     */
    interface Listener {

        /**
         * Called whenever preview-relevant configuration changes.
         *
         * @param config current configuration.
         */
        void onConfigChanged(GeometricMeshConfig config);

        /**
         * Called when users confirm generation.
         *
         * @param config confirmed configuration.
         */
        void onConfirm(GeometricMeshConfig config);

        /**
         * Called when users cancel the pending preview.
         */
        void onCancel();
    }

    /**
     * Combo item carrying the actual preset and localized display text.
     *
     * @param preset selected preset.
     * @param label localized display label.
     */
    record PresetItem(GeometricMeshShape.Preset preset, String label) {

        /**
         * The default combo renderer displays toString(), so the list shows the localized label
         * instead of the record's text form.
         */
        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Creates a non-modal layout configuration dialog.
     *
     * @param initial initial configuration.
     * @param initialAnchor optional initial anchor.
     * @param listener callback listener.
     * @param localization localization service.
     */
    GeometricMeshLayoutDialog(
            GeometricMeshConfig initial,
            Point2 initialAnchor,
            Listener listener,
            PluginLocalization localization
    ) {
        // initial is only read during construction and is not kept.
        Objects.requireNonNull(initial, "initial");
        this.listener = Objects.requireNonNull(listener, "listener");
        this.texts = Texts.of(Objects.requireNonNull(localization, "localization"));
        this.rootPanel = new JPanel(new BorderLayout(0, 10));
        this.rootPanel.setBorder(BorderFactory.createEmptyBorder(12, 16, 12, 16));

        // Build the form panel.
        final JPanel form = new JPanel(new GridBagLayout());
        // One constraints object is reused for every add and its fields carry over between rows,
        // so each row must reset whichever of gridwidth, fill, weightx or insets it needs
        // different.
        final GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(5, 4, 5, 6);
        gbc.anchor = GridBagConstraints.WEST;

        // Row 0: anchor label + value.
        final JLabel anchorTitleLabel = new JLabel(texts.anchorLabel());
        // initialAnchor may be null; formatAnchor then shows the localized unset text.
        this.anchorValueLabel = new JLabel(formatAnchor(initialAnchor));
        this.anchorValueLabel.setName("geometric-mesh-layout.anchor");
        this.anchorValueLabel.setFont(anchorValueLabel.getFont().deriveFont(java.awt.Font.BOLD));
        gbc.gridx = 0; gbc.gridy = 0;
        form.add(anchorTitleLabel, gbc);
        gbc.gridx = 1; gbc.gridwidth = 2; gbc.fill = GridBagConstraints.HORIZONTAL;
        form.add(anchorValueLabel, gbc);

        // Row 1: canvas guide hint.
        final JLabel hintLabel = new JLabel(texts.anchorHint());
        // Makes the hint one point smaller than the default font but never below 11, e.g. 13
        // becomes 12 and 11.5 becomes 11.
        hintLabel.setFont(hintLabel.getFont().deriveFont(Math.max(11f, hintLabel.getFont().getSize2D() - 1f)));
        gbc.gridx = 1; gbc.gridy = 1; gbc.gridwidth = 2;
        // Tighter insets keep the hint close to the anchor row; the regular insets are restored
        // right after for the following rows.
        gbc.insets = new Insets(0, 4, 6, 6);
        form.add(hintLabel, gbc);

        gbc.insets = new Insets(5, 4, 5, 6);
        // Row 2: preset combo.
        final JLabel presetLabel = new JLabel(texts.presetLabel());
        final PresetItem[] presetItems = new PresetItem[]{
                new PresetItem(GeometricMeshShape.Preset.CIRCLE, texts.presetCircle()),
                new PresetItem(GeometricMeshShape.Preset.TRIANGLE, texts.presetTriangle()),
                new PresetItem(GeometricMeshShape.Preset.QUADRILATERAL, texts.presetQuadrilateral()),
                new PresetItem(GeometricMeshShape.Preset.HEXAGON, texts.presetHexagon()),
                new PresetItem(GeometricMeshShape.Preset.OCTAGON, texts.presetOctagon())
        };
        this.presetCombo = new JComboBox<>(presetItems);
        this.presetCombo.setName("geometric-mesh-layout.preset");
        // Runs before bindListeners(), so selecting the initial preset reaches no listener.
        selectPresetItem(initial.preset());
        gbc.gridx = 0; gbc.gridy = 2; gbc.gridwidth = 1; gbc.fill = GridBagConstraints.NONE;
        form.add(presetLabel, gbc);
        gbc.gridx = 1; gbc.gridwidth = 2; gbc.fill = GridBagConstraints.HORIZONTAL;
        form.add(presetCombo, gbc);

        // Row 3: radius slider + spinner.
        final JLabel radiusLabel = new JLabel(texts.radiusLabel());
        // The spinner holds the exact radius as a Double between 1 and 4096 with step 1.
        this.radiusSpinner = new JSpinner(new SpinnerNumberModel((double) initial.radius(), 1.0d, 4096.0d, 1.0d));
        this.radiusSpinner.setName("geometric-mesh-layout.radius");
        // The slider works in whole units from 1 to 500: a radius of 60.4 starts it at 60, one of
        // 800 starts it at 500.
        this.radiusSlider = new JSlider(1, SLIDER_MAX_RADIUS, Math.min(SLIDER_MAX_RADIUS, Math.max(1, Math.round(initial.radius()))));
        this.radiusSlider.setName("geometric-mesh-layout.radius.slider");
        gbc.gridx = 0; gbc.gridy = 3; gbc.gridwidth = 1; gbc.fill = GridBagConstraints.NONE; gbc.weightx = 0;
        form.add(radiusLabel, gbc);
        gbc.gridx = 1; gbc.fill = GridBagConstraints.HORIZONTAL; gbc.weightx = 1;
        form.add(radiusSlider, gbc);
        gbc.gridx = 2; gbc.weightx = 0;
        form.add(radiusSpinner, gbc);

        // Row 4: sides slider + spinner.
        final JLabel sidesLabel = new JLabel(texts.sidesLabel());
        this.sidesSpinner = new JSpinner(new SpinnerNumberModel(initial.sides(), 3, 128, 1));
        this.sidesSpinner.setName("geometric-mesh-layout.sides");
        // Same clamp as the spinner-to-slider handler, so for example 100 sides starts the slider
        // at 64.
        this.sidesSlider = new JSlider(3, SLIDER_MAX_SIDES, Math.min(SLIDER_MAX_SIDES, Math.max(3, initial.sides())));
        this.sidesSlider.setName("geometric-mesh-layout.sides.slider");
        gbc.gridx = 0; gbc.gridy = 4; gbc.gridwidth = 1; gbc.fill = GridBagConstraints.NONE; gbc.weightx = 0;
        form.add(sidesLabel, gbc);
        gbc.gridx = 1; gbc.fill = GridBagConstraints.HORIZONTAL; gbc.weightx = 1;
        form.add(sidesSlider, gbc);
        gbc.gridx = 2; gbc.weightx = 0;
        form.add(sidesSpinner, gbc);

        // Row 5: concentric rings slider + spinner.
        final JLabel ringsLabel = new JLabel(texts.concentricLabel());
        // Both ring controls are limited to 0 to 16, so the starting value is clamped before it is
        // handed to their models.
        final int initialRings = GeometricMeshShape.clampConcentricRings(initial.concentricRings());
        this.ringsSlider = new JSlider(0, 16, initialRings);
        this.ringsSlider.setName("geometric-mesh-layout.rings.slider");
        this.ringsSpinner = new JSpinner(new SpinnerNumberModel(initialRings, 0, 16, 1));
        this.ringsSpinner.setName("geometric-mesh-layout.rings");
        gbc.gridx = 0; gbc.gridy = 5; gbc.gridwidth = 1; gbc.fill = GridBagConstraints.NONE; gbc.weightx = 0;
        form.add(ringsLabel, gbc);
        gbc.gridx = 1; gbc.fill = GridBagConstraints.HORIZONTAL; gbc.weightx = 1;
        form.add(ringsSlider, gbc);
        gbc.gridx = 2; gbc.weightx = 0;
        form.add(ringsSpinner, gbc);

        // Row 6: center options.
        this.createCenterCheck = new JCheckBox(texts.createCenterLabel(), initial.createCenter());
        this.createCenterCheck.setName("geometric-mesh-layout.create-center");
        // Connect starts ticked only when a center is also created, matching the rule the config
        // record enforces.
        this.connectToCenterCheck = new JCheckBox(texts.connectToCenterLabel(), initial.createCenter() && initial.connectToCenter());
        this.connectToCenterCheck.setName("geometric-mesh-layout.connect-center");
        // Disabled without a center so connect cannot be ticked while create center is off; the
        // create-center handler keeps this in step later.
        this.connectToCenterCheck.setEnabled(initial.createCenter());

        final JPanel centerOptionsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 0));
        centerOptionsPanel.setOpaque(false);
        centerOptionsPanel.add(createCenterCheck);
        centerOptionsPanel.add(connectToCenterCheck);
        // The checkbox panel spans all three grid columns.
        gbc.gridx = 0; gbc.gridy = 6; gbc.gridwidth = 3; gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(8, 2, 4, 6);
        form.add(centerOptionsPanel, gbc);

        rootPanel.add(form, BorderLayout.CENTER);

        // Buttons.
        final JPanel buttonBar = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        this.confirmButton = new JButton(texts.confirmButton());
        this.confirmButton.setName("geometric-mesh-layout.confirm");
        this.cancelButton = new JButton(texts.cancelButton());
        this.cancelButton.setName("geometric-mesh-layout.cancel");
        buttonBar.add(confirmButton);
        buttonBar.add(cancelButton);
        rootPanel.add(buttonBar, BorderLayout.SOUTH);

        // Wired last so that setting initial values during construction triggers no handler.
        bindListeners();
    }

    /**
     * Selects the first combo entry whose preset matches; with no match, including a null preset,
     * the selection stays as it was. Inside a handler the combo's own action event is ignored
     * because syncingControls is set.
     */
    private void selectPresetItem(GeometricMeshShape.Preset preset) {
        for (int index = 0; index < presetCombo.getItemCount(); index++) {
            final PresetItem item = presetCombo.getItemAt(index);
            if (item != null && item.preset() == preset) {
                presetCombo.setSelectedIndex(index);
                return;
            }
        }
    }

    private void bindListeners() {
        // Preset combo: change sides default when preset changes.
        presetCombo.addActionListener(event -> {
            if (syncingControls) {
                return;
            }
            final PresetItem selected = (PresetItem) presetCombo.getSelectedItem();
            if (selected != null) {
                // Apply the selected preset's default side count.
                final int targetSides = selected.preset().defaultSides();
                // The flag covers both setValue calls, so the sides handlers stay silent and only
                // the single notification below is sent.
                syncingControls = true;
                try {
                    sidesSpinner.setValue(targetSides);
                    sidesSlider.setValue(Math.min(SLIDER_MAX_SIDES, Math.max(3, targetSides)));
                } finally {
                    syncingControls = false;
                }
                // Sent after the flag is cleared, so it reads the values just written.
                listener.onConfigChanged(currentConfig());
            }
        });

        // Radius spinner -> slider.
        radiusSpinner.addChangeListener(event -> {
            if (syncingControls) {
                return;
            }
            syncingControls = true;
            try {
                // Spinner values above 500 pin the slider, e.g. 800 gives 500; with the flag set,
                // the slider handler does not write 500 back, so the spinner keeps 800.
                final int sliderVal = Math.min(SLIDER_MAX_RADIUS, Math.max(1, Math.round(radiusValue())));
                radiusSlider.setValue(sliderVal);
            } finally {
                syncingControls = false;
            }
            listener.onConfigChanged(currentConfig());
        });

        // Radius slider -> spinner.
        radiusSlider.addChangeListener(event -> {
            if (syncingControls) {
                return;
            }
            syncingControls = true;
            try {
                // The slider's whole number goes into the spinner as a double to match its Double
                // model.
                radiusSpinner.setValue((double) radiusSlider.getValue());
            } finally {
                syncingControls = false;
            }
            listener.onConfigChanged(currentConfig());
        });

        // Sides spinner -> slider.
        sidesSpinner.addChangeListener(event -> {
            if (syncingControls) {
                return;
            }
            // Read before the flag is set; sidesValue() passes the value through clampSides.
            final int sides = sidesValue();
            syncingControls = true;
            try {
                final int sliderVal = Math.min(SLIDER_MAX_SIDES, Math.max(3, sides));
                sidesSlider.setValue(sliderVal);
                // Keeps the combo in step with typed counts: 3, 4, 6, 8 and 16 select a preset,
                // and any other count leaves the current preset shown.
                syncPresetComboIfExactMatch(sides);
            } finally {
                syncingControls = false;
            }
            listener.onConfigChanged(currentConfig());
        });

        // Sides slider -> spinner.
        sidesSlider.addChangeListener(event -> {
            if (syncingControls) {
                return;
            }
            // Passed through clampSides before being pushed into the spinner.
            final int sides = GeometricMeshShape.clampSides(sidesSlider.getValue());
            syncingControls = true;
            try {
                sidesSpinner.setValue(sides);
                syncPresetComboIfExactMatch(sides);
            } finally {
                syncingControls = false;
            }
            listener.onConfigChanged(currentConfig());
        });

        // Rings spinner -> slider.
        ringsSpinner.addChangeListener(event -> {
            if (syncingControls) {
                return;
            }
            // Spinner and slider share the 0 to 16 range, so the clamped value is copied across
            // unchanged.
            final int rings = ringsValue();
            syncingControls = true;
            try {
                ringsSlider.setValue(rings);
            } finally {
                syncingControls = false;
            }
            listener.onConfigChanged(currentConfig());
        });

        // Rings slider -> spinner.
        ringsSlider.addChangeListener(event -> {
            if (syncingControls) {
                return;
            }
            final int rings = GeometricMeshShape.clampConcentricRings(ringsSlider.getValue());
            syncingControls = true;
            try {
                ringsSpinner.setValue(rings);
            } finally {
                syncingControls = false;
            }
            listener.onConfigChanged(currentConfig());
        });

        // Center checks.
        createCenterCheck.addActionListener(event -> {
            if (syncingControls) {
                return;
            }
            // Turning the center off also clears and disables connect, so the reported config
            // never connects without a center; turning it on only enables connect and leaves it
            // unticked.
            final boolean centerEnabled = createCenterCheck.isSelected();
            syncingControls = true;
            try {
                if (!centerEnabled) {
                    connectToCenterCheck.setSelected(false);
                }
                connectToCenterCheck.setEnabled(centerEnabled);
            } finally {
                syncingControls = false;
            }
            listener.onConfigChanged(currentConfig());
        });
        connectToCenterCheck.addActionListener(event -> {
            if (syncingControls) {
                return;
            }
            // Connect has no paired control, so this handler only notifies.
            listener.onConfigChanged(currentConfig());
        });

        // Buttons.
        confirmButton.addActionListener(event -> listener.onConfirm(currentConfig()));
        // Neither button checks the flag; they pass the current values or the cancel straight to
        // the listener.
        cancelButton.addActionListener(event -> listener.onCancel());
    }

    /**
     * Runs only while the flag is set, so selecting a preset here does not reapply that preset's
     * default side count.
     */
    private void syncPresetComboIfExactMatch(int sides) {
        switch (sides) {
            case 3 -> selectPresetItem(GeometricMeshShape.Preset.TRIANGLE);
            case 4 -> selectPresetItem(GeometricMeshShape.Preset.QUADRILATERAL);
            case 6 -> selectPresetItem(GeometricMeshShape.Preset.HEXAGON);
            case 8 -> selectPresetItem(GeometricMeshShape.Preset.OCTAGON);
            case 16 -> selectPresetItem(GeometricMeshShape.Preset.CIRCLE);
            default -> { /* Custom sides, leave combo as-is. */ }
        }
    }

    /**
     * Returns the current dialog values as a configuration record.
     *
     * @return current layout configuration.
     */
    GeometricMeshConfig currentConfig() {
        // Builds a fresh record from the controls each call; with no combo selection the preset
        // falls back to CIRCLE.
        final PresetItem selected = (PresetItem) presetCombo.getSelectedItem();
        final GeometricMeshShape.Preset preset = selected != null ? selected.preset() : GeometricMeshShape.Preset.CIRCLE;
        final boolean createCenter = createCenterCheck.isSelected();
        // The record constructor also forces connect off without a center; the same rule is
        // applied here before the record is built.
        final boolean connectToCenter = createCenter && connectToCenterCheck.isSelected();
        return new GeometricMeshConfig(
                preset,
                radiusValue(),
                sidesValue(),
                ringsValue(),
                createCenter,
                connectToCenter
        );
    }

    private float radiusValue() {
        final Object value = radiusSpinner.getValue();
        // Falls back to 60 when the spinner value is not a Number, the radius
        // GeometricMeshConfig.defaults() uses; numeric values pass through clampRadius.
        return value instanceof Number number ? GeometricMeshShape.clampRadius(number.floatValue()) : 60f;
    }

    private int sidesValue() {
        final Object value = sidesSpinner.getValue();
        // Falls back to 16, the side count of the defaults, when the value is not a Number.
        return value instanceof Number number ? GeometricMeshShape.clampSides(number.intValue()) : 16;
    }

    private int ringsValue() {
        final Object value = ringsSpinner.getValue();
        // Falls back to 0 rings, as in the defaults, when the value is not a Number.
        return value instanceof Number number ? GeometricMeshShape.clampConcentricRings(number.intValue()) : 0;
    }

    /**
     * Updates the displayed anchor value.
     *
     * @param anchor anchor point to display, or null.
     */
    void updateAnchor(Point2 anchor) {
        // Only the label text changes; no listener is notified.
        anchorValueLabel.setText(formatAnchor(anchor));
    }

    /**
     * Shows the non-modal dialog, creating it lazily.
     */
    void show() {
        if (dialog == null) {
            // The window is built once and reused, with rootPanel as its content pane, so the
            // controls keep their values across hide and show.
            dialog = CalnolixWindowFactory.dialog(hostOwner(), texts.title(), false);
            if (dialog == null) {
                // If the factory yields no dialog, nothing is shown and the next call tries again,
                // since the field stays null.
                return;
            }
            dialog.setName(DIALOG_NAME);
            // Closing hides rather than disposes, so the same window can be shown again.
            dialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
            dialog.setContentPane(rootPanel);
            // Pressing Enter in the dialog activates Confirm.
            dialog.getRootPane().setDefaultButton(confirmButton);
            dialog.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent event) {
                    // Closing through the window frame is reported as a cancel, just like the
                    // Cancel button.
                    listener.onCancel();
                }
            });
            dialog.pack();
            // Packed once and fixed in size, so the form keeps its preferred layout.
            dialog.setResizable(false);
        }
        if (!positionedOnce) {
            // A null reference centers the dialog on the screen, done only on the first display.
            dialog.setLocationRelativeTo(null);
            positionedOnce = true;
        }
        // An already visible dialog is not shown again; it is only brought forward below.
        if (!dialog.isVisible()) {
            dialog.setVisible(true);
        }
        if (!dialog.isAlwaysOnTop()) {
            // toFront is skipped when the window is always on top.
            dialog.toFront();
        }
    }

    /**
     * Finds a visible top-level host window to own the plugin dialog.
     */
    private static Window hostOwner() {
        // The first visible frame in Frame.getFrames() order, used when no frame passes the title
        // test.
        Frame fallback = null;
        for (final Frame frame : Frame.getFrames()) {
            if (frame.isVisible()) {
                final String title = frame.getTitle();
                // A visible frame whose title contains the fixed editor name is returned at once;
                // otherwise the fallback is returned, or null when no frame is visible.
                if (title != null && title.contains("Live2D Cubism Editor")) {
                    return frame;
                }
                if (fallback == null) {
                    fallback = frame;
                }
            }
        }
        return fallback;
    }

    /**
     * Hides the dialog while preserving the instance for later reuse.
     */
    void hide() {
        if (dialog != null && dialog.isVisible()) {
            // The dialog and its controls stay intact for the next show().
            dialog.setVisible(false);
        }
    }

    /**
     * Disposes the dialog and releases its AWT resources.
     */
    void dispose() {
        if (dialog != null) {
            dialog.dispose();
            // Clearing the field makes the next show() build a new JDialog around the same
            // rootPanel.
            dialog = null;
        }
    }

    /**
     * Returns whether the dialog is currently displayed.
     *
     * @return true when the dialog is visible to the user.
     */
    boolean isShowing() {
        // Component.isShowing is false for a hidden dialog as well as for one never created.
        return dialog != null && dialog.isShowing();
    }

    /**
     * Returns the dialog content panel.
     *
     * @return root panel.
     */
    JPanel panel() {
        // The same panel the dialog uses as its content pane.
        return rootPanel;
    }

    /**
     * Formats the anchor point for display.
     */
    private String formatAnchor(Point2 anchor) {
        if (anchor == null) {
            return texts.anchorUnset();
        }
        // Locale.ROOT keeps a dot as the decimal separator whatever the user's locale; e.g. x
        // 12.34 and y -3 print as "(12.3, -3.0)".
        return String.format(Locale.ROOT, "(%.1f, %.1f)", anchor.x(), anchor.y());
    }

    /**
     * Localized dialog text bundle.
     */
    record Texts(
            String title,
            String anchorLabel,
            String anchorHint,
            String anchorUnset,
            String presetLabel,
            String presetCircle,
            String presetTriangle,
            String presetQuadrilateral,
            String presetHexagon,
            String presetOctagon,
            String radiusLabel,
            String sidesLabel,
            String concentricLabel,
            String createCenterLabel,
            String connectToCenterLabel,
            String confirmButton,
            String cancelButton
    ) {

        /**
         * Loads dialog texts from plugin localization resources.
         *
         * @param localization plugin localization service.
         * @return localized text bundle.
         */
        static Texts of(PluginLocalization localization) {
            // Each text is looked up by a fixed key with an English text passed alongside; the
            // argument order must match the record's component order.
            return new Texts(
                    localization.text("dialog.title", "Geometric Mesh Layout"),
                    localization.text("dialog.anchor.label", "Center Anchor:"),
                    localization.text("dialog.anchor.hint", "Click or drag on canvas to set center anchor"),
                    localization.text("dialog.anchor.unset", "Unset"),
                    localization.text("dialog.preset.label", "Shape Preset:"),
                    localization.text("dialog.preset.circle", "Circle (16)"),
                    localization.text("dialog.preset.triangle", "Triangle (3)"),
                    localization.text("dialog.preset.quadrilateral", "Quadrilateral (4)"),
                    localization.text("dialog.preset.hexagon", "Hexagon (6)"),
                    localization.text("dialog.preset.octagon", "Octagon (8)"),
                    localization.text("dialog.radius.label", "Radius:"),
                    localization.text("dialog.sides.label", "Sides:"),
                    localization.text("dialog.concentric.label", "Concentric Rings:"),
                    localization.text("dialog.center.create", "Create Center Point"),
                    localization.text("dialog.center.connect", "Connect Perimeter to Center"),
                    localization.text("dialog.button.confirm", "Confirm"),
                    localization.text("dialog.button.cancel", "Cancel")
            );
        }
    }
}
