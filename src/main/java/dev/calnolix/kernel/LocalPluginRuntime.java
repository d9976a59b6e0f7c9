/*
 * Owns the plugin side of a session. The constructor builds the shared resources through
 * KernelPluginRuntimeResources.create, handing over the live list of loaded generations and a
 * close hook, and wraps the resources' Auto Mesh catalog in a selection state backed by a preset
 * file. loadPlugins runs the load coordinator and keeps its report, and startShell starts the core
 * shell with services taken from the resources. close unloads every generation, then closes the
 * shell, the retention, the lifecycle lane, the context factory and the host-read lane.
 */
package dev.calnolix.kernel;

import dev.calnolix.adapter.cubism.lifecycle.ParameterLifecycleCoordinator;
import dev.calnolix.adapter.host.RuntimeHostAdapterAccess;
import dev.calnolix.automesh.AutoMeshPresetStore;
import dev.calnolix.automesh.AutoMeshSelectionState;
import dev.calnolix.automesh.AutoMeshSessionAlgorithms;
import dev.calnolix.cleanup.CleanupEvidenceCollector;
import dev.calnolix.config.RuntimeGuidePreferences;
import dev.calnolix.core.event.RuntimeEventBroker;
import dev.calnolix.core.plugin.PluginRuntime;
import dev.calnolix.core.runtime.RuntimeScheduler;
import dev.calnolix.exportsettings.RuntimeExportSettingsAuthority;
import dev.calnolix.failure.RuntimeFailureCollector;
import dev.calnolix.graal.GraalHostConfiguration;
import dev.calnolix.internal.core.CorePluginManagement;
import dev.calnolix.internal.core.CoreUpdateService;
import dev.calnolix.internal.core.CubismJvmSettingsService;
import dev.calnolix.internal.core.GuidePreferences;
import dev.calnolix.internal.core.OptimizationSettingsService;
import dev.calnolix.internal.core.ShellAdmission;
import dev.calnolix.internal.core.ShellServices;
import dev.calnolix.kernel.context.CorePluginContext;
import dev.calnolix.pluginmanagement.PluginAutoUpdateControl;
import dev.calnolix.pluginmanagement.PluginMarketService;
import dev.calnolix.sdk.cubism.filechooser.FileChooserHistoryService;
import dev.calnolix.sdk.i18n.PluginLocalization;
import dev.calnolix.sdk.plugin.CalnolixPlugin;
import dev.calnolix.sdk.plugin.DisposableScope;
import dev.calnolix.sdk.runtime.RuntimeSettingsService;
import dev.calnolix.ui.settings.ProcessSettingsContributions;
import dev.calnolix.ui.settings.SettingsContributionStore;

import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The plugin runtime of one kernel session: builds the lifecycle graph
 * ({@link KernelPluginRuntimeResources}), loads the plugins of the plugins folder, starts the core
 * shell, and at the end closes the shell and every plugin generation.
 */
final class LocalPluginRuntime implements AutoCloseable {
    /**
     * What the startup load did.
     *
     * @param loaded the generations that loaded
     * @param failures the JARs and plugins that failed to load
     * @param skipped plugins that were not attempted (duplicate id, dependency missing or cyclic)
     */
    record LoadReport(
            List<LoadedPluginSummary> loaded,
            List<PluginFailure> failures,
            List<PluginFailure> skipped) {
        LoadReport {
            // List.copyOf freezes each list, so a report does not change when the loader's lists
            // do. It also throws on a null list or a null element.
            loaded = List.copyOf(loaded);
            failures = List.copyOf(failures);
            skipped = List.copyOf(skipped);
        }
    }

    /** One loaded plugin generation and everything its close must release. */
    record LoadedPlugin(
            Path jar,
            PluginRuntime runtime,
            List<CalnolixPlugin> entrypoints,
            DisposableScope scope,
            URLClassLoader classLoader,
            PluginLocalization localization,
            CleanupEvidenceCollector cleanupEvidence,
            RuntimeEventBroker.Owner eventOwner,
            CorePluginContext context,
            PluginGenerationGuard guard) {
        /**
         * localization and cleanupEvidence are not checked and may be null. The shutdown stages
         * test cleanupEvidence for null before recording.
         */
        LoadedPlugin {
            Objects.requireNonNull(jar, "jar");
            Objects.requireNonNull(runtime, "runtime");
            // The copy fixes the entrypoint order that disable and shutdown walk in reverse.
            entrypoints = List.copyOf(entrypoints);
            Objects.requireNonNull(scope, "scope");
            Objects.requireNonNull(classLoader, "classLoader");
            Objects.requireNonNull(eventOwner, "eventOwner");
            Objects.requireNonNull(context, "context");
            Objects.requireNonNull(guard, "guard");
        }
    }

    /**
     * One generation as reported: its identity, its lifecycle state, and the state of each close
     * stage (NOT_STARTED for a generation that was not closed).
     */
    record LoadedPluginSummary(
            String pluginId,
            String name,
            String version,
            Path jar,
            String state,
            String disableState,
            String shutdownState,
            String unloadState,
            String scopeCleanupState,
            String classloaderCleanupState,
            List<PluginSummaryFailure> failures) {
        LoadedPluginSummary {
            Objects.requireNonNull(pluginId, "pluginId");
            // Only the id and the failure list are required; the other components may be null. A
            // null failure list throws from List.copyOf.
            failures = List.copyOf(failures);
        }
    }

    /** A JAR or plugin that did not load, with the state it ended in. */
    record PluginFailure(String pluginId, Path jar, String state, String message) {
        PluginFailure {
            Objects.requireNonNull(pluginId, "pluginId");
            Objects.requireNonNull(state, "state");
            Objects.requireNonNull(message, "message");
        }
    }

    /** One failed close stage. */
    record PluginSummaryFailure(String code, String phase, String message) {
        PluginSummaryFailure {
            Objects.requireNonNull(code, "code");
            Objects.requireNonNull(phase, "phase");
            // A null message is normalised to an empty string, so readers of message never get
            // null.
            message = message == null ? "" : message;
        }
    }

    /** Runs first when a plugin generation closes, before its entrypoints are disabled. */
    @FunctionalInterface
    interface PluginCloseHook {
        /**
         * May throw checked exceptions. The hook this runtime supplies only logs the phase at
         * debug level.
         */
        void run(String pluginId, String phase) throws Exception;
    }

    /** What the startup banner reports about the script host. */
    record StartupEnvironment(GraalHostConfiguration graalConfiguration, int discoveredScriptCount) {
        StartupEnvironment {
            Objects.requireNonNull(graalConfiguration, "graalConfiguration");
        }
    }

    private final Path home;
    private final KernelLog log;
    private final ShellAdmission shellAdmission;
    /**
     * Passed to KernelPluginRuntimeResources.create, and this class never adds to it, so its
     * entries come through the resources. CopyOnWriteArrayList lets close take a snapshot while
     * other threads read or add.
     */
    private final List<LoadedPlugin> loaded = new CopyOnWriteArrayList<>();
    private final RuntimeFailureCollector failureCollector = new RuntimeFailureCollector();
    private final KernelPluginRuntimeResources resources;
    private final AutoMeshSelectionState autoMeshSelection;
    /**
     * Empty until loadPlugins stores the coordinator's report.
     */
    private volatile LoadReport loadReport = new LoadReport(List.of(), List.of(), List.of());
    private volatile CoreShellRuntime shell;
    /**
     * Set at the start of close, so a later call returns at once.
     */
    private volatile boolean closed;

    LocalPluginRuntime(Path home,
            RuntimeScheduler scheduler,
            RuntimeHostAdapterAccess hostAccess,
            KernelLog log,
            ParameterLifecycleCoordinator parameterLifecycle,
            FileChooserHistoryService fileChooserHistory,
            java.util.Locale effectiveLocale,
            ShellAdmission shellAdmission) {
        // Normalised once, so every path resolved from home, such as the preset file below, is
        // absolute.
        this.home = Objects.requireNonNull(home, "home").toAbsolutePath().normalize();
        this.log = Objects.requireNonNull(log, "log");
        this.shellAdmission = Objects.requireNonNull(shellAdmission, "shellAdmission");
        Objects.requireNonNull(hostAccess, "hostAccess");
        this.resources = KernelPluginRuntimeResources.create(this.home, scheduler, hostAccess, log,
                failureCollector,
                (pluginId, phase) -> log.debug(pluginId, "Plugin close hook phase=" + phase),
                loaded, parameterLifecycle, hostAccess.partLifecycle(),
                hostAccess.editorObjectLifecycle(), hostAccess.projectFileLifecycle(),
                hostAccess.editorLifecycleEvents(), fileChooserHistory, effectiveLocale, null);
        var catalog = resources.contextFactory().autoMeshCatalog();
        // The adapter forwards each call to the catalog captured above, so the selection reads and
        // changes the catalog's current choice.
        this.autoMeshSelection = new AutoMeshSelectionState(new AutoMeshSessionAlgorithms() {
            @Override
            public java.util.Optional<String> selectedAlgorithmId() {
                return catalog.selectedAlgorithmId();
            }

            @Override
            public java.util.Optional<dev.calnolix.sdk.cubism.mesh.automesh.AutoMeshAlgorithm> find(
                    String algorithmId) {
                return catalog.find(algorithmId);
            }

            @Override
            public void select(String algorithmId) {
                catalog.select(algorithmId);
            }
        }, new AutoMeshPresetStore(
                this.home.resolve("state").resolve("runtime").resolve("automesh-presets.properties"),
                message -> log.warn("automesh", message)));
    }

    void bindExportSettingsAuthority(RuntimeExportSettingsAuthority authority) {
        resources.bindExportSettingsAuthority(authority);
    }

    AutoMeshSelectionState autoMeshSelection() {
        return autoMeshSelection;
    }

    KernelPluginContextFactory contextFactory() {
        return resources.contextFactory();
    }

    LoadReport loadReport() {
        return loadReport;
    }

    StartupEnvironment startupEnvironment() {
        // Reads the launcher settings on every call instead of caching them.
        CubismJvmSettingsService.Settings launcher = resources.cubismJvmSettings().read();
        // No script host ships with this build, so no scripts are discovered.
        return new StartupEnvironment(GraalHostConfiguration.detect(home, launcher.cubismJvm(),
                launcher.graalVmPath()), 0);
    }

    /** Loads every plugin of the plugins folder; a plugin's failure never stops the others. */
    LoadReport loadPlugins() {
        LoadReport report = resources.loadCoordinator().loadAll();
        // Stored before returning, so loadReport() reflects the most recent load.
        loadReport = report;
        return report;
    }

    /** Starts the core shell on the lifecycle lane under the shell deadline. */
    void startShell() throws Exception {
        // shell stays null if start throws, and close checks for null before closing it.
        shell = CoreShellRuntime.start(resources.contextFactory(), resources.shutdown(),
                shellAdmission, shellServices(), resources.lifecyclePolicy(),
                resources.lifecycleLane(), resources.retention(), log);
    }

    private ShellServices shellServices() {
        PluginMarketService market = resources.pluginManagement().marketService();
        // Map.of rejects null keys, null values and duplicate keys, so any service the resources
        // return as null throws here. Map.of also takes at most ten pairs, and this map already
        // holds nine.
        return ShellServices.of(Map.of(
                CorePluginManagement.class, resources.pluginManagement(),
                PluginMarketService.class, market,
                PluginAutoUpdateControl.class, resources.pluginManagement().autoUpdater(),
                CoreUpdateService.class, resources.updateService(),
                RuntimeSettingsService.class, resources.runtimeSettings(),
                CubismJvmSettingsService.class, resources.cubismJvmSettings(),
                OptimizationSettingsService.class, resources.optimizationSettings(),
                SettingsContributionStore.class, ProcessSettingsContributions.store(),
                GuidePreferences.class, new RuntimeGuidePreferences(home,
                        message -> log.warn("guide", message))));
    }

    /**
     * Closes every plugin generation newest first, then the shell, then the lifecycle lane.
     * Generations that could not be released stay retained; the close itself never throws for a
     * plugin's fault. A second call does nothing.
     */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        // Snapshot, then clear, so the unload works on a fixed set and the live list no longer
        // holds generations being closed.
        List<LoadedPlugin> generations = List.copyOf(loaded);
        loaded.clear();
        // unloadAll returns one summary per generation; only its unload state is logged here.
        for (LoadedPluginSummary summary : resources.shutdown().unloadAll(generations)) {
            log.info(summary.pluginId(), "Plugin lifecycle: shutdown unload=" + summary.unloadState());
        }
        // The shell goes last: its close waits until the plugin generations above are inert.
        CoreShellRuntime runningShell = shell;
        if (runningShell != null) {
            try {
                // Only RuntimeException is caught, so the retention, lanes and factory below still
                // close after a shell failure. An Error propagates and skips them.
                runningShell.close();
            } catch (RuntimeException failure) {
                log.error("calnolix.core", "Shell close failed", failure);
            }
        }
        // Any ids the retention still lists are logged before the retention itself is closed.
        List<String> retained = resources.retention().retainedIds();
        if (!retained.isEmpty()) {
            log.warn("plugins", "Generations still retained at shutdown: " + retained);
        }
        // These close in a fixed order after the shell. None is guarded, so a throw from one skips
        // the ones after it.
        resources.retention().close();
        resources.lifecycleLane().close();
        resources.contextFactory().close();
        resources.hostReadLane().close();
    }
}
