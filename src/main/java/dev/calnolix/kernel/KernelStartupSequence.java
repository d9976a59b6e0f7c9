/*
 * Boots the Calnolix kernel inside the Cubism editor process and returns the running
 * KernelRuntime. The start method runs a fixed order: it admits the host artifact, prepares the
 * home directory and applies pending plugin operations, then opens the log and reads the runtime
 * config. Inside a guarded block it brings up appearance, the scheduler and host ingress, builds
 * host verification evidence from the record paths and publishes it, then creates the plugin
 * runtime and export-settings wiring and loads plugins. Any runtime failure or Error in the
 * guarded block tears down whatever was already created and is rethrown. Private helpers build the
 * scheduler, resolve the locale, bind the Auto Mesh guard and publish the startup banner and
 * notices.
 */
package dev.calnolix.kernel;

import dev.calnolix.adapter.HostVerificationEvidence;
import dev.calnolix.adapter.host.HostInstanceDescriptor;
import dev.calnolix.adapter.host.HostSession;
import dev.calnolix.adapter.host.HostSessionSnapshotSource;
import dev.calnolix.agent.shaded.jackson.databind.node.ObjectNode;
import dev.calnolix.bootstrap.HostRuntimeIngress;
import dev.calnolix.config.ConfigTextureAtlasSelectionStore;
import dev.calnolix.config.RuntimeConfigRepository;
import dev.calnolix.core.diagnostics.PluginWorkBudgetEvent;
import dev.calnolix.core.runtime.DefaultWorkBudgetPolicy;
import dev.calnolix.core.runtime.RuntimeScheduler;
import dev.calnolix.core.runtime.work.PluginWorkExecutorRegistry;
import dev.calnolix.exportsettings.ExportSettingsVetoDiagnostic;
import dev.calnolix.exportsettings.ExportSettingsVetoDialog;
import dev.calnolix.exportsettings.HostDocumentExportSettingsIdentitySource;
import dev.calnolix.exportsettings.ProtectedExportOrchestrator;
import dev.calnolix.exportsettings.RuntimeExportSettingsAuthority;
import dev.calnolix.graal.GraalHostConfiguration;
import dev.calnolix.graal.ManagedGraalRuntimeService;
import dev.calnolix.home.LegacyHomeMigration;
import dev.calnolix.home.CalnolixHomeLayout;
import dev.calnolix.i18n.CubismHostLocale;
import dev.calnolix.i18n.PluginLocaleResolver;
import dev.calnolix.kernel.report.KernelReportWriter;
import dev.calnolix.mapping.verification.CompatibilityResolution;
import dev.calnolix.pluginmanagement.PendingPluginOperations;
import dev.calnolix.runtime.log.RuntimeDiagnostics;
import dev.calnolix.sdk.cubism.filechooser.FileChooserHistoryService;
import dev.calnolix.ui.appearance.EarlyThemeAppearanceBootstrap;
import dev.calnolix.ui.appearance.LafReadinessRepair;
import dev.calnolix.update.FrameworkUpdateHealth;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Clock;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * Static-only holder for the startup procedure; the private constructor keeps it from being
 * instantiated.
 */
final class KernelStartupSequence {
    /**
     * One banner instance, shared by every call to start in this class loader.
     */
    private static final StartupBanner STARTUP_BANNER = new StartupBanner();

    private KernelStartupSequence() {
    }

    /**
     * Records passed as plain Path may be null, except verificationRecord and
     * editorModelVerificationRecord; a null record skips its slice. The core runtime slice is
     * added only when both its record and coreArtifact are non-null. Optional parameters must
     * themselves be non-null, and an empty Optional skips the slice. beforePlugins and
     * afterPlugins are handed to plugin loading.
     */
    static KernelRuntime start(Path requestedHome,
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
        // These null checks run before migration and pending plugin operations touch the home
        // directory, so a bad argument fails without side effects.
        Objects.requireNonNull(beforePlugins, "beforePlugins");
        Objects.requireNonNull(afterPlugins, "afterPlugins");
        Objects.requireNonNull(statusBarVerificationRecord, "statusBarVerificationRecord");
        Objects.requireNonNull(clipMaskVerificationRecord, "clipMaskVerificationRecord");
        Objects.requireNonNull(protectedExportVerificationRecord, "protectedExportVerificationRecord");
        // Normalized once and reused for admission, every host slice, the runtime and the startup
        // version, so each check sees the same absolute path.
        Path normalizedHostArtifact = Objects.requireNonNull(hostArtifact, "hostArtifact")
                .toAbsolutePath().normalize();
        KernelHostAdmission.requireAdmittedEditorRelease(normalizedHostArtifact, hostResolution);
        CalnolixHomeLayout layout = CalnolixHomeLayout.create(requestedHome);
        Path home = layout.home();
        // Migration runs before pending plugin operations because both act on the same home
        // directory.
        LegacyHomeMigration.migrate(home);
        PendingPluginOperations.ApplyResult pendingPlugins = new PendingPluginOperations(home).apply();
        // Failures up to the try block are not routed to abortStart; at that point no scheduler,
        // ingress or plugin runtime exists yet.
        KernelRuntime.requireSafePendingPlugins(pendingPlugins);
        ClassLoader verifiedHostClassLoader = Objects.requireNonNull(hostClassLoader, "hostClassLoader");
        // The log opens only after the home layout exists, because it writes under the layout's
        // runtime logs directory; config warnings below need it.
        KernelLog log = KernelLog.openSession(layout.runtimeLogsDir(),
                Clock.systemUTC(), ProcessHandle.current().pid(), KernelLog.Sink.NONE);
        ObjectNode runtimeConfig = new RuntimeConfigRepository(home,
                diagnostic -> log.warn("config", diagnostic)).read();
        // Missing or unconvertible keys fall back to INFO and 100 MiB, so an empty config still
        // gives a working log.
        log.setMinimumLevel(runtimeConfig.path("logLevel").asText("INFO"));
        log.setMaxStorageMiB(runtimeConfig.path("maxLogStorageMiB").asInt(100));
        // A pending plugin operation that was not applied does not stop startup; it only leaves a
        // warning for the user.
        if (!pendingPlugins.applied()) {
            log.warn("plugin-management", pendingPlugins.code()
                    + ": installed plugins kept; failed intent retained. "
                    + "Review pending changes in Plugin Management.");
        }
        RuntimeDiagnostics.install(log);
        // Declared outside the try and left null until created, so the catch block can hand
        // abortStart exactly the components that were built.
        RuntimeScheduler scheduler = null;
        HostRuntimeIngress ingress = null;
        LocalPluginRuntime plugins = null;
        // Each completed call below logs the phase named in it, measured with System.nanoTime.
        StartupPhaseTimer startupTimer = new StartupPhaseTimer(System::nanoTime);
        try {
            // Held in an AtomicReference because the ingress receives effectiveLocale::get and
            // must see the host-verified locale set later in this method, not only the startup
            // value.
            AtomicReference<Locale> effectiveLocale = new AtomicReference<>(
                    resolveEffectiveLocale(runtimeConfig, message -> log.warn("i18n", message)));
            log.info("i18n", "Using startup locale " + effectiveLocale.get().toLanguageTag());
            log.info("runtime", "Starting Calnolix 0.1 Developer Preview at " + home);
            startupTimer.completed("configuration", message -> log.info("startup", message));
            // The theme bootstrap and look-and-feel repair run before host adapters and plugins,
            // using the host class loader.
            new EarlyThemeAppearanceBootstrap(home, verifiedHostClassLoader,
                    () -> log.info("runtime", "Early theme appearance injected from persisted selection")).start();
            new LafReadinessRepair(verifiedHostClassLoader,
                    message -> log.info("appearance", message)).start();
            scheduler = createScheduler(log);
            RecentPreviewDiagnostics.install(message -> log.warn("recent-preview", message));
            ingress = new HostRuntimeIngress(effectiveLocale::get,
                    new ConfigTextureAtlasSelectionStore(home,
                            diagnostic -> log.warn("config", diagnostic)));
            startupTimer.completed("appearance-and-services", message -> log.info("startup", message));
            Path normalizedVerificationRecord = Objects.requireNonNull(verificationRecord,
                    "verificationRecord").toAbsolutePath().normalize();
            // A null core artifact is kept as null, which later skips the core runtime slice even
            // when its record is given.
            Path normalizedCoreArtifact = coreArtifact == null ? null
                    : coreArtifact.toAbsolutePath().normalize();
            // The project-workspace and editor-model slices are always required; each later slice
            // is added only when its record is present.
            HostVerificationEvidence.Slice projectWorkspace = KernelHostAdmission.editorSlice(
                    normalizedVerificationRecord, normalizedHostArtifact, verifiedHostClassLoader,
                    hostResolution, "project-workspace");
            HostVerificationEvidence.Slice editorModel = KernelHostAdmission.editorSlice(
                    Objects.requireNonNull(editorModelVerificationRecord, "editorModelVerificationRecord")
                            .toAbsolutePath().normalize(), normalizedHostArtifact,
                    verifiedHostClassLoader, hostResolution, "editor-model");
            HostVerificationEvidence evidence = HostVerificationEvidence.withEditorModel(
                    projectWorkspace, editorModel);
            if (coreRuntimeVerificationRecord != null && normalizedCoreArtifact != null) {
                // Unlike the other slices, this one is verified against the core artifact rather
                // than the host artifact.
                evidence = evidence.addingCoreRuntime(KernelHostAdmission.editorSlice(
                        coreRuntimeVerificationRecord.toAbsolutePath().normalize(), normalizedCoreArtifact,
                        verifiedHostClassLoader, hostResolution, "core-model-read"));
            }
            if (mainToolbarVerificationRecord != null) {
                evidence = evidence.addingMainToolbar(KernelHostAdmission.editorSlice(
                        mainToolbarVerificationRecord.toAbsolutePath().normalize(), normalizedHostArtifact,
                        verifiedHostClassLoader, hostResolution, "ui-main-toolbar"));
            }
            if (embeddedPanelVerificationRecord != null) {
                evidence = evidence.addingEmbeddedPanel(KernelHostAdmission.editorSlice(
                        embeddedPanelVerificationRecord.toAbsolutePath().normalize(), normalizedHostArtifact,
                        verifiedHostClassLoader, hostResolution, "ui-embedded-panel"));
            }
            if (topMenuVerificationRecord != null) {
                evidence = evidence.addingTopMenu(KernelHostAdmission.editorSlice(
                        topMenuVerificationRecord.toAbsolutePath().normalize(), normalizedHostArtifact,
                        verifiedHostClassLoader, hostResolution, "ui-top-menu"));
            }
            if (boundingBoxOverlayVerificationRecord != null) {
                evidence = evidence.addingBoundingBoxOverlayButton(
                        KernelHostAdmission.editorSlice(
                                boundingBoxOverlayVerificationRecord.toAbsolutePath().normalize(),
                                normalizedHostArtifact, verifiedHostClassLoader, hostResolution,
                                "ui-bounding-box-overlay"));
            }
            // Copied into a variable that is never reassigned so the lambdas below can capture it;
            // each later stage likewise gets its own final variable.
            HostVerificationEvidence evidenceWithCore = evidence;
            HostVerificationEvidence evidenceWithStatus = statusBarVerificationRecord
                    .map(path -> path.toAbsolutePath().normalize())
                    .map(path -> evidenceWithCore.addingStatusBar(KernelHostAdmission.editorSlice(
                            path, normalizedHostArtifact, verifiedHostClassLoader, hostResolution,
                            "ui-status-bar")))
                    .orElse(evidenceWithCore);
            HostVerificationEvidence evidenceWithClipMask = clipMaskVerificationRecord
                    .map(path -> path.toAbsolutePath().normalize())
                    .map(path -> evidenceWithStatus.addingClipMask(KernelHostAdmission.editorSlice(
                            path, normalizedHostArtifact, verifiedHostClassLoader, hostResolution,
                            "clipmask")))
                    .orElse(evidenceWithStatus);
            // The auto-backup record is a nullable Path rather than an Optional, so presence is
            // tested with a null check here.
            HostVerificationEvidence evidenceWithAutoBackup = autoBackupVerificationRecord == null
                    ? evidenceWithClipMask
                    : evidenceWithClipMask.addingAutoBackup(KernelHostAdmission.editorSlice(
                    autoBackupVerificationRecord.toAbsolutePath().normalize(),
                    normalizedHostArtifact,
                    verifiedHostClassLoader,
                    hostResolution,
                    "autobackup"));
            // Here normalization happens inside the single mapping lambda; the result is the same
            // absolute, normalized path as in the stages above.
            HostVerificationEvidence evidenceWithWorkspace = workspaceControlVerificationRecord
                    .map(path -> evidenceWithAutoBackup.addingWorkspaceControl(KernelHostAdmission.editorSlice(
                            path.toAbsolutePath().normalize(), normalizedHostArtifact, verifiedHostClassLoader,
                            hostResolution, "workspace-control")))
                    .orElse(evidenceWithAutoBackup);
            // The instance id is the process id with a prefix; for pid 4242 it is cubism-4242.
            HostSession.State hostState = ingress.publish(new HostInstanceDescriptor(
                    "cubism-" + ProcessHandle.current().pid(), evidenceWithWorkspace));
            if (hostState == HostSession.State.ACTIVE) {
                log.info("host", "Verified Cubism project/workspace adapter connected");
            } else {
                // Prefers the ingress failure as code and message, falling back to a fixed text
                // when no failure was recorded.
                String failure = ingress.lastFailure()
                        .map(value -> value.code() + ": " + value.message())
                        .orElse("No detailed failure");
                log.warn("host", "Host adapter entered " + hostState + ": " + failure);
            }
            // Any state other than ACTIVE aborts startup here, inside the try, so the catch block
            // shuts down the scheduler and ingress already created.
            if (hostState != HostSession.State.ACTIVE) {
                throw new IllegalStateException("Cubism host admission failed before plugin loading");
            }
            startupTimer.completed("host-adapters", message -> log.info("startup", message));
            // The locale is resolved again after host admission with diagnostics silenced, because
            // the first resolution already reported its warnings; a different result replaces the
            // startup locale.
            Locale hostVerifiedLocale = resolveEffectiveLocale(runtimeConfig, message -> {});
            if (!hostVerifiedLocale.equals(effectiveLocale.get())) {
                log.info("i18n", "Host locale " + hostVerifiedLocale.toLanguageTag()
                        + " supersedes the startup locale "
                        + effectiveLocale.get().toLanguageTag());
                effectiveLocale.set(hostVerifiedLocale);
            }
            // One history service is created and given both to the plugin runtime and, further
            // down, to the kernel runtime.
            FileChooserHistoryService fileChooserHistory =
                    KernelRuntime.createFileChooserHistoryService(home, log);
            // The plugin runtime receives the locale value at this point, which already reflects
            // any host-verified replacement.
            plugins = new LocalPluginRuntime(home, scheduler, ingress.adapterAccess(),
                    log, ingress.adapterAccess().parameterLifecycle(), fileChooserHistory,
                    effectiveLocale.get(), CoreShellRuntime.frameworkAdmission());
            // Export settings read document identity from snapshots of the project-workspace
            // adapter session.
            RuntimeExportSettingsAuthority exportSettings = new RuntimeExportSettingsAuthority(
                    new HostDocumentExportSettingsIdentitySource(
                            HostSessionSnapshotSource.forSession(
                                    ingress.adapterAccess().adapters().projectWorkspace())));
            plugins.bindExportSettingsAuthority(exportSettings);
            // The same veto surface is given to the authority and to the protected export factory,
            // so both report vetoes through the dialog.
            java.util.function.Consumer<ExportSettingsVetoDiagnostic> vetoSurface =
                    ExportSettingsVetoDialog::present;
            exportSettings.vetoReporter(vetoSurface);
            KernelReportWriter reportWriter = new KernelReportWriter(layout.runtimeStateDir(),
                    diagnostic -> log.warn("preview-report", diagnostic.code() + " "
                            + diagnostic.reportType() + ": " + diagnostic.message()));
            // Built with an empty load report and a fresh random runtime id; real plugin loading
            // happens later in loadPluginsAfterBootstrap.
            KernelRuntime runtime = new KernelRuntime(home, log, scheduler, ingress, plugins,
                    new LocalPluginRuntime.LoadReport(List.of(), List.of(), List.of()), reportWriter,
                    "runtime-" + UUID.randomUUID(), normalizedVerificationRecord,
                    normalizedHostArtifact, effectiveLocale.get());
            // runtime::loadReport is passed as a reference, so the orchestrator reads the report
            // current at call time rather than the empty initial one.
            ProtectedExportOrchestrator protectedExport =
                    KernelProtectedExportFactory.createProtectedExportOrchestrator(
                            protectedExportVerificationRecord, normalizedHostArtifact,
                            verifiedHostClassLoader, exportSettings, ingress, layout, log,
                            vetoSurface, runtime::loadReport);
            // A null orchestrator is only kept off the authority; the runtime still receives the
            // value, null included.
            if (protectedExport != null) {
                exportSettings.protectedExportOrchestrator(protectedExport);
            }
            runtime.bindFileChooserHistoryService(fileChooserHistory);
            runtime.bindExportSettingsAuthority(exportSettings);
            runtime.bindProtectedExportOrchestrator(protectedExport);
            // The Auto Mesh guard is bound before plugins load, so it is in place when plugin
            // loading starts.
            bindAutoMeshGuard(runtime, plugins, ingress, scheduler, effectiveLocale.get(), log);
            runtime.loadPluginsAfterBootstrap(beforePlugins, afterPlugins);
            startupTimer.completed("plugin-loading", message -> log.info("startup", message));
            // The startup event is published only after plugins have loaded, carrying the version
            // derived from the admitted host artifact.
            ingress.adapterAccess().editorLifecycleEvents().publishStartup(
                    KernelHostAdmission.startupHostVersion(normalizedHostArtifact, hostResolution));
            runtime.writeInitialReports(hostState);
            // The banner runs after loading, so its plugin count is the number of plugins actually
            // loaded.
            publishStartupBanner(plugins, log, runtime, verifiedHostClassLoader);
            publishNativeStartupNotice(verifiedHostClassLoader, log);
            startupTimer.completed("reports-and-banner", message -> log.info("startup", message));
            // Framework update health is confirmed last, so it is reached only when every earlier
            // step returned without throwing.
            KernelRuntime.confirmFrameworkHealthAfterPluginApply(pendingPlugins,
                    () -> FrameworkUpdateHealth.startupSucceeded(
                            home, message -> log.info("updates", message)),
                    message -> log.warn("updates", message));
            return runtime;
        } catch (RuntimeException | Error failure) {
            // Components still null are those not yet created; the same failure object is rethrown
            // after cleanup and preview diagnostics are removed.
            KernelShutdownOrchestrator.abortStart(plugins, ingress, scheduler, log, failure);
            RecentPreviewDiagnostics.uninstall();
            throw failure;
        }
    }

    /**
     * Always binds the Auto Mesh selection; the guard itself is bound only when the editor-model
     * resolver can be obtained. An IllegalStateException from the ingress is treated as an
     * unavailable resolver: it is logged as a warning and startup continues without the guard.
     */
    private static void bindAutoMeshGuard(KernelRuntime runtime,
                                          LocalPluginRuntime plugins,
                                          HostRuntimeIngress ingress,
                                          RuntimeScheduler scheduler,
                                          Locale locale,
                                          KernelLog log) {
        runtime.bindAutoMeshSelection(plugins.autoMeshSelection());
        // Declared final outside the try so it is assigned exactly once, inside the try.
        final dev.calnolix.mapping.verification.VerifiedMemberResolver resolver;
        try {
            resolver = ingress.editorModelResolver();
        } catch (IllegalStateException unavailable) {
            log.warn("automesh", "Auto Mesh guard stays unbound: the Editor-model resolver "
                    + "is unavailable");
            return;
        }
        // The notification lambda looks up the status toolbar adapter on each notification instead
        // of capturing it once.
        runtime.bindAutoMeshGuard(KernelAutoMeshGuardFactory.create(
                plugins.autoMeshSelection(), resolver, ingress.adapterAccess().modelAccess(),
                notification -> ingress.adapterAccess().adapters().statusToolbar().notifyStatus(notification),
                scheduler, locale, message -> log.warn("automesh", message)));
        log.info("automesh", "Auto Mesh guard policy bound to the runtime dispatch");
    }

    /**
     * Passes three candidates to the resolver: the config locale, which is an empty string when
     * the key is absent, the Cubism host locale and the JVM display default locale.
     */
    private static java.util.Locale resolveEffectiveLocale(dev.calnolix.agent.shaded.jackson.databind.node.ObjectNode runtimeConfigCalnolix,
                                                           java.util.function.Consumer<String> diagnostics) {
        return PluginLocaleResolver.resolveStartup(
                runtimeConfigCalnolix.path("locale").asText(""),
                CubismHostLocale.resolve(),
                java.util.Locale.getDefault(java.util.Locale.Category.DISPLAY),
                diagnostics);
    }

    /**
     * The same sink receives budget events from both the executor registry and the scheduler. An
     * event without a failure becomes a warning made of plugin id, task id, phase and decision
     * joined by single spaces; an event with a failure is logged as an error with its throwable.
     */
    private static RuntimeScheduler createScheduler(KernelLog log) {
        Clock clock = Clock.systemUTC();
        Consumer<PluginWorkBudgetEvent> diagnosticSink = event -> {
            String message = event.pluginId() + " " + event.taskId() + " "
                    + event.phase() + " " + event.decision();
            if (event.failure() == null) {
                log.warn("scheduler", message);
            } else {
                log.error("scheduler", message, event.failure());
            }
        };
        return new RuntimeScheduler(new DefaultWorkBudgetPolicy(),
                new PluginWorkExecutorRegistry(5_000L, 1, 64, diagnosticSink, clock),
                diagnosticSink);
    }

    /**
     * Writes one line to the host's own logger through a bridge loaded from the host class loader.
     * Reflection, runtime and linkage failures are only logged at debug level, so a missing host
     * logger never stops startup. The bridge is closed only if connect returned it, and a failing
     * close is logged too.
     */
    private static void publishNativeStartupNotice(ClassLoader hostClassLoader,
                                                   KernelLog log) {
        CubismLoggerBridge bridge = null;
        try {
            bridge = CubismLoggerBridge.connect(hostClassLoader);
            bridge.write(KernelLog.Level.INFO, "runtime",
                    "Calnolix started. Open Calnolix Logs for framework details.", null);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            log.debug("runtime", "Native startup notice was unavailable");
        } finally {
            if (bridge != null) {
                try {
                    bridge.close();
                } catch (RuntimeException | LinkageError ignored) {
                    log.debug("runtime", "Native startup logger cleanup was unavailable");
                }
            }
        }
    }

    /**
     * Builds the banner details and publishes them to two sinks, the kernel log and the host
     * logger. When Graal is enabled with a MANAGED source, the VM text is the Graal version
     * followed by (managed); otherwise it reads unavailable (standard JVM). With three scripts and
     * Graal disabled, the script text reads 3 discovered; host unavailable.
     */
    private static void publishStartupBanner(LocalPluginRuntime pluginRuntime,
                                             KernelLog log,
                                             KernelRuntime runtime,
                                             ClassLoader hostClassLoader) {
        LocalPluginRuntime.StartupEnvironment environment = pluginRuntime.startupEnvironment();
        GraalHostConfiguration graal = environment.graalConfiguration();
        String graalVm = graal.enabled()
                ? ManagedGraalRuntimeService.GRAAL_VERSION + " ("
                + sourceLabel(graal.source()) + ")"
                : "unavailable (standard JVM)";
        String graalJs = environment.discoveredScriptCount()
                + " discovered; host "
                + (graal.enabled() ? "available" : "unavailable");
        STARTUP_BANNER.publish(
                java.util.List.of(
                        (Consumer<String>) log::banner,
                        (Consumer<String>) rendered ->
                                publishHostBanner(hostClassLoader, rendered, log)),
                new StartupBanner.Details(
                StartupBanner.frameworkDisplayVersion(),
                System.getProperty("java.version", "unavailable"),
                graalVm,
                runtime.hostAccess().cubismEditorVersion().orElse("unavailable"),
                runtime.loadReport().loaded().size(),
                graalJs));
    }

    /**
     * Opens its own bridge for each banner publication and writes the rendered text one line at a
     * time. Bridge failures only reach the debug log.
     */
    private static void publishHostBanner(ClassLoader hostClassLoader,
                                          String banner,
                                          KernelLog log) {
        CubismLoggerBridge bridge = null;
        try {
            bridge = CubismLoggerBridge.connect(hostClassLoader);
            // The limit of -1 keeps trailing empty strings; a banner a\nb\n becomes three writes:
            // a, b and an empty line.
            for (String line : banner.split("\\n", -1)) {
                bridge.write(KernelLog.Level.INFO, "startup", line, null);
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            log.debug("runtime", "Native startup banner was unavailable");
        } finally {
            if (bridge != null) {
                try {
                    bridge.close();
                } catch (RuntimeException | LinkageError ignored) {
                    log.debug("runtime", "Native startup logger cleanup was unavailable");
                }
            }
        }
    }

    /**
     * The switch expression has no default branch, so a new Source constant stops this method from
     * compiling until it gets a label.
     */
    private static String sourceLabel(GraalHostConfiguration.Source source) {
        return switch (source) {
            case MANAGED -> "managed";
            case LEGACY_PACKAGED -> "legacy packaged";
            case EXTERNAL -> "external";
            case EXPLICIT -> "explicit";
            case DISABLED -> "disabled";
        };
    }
}
