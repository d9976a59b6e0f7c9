/*
 * Turns a plugin descriptor into a context bundle by wiring per-generation services around runtime
 * services that the constructor creates once. The constructor builds the event broker before the
 * work-time service, because that service is given the broker; it then registers the service as
 * the broker's baseline and starts it. create reads the declared permissions into a checker, opens
 * an event owner and registers each closable service with the caller's scope, so that service ends
 * when its generation ends. bindExportSettingsAuthority can run at any time, but only create calls
 * made after it see the authority. close stops the work-time service and the preview cache.
 */
package dev.calnolix.kernel;

import dev.calnolix.adapter.cubism.EditorForegroundState;
import dev.calnolix.adapter.cubism.ProjectWorkspaceReadSources;
import dev.calnolix.adapter.cubism.lifecycle.EditorObjectLifecycleCoordinator;
import dev.calnolix.adapter.cubism.lifecycle.ParameterLifecycleCoordinator;
import dev.calnolix.adapter.cubism.lifecycle.PartLifecycleCoordinator;
import dev.calnolix.adapter.host.HostSessionSnapshotSource;
import dev.calnolix.adapter.host.RuntimeHostAdapterAccess;
import dev.calnolix.automesh.AutoMeshAlgorithmCatalog;
import dev.calnolix.automesh.RuntimeAutoMeshAlgorithmRegistry;
import dev.calnolix.cleanup.CleanupEvidenceCollector;
import dev.calnolix.config.RuntimeTypedPluginConfigRegistry;
import dev.calnolix.core.event.RuntimeEventBroker;
import dev.calnolix.core.runtime.RuntimeScheduler;
import dev.calnolix.core.runtime.work.FatalErrors;
import dev.calnolix.exportsettings.RuntimeExportSettingsAuthority;
import dev.calnolix.exportsettings.RuntimeExportSettingsContributionRegistry;
import dev.calnolix.failure.RuntimeFailureCollector;
import dev.calnolix.filechooser.FileChooserHistoryAdmission;
import dev.calnolix.home.CalnolixHomeLayout;
import dev.calnolix.home.PluginHomePaths;
import dev.calnolix.hostread.RuntimeAsyncHostReadService;
import dev.calnolix.hostread.SharedAsyncHostReadLane;
import dev.calnolix.i18n.RuntimePluginLocalization;
import dev.calnolix.kernel.context.CorePluginContext;
import dev.calnolix.kernel.context.PluginContextEnvironment;
import dev.calnolix.kernel.context.PluginUiScheduler;
import dev.calnolix.permissions.PermissionChecker;
import dev.calnolix.recentpreview.RecentPreviewCacheRegistry;
import dev.calnolix.sdk.cubism.filechooser.FileChooserHistoryService;
import dev.calnolix.sdk.cubism.worktime.ProjectWorkTimeService;
import dev.calnolix.sdk.permission.PluginPermission;
import dev.calnolix.sdk.plugin.DisposableScope;
import dev.calnolix.sdk.plugin.PluginDescriptor;
import dev.calnolix.storage.RuntimePluginStorage;
import dev.calnolix.task.RuntimePluginTaskScheduler;
import dev.calnolix.ui.action.PluginActionRegistry;
import dev.calnolix.ui.context.RuntimeContextMenuRegistry;
import dev.calnolix.ui.filter.RuntimePaletteFilterRegistry;
import dev.calnolix.ui.menu.RuntimeMenuRegistry;
import dev.calnolix.ui.toolbar.RuntimeMainToolbarRegistry;
import dev.calnolix.ui.toolbar.RuntimePaletteToolbarRegistry;
import dev.calnolix.userfile.RuntimeUserFileAccessService;
import dev.calnolix.worktime.RuntimeProjectWorkTimeService;

import java.nio.file.Path;
import java.time.Clock;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.BooleanSupplier;

/**
 * Builds the context of every plugin and shell generation. It owns what all generations share:
 * the event broker, the Auto Mesh algorithm catalog, the recent-preview cache, the project
 * work-time service and the MCP connection; each generation gets its own event owner, permission
 * checks, registries, storage, tasks and files, all tied to the generation's disposable scope.
 */
final class KernelPluginContextFactory implements AutoCloseable {
    private final CalnolixHomeLayout layout;
    private final RuntimeScheduler scheduler;
    private final RuntimeHostAdapterAccess hostAccess;
    private final SharedAsyncHostReadLane hostReads;
    private final KernelLog log;
    private final RuntimeFailureCollector failures;
    private final FileChooserHistoryService fileChooserHistory;
    private final ParameterLifecycleCoordinator parameterLifecycle;
    private final PartLifecycleCoordinator partLifecycle;
    private final EditorObjectLifecycleCoordinator editorObjectLifecycle;
    private final Locale locale;
    /**
     * One UTC clock is passed to the work-time service, every task scheduler, every storage and
     * the core context dependencies, so they all read the same time source.
     */
    private final Clock clock = Clock.systemUTC();
    private final RuntimeEventBroker eventBroker;
    private final AutoMeshAlgorithmCatalog autoMeshCatalog = new AutoMeshAlgorithmCatalog();
    private final RecentPreviewCacheRegistry recentPreviews = new RecentPreviewCacheRegistry();
    private final RuntimeProjectWorkTimeService workTime;
    private final KernelMcpConnectionService mcpConnections = new KernelMcpConnectionService();
    /**
     * Null until bindExportSettingsAuthority runs; volatile so that a create call on another
     * thread sees the binding.
     */
    private volatile RuntimeExportSettingsAuthority exportSettings;

    KernelPluginContextFactory(Path home,
            RuntimeScheduler scheduler,
            RuntimeHostAdapterAccess hostAccess,
            SharedAsyncHostReadLane hostReads,
            KernelLog log,
            RuntimeFailureCollector failures,
            FileChooserHistoryService fileChooserHistory,
            ParameterLifecycleCoordinator parameterLifecycle,
            PartLifecycleCoordinator partLifecycle,
            EditorObjectLifecycleCoordinator editorObjectLifecycle,
            Locale locale) {
        // The layout gives both the runtime state directory used below and each plugin's home
        // paths in create.
        this.layout = new CalnolixHomeLayout(home);
        this.scheduler = Objects.requireNonNull(scheduler, "scheduler");
        this.hostAccess = Objects.requireNonNull(hostAccess, "hostAccess");
        this.hostReads = Objects.requireNonNull(hostReads, "hostReads");
        this.log = Objects.requireNonNull(log, "log");
        this.failures = Objects.requireNonNull(failures, "failures");
        this.fileChooserHistory = Objects.requireNonNull(fileChooserHistory, "fileChooserHistory");
        this.parameterLifecycle = Objects.requireNonNull(parameterLifecycle, "parameterLifecycle");
        this.partLifecycle = Objects.requireNonNull(partLifecycle, "partLifecycle");
        this.editorObjectLifecycle = Objects.requireNonNull(editorObjectLifecycle, "editorObjectLifecycle");
        this.locale = Objects.requireNonNull(locale, "locale");
        // Broker diagnostics become warnings in the events category, made of the owner, event type
        // and code joined by spaces.
        this.eventBroker = new RuntimeEventBroker(scheduler, diagnostic -> log.warn("events",
                diagnostic.owner() + " " + diagnostic.eventType() + " " + diagnostic.code()));
        // One work-time tracker serves every plugin; plugins see it through their permissions.
        this.workTime = new RuntimeProjectWorkTimeService(snapshotSource(), eventBroker, scheduler,
                hostReads, layout.runtimeStateDir().resolve("project-work-time.json"), clock);
        // The service is set as the broker's baseline for ProjectWorkTimeService before start is
        // called, so the baseline already exists when the service begins running.
        eventBroker.observationBaseline(ProjectWorkTimeService.class).set(workTime);
        workTime.start();
    }

    RuntimeEventBroker eventBroker() {
        return eventBroker;
    }

    AutoMeshAlgorithmCatalog autoMeshCatalog() {
        return autoMeshCatalog;
    }

    /** Contexts built from now on see the platform's export settings authority. */
    void bindExportSettingsAuthority(RuntimeExportSettingsAuthority authority) {
        exportSettings = Objects.requireNonNull(authority, "authority");
    }

    /**
     * Builds one generation's context. live reports whether the generation may still act; the
     * services built here stop taking work once it reports false or the scope closes.
     */
    PluginContextBundle create(PluginDescriptor descriptor, ClassLoader classLoader,
            DisposableScope scope, BooleanSupplier live) {
        Objects.requireNonNull(descriptor, "descriptor");
        Objects.requireNonNull(classLoader, "classLoader");
        Objects.requireNonNull(scope, "scope");
        Objects.requireNonNull(live, "live");
        String id = descriptor.id();
        // Each declared permission reference is wrapped once, and the same list feeds both the
        // checker and the core context dependencies.
        List<PluginPermission> permissions = descriptor.permissions().stream()
                .map(KernelPluginContextFactory::permission).toList();
        PermissionChecker checker = PermissionChecker.from(permissions);
        PluginHomePaths paths = layout.pluginPaths(id);
        // The owner is opened with this generation's checker; its key's generation number also
        // tags the Auto Mesh registry, and the owner itself is returned in the bundle.
        RuntimeEventBroker.Owner owner = eventBroker.openOwner(descriptor, checker);
        CleanupEvidenceCollector cleanupEvidence = new CleanupEvidenceCollector(id);
        // Localization diagnostics are logged as warnings under the plugin id.
        RuntimePluginLocalization localization = RuntimePluginLocalization.load(descriptor, classLoader,
                locale, diagnostic -> log.warn(id, "Localization " + diagnostic));
        RuntimePluginTaskScheduler tasks = new RuntimePluginTaskScheduler(id, scheduler, failures, clock);
        // Registering with the scope closes the plugin's tasks together with its generation; user
        // files and async host reads are registered the same way below.
        scope.register(tasks);
        // File grants are derived from the plugin id and its home paths, and files are chosen
        // through the Swing chooser.
        RuntimeUserFileAccessService userFiles = new RuntimeUserFileAccessService(
                ValidationFileGrants.source(id, paths), RuntimeUserFileAccessService.swingChooser());
        scope.register(userFiles);
        // Whether the descriptor lists REQUIRED_CAPABILITY is passed in as a flag, together with
        // the checker and the one catalog that every generation's registry is given.
        RuntimeAutoMeshAlgorithmRegistry autoMesh = new RuntimeAutoMeshAlgorithmRegistry(id,
                owner.key().generation(), checker,
                descriptor.capabilities().contains(RuntimeAutoMeshAlgorithmRegistry.REQUIRED_CAPABILITY),
                autoMeshCatalog);
        // The registry is tied to the scope through its own bind call rather than through
        // scope.register.
        autoMesh.bind(scope);
        // The toolbar, palette, filter, menu and action registries are new for every generation,
        // while the broker, clock and scheduler are shared; a permission denial is logged as a
        // warning that names the permission id and the operation id.
        CorePluginContext.Dependencies dependencies = new CorePluginContext.Dependencies(
                descriptor, scope, permissions,
                denial -> log.warn(id, "Permission denied: " + denial.permissionId()
                        + " for " + denial.operationId()),
                clock, eventBroker, new KernelPluginLogger(log, id), scheduler,
                new RuntimeMainToolbarRegistry(id),
                new RuntimePaletteToolbarRegistry(id, classLoader, checker),
                new RuntimePaletteFilterRegistry(id),
                new RuntimeContextMenuRegistry(id),
                new RuntimeMenuRegistry(id),
                new PluginActionRegistry(),
                new PreviewUiHostStateSource(paths),
                HostSessionSnapshotSource.forSession(hostAccess.adapters().projectWorkspace()));
        // Reads run on the shared host read lane but read from this runtime's project workspace.
        RuntimeAsyncHostReadService asyncHostReads = new RuntimeAsyncHostReadService(hostReads,
                ProjectWorkspaceReadSources.from(hostAccess.adapters().projectWorkspace()));
        scope.register(asyncHostReads);
        // Without a bound authority the plugin is offered no export settings registry.
        RuntimeExportSettingsAuthority authority = exportSettings;
        // Storage and typed config are built anew under the plugin's own home paths, while the MCP
        // connection service is the single shared instance, so every plugin sees the same
        // published connection.
        PreviewPluginServices services = new PreviewPluginServices(dependencies, localization, tasks,
                new RuntimePluginStorage(id, paths, scheduler, failures, clock),
                new RuntimeTypedPluginConfigRegistry(id, paths.configDir()), userFiles,
                asyncHostReads, mcpConnections,
                authority == null ? null : new RuntimeExportSettingsContributionRegistry(id, authority, scope),
                cleanupEvidence);
        // The same live supplier goes to both the environment and the UI scheduler, so both follow
        // one liveness signal; file chooser history is admitted by caller id.
        PluginContextEnvironment environment = PluginContextEnvironment.of(services, hostAccess,
                hostAccess.adapters(), live, recentPreviews, new PluginUiScheduler(id, live), autoMesh,
                FileChooserHistoryAdmission.forCaller(id, fileChooserHistory));
        // The bundle pairs the created core context with the event owner and the services built
        // above.
        return new PluginContextBundle(CorePluginContext.create(environment), owner, services);
    }

    /** Stops the shared services; generations are closed before this runs. */
    @Override
    public void close() {
        // A failure to close the work-time service is logged rather than thrown, so the preview
        // cache is still closed, except for failures that FatalErrors rethrows, which propagate
        // and skip the rest.
        try {
            workTime.close();
        } catch (Throwable failure) {
            FatalErrors.rethrowIfFatal(failure);
            log.error("runtime", "Project work-time service close failed", failure);
        }
        recentPreviews.close();
    }

    /**
     * Unlike the per-plugin snapshot source, which is built from the workspace alone, this one
     * also reads the current host selection and the editor foreground state.
     */
    private HostSessionSnapshotSource snapshotSource() {
        return HostSessionSnapshotSource.forSession(hostAccess.adapters().projectWorkspace(),
                hostAccess::currentHostSelection, EditorForegroundState::isForeground);
    }

    /**
     * Adapts a declared reference to the SDK interface by delegating each call to it, and reports
     * an absent reason as an empty string.
     */
    private static PluginPermission permission(PluginDescriptor.PermissionRef declared) {
        return new PluginPermission() {
            @Override
            public String id() {
                return declared.id();
            }

            @Override
            public String scope() {
                return declared.scope();
            }

            @Override
            public String reason() {
                return declared.reason().orElse("");
            }
        };
    }
}
