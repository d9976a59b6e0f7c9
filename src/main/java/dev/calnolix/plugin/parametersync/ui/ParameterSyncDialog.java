/*
 * Shows a non-modal, always-on-top dialog that lists every parameter of a model in a four-column
 * table with a checkbox per row, along with a global enable toggle, a selection count, a clear
 * button and a search field. allRows holds one row per model parameter in model order, and
 * filteredRows is the visible subset, rebuilt on each search edit. The table model reads only
 * filteredRows. Each toggle updates the row and the shared rule set, then calls persist, which
 * rebuilds the rule set from allRows and asks the plugin to save the rules for this model. A 250
 * ms timer refreshes the current-value column.
 */
package dev.calnolix.plugin.parametersync.ui;

import dev.calnolix.plugin.parametersync.ParameterSyncPlugin;
import dev.calnolix.plugin.parametersync.domain.SyncRuleSet;
import dev.calnolix.sdk.cubism.model.CubismModel;
import dev.calnolix.sdk.cubism.model.Parameter;
import dev.calnolix.sdk.i18n.PluginLocalization;
import dev.calnolix.sdk.ui.window.CalnolixWindowFactory;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

/**
 * Table-based dialog to manage and toggle parameter synchronized rules.
 * Displays available parameters with toggles for selection, sync suggestions, and search.
 */
public class ParameterSyncDialog extends JDialog {
    /**
     * model, ruleSet and plugin may each be null; every use checks first, so with a null model the
     * dialog still opens with an empty table.
     */
    private final CubismModel model;
    private final SyncRuleSet ruleSet;
    private final ParameterSyncPlugin plugin;
    private final PluginLocalization i18n;

    private final JCheckBox globalEnabledCheck;
    private final JLabel countLabel;
    private final JTextField searchField;
    /**
     * allRows holds the selection state; filteredRows holds references to the same ParamRow
     * objects, so checking a visible row changes the row that persist and the count read.
     */
    private final List<ParamRow> allRows = new ArrayList<>();
    private final List<ParamRow> filteredRows = new ArrayList<>();

    private final ParamTableModel tableModel;
    private final JTable table;

    public ParameterSyncDialog(
            CubismModel model,
            String focusedParamId,
            SyncRuleSet ruleSet,
            ParameterSyncPlugin plugin,
            PluginLocalization i18n
    ) {
        // i18n is null-checked inside the super argument, because super must be the first
        // statement; the dialog has no parent frame and is non-modal.
        super((Frame) null, Objects.requireNonNull(i18n, "i18n").text("dialog.sync.title"), false);
        CalnolixWindowFactory.style(this);
        setAlwaysOnTop(true);

        this.model = model;
        this.ruleSet = ruleSet;
        this.plugin = plugin;
        this.i18n = i18n;

        // Root content container
        JPanel content = new JPanel(new BorderLayout(0, 10));
        content.setBorder(BorderFactory.createEmptyBorder(12, 14, 12, 14));

        // Top configuration block
        JPanel topPanel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(3, 4, 3, 4);
        gbc.fill = GridBagConstraints.HORIZONTAL;

        // 1. Row 0: Global Checkbox toggle & selection count
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 0;
        // Starts unchecked when there is no rule set.
        globalEnabledCheck = new JCheckBox(
                i18n.text("dialog.top.enable"),
                ruleSet != null && ruleSet.isGlobalEnabled()
        );
        globalEnabledCheck.setFont(globalEnabledCheck.getFont().deriveFont(Font.PLAIN));
        // With no rule set, a click only flips the checkbox and nothing is saved.
        globalEnabledCheck.addActionListener(e -> {
            if (ruleSet != null) {
                ruleSet.setGlobalEnabled(globalEnabledCheck.isSelected());
                persist();
            }
        });
        topPanel.add(globalEnabledCheck, gbc);

        gbc.gridx = 1;
        gbc.gridy = 0;
        gbc.weightx = 1.0;
        countLabel = new JLabel();
        countLabel.setFont(countLabel.getFont().deriveFont(Font.PLAIN));
        JPanel countPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
        countPanel.add(countLabel);

        JButton clearBtn = new JButton(i18n.text("dialog.btn.clear"));
        clearBtn.addActionListener(e -> clearSelection());
        countPanel.add(clearBtn);
        topPanel.add(countPanel, gbc);

        // 2. Row 1: Search controls
        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.weightx = 0;
        JLabel searchLabel = new JLabel(i18n.text("dialog.search.label"));
        topPanel.add(searchLabel, gbc);

        gbc.gridx = 1;
        gbc.gridy = 1;
        gbc.weightx = 1.0;
        searchField = new JTextField();
        // Every insert, remove or attribute change refilters at once, so each keystroke rebuilds
        // filteredRows.
        searchField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                applyFilter();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                applyFilter();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                applyFilter();
            }
        });
        topPanel.add(searchField, gbc);

        content.add(topPanel, BorderLayout.NORTH);

        // Configure TableModel
        this.tableModel = new ParamTableModel();
        // Must run after tableModel and searchField exist, because applyFilter reads the search
        // text and fires events on the table model.
        initRows(model, focusedParamId);

        this.table = new JTable(tableModel);
        this.table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        this.table.setRowHeight(26);

        // Configure column widths
        table.getColumnModel().getColumn(0).setMaxWidth(65); // Sync Check
        table.getColumnModel().getColumn(2).setMaxWidth(130); // Range
        table.getColumnModel().getColumn(3).setMaxWidth(110); // Current Value

        JScrollPane tableScroll = new JScrollPane(table);
        tableScroll.setPreferredSize(new Dimension(680, 280));
        content.add(tableScroll, BorderLayout.CENTER);

        // Initial count label
        updateCountLabel();

        setContentPane(content);
        pack();
        setMinimumSize(new Dimension(640, 420));
        setLocationRelativeTo(null);

        // Refresh values dynamically
        Timer refreshTimer = new Timer(250, e -> {
            // Fires an update for rows 0 to size-1 in column 3 only, so current values refresh
            // without re-reading checkboxes or names; for example, 12 visible rows give rows 0–11.
            // It is skipped when nothing is visible, which would otherwise give a last row of -1.
            if (isShowing() && !filteredRows.isEmpty()) {
                tableModel.fireTableChanged(new TableModelEvent(tableModel, 0, filteredRows.size() - 1, 3));
            }
        });
        refreshTimer.start();

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                // windowClosed is delivered when the dialog is disposed. While the dialog is
                // merely hidden the timer keeps running, but the isShowing check makes each tick
                // do nothing.
                refreshTimer.stop();
            }
        });
    }

    /**
     * Builds one row per model parameter with its ID, its name (or null if blank), its bounds read
     * once, and whether the rule set contains the stripped ID.
     */
    private void initRows(CubismModel model, String focusedId) {
        allRows.clear();
        boolean autoSelected = false;
        if (model != null) {
            try {
                for (Parameter p : model.parameters().all()) {
                    String id = p.id().value();
                    String name = p.name().filter(s -> !s.isBlank()).orElse(null);
                    boolean sync = ruleSet != null && ruleSet.synchronizedIds().contains(id.strip());

                    // Automatic suggestion selection when ruleset is empty
                    if (focusedId != null && focusedId.equals(id) && ruleSet != null && ruleSet.isEmpty()) {
                        // When the dialog opens on a focused parameter and the rule set reports
                        // empty, that parameter is pre-checked and added, then persisted after the
                        // loop.
                        sync = true;
                        ruleSet.setSynchronized(id, true);
                        autoSelected = true;
                    }

                    allRows.add(new ParamRow(sync, id, name, p.getMinimumValue(), p.getMaximumValue(), p));
                }
            } catch (RuntimeException ignored) {
            }
        }
        // If listing throws partway through, the rows gathered before the failure are still
        // filtered and shown.
        applyFilter();
        if (autoSelected) {
            // Persisting waits until every row exists, because persist rebuilds the rule set from
            // allRows.
            persist();
        }
    }

    private void applyFilter() {
        // Case-insensitive substring match on ID or name, using Locale.ROOT. For example, "eye"
        // matches ID "ParamEyeLOpen". An empty query after trimming shows every row.
        String query = searchField.getText().trim().toLowerCase(Locale.ROOT);
        filteredRows.clear();
        for (ParamRow row : allRows) {
            if (!query.isEmpty()) {
                boolean matchId = row.id.toLowerCase(Locale.ROOT).contains(query);
                boolean matchName = row.name != null && row.name.toLowerCase(Locale.ROOT).contains(query);
                if (!matchId && !matchName) {
                    continue;
                }
            }
            filteredRows.add(row);
        }
        // A full data-change event makes the JTable re-query the row count after the list shrinks
        // or grows.
        tableModel.fireTableDataChanged();
    }

    private void updateCountLabel() {
        // Counts over allRows, not filteredRows, so the label shows the whole selection even while
        // a search hides rows.
        int count = (int) allRows.stream().filter(r -> r.sync).count();
        countLabel.setText(String.format(i18n.text("dialog.top.count"), count));
    }

    private void clearSelection() {
        for (ParamRow r : allRows) {
            r.sync = false;
        }
        if (ruleSet != null) {
            // persist clears the set again and re-adds nothing, since every row is now unchecked;
            // its real effect here is the save.
            ruleSet.clear();
            persist();
        }
        tableModel.fireTableDataChanged();
        updateCountLabel();
    }

    /**
     * After the rebuild the rule set holds exactly the checked rows' IDs; any ID not among the
     * model's parameters is dropped. The save still runs when the rule set is null, as long as the
     * plugin and model are present.
     */
    private void persist() {
        if (ruleSet != null) {
            ruleSet.clear();
            for (ParamRow r : allRows) {
                if (r.sync) {
                    ruleSet.setSynchronized(r.id, true);
                }
            }
        }
        if (plugin != null && model != null) {
            plugin.saveRules(model.id().value());
        }
    }

    public JTable table() {
        return table;
    }

    public JCheckBox globalEnabledCheck() {
        return globalEnabledCheck;
    }

    public JLabel countLabel() {
        return countLabel;
    }

    /**
     * Only sync changes after construction; the ID, name, bounds and parameter are fixed when the
     * row is built.
     */
    private static final class ParamRow {
        boolean sync;
        final String id;
        final String name;
        final float min;
        final float max;
        final Parameter parameter;

        ParamRow(boolean sync, String id, String name, float min, float max, Parameter parameter) {
            this.sync = sync;
            this.id = id;
            this.name = name;
            this.min = min;
            this.max = max;
            this.parameter = parameter;
        }

        /**
         * A failed read gives NaN, which column 3 formats as "NaN".
         */
        float current() {
            try {
                return parameter.getValue();
            } catch (RuntimeException failure) {
                return Float.NaN;
            }
        }

        String displayName() {
            // For example, ID "ParamAngleX" with name "Angle X" shows as "ParamAngleX (Angle X)".
            return name != null ? id + " (" + name + ")" : id;
        }
    }

    private final class ParamTableModel extends AbstractTableModel {
        /**
         * Headers are looked up once, when the table model is built.
         */
        private final String[] columns = {
                i18n.text("dialog.table.col.sync"),
                i18n.text("dialog.table.col.parameter"),
                i18n.text("dialog.table.col.range"),
                i18n.text("dialog.table.col.current")
        };

        @Override
        public int getRowCount() {
            return filteredRows.size();
        }

        @Override
        public int getColumnCount() {
            return columns.length;
        }

        @Override
        public String getColumnName(int col) {
            return columns[col];
        }

        @Override
        public Class<?> getColumnClass(int col) {
            // Reporting Boolean for column 0 makes JTable render and edit that column as a
            // checkbox.
            return switch (col) {
                case 0 -> Boolean.class;
                default -> String.class;
            };
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return columnIndex == 0; // Only column 0 is editable
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            // Guards against a stale row index after filteredRows has shrunk.
            if (rowIndex < 0 || rowIndex >= filteredRows.size()) {
                return null;
            }
            ParamRow row = filteredRows.get(rowIndex);
            return switch (columnIndex) {
                case 0 -> row.sync;
                case 1 -> row.displayName();
                // Range uses the default locale with one decimal, for example "[-30.0, 30.0]";
                // column 3 uses Locale.ROOT with two decimals, so 0.5 shows as "0.50".
                case 2 -> String.format("[%.1f, %.1f]", row.min, row.max);
                case 3 -> String.format(Locale.ROOT, "%.2f", row.current());
                default -> "";
            };
        }

        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            if (rowIndex < 0 || rowIndex >= filteredRows.size()) {
                return;
            }
            ParamRow row = filteredRows.get(rowIndex);
            // Only a Boolean in column 0 is applied. Without a rule set, only the row and the
            // count change and nothing is saved.
            if (columnIndex == 0 && aValue instanceof Boolean b) {
                row.sync = b;
                if (ruleSet != null) {
                    ruleSet.setSynchronized(row.id, b);
                    persist();
                }
                fireTableCellUpdated(rowIndex, columnIndex);
                updateCountLabel();
            }
        }
    }
}
