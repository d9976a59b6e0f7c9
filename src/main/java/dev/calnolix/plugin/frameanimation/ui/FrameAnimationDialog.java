/*
 * Shows a modal dialog that collects frames and import settings, and returns them as a
 * FrameAnimationImportPlan. On the sprite-sheet tab, chooseSpriteSheet loads an image into
 * currentSpriteSheet, and every grid control calls refreshPreview, which rebuilds a
 * SpriteSheetConfig for the preview panel. On import, onImportConfirmed gathers frames from
 * whichever tab is selected, reads the option controls, stores the plan and disposes the dialog.
 * Disposing is what lets showDialog return.
 */
package dev.calnolix.plugin.frameanimation.ui;

import dev.calnolix.plugin.frameanimation.domain.AnchorPoint;
import dev.calnolix.plugin.frameanimation.domain.DisplayStrategy;
import dev.calnolix.plugin.frameanimation.domain.FrameAnimationImportPlan;
import dev.calnolix.plugin.frameanimation.domain.FrameItem;
import dev.calnolix.plugin.frameanimation.domain.KeyformBindingMode;
import dev.calnolix.plugin.frameanimation.domain.ParameterConfig;
import dev.calnolix.plugin.frameanimation.domain.SpriteSheetConfig;
import dev.calnolix.plugin.frameanimation.slice.SpriteSheetSlicer;
import dev.calnolix.sdk.i18n.PluginLocalization;
import dev.calnolix.sdk.ui.window.CalnolixWindowFactory;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Config dialog where the user chooses a sprite sheet or a list of independent images,
 * and configures the SDK parameter, keyform binding, and placement settings.
 *
 * <p>Two input modes:
 * <ul>
 *   <li>Sprite sheet — select a PNG, configure Rows x Columns, live preview</li>
 *   <li>Image sequence — frames taken from the image list panel in its order</li>
 * </ul>
 */
public final class FrameAnimationDialog extends JDialog {

    /**
     * This is assigned after super() and styling, because the title is read from the localization
     * argument directly.
     */
    private final PluginLocalization loc;

    // Tab 1: Sprite Sheet
    private final JTextField txtSheetPath = new JTextField(20);
    /**
     * Rows and columns each range from 1 to 64, and the grid defaults to 2 by 4.
     */
    private final JSpinner spinRows = new JSpinner(new SpinnerNumberModel(2, 1, 64, 1));
    private final JSpinner spinCols = new JSpinner(new SpinnerNumberModel(4, 1, 64, 1));
    /**
     * The frame count runs from 0 to 4096. Its default of 7 is one less than the default 8 cells,
     * so the last cell is left out unless the user changes it.
     */
    private final JSpinner spinFrameCount = new JSpinner(new SpinnerNumberModel(7, 0, 4096, 1));
    private final JCheckBox chkColMajor = new JCheckBox();
    private final SpriteSheetPreviewPanel previewPanel;
    /**
     * This stays null until a file is chosen, and goes back to null when ImageIO cannot decode the
     * chosen file. Preview and sprite-sheet import both check it first.
     */
    private BufferedImage currentSpriteSheet;

    // Tab 2: Image Sequence
    private ImageSequenceListPanel imageListPanel;

    private final JTextField txtParamName = new JTextField("Frame Animation", 15);
    private final JTextField txtParamId = new JTextField("PARAM_FRAME", 15);
    private final JCheckBox chkRepeat = new JCheckBox();

    private final JComboBox<DisplayStrategy> comboStrategy = new JComboBox<>(DisplayStrategy.values());
    private final JComboBox<KeyformBindingMode> comboBinding = new JComboBox<>(KeyformBindingMode.values());

    private final JTextField txtPartName = new JTextField("Part_FrameAnim", 15);
    private final JComboBox<AnchorPoint> comboAnchor = new JComboBox<>(AnchorPoint.values());
    /**
     * The draw order ranges from 0 to 1000 in steps of 10, starting at 500.
     */
    private final JSpinner spinDrawOrder = new JSpinner(new SpinnerNumberModel(500, 0, 1000, 10));
    private final JCheckBox chkFlipVertical = new JCheckBox();

    private final JTabbedPane tabbedPane = new JTabbedPane();

    /**
     * This stays null unless onImportConfirmed finishes, so Cancel or closing the window makes
     * showDialog return null.
     */
    private FrameAnimationImportPlan confirmedPlan;

    public FrameAnimationDialog(Frame owner, PluginLocalization localization) {
        super(owner, localization.text("dialog.title"), true);
        CalnolixWindowFactory.style(this);
        this.loc = Objects.requireNonNull(localization, "localization");
        // The preview panel is created before buildUi because buildSpriteSheetTab adds it to the
        // layout.
        this.previewPanel = new SpriteSheetPreviewPanel(localization);
        buildUi();
        pack();
        // The minimum size is set after pack, so the packed size is used when it is larger and 680
        // by 560 otherwise.
        setMinimumSize(new Dimension(680, 560));
        setLocationRelativeTo(owner);
    }

    public FrameAnimationImportPlan showDialog() {
        // The dialog is modal, so this call blocks until dispose runs from Import or Cancel, or
        // until the window is closed.
        setVisible(true);
        return confirmedPlan;
    }

    private void buildUi() {
        JPanel root = new JPanel(new BorderLayout(0, 10));
        root.setBorder(BorderFactory.createEmptyBorder(12, 14, 12, 14));

        // Tabs: Sprite Sheet | Image Sequence
        tabbedPane.addTab(loc.text("dialog.tab.spriteSheet"), buildSpriteSheetTab());
        // The sprite-sheet tab is added first so that it has index 0. onImportConfirmed uses that
        // index to choose between slicing and reading files.
        imageListPanel = new ImageSequenceListPanel(loc);
        tabbedPane.addTab(loc.text("dialog.tab.images"), imageListPanel);
        root.add(tabbedPane, BorderLayout.NORTH);

        // Config
        root.add(buildOptionsPanel(), BorderLayout.CENTER);
        root.add(buildButtonPanel(), BorderLayout.SOUTH);

        setContentPane(root);
    }

    private JPanel buildSpriteSheetTab() {
        JPanel tab = new JPanel(new BorderLayout(10, 8));
        tab.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

        JPanel form = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(3, 3, 3, 3);

        // Row 0: file
        gbc.gridx = 0;
        gbc.gridy = 0;
        form.add(new JLabel(loc.text("dialog.file.spriteSheetPath")), gbc);
        gbc.gridx = 1;
        gbc.weightx = 1.0;
        // The path field can only be filled by the file chooser. The text is just a label; the
        // loaded image lives in currentSpriteSheet.
        txtSheetPath.setEditable(false);
        form.add(txtSheetPath, gbc);
        gbc.gridx = 2;
        gbc.weightx = 0;
        JButton btnBrowse = new JButton(loc.text("dialog.file.choose"));
        btnBrowse.addActionListener(e -> chooseSpriteSheet());
        form.add(btnBrowse, gbc);

        // Row 1: rows
        gbc.gridy++;
        gbc.gridx = 0;
        form.add(new JLabel(loc.text("dialog.grid.rows")), gbc);
        gbc.gridx = 1;
        // The spinner spans two columns so it lines up under both the path field and the Browse
        // button. The shared constraints object keeps this width until it is reset for the next
        // label.
        gbc.gridwidth = 2;
        // Each spinner change rebuilds the preview from all the grid controls. Before a sheet is
        // loaded, the call does nothing.
        spinRows.addChangeListener(e -> refreshPreview());
        form.add(spinRows, gbc);

        // Row 2: columns
        gbc.gridy++;
        gbc.gridx = 0;
        gbc.gridwidth = 1;
        form.add(new JLabel(loc.text("dialog.grid.columns")), gbc);
        gbc.gridx = 1;
        gbc.gridwidth = 2;
        spinCols.addChangeListener(e -> refreshPreview());
        form.add(spinCols, gbc);

        // Row 3: frame count
        gbc.gridy++;
        gbc.gridx = 0;
        gbc.gridwidth = 1;
        form.add(new JLabel(loc.text("dialog.grid.frameCount")), gbc);
        gbc.gridx = 1;
        gbc.gridwidth = 2;
        spinFrameCount.addChangeListener(e -> refreshPreview());
        form.add(spinFrameCount, gbc);

        // Row 4: column-major
        gbc.gridy++;
        gbc.gridx = 0;
        // The column-major checkbox spans all three grid columns. It takes an action listener
        // rather than a change listener, so the preview refreshes once per toggle.
        gbc.gridwidth = 3;
        chkColMajor.setText(loc.text("dialog.grid.columnMajor"));
        chkColMajor.addActionListener(e -> refreshPreview());
        form.add(chkColMajor, gbc);

        tab.add(form, BorderLayout.CENTER);
        tab.add(previewPanel, BorderLayout.EAST);

        return tab;
    }

    private JPanel buildOptionsPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createTitledBorder(loc.text("dialog.param.title")));
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(3, 4, 3, 4);

        // Row 0: param name + id
        gbc.gridy = 0;
        gbc.gridx = 0;
        panel.add(new JLabel(loc.text("dialog.param.name")), gbc);
        gbc.gridx = 1;
        panel.add(txtParamName, gbc);
        gbc.gridx = 2;
        panel.add(new JLabel(loc.text("dialog.param.id")), gbc);
        gbc.gridx = 3;
        panel.add(txtParamId, gbc);

        // Row 1: repeat + strategy
        gbc.gridy = 1;
        gbc.gridx = 0;
        chkRepeat.setSelected(false);
        chkRepeat.setText(loc.text("dialog.param.repeat"));
        panel.add(chkRepeat, gbc);
        gbc.gridx = 2;
        panel.add(new JLabel(loc.text("dialog.strategy.display")), gbc);
        gbc.gridx = 3;
        panel.add(comboStrategy, gbc);

        // Row 2: binding + part name
        gbc.gridy = 2;
        gbc.gridx = 0;
        panel.add(new JLabel(loc.text("dialog.strategy.bindingMode")), gbc);
        gbc.gridx = 1;
        panel.add(comboBinding, gbc);
        gbc.gridx = 2;
        panel.add(new JLabel(loc.text("dialog.placement.partName")), gbc);
        gbc.gridx = 3;
        panel.add(txtPartName, gbc);

        // Row 3: anchor + draw order
        gbc.gridy = 3;
        gbc.gridx = 0;
        panel.add(new JLabel(loc.text("dialog.placement.anchor")), gbc);
        gbc.gridx = 1;
        panel.add(comboAnchor, gbc);
        gbc.gridx = 2;
        panel.add(new JLabel(loc.text("dialog.placement.drawOrder")), gbc);
        gbc.gridx = 3;
        panel.add(spinDrawOrder, gbc);

        // Row 4: flip
        gbc.gridy = 4;
        gbc.gridx = 0;
        // The flip checkbox spans the label and field columns. The width is reset to 1 afterwards
        // because the constraints object is shared.
        gbc.gridwidth = 2;
        chkFlipVertical.setSelected(false);
        chkFlipVertical.setText(loc.text("dialog.placement.flipVertical"));
        panel.add(chkFlipVertical, gbc);
        gbc.gridwidth = 1;

        return panel;
    }

    private JPanel buildButtonPanel() {
        JPanel p = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 4));
        JButton btnImport = new JButton(loc.text("dialog.import"));
        JButton btnCancel = new JButton(loc.text("dialog.cancel"));
        btnImport.addActionListener(e -> onImportConfirmed());
        // Cancel disposes without touching confirmedPlan, so showDialog returns null.
        btnCancel.addActionListener(e -> dispose());
        p.add(btnImport);
        p.add(btnCancel);
        return p;
    }

    private void chooseSpriteSheet() {
        JFileChooser chooser = new JFileChooser();
        File defaultDocs = new File(System.getProperty("user.home"), "Documents");
        // The chooser starts in the user's Documents folder only if that folder exists; otherwise
        // it keeps its default directory.
        if (defaultDocs.exists()) chooser.setCurrentDirectory(defaultDocs);
        chooser.setFileFilter(new FileNameExtensionFilter("PNG Images (*.png)", "png"));
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            File f = chooser.getSelectedFile();
            if (f != null && f.exists()) {
                try {
                    // ImageIO.read returns null when no registered reader can decode the file. In
                    // that case the path is still shown, refreshPreview returns early, and import
                    // reports that there are no frames.
                    currentSpriteSheet = ImageIO.read(f);
                    txtSheetPath.setText(f.getAbsolutePath());
                    refreshPreview();
                } catch (IOException e) {
                    JOptionPane.showMessageDialog(this,
                            "Failed to load sprite sheet: " + e.getMessage());
                }
            }
        }
    }

    private void refreshPreview() {
        if (currentSpriteSheet == null) return;
        // SpinnerNumberModel stores its values as Number objects, so they are unboxed through
        // Number. This code matches the import path, so the preview and the import build the same
        // config from the same controls.
        int rows = ((Number) spinRows.getValue()).intValue();
        int cols = ((Number) spinCols.getValue()).intValue();
        int fc = ((Number) spinFrameCount.getValue()).intValue();
        boolean colMajor = chkColMajor.isSelected();
        SpriteSheetConfig cfg = new SpriteSheetConfig(rows, cols, fc, colMajor);
        previewPanel.update(currentSpriteSheet, cfg);
    }

    private void onImportConfirmed() {
        List<FrameItem> frames = new ArrayList<>();

        // Gather frames from active tab
        if (tabbedPane.getSelectedIndex() == 0) {
            // Sprite Sheet mode
            if (currentSpriteSheet == null) {
                JOptionPane.showMessageDialog(this, loc.text("status.noFrames"));
                return;
            }
            int rows = ((Number) spinRows.getValue()).intValue();
            int cols = ((Number) spinCols.getValue()).intValue();
            int fc = ((Number) spinFrameCount.getValue()).intValue();
            boolean colMajor = chkColMajor.isSelected();
            SpriteSheetConfig cfg = new SpriteSheetConfig(rows, cols, fc, colMajor);
            // The config is rebuilt from the current control values rather than taken from the
            // preview. slice returns an immutable list, so it is copied into the mutable frames
            // list.
            frames.addAll(SpriteSheetSlicer.slice(currentSpriteSheet, cfg));
        } else {
            // Image Sequence mode
            List<File> files = imageListPanel.getFiles();
            if (files.isEmpty()) {
                JOptionPane.showMessageDialog(this, loc.text("status.noFrames"));
                return;
            }
            // Each frame's index is its file position. A file that decodes to null is skipped
            // without renumbering, so for files a, b and c with b unreadable, the indexes are 0
            // and 2.
            for (int i = 0; i < files.size(); i++) {
                File f = files.get(i);
                try {
                    BufferedImage img = ImageIO.read(f);
                    if (img != null) {
                        frames.add(new FrameItem(i, f.getName(), img));
                    }
                } catch (IOException ex) {
                    // An IOException on any file stops the whole import without a plan, and the
                    // dialog stays open.
                    JOptionPane.showMessageDialog(this,
                            "Failed to read image: " + f.getName());
                    return;
                }
            }
        }

        // This check catches both a slice that produced nothing and a sequence where every file
        // decoded to null. The tab-specific checks above only catch a missing sheet or an empty
        // file list.
        if (frames.isEmpty()) {
            JOptionPane.showMessageDialog(this, loc.text("status.noFrames"));
            return;
        }

        // The text fields are trimmed, so surrounding spaces never reach the plan. An empty field
        // becomes an empty string.
        String paramId = txtParamId.getText().trim();
        String paramName = txtParamName.getText().trim();
        String partName = txtPartName.getText().trim();
        boolean repeat = chkRepeat.isSelected();
        // These casts rely on each combo box holding only its enum's values. A combo box built
        // from an array selects the first item by default.
        DisplayStrategy strategy = (DisplayStrategy) comboStrategy.getSelectedItem();
        KeyformBindingMode bindingMode = (KeyformBindingMode) comboBinding.getSelectedItem();
        AnchorPoint anchor = (AnchorPoint) comboAnchor.getSelectedItem();
        int drawOrder = ((Number) spinDrawOrder.getValue()).intValue();
        boolean flipVertical = chkFlipVertical.isSelected();

        // The parameter is sized to the frames actually gathered, not to the spinner value. A 2 by
        // 4 grid with a frame count of 10 yields 8 frames, and therefore 8 steps.
        ParameterConfig paramCfg =
                ParameterConfig.ofFrames(paramId, paramName,
                        frames.size(), repeat);

        confirmedPlan = new FrameAnimationImportPlan(
                partName, frames, paramCfg, strategy, bindingMode, anchor,
                0f, 0f, drawOrder, flipVertical);

        // Disposing ends the modal loop, so showDialog returns the plan that was just stored.
        dispose();
    }
}
