/*
 * Builds and holds the platform's loaded-plugin runtime graph. This includes the shared host-read
 * lane, hook registries wrapping the lifecycle coordinators, the settings, update and
 * plugin-management services, and the load and shutdown coordinators. The load and shutdown
 * coordinators share one lifecycle lane, policy and retained-generation tracker. create checks its
 * inputs and wraps the coordinators in registries. assemble then constructs services in dependency
 * order and binds late collaborators onto objects after they exist: event brokers, channel
 * supplier, auto-updater, hot-reload coordinator and editor version. bindExportSettingsAuthority
 * is the only binding made after the record is returned.
 */
package dev.calnolix.kernel;

import dev.calnolix.adapter.cubism.lifecycle.EditorLifecycleCoordinator;
import dev.calnolix.adapter.cubism.lifecycle.EditorObjectHookRegistry;
import dev.calnolix.adapter.cubism.lifecycle.EditorObjectLifecycleCoordinator;
import dev.calnolix.adapter.cubism.lifecycle.ParameterHookRegistry;
import dev.calnolix.adapter.cubism.lifecycle.ParameterLifecycleCoordinator;
import dev.calnolix.adapter.cubism.lifecycle.PartHookRegistry;
import dev.calnolix.adapter.cubism.lifecycle.PartLifecycleCoordinator;
import dev.calnolix.adapter.cubism.lifecycle.ProjectFileLifecycleCoordinator;
import dev.calnolix.adapter.cubism.lifecycle.ProjectLifecycleHookRegistry;
import dev.calnolix.adapter.host.RuntimeHostAdapterAccess;
import dev.calnolix.config.CubismJvmSettingsFileService;
import dev.calnolix.config.OptimizationSettingsFileService;
import dev.calnolix.config.RuntimeSettingsFileService;
import dev.calnolix.core.FrameworkBuildInfo;
import dev.calnolix.core.lifecycle.PluginLifecycleState;
import dev.calnolix.core.runtime.RuntimeScheduler;
import dev.calnolix.exportsettings.RuntimeExportSettingsAuthority;
import dev.calnolix.failure.RuntimeFailureCollector;
import dev.calnolix.hostread.SharedAsyncHostReadLane;
import dev.calnolix.i18n.CubismHostLocale;
import dev.calnolix.internal.core.CorePluginManagement;
import dev.calnolix.internal.core.CoreUpdateService;
import dev.calnolix.internal.core.CubismJvmSettingsService;
import dev.calnolix.internal.core.OptimizationSettingsService;
import dev.calnolix.pluginmanagement.PluginCategoryRegistry;
import dev.calnolix.pluginmanagement.RuntimePluginAutoUpdater;
import dev.calnolix.pluginmanagement.RuntimePluginManagementService;
import dev.calnolix.sdk.cubism.filechooser.FileChooserHistoryService;
import dev.calnolix.sdk.i18n.PluginLocalization;
import dev.calnolix.sdk.plugin.PluginDescriptor;
import dev.calnolix.sdk.runtime.RuntimeSettings;
import dev.calnolix.sdk.runtime.RuntimeSettingsService;
import dev.calnolix.update.HttpUpdateTransport;
import dev.calnolix.update.InstalledBuild;
import dev.calnolix.update.RuntimeFrameworkUpdates;
import dev.calnolix.update.RuntimeUpdateService;
import dev.calnolix.update.UpdatePreferencesStore;

import java.nio.file.Path;
import java.time.Clock;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

/** Packaged loaded-plugin lifecycle graph owned by the platform kernel. */
record KernelPluginRuntimeResources(
        SharedAsyncHostReadLane hostReadLane,
        RuntimeFailureCollector failureCollector,
        KernelPluginLoadCoordinator loadCoordinator,
        KernelPluginShutdown shutdown,
        RuntimePluginManagementService pluginManagement,
        KernelPluginContextFactory contextFactory,
        RuntimeSettingsService runtimeSettings,
        CubismJvmSettingsService cubismJvmSettings,
        OptimizationSettingsService optimizationSettings,
        CoreUpdateService updateService,
        PluginLifecyclePolicy lifecyclePolicy,
        PluginLifecycleLane lifecycleLane,
        RetainedPluginGenerations retention) {
    static KernelPluginRuntimeResources create(
            Path home,
            RuntimeScheduler scheduler,
            RuntimeHostAdapterAccess hostAccess,
            KernelLog log,
            RuntimeFailureCollector failureCollector,
            LocalPluginRuntime.PluginCloseHook pluginCloseHook,
            List<LocalPluginRuntime.LoadedPlugin> loaded,
            ParameterLifecycleCoordinator parameterLifecycle,
            PartLifecycleCoordinator partLifecycle,
            EditorObjectLifecycleCoordinator editorObjectLifecycle,
            ProjectFileLifecycleCoordinator projectFileLifecycle,
            EditorLifecycleCoordinator editorLifecycleEvents,
            FileChooserHistoryService fileChooserHistory) {
        // This overload resolves the host locale itself and passes a null policy, which the full
        // overload replaces with the production policy.
        return create(home, scheduler, hostAccess, log, failureCollector, pluginCloseHook,
                loaded, parameterLifecycle, partLifecycle, editorObjectLifecycle,
                projectFileLifecycle, editorLifecycleEvents, fileChooserHistory,
                CubismHostLocale.resolve(), null);
    }

    static KernelPluginRuntimeResources create(
            Path home,
            RuntimeScheduler scheduler,
            RuntimeHostAdapterAccess hostAccess,
            KernelLog log,
            RuntimeFailureCollector failureCollector,
            LocalPluginRuntime.PluginCloseHook pluginCloseHook,
            List<LocalPluginRuntime.LoadedPlugin> loaded,
            ParameterLifecycleCoordinator parameterLifecycle,
            PartLifecycleCoordinator partLifecycle,
            EditorObjectLifecycleCoordinator editorObjectLifecycle,
            ProjectFileLifecycleCoordinator projectFileLifecycle,
            EditorLifecycleCoordinator editorLifecycleEvents,
            FileChooserHistoryService fileChooserHistory,
            Locale effectiveLocale,
            PluginLifecyclePolicy lifecyclePolicy) {
        // Home is made absolute and normalized once so that every service built under it resolves
        // the same paths.
        Path normalizedHome = Objects.requireNonNull(home, "home").toAbsolutePath().normalize();
        // A single lane is created per graph and shared by the context factory and the returned
        // record.
        SharedAsyncHostReadLane lane = new SharedAsyncHostReadLane(32);
        // These checks fail with the argument's name before any part of the graph is built.
        var runtimeScheduler = Objects.requireNonNull(scheduler, "scheduler");
        var runtimeHostAccess = Objects.requireNonNull(hostAccess, "hostAccess");
        var runtimeLog = Objects.requireNonNull(log, "log");
        var collector = Objects.requireNonNull(failureCollector, "failureCollector");
        var runtimeParameterLifecycle = Objects.requireNonNull(parameterLifecycle,
                "parameterLifecycle");
        // The parameter, part and editor-object registries later hand their coordinators to the
        // context factory, and the registries themselves go to shutdown and to the load
        // coordinator.
        var parameterHookRegistry = new ParameterHookRegistry(runtimeParameterLifecycle);
        var partHookRegistry = new PartHookRegistry(
                Objects.requireNonNull(partLifecycle, "partLifecycle"));
        var editorObjectHookRegistry = new EditorObjectHookRegistry(
                Objects.requireNonNull(editorObjectLifecycle, "editorObjectLifecycle"));
        var runtimeProjectFileLifecycle = Objects.requireNonNull(projectFileLifecycle,
                "projectFileLifecycle");
        var runtimeEditorLifecycle = Objects.requireNonNull(editorLifecycleEvents,
                "editorLifecycleEvents");
        // This registry combines the project-file and editor coordinators; both get the context
        // factory's event broker in assemble.
        var projectLifecycleHookRegistry = new ProjectLifecycleHookRegistry(
                runtimeProjectFileLifecycle, runtimeEditorLifecycle);
        // A null policy becomes the production policy. pluginCloseHook is checked later, in
        // assemble.
        return assemble(normalizedHome, runtimeScheduler, runtimeHostAccess, lane,
                runtimeLog, collector, pluginCloseHook, loaded, parameterHookRegistry,
                partHookRegistry, editorObjectHookRegistry, projectLifecycleHookRegistry,
                fileChooserHistory, Objects.requireNonNull(effectiveLocale, "effectiveLocale"),
                lifecyclePolicy == null ? PluginLifecyclePolicy.production()
                        : lifecyclePolicy);
    }

    private static KernelPluginRuntimeResources assemble(
            Path home,
            RuntimeScheduler scheduler,
            RuntimeHostAdapterAccess hostAccess,
            SharedAsyncHostReadLane lane,
            KernelLog log,
            RuntimeFailureCollector failureCollector,
            LocalPluginRuntime.PluginCloseHook pluginCloseHook,
            List<LocalPluginRuntime.LoadedPlugin> loaded,
            ParameterHookRegistry parameterHookRegistry,
            PartHookRegistry partHookRegistry,
            EditorObjectHookRegistry editorObjectHookRegistry,
            ProjectLifecycleHookRegistry projectLifecycleHookRegistry,
            FileChooserHistoryService fileChooserHistory,
            Locale effectiveLocale,
            PluginLifecyclePolicy lifecyclePolicy) {
        // The plugin list is produced inside a supplier, so it reads loaded and each plugin's
        // state when the supplier is called rather than at construction.
        RuntimePluginManagementService pluginManagement =
                RuntimePluginManagementService.withMetadataLocale(home,
                        () -> loaded.stream().map(plugin -> {
                            PluginDescriptor descriptor = plugin.runtime().descriptor();
                            // The localized name and description fall back to the descriptor's
                            // values.
                            var metadata = localizedMetadata(plugin.localization(),
                                    descriptor.name(), descriptor.description());
                            // The state name is reported as is, while the enabled column reads
                            // "ENABLED" only for the ENABLED state and "DISABLED" for every other
                            // state.
                            return new CorePluginManagement.PluginInfo(
                                    descriptor.id(),
                                    metadata.name(),
                                    descriptor.version(),
                                    metadata.description(),
                                    plugin.runtime().state().name(),
                                    plugin.runtime().state() == PluginLifecycleState.ENABLED
                                            ? "ENABLED" : "DISABLED",
                                    false,
                                    Optional.empty(),
                                    PluginCategoryRegistry.presentation(descriptor.id(),
                                            descriptor.category(),
                                            diagnostic -> log.warn("plugin-management",
                                                    diagnostic.code() + ": "
                                                            + diagnostic.message())),
                                    List.copyOf(descriptor.tags()),
                                    descriptor.authors().stream()
                                            .map(author -> new CorePluginManagement.Author(
                                                    author.name(), author.email())).toList());
                        }).toList(),
                        () -> effectiveLocale,
                        message -> log.warn("plugin-management", message));
        // The context factory receives the coordinators rather than their registries, along with
        // the shared lane and the locale.
        KernelPluginContextFactory contextFactory = new KernelPluginContextFactory(home,
                scheduler, hostAccess, lane, log, failureCollector, fileChooserHistory,
                parameterHookRegistry.coordinator(), partHookRegistry.coordinator(),
                editorObjectHookRegistry.coordinator(), effectiveLocale);
        // Project-file and editor events are published to the same broker that the context factory
        // exposes.
        projectLifecycleHookRegistry.projectFiles()
                .attachEventBroker(contextFactory.eventBroker());
        projectLifecycleHookRegistry.editor()
                .attachEventBroker(contextFactory.eventBroker());
        // The log setters are passed as callbacks, so later settings changes adjust the log
        // directly.
        RuntimeSettingsFileService runtimeSettings =
                new RuntimeSettingsFileService(home,
                        hostAccess.dockMaintenance(), log::setMinimumLevel,
                        log::setMaxStorageMiB,
                        message -> log.warn("config", message));
        // Apply the persisted log settings before any plugin is loaded.
        RuntimeSettings settings = runtimeSettings.read();
        log.setMinimumLevel(settings.logLevel());
        log.setMaxStorageMiB(settings.maxLogStorageMiB());
        CubismJvmSettingsFileService cubismJvmSettings =
                new CubismJvmSettingsFileService(home,
                        message -> log.warn("config", message));
        OptimizationSettingsFileService optimizationSettings =
                new OptimizationSettingsFileService(home);
        // The update service reads channel and preferences from runtimeSettings and keeps time
        // with a UTC clock.
        RuntimeUpdateService updateService =
                RuntimeUpdateService.channelAware(
                        home, scheduler, runtimeSettings,
                        HttpUpdateTransport::new, Clock.systemUTC(),
                        InstalledBuild.current(),
                        RuntimeUpdateService.STARTUP_DELAY,
                        RuntimeUpdateService.AUTOMATIC_INTERVAL,
                        message -> log.warn("updates", message));
        // Framework updates need the update service itself, so they are created and bound only
        // after it exists.
        updateService.bindFrameworkUpdates(RuntimeFrameworkUpdates.createConfigured(
                home, updateService, message -> log.warn("updates", message)));
        // Managed plugins follow the framework's configured update channel.
        Supplier<FrameworkBuildInfo.Channel> activeChannelSupplier =
                () -> UpdatePreferencesStore.toFrameworkChannel(updateService.updateChannel());
        // The supplier reads the update channel on every call, so a channel change needs no
        // rebinding.
        pluginManagement.bindChannelSupplier(activeChannelSupplier);
        // The auto-updater shares the settings and channel supplier, and reads the editor version
        // through hostAccess each time it is needed.
        pluginManagement.bindAutoUpdater(new RuntimePluginAutoUpdater(
                home, scheduler, runtimeSettings,
                activeChannelSupplier, hostAccess::cubismEditorVersion,
                message -> log.warn("plugin-updates", message)));
        // One lane and one policy are shared by retention, shutdown and the load coordinator.
        PluginLifecycleLane lifecycleLane = new PluginLifecycleLane(lifecyclePolicy);
        RetainedPluginGenerations retention =
                new RetainedPluginGenerations(lifecycleLane, lifecyclePolicy, log);
        // Shutdown is built before the load coordinator because the coordinator takes it; the
        // close hook is required here.
        KernelPluginShutdown shutdown = new KernelPluginShutdown(log,
                Objects.requireNonNull(pluginCloseHook, "pluginCloseHook"),
                parameterHookRegistry, partHookRegistry, editorObjectHookRegistry,
                projectLifecycleHookRegistry, lifecycleLane, lifecyclePolicy, retention,
                new PluginLifecycleEvents(contextFactory.eventBroker(), log));
        // Plugins are loaded from the "plugins" directory under home.
        KernelPluginLoadCoordinator coordinator = new KernelPluginLoadCoordinator(home,
                home.resolve("plugins"), contextFactory, log, loaded,
                parameterHookRegistry, partHookRegistry, editorObjectHookRegistry,
                projectLifecycleHookRegistry, lifecycleLane, lifecyclePolicy, retention,
                shutdown);
        // The hot-reload coordinator can only be bound once the load coordinator exists.
        pluginManagement.bindHotReloadCoordinator(coordinator.hotReloadCoordinator());
        pluginManagement.bindCubismVersion(hostAccess::cubismEditorVersion);
        // The record keeps the defaulted policy, not the possibly null argument.
        return new KernelPluginRuntimeResources(lane, failureCollector, coordinator,
                shutdown, pluginManagement, contextFactory, runtimeSettings,
                cubismJvmSettings, optimizationSettings, updateService, lifecyclePolicy,
                lifecycleLane, retention);
    }

    /** Publishes the platform-owned export settings authority to the plugin context factory. */
    void bindExportSettingsAuthority(RuntimeExportSettingsAuthority authority) {
        contextFactory.bindExportSettingsAuthority(authority);
    }

    private record Metadata(String name, String description) {
    }

    private static Metadata localizedMetadata(
            PluginLocalization localization,
            String fallbackName,
            String fallbackDescription) {
        return new Metadata(
                localized(localization, "plugin.name", fallbackName),
                localized(localization, "plugin.description", fallbackDescription));
    }

    /**
     * Any of these conditions yields the fallback: a missing key, null or blank text such as "  ",
     * or a RuntimeException thrown by the localization, including one from a null localization.
     */
    private static String localized(PluginLocalization localization,
            String key, String fallback) {
        try {
            if (!localization.contains(key)) {
                return fallback;
            }
            String text = localization.text(key);
            return text == null || text.isBlank() ? fallback : text;
        } catch (RuntimeException exception) {
            return fallback;
        }
    }

}
