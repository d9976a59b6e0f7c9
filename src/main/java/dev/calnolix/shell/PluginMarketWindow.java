/*
 * Runs a Swing dialog for browsing a plugin market catalog, filtering it, inspecting one plugin
 * and starting install, update, uninstall or enable/disable operations through the market service.
 * The dialog is built once on first show and reused until close. refreshCatalog loads a snapshot
 * asynchronously, and applySnapshot pushes it into the table model and filter combos and restores
 * the selection. Row selection drives updateDetailPane, whose buttons call runOperation. Async
 * callbacks are routed through CoreDialogs.onEdt and compare captured generation counters before
 * touching widgets, and activeOperations allows only one operation at a time.
 */
package dev.calnolix.shell;

import dev.calnolix.internal.core.CorePluginManagement;
import dev.calnolix.internal.core.CorePluginManagement.OperationResult;
import dev.calnolix.internal.core.CorePluginManagement.PluginInfo;
import dev.calnolix.pluginmanagement.PluginCatalog;
import dev.calnolix.pluginmanagement.PluginCatalog.CatalogPlugin;
import dev.calnolix.pluginmanagement.PluginCatalog.CatalogRelease;
import dev.calnolix.pluginmanagement.PluginCatalogClient.DownloadControl;
import dev.calnolix.pluginmanagement.PluginMarketService;
import dev.calnolix.pluginmanagement.PluginMarketService.CatalogPluginLocalized;
import dev.calnolix.pluginmanagement.PluginMarketService.MarketSnapshot;
import dev.calnolix.pluginmanagement.PluginMarketService.PluginMarketStatus;
import dev.calnolix.pluginmanagement.PluginMarketService.StatusType;
import dev.calnolix.sdk.i18n.PluginLocalization;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableRowSorter;

import static dev.calnolix.pluginmanagement.PluginMarketService.localizePlugin;

final class PluginMarketWindow {
	/**
	 * The plugin slug is appended to this prefix for the "open in browser" button, the truncation
	 * notice, the permission view and the fallback readme link.
	 */
	private static final String MARKET_BASE_URL = "https://market.example/plugins/";

	private final PluginLocalization i18n;
	private final PluginMarketService marketService;
	private final Locale currentLocale;

	/**
	 * Null until the first show, and reset to null by close so that the next show builds a fresh
	 * dialog.
	 */
	private JDialog dialog;
	private MarketTableModel tableModel;
	private JTable table;
	private TableRowSorter<MarketTableModel> sorter;

	private enum QuickStatusFilter { ALL, INSTALLED, NOT_INSTALLED }
	private QuickStatusFilter quickFilter = QuickStatusFilter.ALL;
	private JLabel pluginStatsLabel;

	private JTextField searchField;
	private JComboBox<String> categoryCombo;
	private JComboBox<String> tagCombo;
	private JComboBox<String> authorCombo;
	private JComboBox<StatusTypeFilter> statusCombo;
	private JLabel statusLabel;
	private JPanel detailContainer;
	private JEditorPane readmePane;
	private CatalogPlugin selectedPlugin;
	private MarketSnapshot snapshot;
	/**
	 * Bumped by every refreshCatalog, every runOperation and close. A snapshot or operation
	 * callback whose captured value no longer matches is stale and drops its result.
	 */
	private long refreshGeneration;
	/**
	 * Bumped on each detail pane rebuild and on close, so a readme that arrives after the user has
	 * moved to another plugin is discarded.
	 */
	private long detailGeneration;
	/**
	 * Bumped only by close. Operation completions and download progress updates captured under an
	 * older value do nothing further once the window is gone.
	 */
	private long windowGeneration;
	/**
	 * Readme future for the plugin currently in the detail pane. It is cancelled whenever the pane
	 * is rebuilt or the window closes.
	 */
	private CompletableFuture<?> pendingReadme;
	/**
	 * Set only by the install/update button and cleared when its operation finishes. The cancel
	 * button acts on it, and progress updates check that it still points at their own control.
	 */
	private DownloadControl currentDownload;
	private JButton cancelDownload;
	/**
	 * Ids of plugins with an operation in flight. runOperation refuses to start while it is
	 * non-empty, so at most one operation runs at a time.
	 */
	private final Set<String> activeOperations = new HashSet<>();

	/**
	 * The plugins argument is only null-checked and is not kept. A null locale falls back to the
	 * JVM default for localization, lowercasing and search.
	 */
	PluginMarketWindow(PluginLocalization i18n, PluginMarketService marketService,
	                   CorePluginManagement plugins, Locale currentLocale) {
		this.i18n = Objects.requireNonNull(i18n, "i18n");
		this.marketService = Objects.requireNonNull(marketService, "marketService");
		Objects.requireNonNull(plugins, "plugins");
		this.currentLocale = currentLocale != null ? currentLocale : Locale.getDefault();
	}

	/**
	 * A second show reuses the existing dialog, brings it to the front and reloads the snapshot
	 * without forcing the network.
	 */
	void show() {
		CoreDialogs.onEdt(() -> {
			if (dialog != null) {
				dialog.setVisible(true);
				dialog.toFront();
				refreshCatalog(false);
				return;
			}
			dialog = createDialog();
			CoreDialogs.show(dialog);
			refreshCatalog(false);
		});
	}

	/**
	 * Bumping all three counters first makes every callback still in flight ignore its result. The
	 * readme load and any download are then cancelled before the dialog is disposed.
	 */
	void close() {
		CoreDialogs.onEdt(() -> {
			refreshGeneration++;
			detailGeneration++;
			windowGeneration++;
			if (pendingReadme != null) pendingReadme.cancel(false);
			if (currentDownload != null) currentDownload.cancel();
			if (dialog != null) {
				dialog.dispose();
				dialog = null;
			}
		});
	}

	/**
	 * Builds every widget and wires the listeners: filter controls call applyFilters, row
	 * selection calls updateDetailPane, and the refresh and cancel buttons act on the catalog and
	 * the current download. Returns null if CoreDialogs.create does.
	 */
	private JDialog createDialog() {
		JDialog win = CoreDialogs.create(i18n.text("market.title"), 1050, 680);
		if (win == null) return null;
		win.setLayout(new BorderLayout(0, 0));

		tableModel = new MarketTableModel();
		pluginStatsLabel = new JLabel(" ");
		pluginStatsLabel.setBorder(BorderFactory.createEmptyBorder(4, 8, 6, 8));
		// The stats label listens both to model changes and, further down, to sorter changes, so
		// it updates when data arrives and when filters hide rows.
		tableModel.addTableModelListener(e -> updateStatsLabel());

		JPanel quickFilterPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
		JToggleButton allBtn = new JToggleButton(i18n.text("market.filter.quick.all"), true);
		JToggleButton installedBtn = new JToggleButton(i18n.text("market.filter.quick.installed"), false);
		JToggleButton notInstalledBtn = new JToggleButton(i18n.text("market.filter.quick.not-installed"), false);
		ButtonGroup quickGroup = new ButtonGroup();
		quickGroup.add(allBtn);
		quickGroup.add(installedBtn);
		quickGroup.add(notInstalledBtn);
		// The ButtonGroup keeps exactly one quick filter selected. Each button stores its choice
		// in quickFilter and rebuilds the row filter.
		allBtn.addActionListener(e -> { quickFilter = QuickStatusFilter.ALL; applyFilters(); });
		installedBtn.addActionListener(e -> { quickFilter = QuickStatusFilter.INSTALLED; applyFilters(); });
		notInstalledBtn.addActionListener(e -> { quickFilter = QuickStatusFilter.NOT_INSTALLED; applyFilters(); });
		quickFilterPanel.add(allBtn);
		quickFilterPanel.add(installedBtn);
		quickFilterPanel.add(notInstalledBtn);

		table = new JTable(tableModel);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setRowHeight(28);
		table.getTableHeader().setReorderingAllowed(false);

		sorter = new TableRowSorter<>(tableModel);
		sorter.addRowSorterListener(e -> updateStatsLabel());
		table.setRowSorter(sorter);

		// Default column widths
		table.getColumnModel().getColumn(0).setPreferredWidth(180);
		// The indexes follow the column order of MarketTableModel: name, version, category,
		// author, official/third-party and state.
		table.getColumnModel().getColumn(1).setPreferredWidth(70);
		table.getColumnModel().getColumn(2).setPreferredWidth(100);
		table.getColumnModel().getColumn(3).setPreferredWidth(120);
		table.getColumnModel().getColumn(4).setPreferredWidth(80);
		table.getColumnModel().getColumn(5).setPreferredWidth(130);

		// Adjusting events are skipped so a drag selects once. The view row is converted to a
		// model row because the sorter filters and reorders rows. An empty selection clears the
		// detail pane.
		table.getSelectionModel().addListSelectionListener(e -> {
			if (!e.getValueIsAdjusting()) {
				int viewRow = table.getSelectedRow();
				if (viewRow >= 0) {
					int modelRow = table.convertRowIndexToModel(viewRow);
					selectedPlugin = tableModel.getPlugin(modelRow);
					updateDetailPane(selectedPlugin);
				} else {
					selectedPlugin = null;
					updateDetailPane(null);
				}
			}
		});

		JPanel topFilter = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 8));
		topFilter.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));

		searchField = new JTextField(15);
		// Every insert or removal rebuilds the row filter, so the search applies while the user
		// types.
		searchField.getDocument().addDocumentListener(new DocumentListener() {
			@Override public void insertUpdate(DocumentEvent e) { applyFilters(); }
			@Override public void removeUpdate(DocumentEvent e) { applyFilters(); }
			@Override public void changedUpdate(DocumentEvent e) { applyFilters(); }
		});

		// Each combo starts with only the "all" entry. populateFilterDropdowns replaces its model
		// with real values on every snapshot.
		categoryCombo = new JComboBox<>(new String[]{i18n.text("market.state.all")});
		categoryCombo.addActionListener(e -> applyFilters());

		tagCombo = new JComboBox<>(new String[]{i18n.text("market.state.all")});
		tagCombo.addActionListener(e -> applyFilters());

		authorCombo = new JComboBox<>(new String[]{i18n.text("market.state.all")});
		authorCombo.addActionListener(e -> applyFilters());

		// The entry with a null type means "no status restriction". The row filter checks for this
		// before comparing types.
		statusCombo = new JComboBox<>(new StatusTypeFilter[]{
				new StatusTypeFilter(null, i18n.text("market.state.all")),
				new StatusTypeFilter(StatusType.INSTALLED, i18n.text("market.state.installed")),
				new StatusTypeFilter(StatusType.UPDATE_AVAILABLE, i18n.text("market.state.update-available")),
				new StatusTypeFilter(StatusType.NOT_INSTALLED, i18n.text("market.state.not-installed")),
				new StatusTypeFilter(StatusType.INCOMPATIBLE, i18n.text("market.state.incompatible"))
		});
		statusCombo.addActionListener(e -> applyFilters());

		JButton refreshBtn = new JButton(i18n.text("common.refresh"));
		// The manual refresh passes true, while show passes false.
		refreshBtn.addActionListener(e -> refreshCatalog(true));

		topFilter.add(new JLabel(i18n.text("market.search")));
		topFilter.add(searchField);
		topFilter.add(new JLabel(i18n.text("market.filter.category")));
		topFilter.add(categoryCombo);
		topFilter.add(new JLabel(i18n.text("market.filter.tag")));
		topFilter.add(tagCombo);
		topFilter.add(new JLabel(i18n.text("market.filter.author")));
		topFilter.add(authorCombo);
		topFilter.add(new JLabel(i18n.text("market.filter.state")));
		topFilter.add(statusCombo);
		topFilter.add(refreshBtn);

		JScrollPane tableScroll = new JScrollPane(table);
		tableScroll.setPreferredSize(new Dimension(580, 480));

		detailContainer = new JPanel(new BorderLayout());
		detailContainer.setPreferredSize(new Dimension(420, 480));
		detailContainer.setBorder(BorderFactory.createEmptyBorder(8, 12, 8, 12));
		// A single pane is shared by every detail rebuild. It is moved into a new scroll pane each
		// time updateDetailPane runs.
		readmePane = new JEditorPane("text/html", "");
		readmePane.setEditable(false);
		readmePane.setCaretPosition(0);
		JPanel catalogHeader = new JPanel(new BorderLayout(8, 0));
		catalogHeader.add(pluginStatsLabel, BorderLayout.WEST);
		catalogHeader.add(quickFilterPanel, BorderLayout.EAST);

		JPanel catalogPanel = new JPanel(new BorderLayout());
		catalogPanel.add(catalogHeader, BorderLayout.NORTH);
		catalogPanel.add(tableScroll, BorderLayout.CENTER);

		JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, catalogPanel, detailContainer);
		splitPane.setDividerLocation(580);

		JPanel bottomBar = new JPanel(new BorderLayout(8, 0));
		bottomBar.setBorder(BorderFactory.createEmptyBorder(6, 12, 6, 12));
		statusLabel = new JLabel(" ");
		cancelDownload = new JButton(i18n.text("common.cancel"));
		cancelDownload.setEnabled(false);
		// The boolean returned by cancel() picks the message: true shows the "cancelling" text and
		// false shows the "applying" text. The button is disabled either way.
		cancelDownload.addActionListener(e -> {
			if (currentDownload == null) return;
			boolean cancelled = currentDownload.cancel();
			cancelDownload.setEnabled(false);
			statusLabel.setText(i18n.text(cancelled ? "market.status.cancelling" : "market.status.applying"));
		});
		JPanel bottomActions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
		bottomActions.add(cancelDownload);
		bottomBar.add(statusLabel, BorderLayout.WEST);
		bottomBar.add(bottomActions, BorderLayout.EAST);

		win.add(topFilter, BorderLayout.NORTH);
		win.add(splitPane, BorderLayout.CENTER);
		win.add(bottomBar, BorderLayout.SOUTH);
		return win;
	}

	/**
	 * Only the newest call may apply its result, because each call takes a fresh generation and
	 * both callbacks compare it with the field. The exceptionally stage also catches a failure
	 * thrown inside the thenAccept stage.
	 */
	private void refreshCatalog(boolean forceNetwork) {
		long generation = ++refreshGeneration;
		statusLabel.setText(i18n.text("market.status.loading"));
		marketService.loadSnapshot(forceNetwork)
				.thenAccept(value -> CoreDialogs.onEdt(() -> {
					if (generation == refreshGeneration) applySnapshot(value, " ");
				}))
				.exceptionally(err -> {
					CoreDialogs.onEdt(() -> {
						if (generation != refreshGeneration) return;
						statusLabel.setText(i18n.text("market.status.error") + ": " + err.getMessage());
					});
					return null;
				});
	}

	/**
	 * The selected id is saved before the model is replaced, because replacing the data resets the
	 * table's selection. The feedback text overwrites the status label.
	 */
	private void applySnapshot(MarketSnapshot value, String feedback) {
		String selection = selectedPlugin == null ? null : selectedPlugin.id();
		snapshot = value;
		tableModel.setSnapshot(value);
		populateFilterDropdowns(value.catalog());
		applyFilters();
		statusLabel.setText(feedback);

		// The search runs over view rows, so the old selection is restored only if it still passes
		// the current filters. Otherwise the first visible row is selected, and with no rows the
		// detail pane is cleared. A selection made here fires the selection listener, which
		// rebuilds the detail pane.
		for (int row = 0; row < table.getRowCount(); row++) {
			if (Objects.equals(selection, tableModel.getPlugin(table.convertRowIndexToModel(row)).id())) {
				table.setRowSelectionInterval(row, row);
				return;
			}
		}
		if (table.getRowCount() > 0) {
			table.setRowSelectionInterval(0, 0);
		} else {
			selectedPlugin = null;
			updateDetailPane(null);
		}
	}

	/**
	 * Starts one operation and routes its outcome back to the window. Bumping refreshGeneration
	 * discards any catalog load already in flight, and a refresh started later turns this
	 * completion into a plain detail re-render. The immediate updateDetailPane redraws the buttons
	 * disabled because activeOperations is now non-empty.
	 */
	private void runOperation(CatalogPlugin plugin,
	                          Supplier<CompletionStage<OperationResult>> action) {
		if (!activeOperations.isEmpty()) return;
		activeOperations.add(plugin.id());
		long generation = ++refreshGeneration;
		long window = windowGeneration;
		updateDetailPane(selectedPlugin);
		try {
			// The busy state is cleared before any generation check, so a closed window or a newer
			// refresh can never leave the window stuck refusing new operations.
			action.get().whenComplete((result, failure) -> CoreDialogs.onEdt(() -> {
				activeOperations.remove(plugin.id());
				currentDownload = null;
				if (cancelDownload != null) cancelDownload.setEnabled(false);
				// The window was closed while the operation ran, so nothing else is touched.
				if (window != windowGeneration) return;
				// A newer refresh took over. Only the detail pane is redrawn, and only if it still
				// shows this plugin, so its buttons come back enabled.
				if (generation != refreshGeneration) {
					if (selectedPlugin != null && selectedPlugin.id().equals(plugin.id())) {
						updateDetailPane(selectedPlugin);
					}
					return;
				}
				if (failure != null) {
					statusLabel.setText(i18n.format("market.status.install-failed", failure.getMessage()));
					updateDetailPane(selectedPlugin);
					return;
				}
				handleOperationResult(result);
				updateDetailPane(selectedPlugin);
				// After an accepted operation the statuses are recomputed from the catalog already
				// held, through marketService.snapshot, and not by a full reload.
				if (result.accepted() && snapshot != null) {
					// Captured because applySnapshot overwrites the status label with its feedback
					// argument. The result message stays visible after the table refresh.
					String feedback = statusLabel.getText();
					marketService.snapshot(snapshot.catalog())
							.whenComplete((value, refreshFailure) -> CoreDialogs.onEdt(() -> {
								// Checked again because the user may have started another refresh
								// or operation while statuses were being recomputed.
								if (generation != refreshGeneration) return;
								if (refreshFailure == null) applySnapshot(value, feedback);
								else statusLabel.setText(feedback + " — " + refreshFailure.getMessage());
							}));
				}
			}));
		} catch (RuntimeException failure) {
			// action.get() threw before returning a stage. The same busy state that the completion
			// handler would clear is undone here.
			activeOperations.remove(plugin.id());
			currentDownload = null;
			if (cancelDownload != null) cancelDownload.setEnabled(false);
			statusLabel.setText(i18n.format("market.status.install-failed", failure.getMessage()));
			updateDetailPane(selectedPlugin);
		}
	}

	/**
	 * Collects the distinct authors of all plugins, plus the categories and tags from every
	 * release of each plugin, not only the target release.
	 */
	private void populateFilterDropdowns(PluginCatalog catalog) {
		Set<String> categories = new HashSet<>();
		Set<String> tags = new HashSet<>();
		Set<String> authors = new HashSet<>();

		for (CatalogPlugin p : catalog.plugins()) {
			authors.add(p.author());
			for (CatalogRelease r : p.releases()) {
				categories.add(r.category());
				tags.addAll(r.tags());
			}
		}

		String allText = i18n.text("market.state.all");

		updateCombo(categoryCombo, categories, allText);
		updateCombo(tagCombo, tags, allText);
		updateCombo(authorCombo, authors, allText);
	}

	/**
	 * Rebuilds the combo as the "all" entry followed by the items in case-insensitive order. For
	 * example {"b", "A", "c"} becomes ["All", "A", "b", "c"]. The previous choice is kept if it
	 * still exists and otherwise falls back to index 0.
	 */
	private static void updateCombo(JComboBox<String> combo, Set<String> items, String allText) {
		String selected = (String) combo.getSelectedItem();
		List<String> sorted = new ArrayList<>(items);
		sorted.sort(String.CASE_INSENSITIVE_ORDER);
		sorted.add(0, allText);
		combo.setModel(new DefaultComboBoxModel<>(sorted.toArray(String[]::new)));
		if (selected != null && sorted.contains(selected)) {
			combo.setSelectedItem(selected);
		} else {
			combo.setSelectedIndex(0);
		}
	}

	/**
	 * Does nothing until the sorter exists. Each call reads the current control values once and
	 * installs a new filter that captures them. A row must pass every criterion, checked in order:
	 * quick filter, status, author, category, tag, then text search. The "all" entries are
	 * recognised by comparing their localized label text.
	 */
	private void applyFilters() {
		if (sorter == null) return;

		String search = searchField.getText().trim().toLowerCase(currentLocale);
		String selCategory = (String) categoryCombo.getSelectedItem();
		String selTag = (String) tagCombo.getSelectedItem();
		String selAuthor = (String) authorCombo.getSelectedItem();
		StatusTypeFilter selStatus = (StatusTypeFilter) statusCombo.getSelectedItem();
		String allText = i18n.text("market.state.all");

		sorter.setRowFilter(new RowFilter<>() {
			@Override
			public boolean include(Entry<? extends MarketTableModel, ? extends Integer> entry) {
				CatalogPlugin plugin = tableModel.getPlugin(entry.getIdentifier());
				PluginMarketStatus status = tableModel.getStatus(entry.getIdentifier());

				// A row counts as installed if it has an installed version even when its type is
				// INCOMPATIBLE. The quick "installed" filter therefore keeps incompatible plugins
				// that are on disk, while the status combo matches the exact type.
				boolean isInstalled = status.installedVersion().isPresent()
						|| status.type() == StatusType.INSTALLED
						|| status.type() == StatusType.UPDATE_AVAILABLE;
				if (quickFilter == QuickStatusFilter.INSTALLED) {
					if (!isInstalled) return false;
				} else if (quickFilter == QuickStatusFilter.NOT_INSTALLED) {
					if (isInstalled) return false;
				}

				if (selStatus != null && selStatus.type != null) {
					if (status.type() != selStatus.type) return false;
				}

				if (selAuthor != null && !allText.equals(selAuthor)) {
					if (!plugin.author().equals(selAuthor)) return false;
				}

				// A plugin matches a category or a tag if any of its releases has it, which is the
				// same source populateFilterDropdowns uses.
				if (selCategory != null && !allText.equals(selCategory)) {
					boolean catMatches = plugin.releases().stream()
							.anyMatch(r -> r.category().equals(selCategory));
					if (!catMatches) return false;
				}

				if (selTag != null && !allText.equals(selTag)) {
					boolean tagMatches = plugin.releases().stream()
							.anyMatch(r -> r.tags().contains(selTag));
					if (!tagMatches) return false;
				}

				// The query and the text it is matched against are both lowercased with the window
				// locale. For example, typing " Git " becomes "git" and matches a slug such as
				// "git-tools". Tags come only from the first release, so every plugin needs at
				// least one release.
				if (!search.isEmpty()) {
					CatalogPluginLocalized loc = localizePlugin(plugin, currentLocale);
					String haystack = (plugin.id() + " "
							+ plugin.slug() + " "
							+ loc.name() + " "
							+ loc.summary() + " "
							+ plugin.author() + " "
							+ String.join(" ", plugin.releases().get(0).tags()))
							.toLowerCase(currentLocale);
					if (!haystack.contains(search)) return false;
				}

				return true;
			}
		});
		updateStatsLabel();
	}

	/**
	 * The total comes from the model and the visible count from the sorted view. Installed plugins
	 * are counted from the snapshot without the core plugin. For example, 40 plugins with 12 shown
	 * and 5 installed use the filtered form with 40, 5 and 12. An empty model blanks the label.
	 */
	private void updateStatsLabel() {
		if (pluginStatsLabel == null || tableModel == null) return;
		int marketTotal = tableModel.getRowCount();
		int visibleCount = table != null ? table.getRowCount() : marketTotal;
		int localInstalled = snapshot == null ? 0
				: (int) snapshot.installed().stream()
						.filter(p -> !"calnolix.core".equals(p.id()))
						.count();
		if (marketTotal == 0) {
			pluginStatsLabel.setText(" ");
		} else if (visibleCount == marketTotal) {
			pluginStatsLabel.setText(i18n.format(
					"market.stats", marketTotal, localInstalled));
		} else {
			pluginStatsLabel.setText(i18n.format(
					"market.stats.filtered", marketTotal, localInstalled, visibleCount));
		}
	}

	/**
	 * Rebuilds the whole detail panel for one plugin. It requires a loaded snapshot whose statuses
	 * contain the plugin id. Each call takes a new detailGeneration and cancels the previous
	 * readme load, so only the latest plugin's readme can be shown.
	 */
	private void updateDetailPane(CatalogPlugin plugin) {
		long generation = ++detailGeneration;
		if (pendingReadme != null) pendingReadme.cancel(false);
		detailContainer.removeAll();
		if (plugin == null) {
			detailContainer.revalidate();
			detailContainer.repaint();
			return;
		}

		CatalogPluginLocalized loc = localizePlugin(plugin, currentLocale);
		PluginMarketStatus status = snapshot.statuses().get(plugin.id());

		JPanel header = new JPanel();
		header.setLayout(new BoxLayout(header, BoxLayout.Y_AXIS));
		JLabel nameLabel = new JLabel(loc.name());
		nameLabel.setFont(nameLabel.getFont().deriveFont(Font.BOLD, 18f));

		JPanel metaRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 2));
		JLabel trustBadge = new JLabel(plugin.isOfficial() ? i18n.text("market.official") : i18n.text("market.third-party"));
		trustBadge.setOpaque(true);
		trustBadge.setBackground(plugin.isOfficial() ? new Color(220, 245, 230) : new Color(245, 235, 220));
		trustBadge.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));

		// Falls back to the first catalog release when the status names no target release.
		CatalogRelease targetRel = status.targetRelease().orElse(plugin.releases().get(0));
		JLabel versionLabel = new JLabel("v" + targetRel.version());
		JLabel categoryLabel = new JLabel("[" + targetRel.category() + "]");

		JLabel hotReloadBadge = new JLabel(targetRel.hotReload() ? i18n.text("market.hot-reload.supported") : i18n.text("market.hot-reload.restart-required"));
		hotReloadBadge.setForeground(targetRel.hotReload() ? new Color(30, 130, 60) : new Color(150, 70, 30));

		metaRow.add(trustBadge);
		metaRow.add(versionLabel);
		metaRow.add(categoryLabel);
		metaRow.add(hotReloadBadge);

		// The summary is escaped before it goes into the HTML label, and the fixed body width
		// makes the text wrap inside the side panel.
		JLabel summaryLabel = new JLabel("<html><body style='width: 320px;'>" + ShellHtml.escape(loc.summary()) + "</body></html>");
		summaryLabel.setBorder(BorderFactory.createEmptyBorder(4, 2, 6, 2));

		JPanel infoGrid = new JPanel(new GridBagLayout());
		int r = 0;
		gridRow(infoGrid, r++, i18n.text("plugins.details.author") + ":", plugin.author());
		gridRow(infoGrid, r++, i18n.text("plugins.details.license") + ":", plugin.license());
		gridRow(infoGrid, r++, i18n.text("plugins.details.tags") + ":", String.join(", ", targetRel.tags()));
		gridRow(infoGrid, r++, i18n.text("plugins.details.api") + ":", targetRel.calnolixApi());
		gridRow(infoGrid, r++, i18n.text("plugins.details.state") + ":", formatStatusText(status));

		JPanel actions = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 4));
		JButton installOrUpdateBtn = new JButton();
		JButton uninstallBtn = new JButton(i18n.text("market.action.uninstall"));
		JButton toggleBtn = new JButton();
		JButton browserBtn = new JButton(i18n.text("market.action.open-browser"));
		browserBtn.addActionListener(e -> openUrl(MARKET_BASE_URL + plugin.slug()));

		// Unlike the row filter, this looks only at the status type. An INCOMPATIBLE plugin with
		// an installed version therefore gets no uninstall or toggle button here.
		boolean isInstalled = status.type() == StatusType.INSTALLED
				|| status.type() == StatusType.UPDATE_AVAILABLE;

		// Install or update is offered only for NOT_INSTALLED and UPDATE_AVAILABLE. INSTALLED and
		// INCOMPATIBLE get a disabled install button.
		if (status.type() == StatusType.NOT_INSTALLED) {
			installOrUpdateBtn.setText(i18n.text("market.action.install"));
			installOrUpdateBtn.setEnabled(true);
		} else if (status.type() == StatusType.UPDATE_AVAILABLE) {
			installOrUpdateBtn.setText(i18n.text("market.action.update"));
			installOrUpdateBtn.setEnabled(true);
		} else {
			installOrUpdateBtn.setText(i18n.text("market.action.install"));
			installOrUpdateBtn.setEnabled(false);
		}

		if (isInstalled) {
			// The core plugin keeps its uninstall button disabled.
			boolean canUninstall = !"calnolix.core".equals(plugin.id());
			uninstallBtn.setEnabled(canUninstall);

			PluginInfo info = snapshot.installed().stream()
					.filter(p -> p.id().equals(plugin.id()))
					.findFirst()
					.orElse(null);
			// If no installed info is found, the plugin is treated as enabled. The state is
			// captured at render time, and the toggle asks for the opposite, so a stale pane
			// requests the inverse of what it displayed.
			boolean enabled = info == null || "ENABLED".equals(info.desiredState());
			toggleBtn.setText(enabled ? i18n.text("market.action.disable") : i18n.text("market.action.enable"));
			toggleBtn.setEnabled(true);
			toggleBtn.addActionListener(e -> runOperation(plugin,
					() -> marketService.setEnabled(plugin.id(), !enabled)));
			actions.add(toggleBtn);
		} else {
			uninstallBtn.setEnabled(false);
		}

		// Third-party plugins need the permissions dialog confirmed first. The DownloadControl is
		// registered and the cancel button enabled before runOperation starts, so the user can
		// cancel from the first byte.
		installOrUpdateBtn.addActionListener(e -> {
			if (!activeOperations.isEmpty()) return;
			if (!plugin.isOfficial() && !confirmPermissions(plugin, targetRel)) return;
			statusLabel.setText(i18n.format("market.status.installing", loc.name()));
			DownloadControl control = new DownloadControl();
			currentDownload = control;
			cancelDownload.setEnabled(true);
			long window = windowGeneration;
			AtomicInteger lastPercent = new AtomicInteger(-1);
			runOperation(plugin, () -> marketService.installOrUpdate(
					plugin, targetRel, control, progress -> {
						// Computed in long arithmetic so large byte counts do not overflow int.
						// For example, 5,242,880 of 10,485,760 bytes gives 50. A repeat of the
						// last percent returns early, so each value reaches the label at most
						// once.
						int percent = (int) (100L * progress.receivedBytes() / progress.totalBytes());
						if (lastPercent.getAndSet(percent) == percent) return;
						// Progress is dropped once the window is closed, a newer download has
						// replaced this one, or the user has cancelled. At 100 the label switches
						// to the "verifying" text.
						CoreDialogs.onEdt(() -> {
							if (window != windowGeneration || currentDownload != control
									|| control.isCancelled()) return;
							statusLabel.setText(percent == 100
									? i18n.text("market.status.verifying") : i18n.format(
									"market.status.downloading", loc.name(), percent));
						});
					}));
		});
		uninstallBtn.addActionListener(e -> runOperation(plugin,
				() -> marketService.uninstall(plugin.id())));
		// While any operation runs, every action button except the browser link is disabled,
		// including the buttons for other plugins.
		if (!activeOperations.isEmpty()) {
			installOrUpdateBtn.setEnabled(false);
			uninstallBtn.setEnabled(false);
			toggleBtn.setEnabled(false);
		}

		actions.add(installOrUpdateBtn);
		if (isInstalled) actions.add(uninstallBtn);
		actions.add(browserBtn);
		for (JComponent part : new JComponent[]{nameLabel, metaRow, summaryLabel, infoGrid, actions}) {
			part.setAlignmentX(Component.LEFT_ALIGNMENT);
		}
		nameLabel.setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 0));
		summaryLabel.setBorder(BorderFactory.createEmptyBorder(4, 6, 6, 2));

		header.add(nameLabel);
		header.add(metaRow);
		header.add(summaryLabel);
		header.add(infoGrid);
		header.add(actions);
		// An extra notice with a link to the market page is added when the target release's
		// reasons were truncated.
		if (targetRel.hasTruncatedReasons()) {
			JEditorPane notice = PluginMarketReasonView.truncationNotice(i18n,
					MARKET_BASE_URL + plugin.slug(),
					PluginMarketWindow::openUrl);
			notice.setAlignmentX(Component.LEFT_ALIGNMENT);
			header.add(notice);
		}

		// A placeholder readme built from the localized name, summary and market link is shown
		// right away. It is replaced only if a fetched readme arrives.
		String readmeHtml = PluginReadmeRenderer.render("# " + loc.name() + "\n\n"
				+ loc.summary() + "\n\n[" + i18n.text("market.action.open-browser")
				+ "](" + MARKET_BASE_URL + plugin.slug() + ")");
		readmePane.setText(readmeHtml);
		readmePane.setCaretPosition(0);

		// A readme is fetched only for plugins with an installed version that are not in the
		// middle of an operation. It is applied only if no rebuild happened since and the result
		// is non-empty. Failures, including cancellation, are swallowed, so the placeholder stays.
		if (!activeOperations.contains(plugin.id()) && status.installedVersion().isPresent()) {
			var readmeRequest = marketService.loadReadme(plugin.id()).toCompletableFuture();
			pendingReadme = readmeRequest;
			readmeRequest
					.thenApply(readme -> readme.map(PluginReadmeRenderer::render))
					.thenAccept(html -> CoreDialogs.onEdt(() -> {
						if (generation != detailGeneration || html.isEmpty()) return;
						readmePane.setText(html.orElseThrow());
						readmePane.setCaretPosition(0);
					}))
					.exceptionally(ignored -> null);
		}

		JScrollPane readmeScroll = new JScrollPane(readmePane);
		readmeScroll.setBorder(BorderFactory.createTitledBorder(i18n.text("plugins.details.readme")));

		detailContainer.add(header, BorderLayout.NORTH);
		detailContainer.add(readmeScroll, BorderLayout.CENTER);
		detailContainer.revalidate();
		detailContainer.repaint();
	}

	/**
	 * Shows the release's permissions in a modal dialog owned by the market window. It returns
	 * true only for OK, so Cancel or closing the dialog declines the install.
	 */
	private boolean confirmPermissions(CatalogPlugin plugin, CatalogRelease release) {
		JEditorPane permissions = PluginMarketReasonView.permissions(i18n, release,
				MARKET_BASE_URL + plugin.slug(), PluginMarketWindow::openUrl);
		JScrollPane scroll = new JScrollPane(permissions);
		scroll.setPreferredSize(new Dimension(560, 320));
		int choice = JOptionPane.showConfirmDialog(dialog, scroll,
				i18n.text("market.permission.confirm.title"),
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
		return choice == JOptionPane.OK_OPTION;
	}

	/**
	 * The cancellation code is checked before accepted, so a cancelled download shows the
	 * "cancelled" text and not a failure. An accepted result shows the "applied" text only for
	 * PLUGIN_HOT_APPLIED and the "restart required" text otherwise, followed by the result message
	 * in parentheses.
	 */
	private void handleOperationResult(OperationResult result) {
		if ("PLUGIN_DOWNLOAD_CANCELLED".equals(result.code())) {
			statusLabel.setText(i18n.text("market.status.cancelled"));
			return;
		}
		if (!result.accepted()) {
			statusLabel.setText(i18n.format("market.status.install-failed", result.code() + ": " + result.message()));
			return;
		}
		String feedback;
		if ("PLUGIN_HOT_APPLIED".equals(result.code())) {
			feedback = i18n.text("market.applied");
		} else {
			feedback = i18n.text("market.restart-required");
		}
		statusLabel.setText(feedback + " (" + result.message() + ")");
	}

	/**
	 * Produces the state text for both the table and the detail grid. For example,
	 * UPDATE_AVAILABLE from 1.2.0 to 1.3.0 gives the localized label plus "(1.2.0 -> 1.3.0)".
	 * Missing optional parts become empty strings.
	 */
	private String formatStatusText(PluginMarketStatus status) {
		return switch (status.type()) {
			case INSTALLED -> i18n.text("market.state.installed") + " (" + status.installedVersion().orElse("") + ")";
			case UPDATE_AVAILABLE -> i18n.text("market.state.update-available") + " (" + status.installedVersion().orElse("") + " -> " + status.targetRelease().map(CatalogRelease::version).orElse("") + ")";
			case NOT_INSTALLED -> i18n.text("market.state.not-installed");
			case INCOMPATIBLE -> i18n.text("market.state.incompatible") + " (" + status.incompatibleReason().orElse("") + ")";
		};
	}

	/**
	 * toString returns the label because JComboBox renders items through toString.
	 */
	private record StatusTypeFilter(StatusType type, String label) {
		@Override
		public String toString() {
			return label;
		}
	}

	/**
	 * Adds a bold label in column 0 and a value in column 1. The value column stretches
	 * horizontally, and a null or blank value shows "-".
	 */
	private static void gridRow(JPanel panel, int row, String label, String value) {
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = row;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(2, 6, 2, 8);

		JLabel lbl = new JLabel(label);
		lbl.setFont(lbl.getFont().deriveFont(Font.BOLD));
		panel.add(lbl, gbc);

		gbc.gridx = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.0;
		panel.add(new JLabel(value != null && !value.isBlank() ? value : "-"), gbc);
	}

	/**
	 * Static so it can be passed as a method reference to the reason views. It does nothing where
	 * the desktop cannot browse, and any failure, such as a malformed URI, is ignored.
	 */
	private static void openUrl(String url) {
		try {
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				Desktop.getDesktop().browse(URI.create(url));
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Keeps two parallel lists where index i of statusRows is the status for plugin i. As an inner
	 * class it uses the window's i18n, locale and formatStatusText.
	 */
	final class MarketTableModel extends AbstractTableModel {
		private final String[] columns = {
				i18n.text("plugins.details.name"),
				i18n.text("plugins.details.version"),
				i18n.text("plugins.details.category"),
				i18n.text("plugins.details.author"),
				i18n.text("market.title"),
				i18n.text("plugins.details.state"),
		};

		private List<CatalogPlugin> pluginRows = List.of();
		private List<PluginMarketStatus> statusRows = List.of();

		void setSnapshot(MarketSnapshot value) {
			// Also writes the window's snapshot field, so the table and the detail pane read the
			// same snapshot.
			snapshot = value;
			if (value == null) {
				pluginRows = List.of();
				statusRows = List.of();
			} else {
				pluginRows = value.catalog().plugins();
				// Statuses are looked up by plugin id in catalog order, which keeps both lists
				// aligned row for row.
				statusRows = pluginRows.stream()
						.map(p -> value.statuses().get(p.id()))
						.toList();
			}
			fireTableDataChanged();
		}

		/**
		 * An out-of-range row yields null, unlike getValueAt, which expects a valid index.
		 */
		CatalogPlugin getPlugin(int row) {
			return row >= 0 && row < pluginRows.size() ? pluginRows.get(row) : null;
		}

		PluginMarketStatus getStatus(int row) {
			return row >= 0 && row < statusRows.size() ? statusRows.get(row) : null;
		}

		@Override
		public int getRowCount() {
			return pluginRows.size();
		}

		@Override
		public int getColumnCount() {
			return columns.length;
		}

		@Override
		public String getColumnName(int column) {
			return columns[column];
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			CatalogPlugin p = pluginRows.get(rowIndex);
			PluginMarketStatus st = statusRows.get(rowIndex);

			// Localization is redone on every cell request, so the name always follows
			// currentLocale.
			CatalogPluginLocalized loc = localizePlugin(p, currentLocale);

			return switch (columnIndex) {
				case 0 -> loc.name();
				case 1 -> st.targetRelease().map(CatalogRelease::version).orElse("-");
				case 2 -> st.targetRelease().map(CatalogRelease::category).orElse("-");
				case 3 -> p.author();
				case 4 -> p.isOfficial() ? i18n.text("market.official") : i18n.text("market.third-party");
				case 5 -> formatStatusText(st);
				default -> "";
			};
		}
	}

}
