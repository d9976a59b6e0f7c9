/*
 * Holds one running session and the order of its life. start hands the building to
 * KernelStartupSequence, and only the finished runtime registers a JVM shutdown hook.
 * Collaborators given at construction are final and required non-null, while services bound later
 * sit in volatile fields so other threads see them once set. close is guarded by an AtomicBoolean,
 * so the hook and an explicit close run the teardown once between them. The actual teardown order
 * lives in KernelShutdownOrchestrator.
 */
package dev.calnolix.kernel;

import dev.calnolix.adapter.host.HostSession;
import dev.calnolix.adapter.host.RuntimeHostAdapterAccess;
import dev.calnolix.agent.shaded.jackson.databind.node.ArrayNode;
import dev.calnolix.agent.shaded.jackson.databind.node.ObjectNode;
import dev.calnolix.automesh.AutoMeshAlgorithmCatalog;
import dev.calnolix.automesh.AutoMeshSelectionState;
import dev.calnolix.automesh.host.NativeAutoMeshBridge;
import dev.calnolix.bootstrap.HostRuntimeIngress;
import dev.calnolix.core.FrameworkBuildInfo;
import dev.calnolix.core.runtime.RuntimeScheduler;
import dev.calnolix.exportsettings.ProtectedExportOrchestrator;
import dev.calnolix.exportsettings.RuntimeExportSettingsAuthority;
import dev.calnolix.home.CalnolixHomeLayout;
import dev.calnolix.kernel.context.PluginUiScheduler;
import dev.calnolix.kernel.report.KernelReportWriter;
import dev.calnolix.mapping.verification.CompatibilityResolution;
import dev.calnolix.pluginmanagement.PendingPluginOperations;
import dev.calnolix.sdk.cubism.filechooser.FileChooserHistoryService;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * One running Calnolix session inside the editor: the admitted host session, the plugin runtime
 * with its plugins and core shell, the scheduler and the log. The agent starts it with
 * {@link #start} and it ends with {@link #close()}, which a JVM shutdown hook also runs when the
 * editor exits.
 */
public final class KernelRuntime implements AutoCloseable {
    private final Path home;
    private final KernelLog log;
    private final RuntimeScheduler scheduler;
    private final HostRuntimeIngress ingress;
    private final LocalPluginRuntime plugins;
    private final KernelReportWriter reportWriter;
    private final String runtimeId;
    private final Path verificationRecord;
    private final Path hostArtifact;
    private final Locale effectiveLocale;
    /**
     * Taken when the object is constructed, before plugins load, and written into the startup
     * report.
     */
    private final Instant startedAt = Instant.now();
    /**
     * Only the first close call can flip this. compareAndSet makes the teardown run once even when
     * the shutdown hook and an explicit close race.
     */
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Starts as the constructor's initial report. loadPluginsAfterBootstrap replaces it with the
     * report of the actual load.
     */
    private volatile LocalPluginRuntime.LoadReport loadReport;
    private volatile FileChooserHistoryService fileChooserHistory;
    private volatile RuntimeExportSettingsAuthority exportSettings;
    private volatile ProtectedExportOrchestrator protectedExport;
    private volatile AutoMeshSelectionState autoMeshSelection;
    private volatile NativeAutoMeshBridge.Handler autoMeshGuard;
    /**
     * Null until closeOnJvmShutdown runs. close reads it to unregister the hook when it is called
     * on another thread.
     */
    private volatile Thread shutdownHook;

    KernelRuntime(Path home,
            KernelLog log,
            RuntimeScheduler scheduler,
            HostRuntimeIngress ingress,
            LocalPluginRuntime plugins,
            LocalPluginRuntime.LoadReport initialReport,
            KernelReportWriter reportWriter,
            String runtimeId,
            Path verificationRecord,
            Path hostArtifact,
            Locale effectiveLocale) {
        // A null argument fails here with its parameter name, so no partly built session exists.
        this.home = Objects.requireNonNull(home, "home");
        this.log = Objects.requireNonNull(log, "log");
        this.scheduler = Objects.requireNonNull(scheduler, "scheduler");
        this.ingress = Objects.requireNonNull(ingress, "ingress");
        this.plugins = Objects.requireNonNull(plugins, "plugins");
        this.loadReport = Objects.requireNonNull(initialReport, "initialReport");
        this.reportWriter = Objects.requireNonNull(reportWriter, "reportWriter");
        this.runtimeId = Objects.requireNonNull(runtimeId, "runtimeId");
        this.verificationRecord = Objects.requireNonNull(verificationRecord, "verificationRecord");
        this.hostArtifact = Objects.requireNonNull(hostArtifact, "hostArtifact");
        this.effectiveLocale = Objects.requireNonNull(effectiveLocale, "effectiveLocale");
    }

    /**
     * Starts Calnolix in the editor's JVM: admits the editor release, opens the home folder and
     * the log, connects the host session, loads the plugins of {@code <home>/plugins}, starts the
     * core shell and writes the startup reports. A refused editor throws before the home folder
     * is touched; any later failure undoes what was built and is rethrown. The returned session
     * closes itself when the JVM shuts down.
     *
     * @param home the Calnolix home folder
     * @param verificationRecord project-workspace slice record
     * @param editorModelVerificationRecord editor-model slice record
     * @param coreRuntimeVerificationRecord core-model-read slice record, or null
     * @param mainToolbarVerificationRecord ui-main-toolbar slice record, or null
     * @param embeddedPanelVerificationRecord ui-embedded-panel slice record, or null
     * @param topMenuVerificationRecord ui-top-menu slice record, or null
     * @param boundingBoxOverlayVerificationRecord ui-bounding-box-overlay slice record, or null
     * @param statusBarVerificationRecord ui-status-bar slice record
     * @param clipMaskVerificationRecord clipmask slice record
     * @param autoBackupVerificationRecord autobackup slice record, or null
     * @param protectedExportVerificationRecord protected-export slice record
     * @param workspaceControlVerificationRecord workspace-control slice record
     * @param hostArtifact the editor's jar
     * @param coreArtifact the Live2D Core jar, or null
     * @param hostClassLoader the loader that defined the editor's entry class
     * @param hostResolution the compatibility probe's resolution, or null to admit reviewed
     *                       builds only
     * @param beforePlugins runs once the session is built, before plugins load
     * @param afterPlugins runs once plugins loaded, before the core shell starts
     */
    public static KernelRuntime start(Path home,
            Path verificationRecord,
            Path editorModelVerificationRecord,
            Path coreRuntimeVerificationRecord,
            Path mainToolbarVerificationRecord,
            Path embeddedPanelVerificationRecord,
            Path topMenuVerificationRecord,
            Path boundingBoxOverlayVerificationRecord,
            Optional<Path> statusBarVerificationRecord,
            Optional<Path> clipMaskVerificationRecord,
            Path autoBackupVerificationRecord,
            Optional<Path> protectedExportVerificationRecord,
            Optional<Path> workspaceControlVerificationRecord,
            Path hostArtifact,
            Path coreArtifact,
            ClassLoader hostClassLoader,
            CompatibilityResolution hostResolution,
            Consumer<KernelRuntime> beforePlugins,
            Consumer<KernelRuntime> afterPlugins) throws IOException {
        KernelRuntime runtime = KernelStartupSequence.start(home, verificationRecord,
                editorModelVerificationRecord, coreRuntimeVerificationRecord,
                mainToolbarVerificationRecord, embeddedPanelVerificationRecord,
                topMenuVerificationRecord, boundingBoxOverlayVerificationRecord,
                statusBarVerificationRecord, clipMaskVerificationRecord,
                autoBackupVerificationRecord, protectedExportVerificationRecord,
                workspaceControlVerificationRecord, hostArtifact,
                coreArtifact, hostClassLoader, hostResolution, beforePlugins, afterPlugins);
        // The hook is registered only after the sequence returns, so a start that throws leaves no
        // hook behind.
        runtime.closeOnJvmShutdown();
        return runtime;
    }

    /** Refuses to start on a plugin installation that a failed pending apply left inconsistent. */
    static void requireSafePendingPlugins(PendingPluginOperations.ApplyResult pending) {
        Objects.requireNonNull(pending, "pending");
        // installationIntact false means a pending apply stopped part way. The exception message
        // carries the result's code.
        if (!pending.installationIntact()) {
            throw new IllegalStateException("Installed plugins are inconsistent after "
                    + pending.code() + "; Calnolix does not start on a partly applied change");
        }
    }

    static FileChooserHistoryService createFileChooserHistoryService(Path home, KernelLog log) {
        return new KernelFileChooserHistory(new CalnolixHomeLayout(home).runtimeStateDir(),
                message -> log.warn("file-chooser", message));
    }

    /**
     * Confirms a framework update's health only when the pending plugin changes were applied, so
     * an update whose plugin batch failed is not reported healthy.
     */
    static void confirmFrameworkHealthAfterPluginApply(PendingPluginOperations.ApplyResult pending,
            Runnable confirm, Consumer<String> diagnostics) {
        // Only applied() decides. An installation that is intact but whose changes were not
        // applied still leaves health unconfirmed, and the result code goes to diagnostics
        // instead.
        if (pending.applied()) {
            confirm.run();
        } else {
            diagnostics.accept("Framework update health not confirmed: pending plugin changes "
                    + "failed with " + pending.code());
        }
    }

    void bindFileChooserHistoryService(FileChooserHistoryService service) {
        // Each bind replaces any earlier value, and the null checks ensure a bound service is
        // never null afterwards.
        fileChooserHistory = Objects.requireNonNull(service, "service");
    }

    void bindExportSettingsAuthority(RuntimeExportSettingsAuthority authority) {
        exportSettings = Objects.requireNonNull(authority, "authority");
    }

    /** Null when this editor offers no protected export. */
    void bindProtectedExportOrchestrator(ProtectedExportOrchestrator orchestrator) {
        // Unlike the other bind methods, this takes null without a check, because
        // KernelProtectedExportFactory returns null when the export is unavailable.
        protectedExport = orchestrator;
    }

    void bindAutoMeshSelection(AutoMeshSelectionState selection) {
        autoMeshSelection = Objects.requireNonNull(selection, "selection");
    }

    void bindAutoMeshGuard(NativeAutoMeshBridge.Handler guard) {
        autoMeshGuard = Objects.requireNonNull(guard, "guard");
    }

    /**
     * Loads the plugins and starts the core shell: beforePlugins runs first, afterPlugins once
     * every plugin has loaded or failed, then the shell starts.
     */
    void loadPluginsAfterBootstrap(Consumer<KernelRuntime> beforePlugins,
            Consumer<KernelRuntime> afterPlugins) {
        beforePlugins.accept(this);
        // Replaces the initial report, so later readers of loadReport() and writeInitialReports
        // see the actual load.
        loadReport = plugins.loadPlugins();
        afterPlugins.accept(this);
        try {
            // startShell declares Exception. Unchecked failures are rethrown unchanged and checked
            // ones are wrapped in IllegalStateException, so this method needs no throws clause.
            // The success line is logged only when the shell started.
            plugins.startShell();
        } catch (RuntimeException failure) {
            throw failure;
        } catch (Exception failure) {
            throw new IllegalStateException("Core shell failed to start", failure);
        }
        log.info("calnolix.core", "Core shell started");
    }

    /** Writes the startup report: the session, the admitted host and the plugin load. */
    void writeInitialReports(HostSession.State hostState) {
        ObjectNode report = reportWriter.newReport();
        report.put("runtimeId", runtimeId);
        report.put("startedAt", startedAt.toString());
        report.put("framework", FrameworkBuildInfo.current().version());
        report.put("home", home.toString());
        report.put("locale", effectiveLocale.toLanguageTag());
        report.put("hostState", hostState.name());
        report.put("hostArtifact", hostArtifact.toString());
        report.put("verificationRecord", verificationRecord.toString());
        // orElse keeps the cubismEditorVersion key in the report even when the host reports no
        // editor version.
        report.put("cubismEditorVersion", hostAccess().cubismEditorVersion().orElse(""));
        // Reads the volatile field once so loaded, failed and skipped all come from the same
        // report. The local name shadows the plugins field inside this method.
        LocalPluginRuntime.LoadReport plugins = loadReport;
        ArrayNode loaded = report.putArray("loaded");
        for (LocalPluginRuntime.LoadedPluginSummary summary : plugins.loaded()) {
            loaded.addObject()
                    .put("id", summary.pluginId())
                    .put("version", summary.version())
                    .put("state", summary.state())
                    .put("jar", String.valueOf(summary.jar()));
        }
        failures(report.putArray("failed"), plugins.failures());
        failures(report.putArray("skipped"), plugins.skipped());
        // write reports whether the report was written, and the log line naming the file appears
        // only when it was.
        if (reportWriter.write("startup", report)) {
            log.info("runtime", "Startup report written to " + reportWriter.reportFile("startup"));
        }
    }

    /**
     * Writes one object per failure. PluginFailure does not require a jar, and String.valueOf
     * turns a null jar into the text null instead of throwing.
     */
    private static void failures(ArrayNode target, java.util.List<LocalPluginRuntime.PluginFailure> failures) {
        for (LocalPluginRuntime.PluginFailure failure : failures) {
            target.addObject()
                    .put("id", failure.pluginId())
                    .put("jar", String.valueOf(failure.jar()))
                    .put("state", failure.state())
                    .put("message", failure.message());
        }
    }

    LocalPluginRuntime.LoadReport loadReport() {
        return loadReport;
    }

    public RuntimeHostAdapterAccess hostAccess() {
        return ingress.adapterAccess();
    }

    public Optional<AutoMeshAlgorithmCatalog> autoMeshCatalog() {
        // Optional.of never yields an empty value here; it throws NullPointerException if the
        // catalog is null.
        return Optional.of(plugins.contextFactory().autoMeshCatalog());
    }

    /**
     * The Auto Mesh selection the editor's panel works with.
     *
     * @throws IllegalStateException while none is bound
     */
    public AutoMeshSelectionState autoMeshSelection() {
        AutoMeshSelectionState selection = autoMeshSelection;
        // Throws instead of returning an empty Optional, unlike autoMeshGuard, so callers must ask
        // only after a selection has been bound.
        if (selection == null) {
            throw new IllegalStateException("Auto Mesh selection is not bound");
        }
        return selection;
    }

    public Optional<NativeAutoMeshBridge.Handler> autoMeshGuard() {
        return Optional.ofNullable(autoMeshGuard);
    }

    public Locale effectiveLocale() {
        return effectiveLocale;
    }

    public void info(String component, String message) {
        log.info(component, message);
    }

    public void warn(String component, String message) {
        log.warn(component, message);
    }

    /** Closes the shell, the plugins, the host session, the scheduler and the log; runs once. */
    @Override
    public void close() {
        // Only the first caller gets past this check. Later calls, including the hook running
        // after an explicit close, return immediately.
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        Thread hook = shutdownHook;
        // Hook removal is skipped when close runs inside the hook itself. After an explicit close
        // on another thread, removing the hook means it no longer runs at exit.
        if (hook != null && Thread.currentThread() != hook) {
            try {
                Runtime.getRuntime().removeShutdownHook(hook);
            } catch (IllegalStateException shuttingDown) {
                // The JVM is already exiting; the hook finds the session closed.
            }
        }
        // The whole teardown order, including closing the log, lives in
        // KernelShutdownOrchestrator.shutdown.
        KernelShutdownOrchestrator.shutdown(plugins, ingress, scheduler, log);
    }

    private void closeOnJvmShutdown() {
        Thread hook = new Thread(() -> {
            // markJvmExiting runs before close, so it has taken effect by the time the plugins are
            // closed.
            PluginUiScheduler.markJvmExiting();
            close();
        }, "calnolix-shutdown");
        // Assigned before registration, so a close running inside the hook already finds the field
        // set and skips removing itself.
        shutdownHook = hook;
        Runtime.getRuntime().addShutdownHook(hook);
        log.info("runtime", "Calnolix session " + runtimeId + " closes with the editor");
    }
}
