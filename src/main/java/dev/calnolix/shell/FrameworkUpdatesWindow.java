/*
 * Runs a Swing dialog where the user picks an update channel, checks for a framework update,
 * reviews which installed plugins have compatible updates for the target API version, and then
 * downloads and commits the framework and the ticked plugins as one batch. Button actions and
 * service subscriptions all go through render() on the EDT, and render() starts a new plan when
 * the target changes. Planning, downloading and committing run as worker tasks and post their
 * results back through CoreDialogs.onEdt. Those results are dropped when planGeneration has moved
 * on or activeJob no longer matches. Release notes load on a separate worker and are cached per
 * row. close() ends the subscriptions, the timers and both workers.
 */
package dev.calnolix.shell;

import dev.calnolix.core.FrameworkBuildInfo;
import dev.calnolix.distribution.PreparedPluginJar;
import dev.calnolix.internal.core.CoreFrameworkUpdates;
import dev.calnolix.internal.core.CorePluginManagement;
import dev.calnolix.internal.core.CoreUpdateService;
import dev.calnolix.pluginmanagement.CoordinatedPluginUpdateService;
import dev.calnolix.pluginmanagement.CoordinatedPluginUpdateService.PluginUpdateRow;
import dev.calnolix.pluginmanagement.PluginCatalog;
import dev.calnolix.pluginmanagement.PluginCatalogClient;
import dev.calnolix.pluginmanagement.PluginUpdateGate;
import dev.calnolix.pluginmanagement.RuntimePluginManagementService;
import dev.calnolix.runtime.exec.RuntimeThreads;
import dev.calnolix.sdk.i18n.PluginLocalization;
import dev.calnolix.sdk.plugin.Registration;
import dev.calnolix.update.UpdatePreferencesStore;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.LongSupplier;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

/**
 * Owns two executors and service subscriptions, so close() must be called for them to be released;
 * after close every entry point returns early.
 */
final class FrameworkUpdatesWindow implements AutoCloseable {

    /**
     * CardLayout names for the plugin list region: the table card and a centred message card shown
     * while planning or when the plan is empty.
     */
    private static final String LIST_TABLE_CARD = "table";
    private static final String LIST_PLACEHOLDER_CARD = "placeholder";

    private final PluginLocalization i18n;
    private final CoreUpdateService discovery;
    private final CoreFrameworkUpdates updates;
    private final CorePluginManagement plugins;
    private final CoordinatedPluginUpdateService coordinatedService;
    /**
     * Maps a target API version string to the plugin update rows for that version; a failure here
     * becomes PLAN_FAILED.
     */
    private final Function<String, List<PluginUpdateRow>> planner;
    /**
     * Loads the release notes text for one plugin row. It is called on notesWorker, and a thrown
     * exception shows the "notes failed" text.
     */
    private final Function<PluginUpdateRow, String> notesLoader;
    private final ExecutorService notesWorker = RuntimeThreads.serialLane(
            RuntimeThreads.daemonThreadsWithFixedName("calnolix-update-notes"));
    /**
     * Keyed by rows whose selection flag has been reset, so ticking a checkbox does not start a
     * second load for the same row. Entries, including failed ones, stay until a check or a
     * channel change clears the map.
     */
    private final Map<PluginUpdateRow, CompletableFuture<String>> notesCache = new HashMap<>();
    /**
     * Runs planning, download, commit and cleanup tasks off the EDT; each task hands its outcome
     * back through CoreDialogs.onEdt.
     */
    private final ExecutorService worker = RuntimeThreads.serialLane(
            RuntimeThreads.daemonThreadsWithFixedName("calnolix-framework-updates-window"));
    /**
     * Registrations made once in show() and closed in close().
     */
    private final List<Registration> subscriptions = new ArrayList<>();
    private final JLabel version = new JLabel();
    private final JLabel targetVersion = new JLabel("", SwingConstants.TRAILING);
    private final JLabel phase = new JLabel();
    private final JLabel elapsed = new JLabel();
    private final JEditorPane releaseNotes = new JEditorPane();
    private final JTextArea detail = new JTextArea();
    private final JProgressBar progress = new JProgressBar(0, 100);
    private final JComboBox<ChannelOption> channelSelector;
    private final JButton cancel;
    private final JButton install;
    private final JButton check;
    private final PluginSelectionTableModel pluginTableModel;
    private final JTable pluginTable;
    private final JPanel pluginPanel = new JPanel(new BorderLayout(4, 4));
    private final JPanel listRegion = new JPanel(new CardLayout());
    private final JLabel emptyList = new JLabel("", SwingConstants.CENTER);
    private final JLabel notesTitle = new JLabel();
    private final JLabel notesComponentName = new JLabel("", SwingConstants.TRAILING);
    private final JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
    /**
     * Created lazily in show(); stays null when CoreDialogs.create returns null, and every use
     * checks for that.
     */
    private JDialog dialog;
    private boolean subscribed;
    /**
     * Once set, render, show, the notes callbacks and the worker callbacks all stop touching the
     * UI.
     */
    private boolean closed;
    /**
     * True only while syncChannelSelector changes the combo box from code, so onChannelSelected
     * does not treat that change as a user choice.
     */
    private boolean updatingChannelSelector;
    private PlanState planState = PlanState.IDLE;
    private BatchState batchState = BatchState.IDLE;
    /**
     * Increased on every check, channel change, new plan and close. A planning result is applied
     * only if the generation it captured still matches.
     */
    private long planGeneration;
    /**
     * Target API version of the last plan started; render compares it with the current target to
     * decide whether to plan again.
     */
    private String plannedVersion = "";
    private String plannedChannel = "";
    /**
     * When not blank, replaces the default text of the detail area; cleared by a new check or a
     * successful plan.
     */
    private String persistentDetailMessage = "";
    /**
     * The batch whose worker callbacks are still honoured. Callbacks compare by identity, so
     * replacing or nulling this field makes an older job's results be ignored.
     */
    private DownloadJob activeJob;
    private final LongSupplier nanoTime;
    private final Timer elapsedTimer;
    private long downloadStartedNanos;
    private long elapsedNanos;
    private boolean timing;
    private String displayedNotes;
    private boolean plannedFrameworkAvailable;
    /**
     * Set after a plugins-only commit succeeds. Like APPLY_PENDING, it locks the channel selector,
     * the check and install buttons, and the checkboxes.
     */
    private boolean pluginQueued;
    /**
     * Starts on the table card because CardLayout shows the first card added, which is the table.
     */
    private String shownListCard = LIST_TABLE_CARD;
    private long notesGeneration;
    /**
     * Byte counts of the last committed job, kept so the progress bar still shows them after
     * activeJob is cleared; invalidateBatch resets both to zero.
     */
    private long completedPluginBytes;
    private long completedPluginTotalBytes;

    /**
     * PLANNING moves to PLANNED or PLAN_FAILED; a check or a channel change puts it back to IDLE
     * so the next render plans again.
     */
    enum PlanState { IDLE, PLANNING, PLANNED, PLAN_FAILED }

    /**
     * A download goes from DOWNLOADING to PREPARED, DOWNLOAD_FAILED or CANCELLED; a commit goes
     * from COMMITTING back to IDLE; invalidateBatch resets to IDLE.
     */
    enum BatchState { IDLE, DOWNLOADING, PREPARED, COMMITTING, DOWNLOAD_FAILED, CANCELLED }

    /** @param id channel id; @param label localized display text */
    record ChannelOption(String id, String label) {
        /**
         * JComboBox's default renderer shows toString(), so the localized label is what appears in
         * the selector.
         */
        @Override public String toString() { return label; }
    }

    /**
     * Convenience constructors pass null for the collaborators they omit; the full constructor
     * replaces a null planner or notesLoader with a default, and nanoTime defaults to
     * System::nanoTime.
     */
    FrameworkUpdatesWindow(PluginLocalization i18n, CoreUpdateService discovery) {
        this(i18n, discovery, null);
    }

    FrameworkUpdatesWindow(PluginLocalization i18n, CoreUpdateService discovery,
                           CorePluginManagement plugins) {
        this(i18n, discovery, plugins, null, null);
    }

    FrameworkUpdatesWindow(PluginLocalization i18n, CoreUpdateService discovery,
                           CorePluginManagement plugins,
                           CoordinatedPluginUpdateService coordinatedService) {
        this(i18n, discovery, plugins, coordinatedService, null);
    }

    FrameworkUpdatesWindow(PluginLocalization i18n, CoreUpdateService discovery,
                           CorePluginManagement plugins,
                           CoordinatedPluginUpdateService coordinatedService,
                           Function<String, List<PluginUpdateRow>> planner) {
        this(i18n, discovery, plugins, coordinatedService, planner, System::nanoTime);
    }

    FrameworkUpdatesWindow(PluginLocalization i18n, CoreUpdateService discovery,
                           CorePluginManagement plugins,
                           CoordinatedPluginUpdateService coordinatedService,
                           Function<String, List<PluginUpdateRow>> planner,
                           LongSupplier nanoTime) {
        this(i18n, discovery, plugins, coordinatedService, planner, nanoTime, null);
    }

    /**
     * Resolves the collaborators, builds every component and wires the listeners, but builds no
     * dialog; the dialog is built on the first show().
     */
    FrameworkUpdatesWindow(PluginLocalization i18n, CoreUpdateService discovery,
                           CorePluginManagement plugins,
                           CoordinatedPluginUpdateService coordinatedService,
                           Function<String, List<PluginUpdateRow>> planner,
                           LongSupplier nanoTime,
                           Function<PluginUpdateRow, String> notesLoader) {
        this.i18n = i18n;
        this.nanoTime = nanoTime;
        // Ticks every 250 ms while a download runs, so the elapsed label advances between progress
        // callbacks.
        this.elapsedTimer = new Timer(250, event -> renderElapsed());
        this.discovery = discovery;
        this.updates = discovery.frameworkUpdates();
        this.plugins = plugins;
        this.pluginTableModel = new PluginSelectionTableModel();
        this.pluginTable = new JTable(pluginTableModel);
        // The default loader returns an empty string for a row with no planned update, which shows
        // as "no notes". It wraps IOException unchecked so the async future fails and the pane
        // shows the failure text.
        this.notesLoader = notesLoader != null ? notesLoader : row -> {
            if (row.plannedUpdate().isEmpty()) {
                return "";
            }
            try {
                return new PluginCatalogClient().fetchReleaseNotes(
                        row.plannedUpdate().get(), i18n.locale());
            } catch (IOException failure) {
                throw new CompletionException(failure);
            }
        };
        // An explicit service wins. Otherwise one is built only for a
        // RuntimePluginManagementService. Null means the window manages framework updates alone.
        if (coordinatedService != null) {
            this.coordinatedService = coordinatedService;
        } else if (plugins instanceof RuntimePluginManagementService runtime) {
            this.coordinatedService = new CoordinatedPluginUpdateService(
                    runtime.homeDirectory(), new PluginCatalogClient(),
                    runtime.pendingOperations(),
                    () -> UpdatePreferencesStore.toFrameworkChannel(discovery.updateChannel()),
                    runtime.cubismVersionSupplier(), FrameworkBuildInfo.current().apiVersion());
        } else {
            this.coordinatedService = null;
        }
        // The default planner returns no rows when no coordinated service exists. It throws when a
        // service exists but the plugin manager is not the runtime one, which turns into
        // PLAN_FAILED.
        this.planner = planner != null ? planner : target -> {
            if (!(plugins instanceof RuntimePluginManagementService runtime)
                    || this.coordinatedService == null) {
                if (this.coordinatedService != null) {
                    throw new IllegalStateException("Plugin catalog unavailable");
                }
                return List.of();
            }
            // Blocks on the catalog load; this runs on the worker thread from startPlanning, not
            // on the EDT.
            PluginCatalog catalog = runtime.marketService().loadCatalog(false)
                    .toCompletableFuture().join();
            return this.coordinatedService.planCoordinatedUpdates(catalog,
                    runtime.plugins(), Optional.of(FrameworkBuildInfo.parseApiVersion(target)));
        };
        // Option ids are compared with discovery.updateChannel() by syncChannelSelector and
        // onChannelSelected.
        channelSelector = new JComboBox<>(new ChannelOption[] {
                new ChannelOption("stable", text("updates.channel.stable")),
                new ChannelOption("beta", text("updates.channel.beta"))
        });
        channelSelector.addActionListener(e -> onChannelSelected());
        cancel = new JButton(text("updates.install.cancel"));
        install = new JButton(text("updates.install.start"));
        check = new JButton(text("updates.check"));
        detail.setEditable(false);
        detail.setLineWrap(true);
        detail.setWrapStyleWord(true);
        detail.setRows(3);
        releaseNotes.setContentType("text/html");
        // Makes the HTML pane use the component's font and colours rather than the HTML default
        // font.
        releaseNotes.putClientProperty("JEditorPane.honorDisplayProperties", true);
        releaseNotes.setEditable(false);
        releaseNotes.setBorder(BorderFactory.createEmptyBorder(4, 6, 4, 6));
        // A look-and-feel switch changes the pane's colours, so the themed HTML is rebuilt;
        // nothing happens until notes have been shown once.
        releaseNotes.addPropertyChangeListener("UI", event -> {
            if (displayedNotes != null) {
                // Re-theme the notes after a look-and-feel change.
                CoreDialogs.onEdt(this::renderNotes);
            }
        });
        progress.setStringPainted(true);
        // A BorderLayout on the progress bar lets the elapsed label sit inside the bar at its
        // trailing end.
        progress.setLayout(new BorderLayout());
        elapsed.setHorizontalAlignment(SwingConstants.TRAILING);
        elapsed.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 6));
        progress.add(elapsed, BorderLayout.LINE_END);
        pluginTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        pluginTable.getSelectionModel().addListSelectionListener(event -> {
            // Waits until the selection settles so a drag does not start a notes load for every
            // row passed.
            if (!event.getValueIsAdjusting()) {
                renderNotes();
            }
        });
        pluginTable.getColumnModel().getColumn(0).setMaxWidth(60);
        // Wraps the default Boolean renderer and greys out checkboxes the model will not accept
        // edits for, such as the framework row or any row while a batch runs.
        TableCellRenderer checkboxRenderer = pluginTable.getDefaultRenderer(Boolean.class);
        pluginTable.getColumnModel().getColumn(0).setCellRenderer(
                (table, value, selected, focused, row, column) -> {
                    Component checkbox = checkboxRenderer.getTableCellRendererComponent(
                            table, value, selected, focused, row, column);
                    checkbox.setEnabled(pluginTableModel.isCellEditable(row, column));
                    return checkbox;
                });
        pluginTable.getColumnModel().getColumn(1).setPreferredWidth(180);
        // Keeps the row height at least the font size plus 12 pixels so large fonts are not
        // clipped.
        pluginTable.setRowHeight(Math.max(pluginTable.getRowHeight(),
                pluginTable.getFont().getSize() + 12));
        JScrollPane tableScroll = new JScrollPane(pluginTable);
        // Fixed preferred size; the split divider distributes the remaining width.
        tableScroll.setPreferredSize(new Dimension(540, 340));
        JPanel placeholder = new JPanel(new GridBagLayout());
        placeholder.add(emptyList, new GridBagConstraints());
        listRegion.add(tableScroll, LIST_TABLE_CARD);
        listRegion.add(placeholder, LIST_PLACEHOLDER_CARD);
        pluginPanel.add(new JLabel(text("updates.plugins.header")), BorderLayout.NORTH);
        pluginPanel.add(listRegion, BorderLayout.CENTER);
        pluginPanel.setMinimumSize(new Dimension(240, 96));
        JPanel notesPanel = new JPanel(new BorderLayout(4, 4));
        JPanel notesHeading = new JPanel(new BorderLayout(8, 0));
        notesHeading.add(notesTitle, BorderLayout.LINE_START);
        notesHeading.add(notesComponentName, BorderLayout.LINE_END);
        notesPanel.add(notesHeading, BorderLayout.NORTH);
        notesPanel.add(new JScrollPane(releaseNotes), BorderLayout.CENTER);
        notesPanel.setMinimumSize(new Dimension(200, 96));
        split.setLeftComponent(pluginPanel);
        split.setRightComponent(notesPanel);
        // Gives 55% of any extra width to the plugin list and the rest to the notes pane.
        split.setResizeWeight(0.55);
        split.setDividerLocation(550);
        split.setBorder(null);
        // A manual check: ignored while a commit runs. Otherwise it abandons any batch, drops any
        // plan in flight by bumping planGeneration, and sets IDLE so a render after the check
        // plans again. render skips planning while the offered status is CHECKING, so the plan
        // normally starts from the render posted when the check completes.
        check.addActionListener(e -> {
            if (batchState == BatchState.COMMITTING) {
                return;
            }
            invalidateBatch();
            planGeneration++;
            planState = PlanState.IDLE;
            plannedChannel = discovery.updateChannel();
            notesCache.clear();
            persistentDetailMessage = "";
            discovery.checkManual().whenComplete((result, failure) ->
                    CoreDialogs.onEdt(this::render));
            render();
        });
        cancel.addActionListener(e -> cancelCoordinatedDownload());
        install.addActionListener(e -> startCoordinatedInstall());
        render();
    }

    /**
     * Saves the selected update channel and starts a new check, unless a batch
     * is in progress or already queued.
     */
    private void onChannelSelected() {
        // Programmatic changes from syncChannelSelector and events after close end here.
        if (updatingChannelSelector || closed) {
            return;
        }
        ChannelOption selected = (ChannelOption) channelSelector.getSelectedItem();
        if (selected == null) {
            return;
        }
        String currentChannel = discovery.updateChannel();
        if (selected.id().equals(currentChannel)) {
            return;
        }
        // Changing channel while a batch downloads, commits or waits for exit would invalidate it,
        // so the combo box is reset to the stored channel instead.
        if (batchState == BatchState.DOWNLOADING || batchState == BatchState.COMMITTING
                || pluginQueued
                || updates.snapshot().phase() == CoreFrameworkUpdates.Phase.APPLY_PENDING) {
            syncChannelSelector(currentChannel);
            return;
        }
        // Any prepared batch targeted the old channel's version, so it is dropped before the new
        // channel is saved.
        invalidateBatch();
        CoreUpdateService.PreferenceSaveResult saved =
                discovery.saveUpdateChannel(selected.id());
        // When saving fails, the combo box goes back to whatever channel is still stored and the
        // save message stays in the detail area.
        if (!saved.saved()) {
            syncChannelSelector(discovery.updateChannel());
            persistentDetailMessage = saved.message();
            render();
            return;
        }
        // Same reset as the check button, but plannedChannel is set to the new id.
        planGeneration++;
        planState = PlanState.IDLE;
        plannedChannel = selected.id();
        notesCache.clear();
        persistentDetailMessage = "";
        // Render now and again once the check completes.
        discovery.checkManual().whenComplete(
                (result, failure) -> CoreDialogs.onEdt(this::render));
        render();
    }

    /**
     * Selects the option whose id matches channelId, with onChannelSelected muted. An unknown id
     * leaves the selection unchanged, and the finally clears the flag on the early return too.
     */
    private void syncChannelSelector(String channelId) {
        updatingChannelSelector = true;
        try {
            for (int i = 0; i < channelSelector.getItemCount(); i++) {
                if (channelSelector.getItemAt(i).id().equals(channelId)) {
                    channelSelector.setSelectedIndex(i);
                    return;
                }
            }
        } finally {
            updatingChannelSelector = false;
        }
    }

    /**
     * Subscribes to both services the first time only and builds the dialog lazily; later calls
     * just render and show it again. Does nothing after close.
     */
    void show() {
        if (closed) {
            return;
        }
        if (!subscribed) {
            subscribed = true;
            // Service events may arrive on any thread, so each one posts a render to the EDT.
            subscriptions.add(discovery.subscribe(s -> CoreDialogs.onEdt(this::render)));
            subscriptions.add(updates.subscribe(s -> CoreDialogs.onEdt(this::render)));
        }
        if (dialog == null) {
            dialog = CoreDialogs.create(text("updates.install.title"), 1040, 640);
            if (dialog != null) {
                JPanel content = new JPanel(new BorderLayout(8, 8));
                content.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
                JPanel channelRow = new JPanel(new FlowLayout(FlowLayout.LEADING, 8, 0));
                channelRow.add(new JLabel(text("updates.channel.label")));
                channelRow.add(channelSelector);
                // Three cells: installed version, an arrow, and the target version.
                JPanel versions = new JPanel(new GridLayout(1, 3, 8, 0));
                versions.add(version);
                versions.add(new JLabel("\u2192", SwingConstants.CENTER));
                versions.add(targetVersion);
                // Heading rows are stacked vertically, each filling the full width.
                JPanel heading = new JPanel(new GridBagLayout());
                GridBagConstraints headingRow = new GridBagConstraints();
                headingRow.gridwidth = GridBagConstraints.REMAINDER;
                headingRow.weightx = 1;
                headingRow.fill = GridBagConstraints.HORIZONTAL;
                headingRow.insets = new Insets(0, 0, 4, 0);
                for (JComponent component : List.of(channelRow, versions, phase, progress)) {
                    heading.add(component, headingRow);
                }
                content.add(heading, BorderLayout.NORTH);
                JPanel center = new JPanel(new BorderLayout(8, 8));
                center.add(split, BorderLayout.CENTER);
                center.add(new JScrollPane(detail), BorderLayout.SOUTH);
                content.add(center, BorderLayout.CENTER);
                JPanel buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING));
                for (JButton button : List.of(check, cancel, install)) {
                    buttons.add(button);
                }
                content.add(buttons, BorderLayout.SOUTH);
                dialog.setContentPane(content);
                // Keeps the minimum size within the usable screen, so on a 800x600 area the
                // minimum becomes 800x420.
                Rectangle usable = CoreDialogs.usableBounds();
                dialog.setMinimumSize(new Dimension(
                        Math.min(900, usable.width), Math.min(420, usable.height)));
            }
        }
        render();
        if (dialog != null) {
            CoreDialogs.show(dialog);
        }
    }

    /**
     * Redraws the window from the current state and starts a new plan when the
     * target version, channel or framework availability has changed.
     */
    void render() {
        if (closed) {
            return;
        }
        // Both snapshots are read once so every decision in this pass uses the same state.
        CoreUpdateService.Snapshot offered = discovery.snapshot();
        CoreFrameworkUpdates.Snapshot state = updates.snapshot();
        String activeChannel = discovery.updateChannel();
        syncChannelSelector(activeChannel);
        boolean committing = batchState == BatchState.COMMITTING;
        // The window counts as queued after a plugins-only commit or once the framework waits to
        // apply on exit; both lock it.
        boolean queued = pluginQueued
                || state.phase() == CoreFrameworkUpdates.Phase.APPLY_PENDING;
        boolean frameworkAvailable = offered.status() == CoreUpdateService.Status.UPDATE_AVAILABLE
                && state.phase() != CoreFrameworkUpdates.Phase.UNAVAILABLE;
        // The framework row appears only while an update is offered and the framework updater is
        // usable; an empty version removes the row.
        pluginTableModel.setFrameworkVersion(frameworkAvailable
                ? offered.availableVersion().orElse("") : "");
        // Without a framework update, plugins are planned against the running API version.
        String target = frameworkAvailable
                ? offered.availableVersion().orElseThrow() : currentApiVersion();
        // Planning is not restarted during a commit, while queued, or while a check runs, and
        // never when there is neither a framework update nor a plugin service. Example: a plan for
        // 2.1 exists and the beta channel now offers 2.2; the target differs, so a new plan
        // starts. IDLE forces a plan even when nothing else changed.
        boolean targetChanged = !committing && !queued
                && offered.status() != CoreUpdateService.Status.CHECKING
                && (frameworkAvailable || coordinatedService != null)
                && (!target.equals(plannedVersion)
                || frameworkAvailable != plannedFrameworkAvailable
                || !activeChannel.equals(plannedChannel)
                || planState == PlanState.IDLE);
        if (targetChanged) {
            plannedFrameworkAvailable = frameworkAvailable;
            plannedChannel = activeChannel;
            startPlanning(target);
        }
        boolean busy = batchState == BatchState.DOWNLOADING;
        boolean planned = planState == PlanState.PLANNED;
        channelSelector.setEnabled(!busy && !committing && !queued && discovery.available());
        // Once staged or queued, the window shows the version the framework updater holds instead
        // of the version on offer.
        String displayTarget = !queued
                && state.phase() != CoreFrameworkUpdates.Phase.STAGED
                ? offered.availableVersion().orElse("") : state.version();
        version.setText(offered.localVersion());
        version.setToolTipText(offered.localVersion());
        targetVersion.setText(displayTarget.isEmpty() ? "\u2014" : displayTarget);
        // The first match wins. Queued beats committing, failures beat cancelled, and cancelled
        // beats downloading. With no batch and no failure, the framework phase is shown only if a
        // framework update is offered or no plugin service exists; otherwise "idle", which hides
        // the label.
        String phaseName = queued ? "apply_pending"
                : committing ? "committing"
                : planState == PlanState.PLAN_FAILED
                        || batchState == BatchState.DOWNLOAD_FAILED ? "failed"
                : batchState == BatchState.CANCELLED ? "cancelled"
                : busy ? "downloading"
                : batchState == BatchState.PREPARED ? "staged"
                : frameworkAvailable || coordinatedService == null
                        ? state.phase().name().toLowerCase(Locale.ROOT) : "idle";
        phase.setText(text("updates.install.state." + phaseName));
        phase.setVisible(!phaseName.equals("idle"));
        // While a job runs, its own framework flag decides whether framework bytes count;
        // otherwise whether the framework row is shown.
        boolean frameworkProgress = activeJob == null
                ? pluginTableModel.frameworkSelected() : activeJob.framework;
        // Sums framework and plugin bytes. Example: framework 40 MB with 10 MB verified plus
        // plugins 10 of 20 MB gives 20 / 60 MB and a bar value of 33.
        long totalBytes = (frameworkProgress ? state.totalBytes() : 0L)
                + (activeJob == null ? completedPluginTotalBytes : activeJob.pluginTotalBytes);
        long receivedBytes = (frameworkProgress ? state.verifiedBytes() : 0L)
                + (activeJob == null ? completedPluginBytes : activeJob.pluginBytes);
        // A download with no known size yet shows an indeterminate bar instead of 0%.
        progress.setIndeterminate(busy && totalBytes == 0L);
        // The percentage is capped at 100, and a zero total shows 0 instead of dividing by zero.
        progress.setValue(totalBytes == 0L ? 0
                : (int) Math.min(100, 100.0 * receivedBytes / totalBytes));
        progress.setString(megabytes(receivedBytes) + " / " + megabytes(totalBytes) + " MB");
        renderElapsed();
        renderNotes();
        // The message card appears while planning, or when a finished plan has no rows; the table
        // card is shown otherwise.
        renderListPlaceholder(planState == PlanState.PLANNING
                ? text("updates.plugins.planning")
                : pluginTableModel.getRowCount() == 0 && planState == PlanState.PLANNED
                ? text("updates.list.empty") : "");
        boolean selectedFramework = pluginTableModel.frameworkSelected();
        int selected = pluginTableModel.selectedCount();
        // Install needs a finished plan, no running or queued batch, and something to install: the
        // framework row or at least one ticked plugin.
        install.setEnabled(planned && !busy && !committing && !queued
                && (selectedFramework || selected > 0));
        cancel.setEnabled(busy);
        check.setEnabled(!busy && !committing && !queued && planState != PlanState.PLANNING
                && offered.status() != CoreUpdateService.Status.CHECKING);
        // Without a persistent message, shows either the unsupported notice or the no-shutdown
        // notice, plus the framework updater's detail on a new line when it has one.
        detail.setText(persistentDetailMessage.isBlank()
                ? text(state.phase() == CoreFrameworkUpdates.Phase.UNAVAILABLE
                        && coordinatedService == null
                        ? "updates.install.unsupported" : "updates.install.no-shutdown")
                        + (state.detail().isBlank() ? "" : "\n" + state.detail())
                : persistentDetailMessage);
    }

    /**
     * Shows the message card only when the message is non-empty and the table has no rows. It
     * switches cards only when the wanted card differs from the one shown.
     */
    private void renderListPlaceholder(String message) {
        boolean placeholderVisible = !message.isEmpty()
                && pluginTableModel.getRowCount() == 0;
        emptyList.setText(placeholderVisible ? message : "");
        String card = placeholderVisible ? LIST_PLACEHOLDER_CARD : LIST_TABLE_CARD;
        if (card.equals(shownListCard)) {
            return;
        }
        shownListCard = card;
        ((CardLayout) listRegion.getLayout()).show(listRegion, card);
    }

    /** Starts catalog planning off the EDT, discarding a slower, older result. */
    private void startPlanning(String target) {
        // The previous plan's batch no longer matches the new target, so it is abandoned first.
        invalidateBatch();
        plannedVersion = target;
        planState = PlanState.PLANNING;
        persistentDetailMessage = text("updates.plugins.planning");
        // Clears the rows at once so nothing from the old plan can be ticked or installed while
        // the new plan runs.
        pluginTableModel.setRows(List.of());
        long generation = ++planGeneration;
        worker.execute(() -> {
            try {
                // Copies the planner's list so the EDT works on a list the planner cannot change
                // later.
                List<PluginUpdateRow> rows = List.copyOf(planner.apply(target));
                CoreDialogs.onEdt(() -> {
                    // Drops the result when the window closed or a later plan, check or channel
                    // change bumped the generation.
                    if (closed || generation != planGeneration) {
                        return;
                    }
                    planState = PlanState.PLANNED;
                    persistentDetailMessage = "";
                    pluginTableModel.setRows(rows);
                    render();
                });
            } catch (Exception failure) {
                CoreDialogs.onEdt(() -> {
                    if (closed || generation != planGeneration) {
                        return;
                    }
                    planState = PlanState.PLAN_FAILED;
                    persistentDetailMessage =
                            text("updates.plugins.plan_failed", failure.getMessage());
                    render();
                });
            }
        });
    }

    /**
     * Shows the release notes of the selected row. Plugin notes load in the
     * background and are cached per row; results for an older selection are ignored.
     */
    private void renderNotes() {
        if (closed) {
            return;
        }
        // Every call takes a new generation, so an older load finishing late cannot replace the
        // notes of the row now selected.
        long generation = ++notesGeneration;
        int index = pluginTable.getSelectedRow();
        notesTitle.setText(text("updates.install.notes"));
        // No selection, or a stale index after the rows changed, shows the "select a row" prompt.
        if (index < 0 || index >= pluginTableModel.getRowCount()) {
            notesComponentName.setText("");
            showNotes(text("updates.install.notes.select"));
            return;
        }
        notesComponentName.setText(String.valueOf(pluginTableModel.getValueAt(index, 1)));
        // Framework notes come from the discovery snapshot synchronously, in the user's locale.
        if (pluginTableModel.isFramework(index)) {
            showNotes(discovery.snapshot().notesFor(i18n.locale()));
            return;
        }
        // Resets the selection flag so the cache key does not change when the row's checkbox is
        // toggled.
        PluginUpdateRow row = pluginTableModel.pluginAt(index).withSelected(false);
        CompletableFuture<String> future = notesCache.computeIfAbsent(row, key ->
                CompletableFuture.supplyAsync(() -> notesLoader.apply(key), notesWorker));
        // A finished future skips the loading text, and its callback below still posts the cached
        // notes.
        if (!future.isDone()) {
            showNotes(text("updates.install.notes.loading"));
        }
        future.whenComplete((notes, failure) -> CoreDialogs.onEdt(() -> {
            if (closed || generation != notesGeneration) {
                return;
            }
            showNotes(failure == null ? notes : text("updates.install.notes.failed"));
        }));
    }

    /**
     * Blank or null notes show the "no notes" text. The rendered HTML uses the pane's current
     * colours, so a theme change needs a new render.
     */
    private void showNotes(String notes) {
        String shown = notes == null || notes.isBlank()
                ? text("updates.install.notes.empty") : notes;
        String themed = PluginReadmeRenderer
                .render(shown, releaseNotes.getForeground(), releaseNotes.getBackground())
                // Compact the margins for the notes pane.
                .replace("</style>",
                        "body{margin:0;padding:0;}h1,h2,h3{margin:0 0 4px;}"
                                + "p{margin:0 0 4px;}ul,ol{margin-top:0;"
                                + "margin-bottom:4px;}li{margin:0;}</style>");
        // Skipping an identical setText keeps the caret and scroll position when render calls this
        // repeatedly.
        if (themed.equals(displayedNotes)) {
            // Identical content is already shown.
            return;
        }
        displayedNotes = themed;
        releaseNotes.setText(themed);
        releaseNotes.setCaretPosition(0);
    }

    /**
     * Uses the same guard as the button, so test triggers follow the enabled state. A batch that
     * is already prepared or staged commits at once. Otherwise it downloads first and commits only
     * when the download ends PREPARED.
     */
    private CompletableFuture<Void> startCoordinatedInstall() {
        if (closed || !install.isEnabled()) {
            return CompletableFuture.completedFuture(null);
        }
        if (canCommitPrepared()) {
            return commitCoordinatedInstall();
        }
        return startCoordinatedDownload().thenCompose(result ->
                result == BatchState.PREPARED
                        ? commitCoordinatedInstall() : CompletableFuture.completedFuture(null));
    }

    /**
     * The check on the prepared job applies only when plugins are ticked: the job must be
     * PREPARED, hold one prepared jar per ticked row and, if it includes the framework, match the
     * staged version. Example: the framework is already staged at the planned version and no
     * plugins are ticked, so this returns true and install commits without downloading.
     */
    private boolean canCommitPrepared() {
        CoreFrameworkUpdates.Snapshot state = updates.snapshot();
        int selected = pluginTableModel.selectedCount();
        boolean verified = selected == 0 || batchState == BatchState.PREPARED
                && activeJob != null
                && (!activeJob.framework || activeJob.version.equals(state.version()))
                && activeJob.prepared.size() == selected;
        return planState == PlanState.PLANNED
                && batchState != BatchState.DOWNLOADING
                && batchState != BatchState.COMMITTING
                && !pluginQueued
                && (pluginTableModel.frameworkSelected()
                ? state.phase() == CoreFrameworkUpdates.Phase.STAGED
                && plannedVersion.equals(state.version())
                : selected > 0 && batchState == BatchState.PREPARED)
                && verified;
    }

    /**
     * Downloads the framework, if selected, together with the selected plugins;
     * any failure discards the whole batch.
     */
    CompletableFuture<BatchState> startCoordinatedDownload() {
        // Refuses without a finished plan or while a batch runs, and returns the unchanged state
        // so startCoordinatedInstall does not commit.
        if (closed || !install.isEnabled() || planState != PlanState.PLANNED
                || batchState == BatchState.COMMITTING
                || batchState == BatchState.DOWNLOADING) {
            return CompletableFuture.completedFuture(batchState);
        }
        // Starting over drops any earlier prepared job, and its jars are cleaned up on the worker.
        invalidateBatch();
        boolean frameworkSelected = pluginTableModel.frameworkSelected();
        DownloadJob job = new DownloadJob(frameworkSelected
                ? plannedVersion : currentApiVersion(), frameworkSelected);
        activeJob = job;
        // Snapshots of the rows and ticked count; the worker checks the prepared jars against this
        // count, not against later table edits.
        List<PluginUpdateRow> rows = List.copyOf(pluginTableModel.rows);
        int selected = pluginTableModel.selectedCount();
        CompletableFuture<BatchState> future = new CompletableFuture<>();
        batchState = BatchState.DOWNLOADING;
        elapsedNanos = 0;
        downloadStartedNanos = nanoTime.getAsLong();
        timing = true;
        elapsedTimer.start();
        persistentDetailMessage = "";
        render();
        worker.execute(() -> {
            String error = null;
            boolean frameworkFailure = false;
            try {
                // Taken before any work; on success the lease is kept on the job so the commit
                // step keeps exclusive ownership.
                acquireLease(job);
                if (job.control.isCancelled()) {
                    throw new CancellationException();
                }
                // The framework download is started without waiting, so it overlaps with the
                // plugin downloads on this thread; it is joined below.
                CompletableFuture<CoreFrameworkUpdates.Snapshot> framework = job.framework
                        ? updates.download().toCompletableFuture() : null;
                if (coordinatedService != null) {
                    CoordinatedPluginUpdateService.DownloadResult result =
                            coordinatedService.downloadAndPrepare(rows,
                                    Optional.of(FrameworkBuildInfo.parseApiVersion(job.version)),
                                    job.control, progressValue -> {
                                        job.pluginBytes = progressValue.receivedBytes();
                                        job.pluginTotalBytes = progressValue.totalBytes();
                                        CoreDialogs.onEdt(() -> {
                                            if (!closed && activeJob == job) {
                                                render();
                                            }
                                        });
                                    });
                    if (!result.succeeded()) {
                        throw new IllegalStateException(result.message());
                    }
                    job.prepared = List.copyOf(result.prepared());
                    // Any shortfall counts as a failure of the whole batch, so the batch is never
                    // installed partly.
                    if (job.prepared.size() != selected) {
                        throw new IllegalStateException("Incomplete plugin batch");
                    }
                }
                CoreFrameworkUpdates.Snapshot verified = framework == null
                        ? null : framework.join();
                if (job.control.isCancelled()) {
                    throw new CancellationException();
                }
                // The framework counts as ready only when it is staged at exactly the job's
                // version; anything else is reported as a framework failure.
                if (verified != null
                        && (verified.phase() != CoreFrameworkUpdates.Phase.STAGED
                        || !job.version.equals(verified.version()))) {
                    frameworkFailure = true;
                    throw new IllegalStateException(verified.detail().isBlank()
                            ? "Framework download not ready" : verified.detail());
                }
            } catch (Exception failure) {
                // Some exceptions have no message, so the class name is used instead. On failure
                // the framework download is cancelled, the prepared jars are discarded and the
                // lease is released.
                error = failure.getMessage() == null
                        ? failure.getClass().getSimpleName() : failure.getMessage();
                if (job.framework) {
                    updates.cancel();
                }
                cleanup(job);
            }
            String failure = error;
            boolean isFrameworkFailure = frameworkFailure;
            CoreDialogs.onEdt(() -> {
                // A job replaced by invalidateBatch or a closed window leaves the window state
                // alone and only completes the future as CANCELLED.
                if (closed || activeJob != job) {
                    future.complete(BatchState.CANCELLED);
                    return;
                }
                stopTiming();
                // Checked before the error so a cancelled run shows as cancelled, not as failed.
                if (job.control.isCancelled()) {
                    batchState = BatchState.CANCELLED;
                    persistentDetailMessage = text("updates.install.state.cancelled");
                } else if (failure != null) {
                    batchState = BatchState.DOWNLOAD_FAILED;
                    String failureKey = isFrameworkFailure
                            ? "updates.framework.download_failed"
                            : "updates.plugins.download_failed";
                    persistentDetailMessage = text(failureKey, failure) + "\n"
                            + text("updates.plugins.strict_policy");
                } else {
                    batchState = BatchState.PREPARED;
                    persistentDetailMessage = text("updates.plugins.ready");
                }
                render();
                future.complete(batchState);
            });
        });
        return future;
    }

    /**
     * Acts only while the cancel button is enabled, meaning a download is running. invalidateBatch
     * resets the state to IDLE, so CANCELLED is set afterwards for render to show.
     */
    void cancelCoordinatedDownload() {
        if (closed || !cancel.isEnabled()) {
            return;
        }
        invalidateBatch();
        updates.cancel();
        batchState = BatchState.CANCELLED;
        persistentDetailMessage = text("updates.install.state.cancelled");
        render();
    }

    /**
     * Commits the prepared plugin batch, then queues the framework install
     * for the next exit when the framework is part of the batch.
     */
    CompletableFuture<Void> commitCoordinatedInstall() {
        if (closed || !canCommitPrepared()) {
            return CompletableFuture.completedFuture(null);
        }
        boolean frameworkSelected = pluginTableModel.frameworkSelected();
        // With the framework in the batch, the plugins are committed against the version the
        // updater has staged; otherwise against the running API.
        String certifiedVersion = frameworkSelected
                ? updates.snapshot().version() : currentApiVersion();
        // Without an active job, for example when the framework was already staged with no plugins
        // ticked, a new job with no prepared jars and no lease is used.
        DownloadJob job = activeJob != null ? activeJob
                : new DownloadJob(certifiedVersion, frameworkSelected);
        List<PreparedPluginJar> batch = List.copyOf(job.prepared);
        batchState = BatchState.COMMITTING;
        render();
        CompletableFuture<Void> future = new CompletableFuture<>();
        worker.execute(() -> {
            String message;
            boolean pluginCommitSucceeded = false;
            boolean frameworkAttempted = false;
            try {
                // Takes the lease only when the download step did not leave one on the job.
                acquireLease(job);
                CoreFrameworkUpdates.Snapshot current = updates.snapshot();
                // Checked again on the worker because the staged framework may have changed since
                // canCommitPrepared ran on the EDT.
                if (job.framework
                        && (current.phase() != CoreFrameworkUpdates.Phase.STAGED
                        || !certifiedVersion.equals(current.version()))) {
                    throw new IllegalStateException("Framework plan changed");
                }
                if (coordinatedService != null) {
                    CoordinatedPluginUpdateService.CommitResult result =
                            coordinatedService.commitStagedBatch(batch,
                                    FrameworkBuildInfo.parseApiVersion(certifiedVersion),
                                    plugins == null ? List.of() : List.copyOf(plugins.plugins()));
                    if (!result.succeeded()) {
                        throw new IllegalStateException(result.message());
                    }
                }
                // Records whether any plugin was actually committed; the catch below uses it to
                // tell a partial failure from a failure before any change.
                pluginCommitSucceeded = !batch.isEmpty();
                if (job.framework) {
                    frameworkAttempted = true;
                    // Waits for the framework to be queued for the next exit; any phase other than
                    // APPLY_PENDING counts as a failure.
                    CoreFrameworkUpdates.Snapshot queued = updates.installOnExit()
                            .toCompletableFuture().join();
                    if (queued.phase() != CoreFrameworkUpdates.Phase.APPLY_PENDING) {
                        throw new IllegalStateException(queued.detail());
                    }
                }
                message = text(job.framework ? "updates.plugins.staged_count"
                        : "updates.plugins.only_staged_count", batch.size())
                        + "\n" + text("updates.install.no-shutdown");
            } catch (Exception failure) {
                // Three cases: plugins committed but the framework failed; the framework step
                // failed with nothing committed; or the failure came before or during the plugin
                // commit.
                message = pluginCommitSucceeded
                        ? text("updates.plugins.partial_failure", failure.getMessage())
                        : frameworkAttempted
                        ? text("updates.install.state.failed") + ": " + failure.getMessage()
                        : text("updates.plugins.conflict_pending", failure.getMessage());
            } finally {
                // Runs in every outcome: the batch is passed to discardUncommitted and the lease
                // is released.
                cleanup(job);
            }
            String resultMessage = message;
            // Only a commit of plugins without the framework sets pluginQueued; a framework commit
            // locks the window through APPLY_PENDING instead.
            boolean pluginsOnlyCommitted = pluginCommitSucceeded && !job.framework;
            CoreDialogs.onEdt(() -> {
                pluginQueued = pluginsOnlyCommitted;
                // Carries the job's byte counts over so the progress bar keeps showing them once
                // activeJob is cleared.
                completedPluginBytes = job.pluginBytes;
                completedPluginTotalBytes = job.pluginTotalBytes;
                activeJob = null;
                batchState = BatchState.IDLE;
                persistentDetailMessage = resultMessage;
                render();
                future.complete(null);
            });
        });
        return future;
    }

    /**
     * Takes at most one lease per job and none when there is no plugin service. It fails when
     * another batch already owns the installation.
     */
    private void acquireLease(DownloadJob job) {
        if (coordinatedService != null && job.lease == null) {
            job.lease = PluginUpdateGate.acquireLease(coordinatedService.home()).orElseThrow(
                    () -> new IllegalStateException("Another plugin update batch owns the installation"));
        }
    }

    /**
     * The finally releases the lease even when discarding throws, and nulls it so a second cleanup
     * of the same job does not close it twice.
     */
    private void cleanup(DownloadJob job) {
        try {
            if (coordinatedService != null) {
                coordinatedService.discardUncommitted(job.prepared);
            }
        } finally {
            if (job.lease != null) {
                job.lease.close();
                job.lease = null;
            }
        }
    }

    /**
     * State of one download-and-commit batch, shared between the EDT and worker tasks.
     */
    private static final class DownloadJob {
        final String version;
        final boolean framework;
        final PluginCatalogClient.DownloadControl control =
                new PluginCatalogClient.DownloadControl();
        List<PreparedPluginJar> prepared = List.of();
        PluginUpdateGate.Lease lease;
        /**
         * Written by the worker's progress callback and read by render on the EDT, hence volatile.
         */
        volatile long pluginBytes;
        volatile long pluginTotalBytes;

        DownloadJob(String version, boolean framework) {
            this.version = version;
            this.framework = framework;
        }
    }

    /**
     * Abandons the current batch. It freezes the timer, zeroes the carried-over byte counts,
     * cancels a running framework download and signals the active job to stop. The old job's
     * cleanup is queued on the worker rather than run on the EDT. Afterwards no job is active and
     * the state is IDLE.
     */
    private void invalidateBatch() {
        stopTiming();
        completedPluginBytes = 0;
        completedPluginTotalBytes = 0;
        if (batchState == BatchState.DOWNLOADING) {
            updates.cancel();
        }
        if (activeJob != null) {
            DownloadJob old = activeJob;
            activeJob = null;
            old.control.cancel();
            worker.execute(() -> cleanup(old));
        }
        batchState = BatchState.IDLE;
    }

    /**
     * Decimal megabytes with two places in the UI locale; 1,500,000 bytes becomes "1.50", or
     * "1,50" where a comma is the decimal mark.
     */
    private String megabytes(long bytes) {
        return String.format(i18n.locale(), "%.2f", bytes / 1_000_000.0);
    }

    private static String currentApiVersion() {
        return FrameworkBuildInfo.current().apiVersion().toString();
    }

    /** Shows the active elapsed time and freezes the final time on completion. */
    private void renderElapsed() {
        // Negative differences are clamped to zero. Example: 125 seconds shows as "2m05s".
        long nanos = timing
                ? Math.max(0, nanoTime.getAsLong() - downloadStartedNanos) : elapsedNanos;
        long seconds = TimeUnit.NANOSECONDS.toSeconds(nanos);
        elapsed.setText(String.format(Locale.ROOT, "%dm%02ds",
                seconds / 60, seconds % 60));
        elapsed.setFont(progress.getFont());
        // At 95% or more the label sits over the filled part of the bar, so its contrast is judged
        // against the bar's foreground. An RGB sum below 384, such as (0, 120, 215) = 335, gives
        // white text.
        Color background = progress.getValue() >= 95
                ? progress.getForeground() : progress.getBackground();
        elapsed.setForeground(background.getRed() + background.getGreen()
                + background.getBlue() < 384 ? Color.WHITE : Color.BLACK);
    }

    /**
     * Freezes the elapsed time only if timing was running, so repeated calls keep the first frozen
     * value.
     */
    private void stopTiming() {
        if (timing) {
            elapsedNanos = Math.max(0, nanoTime.getAsLong() - downloadStartedNanos);
        }
        timing = false;
        elapsedTimer.stop();
        renderElapsed();
    }

    /**
     * Package-private accessors expose components and state so callers in the package can inspect
     * the window.
     */
    JProgressBar progressBar() {
        return progress;
    }

    JLabel elapsedLabel() {
        return elapsed;
    }

    JEditorPane releaseNotesPane() {
        return releaseNotes;
    }

    JButton cancelButton() {
        return cancel;
    }

    JButton installButton() {
        return install;
    }

    JButton checkButton() {
        return check;
    }

    JComboBox<ChannelOption> channelSelector() {
        return channelSelector;
    }

    JTable pluginTable() {
        return pluginTable;
    }

    JLabel emptyListLabel() {
        return emptyList;
    }

    JTextArea detailArea() {
        return detail;
    }

    PluginSelectionTableModel tableModel() {
        return pluginTableModel;
    }

    String currentDetailText() {
        return detail.getText();
    }

    BatchState currentBatchState() {
        return batchState;
    }

    PlanState currentPlanState() {
        return planState;
    }

    /**
     * The trigger methods take the same paths as the buttons, including their enabled-state
     * guards.
     */
    CompletableFuture<BatchState> triggerDownload() {
        return startCoordinatedDownload();
    }

    void triggerCancel() {
        cancelCoordinatedDownload();
    }

    CompletableFuture<Void> triggerInstall() {
        return startCoordinatedInstall();
    }

    /**
     * Formats a localized message with arguments; the one-argument overload below returns plain
     * text.
     */
    private String text(String key, Object... args) {
        return i18n.format(key, args);
    }

    private String text(String key) {
        return i18n.text(key);
    }

    /**
     * Can be called more than once safely; later calls return at once. Bumping planGeneration
     * drops a plan still running. A commit in progress is not invalidated; worker.shutdown still
     * lets already submitted tasks run, while notesWorker is stopped with shutdownNow.
     */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        stopTiming();
        planGeneration++;
        if (batchState != BatchState.COMMITTING) {
            invalidateBatch();
            updates.cancel();
        }
        subscriptions.forEach(Registration::close);
        subscriptions.clear();
        worker.shutdown();
        notesWorker.shutdownNow();
        if (dialog != null) {
            dialog.dispose();
        }
    }

    /** Framework and plugin operations as separate rows of one batch. */
    final class PluginSelectionTableModel extends AbstractTableModel {
        /**
         * Keys used to look up the localized column headers.
         */
        private final String[] columns = {"select", "name", "current", "target", "status"};
        /**
         * The full planned list, which startCoordinatedDownload reads directly. visibleRows holds
         * only the rows offered for update.
         */
        List<PluginUpdateRow> rows = List.of();
        private List<PluginUpdateRow> visibleRows = List.of();
        private String frameworkVersion = "";

        boolean isFramework(int index) {
            return !frameworkVersion.isEmpty() && index == 0;
        }

        /**
         * The framework row cannot be edited, so whenever it is shown it is also part of the
         * batch.
         */
        boolean frameworkSelected() {
            return !frameworkVersion.isEmpty();
        }

        /**
         * Example: with the framework row present, table index 2 maps to visibleRows index 1.
         */
        PluginUpdateRow pluginAt(int index) {
            return visibleRows.get(index - (frameworkVersion.isEmpty() ? 0 : 1));
        }

        /**
         * Returns a key for the selected row that survives a rebuild of the rows: a fixed key for
         * the framework row, or the plugin id.
         */
        private String selectionKey() {
            int selected = pluginTable.getSelectedRow();
            if (selected < 0 || selected >= getRowCount()) {
                return "";
            }
            // "calnolix.core" is the selection key of the framework row, so it cannot be confused
            // with a plugin id.
            return isFramework(selected)
                    ? "calnolix.core" : pluginAt(selected).pluginId();
        }

        /**
         * fireTableDataChanged clears the JTable selection, so the previously selected key is
         * selected again, or else the first row. An empty table gets no selection event, so the
         * notes are refreshed directly.
         */
        private void refresh(String selectedKey) {
            fireTableDataChanged();
            for (int row = 0; row < getRowCount(); row++) {
                String key = isFramework(row)
                        ? "calnolix.core" : pluginAt(row).pluginId();
                if (key.equals(selectedKey)) {
                    pluginTable.setRowSelectionInterval(row, row);
                    return;
                }
            }
            // Select the first row, or refresh the notes when the table is empty.
            if (getRowCount() > 0) {
                pluginTable.setRowSelectionInterval(0, 0);
            } else {
                renderNotes();
            }
        }

        /**
         * Returns early when unchanged, because a refresh would reset the selection on every
         * render.
         */
        void setFrameworkVersion(String value) {
            if (Objects.equals(frameworkVersion, value)) {
                return;
            }
            String selectedKey = selectionKey();
            frameworkVersion = value;
            refresh(selectedKey);
        }

        /**
         * Only rows with a non-blank target that differs from the installed version and is
         * DUAL_COMPATIBLE are shown; the others stay in rows.
         */
        void setRows(List<PluginUpdateRow> value) {
            String selectedKey = selectionKey();
            rows = List.copyOf(value);
            visibleRows = rows.stream()
                    .filter(row -> !row.targetVersion().isBlank()
                            && !row.targetVersion().equals(row.installedVersion())
                            && row.status() == CoordinatedPluginUpdateService
                            .CompatibilityStatus.DUAL_COMPATIBLE)
                    .toList();
            refresh(selectedKey);
        }

        /**
         * Counts over the full rows list, not just the visible ones, and the download compares its
         * prepared jars with this count.
         */
        int selectedCount() {
            return (int) rows.stream().filter(PluginUpdateRow::selected).count();
        }

        @Override public int getRowCount() {
            return visibleRows.size() + (frameworkVersion.isEmpty() ? 0 : 1);
        }

        @Override public int getColumnCount() {
            return columns.length;
        }

        @Override public String getColumnName(int col) {
            return text("updates.plugins.col." + columns[col]);
        }

        @Override public Class<?> getColumnClass(int col) {
            return col == 0 ? Boolean.class : String.class;
        }

        /**
         * Only plugin checkboxes can be edited, and only with a finished plan, no batch running or
         * queued, and no framework waiting for exit.
         */
        @Override public boolean isCellEditable(int row, int col) {
            return col == 0 && row >= 0 && row < getRowCount()
                    && !isFramework(row)
                    && planState == PlanState.PLANNED
                    && batchState != BatchState.DOWNLOADING
                    && batchState != BatchState.COMMITTING
                    && !pluginQueued
                    && updates.snapshot().phase()
                    != CoreFrameworkUpdates.Phase.APPLY_PENDING
                    && pluginAt(row).status() == CoordinatedPluginUpdateService
                    .CompatibilityStatus.DUAL_COMPATIBLE;
        }

        @Override public Object getValueAt(int index, int col) {
            if (isFramework(index)) {
                return switch (col) {
                    case 0 -> true;
                    case 1 -> text("updates.list.framework");
                    case 2 -> discovery.snapshot().localVersion();
                    case 3 -> frameworkVersion;
                    case 4 -> text("updates.list.available");
                    default -> "";
                };
            }
            PluginUpdateRow row = pluginAt(index);
            return switch (col) {
                case 0 -> row.selected();
                case 1 -> row.pluginName();
                case 2 -> row.installedVersion();
                case 3 -> row.targetVersion().isEmpty() ? "-" : row.targetVersion();
                case 4 -> text("updates.plugins.status."
                        + row.status().name().toLowerCase(Locale.ROOT));
                default -> "";
            };
        }

        /**
         * The service decides how one toggle affects the whole list. An unchanged result does
         * nothing; any change drops a prepared batch and needs a new download.
         */
        @Override public void setValueAt(Object value, int index, int col) {
            if (!isCellEditable(index, col) || !(value instanceof Boolean selected)) {
                return;
            }
            if (coordinatedService == null) {
                return;
            }
            List<PluginUpdateRow> updated = coordinatedService
                    .toggleSelection(rows, pluginAt(index).pluginId(), selected);
            if (updated.equals(rows)) {
                return;
            }
            invalidateBatch();
            setRows(updated);
            persistentDetailMessage = text("updates.plugins.selection_changed");
            render();
        }
    }

}
