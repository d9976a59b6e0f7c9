/*
 * Shows a modal table dialog where the user ticks rows and gets back the ids of the ticked rows
 * through a listener. openAsync schedules the dialog on the Swing event thread, blocks there in
 * the modal setVisible call, then reports the outcome and disposes the dialog. The Rows model
 * holds the row list and a parallel array of tick states. The column 3 header checkbox and the
 * optional footer combo box both change that model. Every model change re-syncs the header
 * checkbox. The confirm button copies the ticked ids into result, and the listener treats a
 * non-null result as acceptance.
 */
package dev.calnolix.ui;

import dev.calnolix.sdk.plugin.Registration;
import dev.calnolix.sdk.ui.SelectionTableDialogRequest;
import dev.calnolix.sdk.ui.SelectionTableDialogResultListener;
import dev.calnolix.sdk.ui.SelectionTableFooter;
import dev.calnolix.sdk.ui.resource.UiResourceService;
import dev.calnolix.sdk.ui.window.CalnolixWindowFactory;
import dev.calnolix.ui.resource.RuntimeUiResourceService;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

final class RuntimeSelectionTableDialog extends JDialog {
    /**
     * Stays null unless confirm is pressed, so closing by cancel, Escape or the window button all
     * report not accepted with an empty list.
     */
    private List<String> result;

    static Registration openAsync(
            SelectionTableDialogRequest request,
            SelectionTableDialogResultListener listener,
            UiResourceService resources) {
        return openAsync(request, null, listener, resources);
    }

    /**
     * The returned Registration cancels the dialog. If it runs before the queued task starts, the
     * task sees the flag and reports false without building a dialog. If the dialog is already
     * showing, the queued dispose ends its modal loop, and the listener still gets the result,
     * normally false with an empty list.
     */
    static Registration openAsync(
            SelectionTableDialogRequest request,
            SelectionTableFooter footer,
            SelectionTableDialogResultListener listener,
            UiResourceService resources) {
        if (footer != null) SelectionTableFooter.requireValid(footer);
        AtomicBoolean cancelled = new AtomicBoolean();
        // The dialog is created on the event thread, but the cancel action only reads this
        // reference from another invokeLater task on that same thread.
        AtomicReference<RuntimeSelectionTableDialog> active = new AtomicReference<>();
        SwingUtilities.invokeLater(() -> {
            // In a headless environment no dialog can be shown, so the listener gets the same
            // outcome as a cancel.
            if (cancelled.get() || GraphicsEnvironment.isHeadless()) {
                listener.onResult(false, List.of());
                return;
            }
            RuntimeSelectionTableDialog dialog = new RuntimeSelectionTableDialog(request, footer, resources);
            active.set(dialog);
            try {
                // For a modal dialog this call blocks until dispose, so the lines after it only
                // run once the user or a cancel has closed the window.
                dialog.setVisible(true);
                listener.onResult(dialog.result != null, dialog.result == null
                        ? List.of() : dialog.result);
            } finally {
                // Cleared before disposal, so a later cancel finds nothing and does not dispose
                // twice.
                active.set(null);
                dialog.dispose();
            }
        });
        return () -> {
            cancelled.set(true);
            SwingUtilities.invokeLater(() -> {
                RuntimeSelectionTableDialog dialog = active.get();
                if (dialog != null) dialog.dispose();
            });
        };
    }

    RuntimeSelectionTableDialog(
            SelectionTableDialogRequest request, SelectionTableFooter footer, UiResourceService resources) {
        // A null owner frame with modal set to true, so the dialog blocks input to the other
        // windows.
        super((Frame) null, request.title(), true);
        CalnolixWindowFactory.style(this);
        Rows data = new Rows(request);
        JTable table = new JTable(data);
        table.setRowHeight(28);
        // Because sorting is on, view row indexes can differ from model indexes, so the renderer
        // below maps each one back with convertRowIndexToModel.
        table.setAutoCreateRowSorter(true);
        // Column reordering is disabled so that view column 3 is always model column 3. The header
        // click check relies on this.
        table.getTableHeader().setReorderingAllowed(false);
        table.getColumnModel().getColumn(0).setPreferredWidth(50);
        table.getColumnModel().getColumn(1).setPreferredWidth(260);
        table.getColumnModel().getColumn(2).setPreferredWidth(260);
        table.getColumnModel().getColumn(3).setPreferredWidth(125);
        // Shows the resolved icon where one exists. Otherwise it shows the fallback text, which
        // also serves as the tooltip and the accessible name in both cases.
        table.getColumnModel().getColumn(0).setCellRenderer((t, value, selected, focus, row, column) -> {
            SelectionTableDialogRequest.Row item = data.rowAt(t.convertRowIndexToModel(row));
            JLabel label = new JLabel();
            label.setHorizontalAlignment(SwingConstants.CENTER);
            label.setOpaque(true);
            label.setForeground(selected ? t.getSelectionForeground() : t.getForeground());
            label.setBackground(selected ? t.getSelectionBackground() : t.getBackground());
            label.setToolTipText(item.iconFallback());
            label.getAccessibleContext().setAccessibleName(item.iconFallback());
            Optional<Icon> icon = RuntimeUiResourceService.resolveForPresentation(resources, item.icon(), false);
            if (icon.isPresent()) label.setIcon(icon.orElseThrow());
            else label.setText(item.iconFallback());
            return label;
        });
        // The column 3 header is drawn with this checkbox. The header only paints it, so clicks
        // are handled by the mouse listener below.
        JCheckBox all = new JCheckBox(request.columns().get(3));
        all.setHorizontalAlignment(SwingConstants.CENTER);
        // Runs after every model event, so the header tick stays true only while every selectable
        // row is ticked.
        Runnable sync = () -> {
            all.setSelected(data.allSelected());
            table.getTableHeader().repaint();
        };
        data.addTableModelListener(event -> sync.run());
        table.getColumnModel().getColumn(3).setHeaderRenderer((t, value, selected, focus, row, col) -> all);
        table.getTableHeader().addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent event) {
                if (table.getTableHeader().columnAtPoint(event.getPoint()) == 3) {
                    // Commits an open checkbox edit before the bulk toggle, so a stale editor
                    // value is not written back over the new state.
                    if (table.isEditing()) table.getCellEditor().stopCellEditing();
                    // Toggles relative to the current state. For example, if 2 of 3 selectable
                    // rows are ticked, allSelected is false, so the click ticks all 3.
                    data.selectAll(!data.allSelected());
                }
            }
        });
        JButton confirm = new JButton(request.acceptLabel());
        JButton cancel = new JButton(request.cancelLabel());
        confirm.addActionListener(event -> {
            // Commits a pending checkbox edit so the last click is included in the ids collected.
            if (table.isEditing()) table.getCellEditor().stopCellEditing();
            result = data.selected();
            dispose();
        });
        cancel.addActionListener(event -> dispose());
        JPanel buttons = new JPanel(new BorderLayout(8, 0));
        if (footer != null) buttons.add(footerControl(footer, data), BorderLayout.WEST);
        JPanel decisions = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        decisions.add(cancel);
        decisions.add(confirm);
        buttons.add(decisions, BorderLayout.EAST);
        JPanel root = new JPanel(new BorderLayout(0, 8));
        root.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        if (!request.hint().isBlank()) root.add(new JLabel(request.hint()), BorderLayout.NORTH);
        root.add(new JScrollPane(table), BorderLayout.CENTER);
        root.add(buttons, BorderLayout.SOUTH);
        setContentPane(root);
        getRootPane().setDefaultButton(confirm);
        getRootPane().registerKeyboardAction(event -> dispose(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setMinimumSize(new Dimension(640, 300));
        setSize(800, 500);
        setLocationRelativeTo(null);
        // Sets the header checkbox from the initial row states, because no model event has fired
        // yet.
        sync.run();
    }

    private static JPanel footerControl(SelectionTableFooter footer, Rows data) {
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        JLabel label = new JLabel(footer.label());
        JComboBox<SelectionTableFooter.Choice> choices =
                new JComboBox<>(footer.choices().toArray(SelectionTableFooter.Choice[]::new));
        // Preselects the choice whose id matches. If none matches, the combo box keeps its default
        // first item.
        for (SelectionTableFooter.Choice candidate : footer.choices()) {
            if (candidate.id().equals(footer.selectedChoiceId())) choices.setSelectedItem(candidate);
        }
        label.setLabelFor(choices);
        choices.setName(footer.id());
        choices.setRenderer((list, value, index, selected, focus) -> {
            JLabel cell = new JLabel(value == null ? "" : value.label());
            cell.setOpaque(true);
            cell.setBackground(selected ? list.getSelectionBackground() : list.getBackground());
            cell.setForeground(selected ? list.getSelectionForeground() : list.getForeground());
            return cell;
        });
        choices.addActionListener(event -> {
            Object selected = choices.getSelectedItem();
            if (selected instanceof SelectionTableFooter.Choice choice) {
                // Replacing rows resets every tick to the new rows' own selected flags. Earlier
                // ticks are not carried over between choices.
                data.replaceRows(footer.rows(choice.id()));
            }
        });
        row.add(label);
        row.add(choices);
        return row;
    }

    static final class Rows extends AbstractTableModel {
        private List<SelectionTableDialogRequest.Row> rows;
        /**
         * Indexed in step with rows and rebuilt together with it, so both always have the same
         * length.
         */
        private boolean[] selected;
        private final String[] columns;

        Rows(SelectionTableDialogRequest request) {
            columns = request.columns().toArray(String[]::new);
            applyRows(request.rows());
        }

        private void applyRows(List<SelectionTableDialogRequest.Row> replacement) {
            // Copied so that later changes to the caller's list cannot change the model.
            rows = List.copyOf(replacement);
            selected = new boolean[rows.size()];
            for (int i = 0; i < selected.length; i++) selected[i] = rows.get(i).selected();
        }

        SelectionTableDialogRequest.Row rowAt(int row) {
            return rows.get(row);
        }

        void replaceRows(List<SelectionTableDialogRequest.Row> replacement) {
            applyRows(Objects.requireNonNull(replacement, "replacement"));
            fireTableDataChanged();
        }

        @Override
        public int getRowCount() {
            return rows.size();
        }

        @Override
        public int getColumnCount() {
            return 4;
        }

        @Override
        public String getColumnName(int col) {
            return columns[col];
        }

        @Override
        public Class<?> getColumnClass(int col) {
            // Boolean for column 3 makes JTable render and edit that column as a checkbox.
            return col == 0 ? String.class : col == 3 ? Boolean.class : String.class;
        }

        @Override
        public Object getValueAt(int row, int col) {
            SelectionTableDialogRequest.Row item = rows.get(row);
            return switch (col) {
                case 0 -> item.iconFallback();
                case 1 -> item.original();
                case 2 -> item.target();
                case 3 -> selected[row];
                default -> throw new IndexOutOfBoundsException();
            };
        }

        @Override
        public boolean isCellEditable(int row, int col) {
            // Only the tick column is editable, and only for rows marked selectable.
            return col == 3 && rows.get(row).selectable();
        }

        @Override
        public void setValueAt(Object value, int row, int col) {
            if (isCellEditable(row, col)) {
                // Any value other than Boolean.TRUE, null included, clears the tick.
                selected[row] = Boolean.TRUE.equals(value);
                fireTableCellUpdated(row, col);
            }
        }

        /**
         * Ignores rows that are not selectable. With no selectable rows it returns false, so the
         * header checkbox is unticked even though nothing is left to tick.
         */
        boolean allSelected() {
            boolean any = false;
            for (int i = 0; i < selected.length; i++) {
                if (rows.get(i).selectable()) {
                    any = true;
                    if (!selected[i]) return false;
                }
            }
            return any;
        }

        void selectAll(boolean value) {
            // Rows that are not selectable are forced to false even when value is true, so the
            // header can never tick them.
            for (int i = 0; i < selected.length; i++) selected[i] = value && rows.get(i).selectable();
            fireTableDataChanged();
        }

        List<String> selected() {
            List<String> result = new ArrayList<>();
            // Collects ids in model order, not in the order the table is sorted on screen.
            for (int i = 0; i < selected.length; i++) if (selected[i]) result.add(rows.get(i).id());
            return List.copyOf(result);
        }
    }
}
