/*
 * Assembles the PluginContext a plugin generation sees, from a validated Dependencies record plus
 * the generation's PluginContextEnvironment. create composes the capability bundles once, and the
 * constructor has every bundle install its services into a private service directory, which
 * services() then exposes. The other accessors split between two sources: scope, logger, actions,
 * menus and the selection source come from the dependencies, while localization, UI scheduler,
 * config, tasks, file access and storage come from the environment. The editor facade comes from
 * the composed Cubism services and fails when no editor is connected.
 */
package dev.calnolix.kernel.context;

import dev.calnolix.adapter.cubism.HostSnapshotSource;
import dev.calnolix.core.event.RuntimeEventBroker;
import dev.calnolix.core.runtime.RuntimeScheduler;
import dev.calnolix.permissions.CubismPermissionGate;
import dev.calnolix.sdk.action.ActionRegistry;
import dev.calnolix.sdk.config.PluginConfig;
import dev.calnolix.sdk.cubism.CubismFacade;
import dev.calnolix.sdk.i18n.PluginLocalization;
import dev.calnolix.sdk.menu.MenuRegistry;
import dev.calnolix.sdk.permission.PluginPermission;
import dev.calnolix.sdk.plugin.DisposableScope;
import dev.calnolix.sdk.plugin.PluginContext;
import dev.calnolix.sdk.plugin.PluginDescriptor;
import dev.calnolix.sdk.plugin.PluginLogger;
import dev.calnolix.sdk.plugin.PluginServiceDirectory;
import dev.calnolix.sdk.plugin.SelectionQuery;
import dev.calnolix.sdk.storage.PluginStorage;
import dev.calnolix.sdk.task.PluginTaskScheduler;
import dev.calnolix.sdk.ui.UiScheduler;
import dev.calnolix.sdk.ui.UserFileAccessService;
import dev.calnolix.sdk.ui.context.ContextMenuRegistry;
import dev.calnolix.sdk.ui.filter.PaletteFilterRegistry;
import dev.calnolix.sdk.ui.toolbar.MainToolbarRegistry;
import dev.calnolix.sdk.ui.toolbar.PaletteToolbarRegistry;
import dev.calnolix.ui.UiHostStateSource;

import java.time.Clock;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * The context one plugin or shell generation receives. Its services are composed once, from the
 * generation's dependencies and environment, by {@link CorePluginContextComposition}: every
 * capability bundle installs its services into the generation's service directory, and all of them
 * share one host snapshot source, one permission set and the generation's disposable scope.
 */
public final class CorePluginContext implements PluginContext {

    /**
     * What one generation's services are built from.
     *
     * @param descriptor the plugin's descriptor
     * @param disposableScope closed when the generation ends
     * @param permissions the permissions the plugin was granted
     * @param cubismAuditSink receives every denied permission check
     * @param clock time source of permission audits and services
     * @param eventBroker the runtime's event broker
     * @param logger the plugin's log
     * @param runtimeScheduler the runtime's scheduler
     * @param mainToolbar the plugin's main-toolbar registry
     * @param paletteToolbar the plugin's palette-toolbar registry
     * @param paletteFilter the plugin's palette-filter registry
     * @param contextMenu the plugin's context-menu registry
     * @param menus the plugin's menu-bar registry
     * @param actions the plugin's actions
     * @param uiHostStateSource host state the UI services report
     * @param hostSnapshotSource the editor's project, document and selection state
     */
    public record Dependencies(
            PluginDescriptor descriptor,
            DisposableScope disposableScope,
            List<PluginPermission> permissions,
            Consumer<CubismPermissionGate.Denial> cubismAuditSink,
            Clock clock,
            RuntimeEventBroker eventBroker,
            PluginLogger logger,
            RuntimeScheduler runtimeScheduler,
            MainToolbarRegistry mainToolbar,
            PaletteToolbarRegistry paletteToolbar,
            PaletteFilterRegistry paletteFilter,
            ContextMenuRegistry contextMenu,
            MenuRegistry menus,
            ActionRegistry actions,
            UiHostStateSource uiHostStateSource,
            HostSnapshotSource hostSnapshotSource) {
        /**
         * A null permissions list fails in List.copyOf, as does a null element; the copy keeps
         * later changes to the caller's list from altering what the plugin was granted.
         */
        public Dependencies {
            Objects.requireNonNull(descriptor, "descriptor");
            Objects.requireNonNull(disposableScope, "disposableScope");
            permissions = List.copyOf(permissions);
            Objects.requireNonNull(cubismAuditSink, "cubismAuditSink");
            Objects.requireNonNull(clock, "clock");
            Objects.requireNonNull(eventBroker, "eventBroker");
            Objects.requireNonNull(logger, "logger");
            Objects.requireNonNull(runtimeScheduler, "runtimeScheduler");
            Objects.requireNonNull(mainToolbar, "mainToolbar");
            Objects.requireNonNull(paletteToolbar, "paletteToolbar");
            Objects.requireNonNull(paletteFilter, "paletteFilter");
            Objects.requireNonNull(contextMenu, "contextMenu");
            Objects.requireNonNull(menus, "menus");
            Objects.requireNonNull(actions, "actions");
            Objects.requireNonNull(uiHostStateSource, "uiHostStateSource");
            Objects.requireNonNull(hostSnapshotSource, "hostSnapshotSource");
        }

        /** The same dependencies reading the editor's state from another source. */
        public Dependencies withHostSnapshotSource(HostSnapshotSource source) {
            // Only the snapshot source changes; the new record runs the same validation, so a null
            // source is rejected here too.
            return new Dependencies(descriptor, disposableScope, permissions, cubismAuditSink, clock,
                    eventBroker, logger, runtimeScheduler, mainToolbar, paletteToolbar, paletteFilter,
                    contextMenu, menus, actions, uiHostStateSource, source);
        }
    }

    private final CorePluginContextComposition.Composition composition;
    private final PluginContextEnvironment environment;
    /**
     * Created by its initializer before the constructor body runs, so the bundles below already
     * have a directory to install into; each context has its own.
     */
    private final RuntimePluginServiceDirectory services = new RuntimePluginServiceDirectory();

    private CorePluginContext(CorePluginContextComposition.Composition composition,
            PluginContextEnvironment environment) {
        this.composition = composition;
        this.environment = environment;
        // Bundles install in the order the composition lists them, all before create returns, so
        // the directory is complete by the time the context is handed out.
        for (PluginCapabilityBundle bundle : composition.capabilityBundles()) {
            bundle.registerServices(services);
        }
    }

    /** Composes the generation's services and installs them into its service directory. */
    public static CorePluginContext create(PluginContextEnvironment environment) {
        // The composition is built from the environment's own runtime dependencies, so the
        // context's Dependencies are whatever the environment's services carry, not a separate set
        // passed by the caller.
        return new CorePluginContext(CorePluginContextComposition.compose(
                environment.services().dependencies(), environment), environment);
    }

    /**
     * Waits until backup work this generation started has finished. No service of this build hands
     * a plugin backup work of its own, so there is never any to wait for.
     */
    public void quiesceBackupOperations() {
    }

    public Dependencies dependencies() {
        return composition.dependencies();
    }

    @Override
    public PluginLocalization localization() {
        return environment.localization();
    }

    @Override
    public DisposableScope disposableScope() {
        return composition.dependencies().disposableScope();
    }

    @Override
    public PluginLogger logger() {
        return composition.dependencies().logger();
    }

    @Override
    public CubismFacade cubism() {
        // Throws CubismEditorApiUnavailableException when the generation was composed without an
        // editor host, instead of returning null.
        return composition.cubismServices().facade();
    }

    @Override
    public PluginServiceDirectory services() {
        return services;
    }

    @Override
    public UiScheduler uiScheduler() {
        // Returns the environment's scheduler field directly, so every context built on one
        // environment uses the same UI scheduler.
        return environment.uiScheduler();
    }

    @Override
    public ActionRegistry actions() {
        return composition.dependencies().actions();
    }

    @Override
    public MenuRegistry menus() {
        return composition.dependencies().menus();
    }

    @Override
    public PluginConfig config() {
        // Config, file access and storage come from the environment's runtime services, not from
        // Dependencies.
        return environment.services().typedConfig();
    }

    @Override
    public PluginTaskScheduler tasks() {
        return environment.taskScheduler();
    }

    @Override
    public UserFileAccessService userFiles() {
        return environment.services().userFiles();
    }

    @Override
    public PluginStorage storage() {
        return environment.services().pluginStorage();
    }

    @Override
    public SelectionQuery selectionQuery() {
        HostSnapshotSource source = composition.dependencies().hostSnapshotSource();
        // The snapshot source is captured when selectionQuery is called, and each query on the
        // returned object then asks that source for its current selection, so results stay live.
        return source::selection;
    }
}
