/*
 * Swing dialog that collects the atlas size, layout algorithm, margin, padding and automatic
 * sizing for a folder-based layout. An algorithm counts as available only when it is non-native
 * and its planner supports a complete atlas. Other algorithms, and a synthetic native entry, are
 * listed disabled with a current-page-only note. show() returns empty when headless, when no
 * algorithm is available, on cancel, or when the final selection is unavailable.
 */
package dev.calnolix.plugin.atlasfolders;

import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasLayoutAlgorithm;
import dev.calnolix.sdk.i18n.PluginLocalization;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

final class FolderAtlasDialog {

    /**
     * maxEdge comes from the size combo and algorithm is the chosen entry's id; margin and padding
     * are pixel spinner values.
     */
    record Options(int maxEdge, String algorithm, int margin, int padding,
                   boolean automaticSize) {
    }

    record Algorithm(String id, String label, boolean available) {
        @Override
        public String toString() {
            // The combo box shows this label, including any current-page-only suffix.
            return this.label;
        }
    }

    static List<Algorithm> algorithmOptions(
            PluginLocalization texts,
            List<TextureAtlasLayoutAlgorithm> registered) {
        var options = new ArrayList<Algorithm>();
        // Ranks maxrects 0, dalsoo 1, other available algorithms 2 and every unavailable one 3.
        // Stream sorting is stable, so equal ranks keep registration order.
        registered.stream().sorted(Comparator.comparingInt(algorithm -> {
            if (!available(algorithm)) return 3;
            return switch (algorithm.id()) {
                case "maxrects" -> 0;
                case "dalsoo" -> 1;
                default -> 2;
            };
        })).forEach(algorithm -> options.add(new Algorithm(algorithm.id(),
                algorithm.displayName() + (available(algorithm)
                        ? ""
                        : " — " + texts.text("folders.currentPageOnly")),
                available(algorithm))));
        // The native entry always comes last and is never available.
        options.add(new Algorithm("native", texts.text(
                "texture-atlas.algorithm.native") + " — "
                + texts.text("folders.currentPageOnly"), false));
        return List.copyOf(options);
    }

    private static boolean available(TextureAtlasLayoutAlgorithm algorithm) {
        return !algorithm.isNative()
                && algorithm.planner().supportsCompleteAtlas();
    }

    static Optional<Options> show(
            PluginLocalization texts,
            List<TextureAtlasLayoutAlgorithm> registered) {
        if (GraphicsEnvironment.isHeadless()) {
            return Optional.empty();
        }
        // With no usable algorithm an information message is shown instead of the form.
        if (registered.stream().noneMatch(FolderAtlasDialog::available)) {
            JOptionPane.showMessageDialog(null,
                    texts.text("folders.noAlgorithms"),
                    texts.text("folders.action"), JOptionPane.INFORMATION_MESSAGE);
            return Optional.empty();
        }
        var size = new JComboBox<>(new Integer[]{1024, 2048, 4096, 8192});
        // Preselects 4096 of the four edge sizes.
        size.setSelectedItem(4096);
        var algorithm = new JComboBox<>(
                algorithmOptions(texts, registered).toArray(Algorithm[]::new));
        algorithm.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(
                    JList<?> list, Object value, int index, boolean selected,
                    boolean focus) {
                var component = super.getListCellRendererComponent(
                        list, value, index, selected, focus);
                if (value instanceof Algorithm option) {
                    // This only greys the entry out; JComboBox still lets it be selected, so the
                    // action listener below undoes such a choice.
                    component.setEnabled(option.available());
                }
                return component;
            }
        });
        // Index 0 is an available algorithm whenever the form is shown, because the check above
        // guarantees one exists and sorting puts it first.
        algorithm.addActionListener(ignored -> {
            if (algorithm.getSelectedItem() instanceof Algorithm chosen
                    && !chosen.available() && algorithm.getSelectedIndex() != 0) {
                algorithm.setSelectedIndex(0);
            }
        });
        var automatic = new JCheckBox(texts.text("folders.autoSize"), true);
        // Margin defaults to 3 within 0–64, and padding to 6 within 0–128.
        var margin = new JSpinner(new SpinnerNumberModel(3, 0, 64, 1));
        var padding = new JSpinner(new SpinnerNumberModel(6, 0, 128, 1));
        var form = new JPanel(new GridBagLayout());
        var c = new GridBagConstraints();
        c.insets = new Insets(6, 6, 6, 6);
        c.anchor = GridBagConstraints.WEST;
        row(form, c, 0, texts.text("folders.maxSize"), size);
        row(form, c, 1, texts.text("folders.algorithm"), algorithm);
        row(form, c, 2, texts.text("folders.margin"), margin);
        row(form, c, 3, texts.text("folders.padding"), padding);
        c.gridx = 0;
        c.gridy = 4;
        c.gridwidth = 2;
        form.add(automatic, c);
        // The currently active window, which may be null, becomes the dialog's parent.
        var owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
        var result = JOptionPane.showOptionDialog(owner, form,
                texts.text("folders.action"), JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE, null,
                new String[]{texts.text("folders.start"), texts.text("folders.cancel")},
                texts.text("folders.start"));
        // Start is option index 0, which equals OK_OPTION; Cancel gives 1, and closing the dialog
        // gives CLOSED_OPTION.
        if (result != JOptionPane.OK_OPTION) {
            return Optional.empty();
        }
        // Re-checks availability in case an unavailable entry is still selected.
        if (algorithm.getSelectedItem() instanceof Algorithm selected && selected.available()) {
            return Optional.of(new Options((Integer) size.getSelectedItem(),
                    ((Algorithm) algorithm.getSelectedItem()).id(),
                    (Integer) margin.getValue(), (Integer) padding.getValue(),
                    automatic.isSelected()));
        }
        return Optional.empty();
    }

    /**
     * Puts the label in column 0 and the field in column 1, stretched horizontally. It then resets
     * fill so that later components using the shared constraints do not inherit it.
     */
    private static void row(JPanel form, GridBagConstraints c, int y,
                            String label, JComponent field) {
        var name = new JLabel(label);
        name.setLabelFor(field);
        c.gridy = y;
        c.gridx = 0;
        form.add(name, c);
        c.gridx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        form.add(field, c);
        c.fill = GridBagConstraints.NONE;
    }
}
