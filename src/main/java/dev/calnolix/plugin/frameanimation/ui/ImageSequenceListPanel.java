/*
 * Keeps the frame files in a Swing list model whose order is the frame order, and getFiles reads
 * them back as a fresh copy. The buttons made by button run the add, remove, move, re-sort and
 * clear actions directly on that model. The renderer numbers each row from its model index, so the
 * numbering follows every reorder. Selection allows several separate ranges, and a move keeps the
 * moved rows selected.
 */
package dev.calnolix.plugin.frameanimation.ui;

import dev.calnolix.plugin.frameanimation.slice.NaturalOrderComparator;
import dev.calnolix.sdk.i18n.PluginLocalization;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * The image-sequence tab: an ordered list of image files, one frame each. Files are added with a
 * multi-select chooser and sorted in natural file-name order ({@code frame_2} before
 * {@code frame_10}); the user can then move, remove or re-sort them. The list order is the frame
 * order.
 */
public final class ImageSequenceListPanel extends JPanel {

    /**
     * The one place the file list is kept: every action edits it, and the JList only shows it.
     */
    private final DefaultListModel<File> model = new DefaultListModel<>();
    private final JList<File> list = new JList<>(model);
    private final PluginLocalization loc;

    public ImageSequenceListPanel(PluginLocalization localization) {
        super(new BorderLayout(8, 8));
        this.loc = Objects.requireNonNull(localization, "localization");
        setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        list.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> source, Object value, int index,
                    boolean selected, boolean focused) {
                // Shows "1. frame_1.png": the 1-based frame position and the file name only.
                String text = value instanceof File file ? (index + 1) + ". " + file.getName() : String.valueOf(value);
                return super.getListCellRendererComponent(source, text, index, selected, focused);
            }
        });
        JScrollPane scroll = new JScrollPane(list);
        scroll.setPreferredSize(new Dimension(420, 220));
        add(scroll, BorderLayout.CENTER);

        JPanel buttons = new JPanel(new GridLayout(0, 1, 4, 4));
        buttons.add(button("dialog.images.add", this::addFiles));
        buttons.add(button("dialog.images.remove", this::removeSelected));
        buttons.add(button("dialog.images.moveUp", () -> moveSelected(-1)));
        buttons.add(button("dialog.images.moveDown", () -> moveSelected(1)));
        buttons.add(button("dialog.images.sort", this::sortByName));
        // Clear empties the model at once, with no confirmation.
        buttons.add(button("dialog.images.clear", model::clear));
        JPanel east = new JPanel(new BorderLayout());
        east.add(buttons, BorderLayout.NORTH);
        add(east, BorderLayout.EAST);
    }

    /** The files in frame order. */
    public List<File> getFiles() {
        // A new list on each call, so callers may sort or change it without touching the model;
        // sortByName relies on that.
        List<File> files = new ArrayList<>(model.size());
        for (int i = 0; i < model.size(); i++) {
            files.add(model.get(i));
        }
        return files;
    }

    private JButton button(String key, Runnable action) {
        JButton button = new JButton(loc.text(key));
        // The event object is ignored; each action reads the current list state when it runs.
        button.addActionListener(e -> action.run());
        return button;
    }

    private void addFiles() {
        JFileChooser chooser = new JFileChooser();
        File defaultDocs = new File(System.getProperty("user.home"), "Documents");
        // When the home Documents folder is missing, the chooser keeps its own default folder.
        if (defaultDocs.exists()) chooser.setCurrentDirectory(defaultDocs);
        chooser.setMultiSelectionEnabled(true);
        chooser.setFileFilter(new FileNameExtensionFilter("PNG Images (*.png)", "png"));
        // Cancelling or closing the chooser leaves the list unchanged.
        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        // The chosen batch is sorted naturally before it is appended; files already listed stay
        // where they are, and a file already in the list is not added twice.
        File[] chosen = chooser.getSelectedFiles().clone();
        Arrays.sort(chosen, NaturalOrderComparator.FILE_COMPARATOR);
        for (File file : chosen) {
            // isFile drops folders and paths that no longer exist; contains compares File objects
            // by path, so picking the same path again skips it.
            if (file.isFile() && !model.contains(file)) {
                model.addElement(file);
            }
        }
    }

    private void removeSelected() {
        int[] selected = list.getSelectedIndices();
        // From the end, so earlier indices stay valid while removing.
        for (int i = selected.length - 1; i >= 0; i--) {
            model.remove(selected[i]);
        }
    }

    /** Moves the selected block one step up (-1) or down (+1); the block stays selected. */
    private void moveSelected(int step) {
        int[] selected = list.getSelectedIndices();
        // The selection comes back in ascending order, so checking its first and last index is
        // enough; moving a block up from the top, or down from the bottom, does nothing.
        if (selected.length == 0 || selected[0] + step < 0 || selected[selected.length - 1] + step >= model.size()) {
            return;
        }
        if (step < 0) {
            // Going up, rows move in ascending order so each lands in the slot the row before it
            // just freed; e.g. selection {2,3} becomes {1,2}.
            for (int index : selected) {
                model.add(index - 1, model.remove(index));
            }
        } else {
            // Going down, rows move starting from the last one, so a lower row is out of the way
            // before the row above takes its place.
            for (int i = selected.length - 1; i >= 0; i--) {
                model.add(selected[i] + 1, model.remove(selected[i]));
            }
        }
        // Every index shifts by the same step, so the selection keeps its shape; e.g. {1,4} moved
        // down becomes {2,5}.
        list.setSelectedIndices(Arrays.stream(selected).map(index -> index + step).toArray());
    }

    private void sortByName() {
        List<File> files = getFiles();
        // Puts all files back in natural name order and discards manual moves; rebuilding the
        // model is what makes the list show the new order.
        files.sort(NaturalOrderComparator.FILE_COMPARATOR);
        model.clear();
        files.forEach(model::addElement);
    }
}
