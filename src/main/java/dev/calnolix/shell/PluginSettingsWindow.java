/*
 * Builds a modal-style settings window in which a list of plugins on the left switches a card
 * panel on the right that shows each plugin's settings controls. The window is built by
 * createDialog whenever show is called, and any earlier window is disposed. renderPluginTabs lays
 * out one plugin's tabs and hands each control to the supplied ControlRenderer. Every renderer
 * returns a save action, and all of them, across all plugins, are gathered into one shared list.
 * OK and Apply run that list. The grid helpers place rows in the GridBag forms.
 */
package dev.calnolix.shell;

import dev.calnolix.internal.core.CorePluginManagement;
import dev.calnolix.sdk.i18n.PluginLocalization;
import dev.calnolix.sdk.ui.settings.SettingsControl;
import dev.calnolix.sdk.ui.settings.SettingsSnapshot;
import dev.calnolix.ui.settings.SettingsContributionStore;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BooleanSupplier;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;

/**
 * The plugin settings page. Shows the plugins that contribute settings in a list on the left
 * and the selected plugin's settings on the right, with a {@link JTabbedPane} when a plugin
 * has more than one settings tab. All controls are rendered through {@link ControlRenderer}.
 */
final class PluginSettingsWindow {
    /** Renders a settings control into a form row and returns its save action. */
    @FunctionalInterface
    interface ControlRenderer {
        /**
         * Places the control at the given GridBag row of form and returns the action that persists
         * it; the shown code calls it on OK and Apply and ignores its boolean result.
         */
        BooleanSupplier render(JDialog parent, JPanel form, int row, SettingsControl control);
    }

    private final PluginLocalization i18n;
    /**
     * Not null-checked; when null, createDialog treats it as having no contributing plugins, so
     * snapshotForPlugin is never reached on it.
     */
    private final SettingsContributionStore settingsStore;
    private final CorePluginManagement plugins;
    private final ControlRenderer controlRenderer;
    /**
     * The currently built window, or null after close or before the first show.
     */
    private JDialog dialog;

    PluginSettingsWindow(PluginLocalization i18n,
                         SettingsContributionStore settingsStore,
                         CorePluginManagement plugins,
                         ControlRenderer controlRenderer) {
        this.i18n = Objects.requireNonNull(i18n, "i18n");
        this.settingsStore = settingsStore;
        this.plugins = Objects.requireNonNull(plugins, "plugins");
        this.controlRenderer = Objects.requireNonNull(controlRenderer, "controlRenderer");
    }

    /**
     * Open the plugin settings page, replacing any instance that is already open.
     *
     * @param initialPluginId pre-select a specific plugin in the list; empty = first entry
     */
    void show(Optional<String> initialPluginId) {
        CoreDialogs.onEdt(() -> {
            // Disposes the earlier window so that at most one instance exists; its controls and
            // save actions are discarded with it.
            if (dialog != null) dialog.dispose();
            dialog = createDialog(initialPluginId);
            CoreDialogs.show(dialog);
        });
    }

    /** Close the window if it is open. */
    void close() {
        CoreDialogs.onEdt(() -> {
            if (dialog != null) {
                dialog.dispose();
                // Clearing the reference means a later show or close will not dispose this window
                // again.
                dialog = null;
            }
        });
    }

    private JDialog createDialog(Optional<String> initialPluginId) {
        JDialog win = CoreDialogs.create(i18n.text("plugin-settings.title"), 1000, 600);
        // No window could be created, so nothing is built and null is returned to the caller.
        if (win == null) return null;
        win.setLayout(new BorderLayout(8, 8));

        // -- Collect plugins that contribute settings -----------------------------------
        List<String> contributingIds = settingsStore != null
                ? settingsStore.contributingPluginIds()
                : List.of();
        if (contributingIds.isEmpty()) {
            JPanel emptyPanel = new JPanel(new BorderLayout());
            JLabel emptyLabel = new JLabel(i18n.text("plugin-settings.no-plugins"),
                    SwingConstants.CENTER);
            emptyPanel.add(emptyLabel, BorderLayout.CENTER);
            JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            JButton closeButton = new JButton(i18n.text("common.close"));
            // Only hides the window, and the dialog field keeps it; the next show or close
            // disposes it.
            closeButton.addActionListener(e -> win.setVisible(false));
            buttonPanel.add(closeButton);
            win.add(emptyPanel, BorderLayout.CENTER);
            win.add(buttonPanel, BorderLayout.SOUTH);
            return win;
        }

        // Build a name map for friendly labels
        Map<String, String> namesById = new HashMap<>();
        // Plugin names only improve the labels, so a failure while listing plugins is swallowed.
        // Any names already collected are kept, and the remaining entries fall back to their raw
        // id.
        try {
            for (CorePluginManagement.PluginInfo info : plugins.plugins()) {
                // If two infos share an id, the later name wins.
                namesById.put(info.id(), info.name());
            }
        } catch (RuntimeException ignored) {}

        // -- Left: plugin list ------------------------------------------------------------
        DefaultListModel<PluginEntry> listModel = new DefaultListModel<>();
        for (String id : contributingIds) {
            // The list keeps the order of contributingIds; a plugin with no known name shows its
            // id instead.
            String displayName = namesById.getOrDefault(id, id);
            listModel.addElement(new PluginEntry(id, displayName));
        }

        JList<PluginEntry> pluginList = new JList<>(listModel);
        pluginList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        pluginList.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value,
                                                          int index, boolean isSelected,
                                                          boolean cellHasFocus) {
                // The super call sets colours and focus state, and its text is then replaced by
                // the display name, with the id as tooltip.
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if (value instanceof PluginEntry entry) {
                    setText(entry.name);
                    setToolTipText(entry.id);
                }
                setBorder(BorderFactory.createEmptyBorder(6, 8, 6, 8));
                return this;
            }
        });

        // -- Right: CardLayout panels for each plugin ---------------------------------------
        CardLayout cardLayout = new CardLayout();
        JPanel cards = new JPanel(cardLayout);

        // Shared by all plugins and filled while their cards are rendered, so one OK or Apply
        // saves every plugin's settings, not just the visible one.
        List<BooleanSupplier> allSaves = new ArrayList<>();

        for (String id : contributingIds) {
            List<SettingsSnapshot.Tab> tabs = settingsStore.snapshotForPlugin(id);
            JPanel pluginPanel = renderPluginTabs(win, tabs, allSaves);
            // Each card is keyed by plugin id, the same key the selection listener uses to show
            // it.
            cards.add(pluginPanel, id);
        }

        // Selection -> show card
        pluginList.addListSelectionListener(e -> {
            // Acts only on the final selection event and not on intermediate ones during a drag.
            if (!e.getValueIsAdjusting()) {
                PluginEntry selected = pluginList.getSelectedValue();
                if (selected != null) {
                    cardLayout.show(cards, selected.id);
                }
            }
        });

        // Pre-select requested plugin
        int initialIndex = 0;
        // For example, with the list [a, b, c] and the id "c", index 2 is chosen; an unknown id or
        // an empty Optional leaves index 0.
        if (initialPluginId.isPresent()) {
            for (int i = 0; i < listModel.size(); i++) {
                if (listModel.get(i).id.equals(initialPluginId.get())) {
                    initialIndex = i;
                    break;
                }
            }
        }
        // Runs after the listener is attached, so this programmatic selection fires it and brings
        // the matching card to the front.
        pluginList.setSelectedIndex(initialIndex);

        // -- Layout: SplitPane ---------------------------------------------------------------
        JScrollPane listScroll = new JScrollPane(pluginList);
        listScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        listScroll.setPreferredSize(new Dimension(240, 400));
        listScroll.setMinimumSize(new Dimension(180, 200));

        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, listScroll, cards);
        // Matches the list's preferred width of 240; the 180 minimum bounds how far the divider
        // can squeeze the list.
        splitPane.setDividerLocation(240);
        splitPane.setBorder(BorderFactory.createEmptyBorder(8, 8, 0, 8));

        // -- Bottom buttons ------------------------------------------------------------------
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton okButton = new JButton(i18n.text("common.ok"));
        JButton cancelButton = new JButton(i18n.text("common.cancel"));
        JButton applyButton = new JButton(i18n.text("common.apply"));

        Runnable saveAction = () -> {
            // Every save action runs in order and its result is ignored. A false result does not
            // stop the others, but an exception ends the loop early.
            for (BooleanSupplier save : allSaves) save.getAsBoolean();
        };

        okButton.addActionListener(e -> {
            saveAction.run();
            win.setVisible(false);
        });
        // Skips the save actions entirely; the controls' edits are lost when the next show
        // rebuilds the window.
        cancelButton.addActionListener(e -> win.setVisible(false));
        applyButton.addActionListener(e -> saveAction.run());

        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);
        buttonPanel.add(applyButton);

        win.add(splitPane, BorderLayout.CENTER);
        win.add(buttonPanel, BorderLayout.SOUTH);

        return win;
    }

    /** Render one plugin's settings into a JPanel, using JTabbedPane when there are multiple pages. */
    private JPanel renderPluginTabs(JDialog owner, List<SettingsSnapshot.Tab> tabs,
                                    List<BooleanSupplier> saves) {
        // A plugin with no tabs gets a centred placeholder that reuses the no-plugins text.
        if (tabs.isEmpty()) {
            JPanel empty = new JPanel(new BorderLayout());
            empty.add(new JLabel(i18n.text("plugin-settings.no-plugins"), SwingConstants.CENTER));
            return empty;
        }

        // Single tab → flat form (no tab bar noise)
        if (tabs.size() == 1) {
            // With a single tab its title is never shown, because the form is placed directly in
            // the card.
            SettingsSnapshot.Tab tab = tabs.get(0);
            JPanel form = form();
            int row = 0;
            for (SettingsSnapshot.Entry entry : tab.contributions()) {
                // Rows start at 0 in each form. For example, tabs holding 3 and 2 controls yield
                // rows 0 to 2 and 0 to 1, and five actions are appended to saves in that order.
                saves.add(controlRenderer.render(owner, form, row++, entry.contribution().control()));
            }
            JScrollPane scroll = new SettingsPageScrollPane(form);
            scroll.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
            JPanel container = new JPanel(new BorderLayout());
            container.add(scroll, BorderLayout.CENTER);
            return container;
        }

        // Multiple tabs → JTabbedPane, one tab per page
        JTabbedPane tabbedPane = new JTabbedPane();
        // Keeps all tab headers on one scrollable line instead of wrapping them into several rows.
        tabbedPane.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
        for (SettingsSnapshot.Tab tab : tabs) {
            JPanel form = form();
            int row = 0;
            for (SettingsSnapshot.Entry entry : tab.contributions()) {
                saves.add(controlRenderer.render(owner, form, row++, entry.contribution().control()));
            }
            JScrollPane scroll = new SettingsPageScrollPane(form);
            scroll.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
            tabbedPane.addTab(tab.title(), scroll);
        }
        JPanel container = new JPanel(new BorderLayout());
        container.add(tabbedPane, BorderLayout.CENTER);
        return container;
    }

    /** Empty GridBag form panel for one settings page. */
    private static JPanel form() {
        JPanel panel = new JPanel(new GridBagLayout());
        // The empty border pads each page from the scroll pane edge.
        panel.setBorder(BorderFactory.createEmptyBorder(8, 12, 8, 12));
        return panel;
    }

    /** Full-width row spanning both columns. */
    private static void grid(JPanel panel, int row, javax.swing.JComponent component) {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = row;
        // Spans columns 0 and 1; with no fill set, the component keeps its preferred width and
        // sits left-aligned.
        gbc.gridwidth = 2;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(4, 4, 4, 4);
        panel.add(component, gbc);
    }

    /** Two-column row: label on the left, component filling the right. */
    static void grid(JPanel panel, int row, JLabel label, javax.swing.JComponent component) {
        GridBagConstraints labelGbc = new GridBagConstraints();
        labelGbc.gridx = 0;
        labelGbc.gridy = row;
        labelGbc.anchor = GridBagConstraints.WEST;
        // The 8-pixel right inset, together with the component's 0 left inset, sets the gap
        // between label and input.
        labelGbc.insets = new Insets(4, 4, 4, 8);
        panel.add(label, labelGbc);

        GridBagConstraints compGbc = new GridBagConstraints();
        compGbc.gridx = 1;
        compGbc.gridy = row;
        compGbc.anchor = GridBagConstraints.WEST;
        compGbc.fill = GridBagConstraints.HORIZONTAL;
        // The only column with a positive weight, so all extra width goes to the input column.
        compGbc.weightx = 1.0;
        compGbc.insets = new Insets(4, 0, 4, 4);
        panel.add(component, compGbc);
    }

    /** Simple value holder for the plugin list cell renderer. */
    private record PluginEntry(String id, String name) {}
}
