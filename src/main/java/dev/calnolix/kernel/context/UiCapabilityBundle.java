/*
 * Builds the set of UI services one plugin can use and publishes them into the plugin service
 * directory. create takes the host adapter access, the adapters, the plugin's dependencies and its
 * localization, and builds each service. When hostAccess is null, most host-bound services fall
 * back to an unavailable() variant. Several services register cleanup with
 * dependencies.disposableScope(), so their lifetime follows that scope. registerServices then
 * installs each record component under its PluginService key.
 */
package dev.calnolix.kernel.context;

import dev.calnolix.adapter.RuntimeHostAdapters;
import dev.calnolix.adapter.cubism.preview.RuntimePreviewFrameService;
import dev.calnolix.adapter.host.RuntimeHostAdapterAccess;
import dev.calnolix.core.runtime.contract.PluginTask;
import dev.calnolix.permissions.CubismPermissionGate;
import dev.calnolix.permissions.PermissionChecker;
import dev.calnolix.recentfile.RuntimeRecentFileService;
import dev.calnolix.recentpreview.RecentPreviewCacheRegistry;
import dev.calnolix.recentpreview.RuntimeRecentPreviewCacheService;
import dev.calnolix.recentpreview.RuntimeRecentPreviewContributionService;
import dev.calnolix.screenshot.RuntimeScreenshotCaptureService;
import dev.calnolix.sdk.action.ActionCatalogService;
import dev.calnolix.sdk.appearance.AppearanceService;
import dev.calnolix.sdk.cubism.preview.PreviewFrameService;
import dev.calnolix.sdk.cubism.recentfile.RecentFileService;
import dev.calnolix.sdk.cubism.recentpreview.RecentPreviewCacheService;
import dev.calnolix.sdk.cubism.recentpreview.RecentPreviewContributionService;
import dev.calnolix.sdk.cubism.screenshot.ScreenshotCaptureService;
import dev.calnolix.sdk.i18n.PluginLocalization;
import dev.calnolix.sdk.plugin.PluginService;
import dev.calnolix.sdk.ui.HostViewPanel;
import dev.calnolix.sdk.ui.UiHostCapabilityService;
import dev.calnolix.sdk.ui.context.ContextMenuRegistry;
import dev.calnolix.sdk.ui.dialog.HostDialogAutomationService;
import dev.calnolix.sdk.ui.filter.PaletteFilterRegistry;
import dev.calnolix.sdk.ui.resource.UiResourceService;
import dev.calnolix.sdk.ui.table.SceneTableService;
import dev.calnolix.sdk.ui.toolbar.MainToolbarRegistry;
import dev.calnolix.sdk.ui.toolbar.PaletteToolbarRegistry;
import dev.calnolix.sdk.ui.workspace.WorkspaceService;
import dev.calnolix.sdk.ui.workspace.layout.WorkspaceLayoutService;
import dev.calnolix.ui.RuntimeUiHostCapabilityService;
import dev.calnolix.ui.action.RuntimeActionCatalogService;
import dev.calnolix.ui.appearance.RuntimeAppearanceService;
import dev.calnolix.ui.dialog.RuntimeHostDialogAutomationService;
import dev.calnolix.ui.filter.RuntimePaletteFilterRegistry;
import dev.calnolix.ui.panel.PluginScopedHostViewPanel;
import dev.calnolix.ui.settings.ProcessSettingsContributions;
import dev.calnolix.ui.toolbar.RuntimeMainToolbarRegistry;
import dev.calnolix.ui.toolbar.RuntimePaletteToolbarRegistry;
import dev.calnolix.ui.workspace.RuntimeWorkspaceService;
import dev.calnolix.ui.workspace.layout.RuntimeWorkspaceLayoutService;
import dev.calnolix.ui.workspace.layout.WorkspaceLayoutCoordinator;

import java.util.Objects;

/**
 * Immutable holder of eighteen services, one per UI capability. Implementing
 * PluginCapabilityBundle lets the runtime hand the whole group to a service directory in one call.
 */
record UiCapabilityBundle(
    MainToolbarRegistry mainToolbarRegistry,
    PaletteToolbarRegistry paletteToolbarRegistry,
    PaletteFilterRegistry paletteFilterRegistry,
    ContextMenuRegistry contextMenuRegistry,
    UiHostCapabilityService uiHostCapabilityService,
    HostViewPanel hostViewPanel,
    UiResourceService uiResourceService,
    HostDialogAutomationService hostDialogAutomationService,
    AppearanceService appearanceService,
    WorkspaceService workspaceService,
    WorkspaceLayoutService workspaceLayoutService,
    SceneTableService sceneTableService,
    RecentFileService recentFileService,
    ScreenshotCaptureService screenshotCaptureService,
    RecentPreviewContributionService recentPreviewContributionService,
    RecentPreviewCacheService recentPreviewCacheService,
    ActionCatalogService actionCatalogService,
    PreviewFrameService previewFrameService) implements PluginCapabilityBundle {

  /**
   * Rejects a null in any component, so create must always pass a real or unavailable() instance.
   * This is why the nullable preview frame service is converted to a view before construction.
   */
  UiCapabilityBundle {
    Objects.requireNonNull(mainToolbarRegistry, "mainToolbarRegistry");
    Objects.requireNonNull(paletteToolbarRegistry, "paletteToolbarRegistry");
    Objects.requireNonNull(paletteFilterRegistry, "paletteFilterRegistry");
    Objects.requireNonNull(contextMenuRegistry, "contextMenuRegistry");
    Objects.requireNonNull(uiHostCapabilityService, "uiHostCapabilityService");
    Objects.requireNonNull(hostViewPanel, "hostViewPanel");
    Objects.requireNonNull(uiResourceService, "uiResourceService");
    Objects.requireNonNull(hostDialogAutomationService, "hostDialogAutomationService");
    Objects.requireNonNull(appearanceService, "appearanceService");
    Objects.requireNonNull(workspaceService, "workspaceService");
    Objects.requireNonNull(workspaceLayoutService, "workspaceLayoutService");
    Objects.requireNonNull(sceneTableService, "sceneTableService");
    Objects.requireNonNull(recentFileService, "recentFileService");
    Objects.requireNonNull(screenshotCaptureService, "screenshotCaptureService");
    Objects.requireNonNull(recentPreviewContributionService, "recentPreviewContributionService");
    Objects.requireNonNull(recentPreviewCacheService, "recentPreviewCacheService");
    Objects.requireNonNull(actionCatalogService, "actionCatalogService");
    Objects.requireNonNull(previewFrameService, "previewFrameService");
  }

  /**
   * hostAccess may be null, and each host-bound service then degrades. adapters, dependencies and
   * editorApiAvailability are dereferenced on every path, so they must be non-null. The four
   * contribution registries are taken from dependencies as they are, not created here.
   */
  static UiCapabilityBundle create(RuntimeHostAdapterAccess hostAccess,
      RuntimeHostAdapters adapters,
      CorePluginContext.Dependencies dependencies,
      PluginLocalization localization,
      CubismEditorApiAvailabilityInterceptor editorApiAvailability,
      RecentPreviewCacheRegistry recentPreviewCacheRegistry) {
    MainToolbarRegistry mainToolbar = dependencies.mainToolbar();
    PaletteToolbarRegistry paletteToolbar = dependencies.paletteToolbar();
    PaletteFilterRegistry paletteFilter = dependencies.paletteFilter();
    ContextMenuRegistry contextMenu = dependencies.contextMenu();
    UiResourceService uiResourceService = adapters.uiResources();
    // Runs before any service is built, so the runtime registries are either bound to the plugin's
    // localization or locked without it before later code binds them to the editor.
    bindContributionLocalization(mainToolbar, paletteToolbar, paletteFilter, localization);
    // Without host access the scene table is the unavailable variant. Otherwise it comes directly
    // from the host rather than being wrapped with a permission check here.
    SceneTableService sceneTableService = hostAccess == null
        ? SceneTableService.unavailable()
        : hostAccess.sceneTable();
    // Appearance gets its own CubismPermissionGate, built from the plugin id, permissions, audit
    // sink and clock, rather than reusing uiPermissionChecker below.
    AppearanceService appearanceService;
    if (hostAccess == null) {
      appearanceService = AppearanceService.unavailable();
    } else {
      String pluginId = dependencies.descriptor().id();
      long pluginGeneration = 0L;
      // The generation passed here is 0L, and the restore registered below uses the same id and
      // 0L. Keep the two in step if either changes.
      RuntimeAppearanceService appearance = new RuntimeAppearanceService(pluginId, 0L,
          PermissionChecker.from(new CubismPermissionGate(
              pluginId,
              dependencies.permissions(),
              dependencies.cubismAuditSink(),
              dependencies.clock())),
          hostAccess.appearanceCoordinator());
      appearanceService = appearance;
      // When the disposable scope is disposed, the appearance coordinator is asked to restore
      // state for this plugin id and generation 0L.
      dependencies.disposableScope().register(
          () -> hostAccess.appearanceCoordinator().restore(pluginId, 0L));
    }
    // This single checker is shared by most services built below; appearance and the action
    // catalog build their own gates.
    PermissionChecker uiPermissionChecker = PermissionChecker.from(new CubismPermissionGate(
        dependencies.descriptor().id(),
        dependencies.permissions(),
        dependencies.cubismAuditSink(),
        dependencies.clock()));
    RecentFileService recentFileService = hostAccess == null
        ? RecentFileService.unavailable()
        : new RuntimeRecentFileService(adapters.recentFiles(), uiPermissionChecker);
    // Both suppliers are read lazily at capture time. The current-file supplier yields null
    // whenever the recent-files adapter reports it is not available, so a capture can run without
    // a current file.
    ScreenshotCaptureService screenshotCaptureService = hostAccess == null
        ? ScreenshotCaptureService.unavailable()
        : new RuntimeScreenshotCaptureService(
            adapters.screenshots(),
            uiPermissionChecker,
            hostAccess::modelAccess,
            () -> adapters.recentFiles().available()
                ? adapters.recentFiles().current()
                : null);
    RecentPreviewContributionService recentPreviewContributionService = hostAccess == null
        ? RecentPreviewContributionService.unavailable()
        : new RuntimeRecentPreviewContributionService(adapters.recentPreviews(), uiPermissionChecker);
    RecentPreviewCacheService recentPreviewCacheService = hostAccess == null
        ? RecentPreviewCacheService.unavailable()
        : new RuntimeRecentPreviewCacheService(
            dependencies.descriptor().id(),
            recentPreviewCacheRegistry,
            uiPermissionChecker);
    // Built even when hostAccess is null, because it needs only the permission checker.
    // registerServices therefore always has a real instance for HOST_DIALOGS.
    HostDialogAutomationService hostDialogAutomationService =
        new RuntimeHostDialogAutomationService(uiPermissionChecker);
    // The panel receives the disposable scope, which ties panels it opens to the plugin's
    // lifetime.
    HostViewPanel hostViewPanel = hostAccess == null
        ? HostViewPanel.unavailable()
        : new PluginScopedHostViewPanel(
            hostAccess.hostViewPanels(),
            uiPermissionChecker,
            dependencies.disposableScope());
    // Created only when host access exists and the plugin descriptor declares preview frames.
    // Otherwise the value stays null until it is converted to the unavailable view below.
    RuntimePreviewFrameService previewFrameService = hostAccess != null
        && RuntimePreviewFrameService.declaredBy(dependencies.descriptor())
        ? new RuntimePreviewFrameService(
            hostAccess.previewSurfaces(),
            uiPermissionChecker,
            dependencies.disposableScope())
        : null;
    if (previewFrameService != null) {
      // Besides receiving the scope in its constructor, the service's close is registered so it
      // runs when the scope is disposed.
      dependencies.disposableScope().register(previewFrameService::close);
    }
    PreviewFrameService previewFrameServiceView = previewFrameService == null
        ? PreviewFrameService.unavailable()
        : previewFrameService;
    WorkspaceService rawWorkspace = hostAccess == null
        ? WorkspaceService.unavailable()
        : new RuntimeWorkspaceService(
            uiPermissionChecker,
            hostAccess.workspaceCoordinator());
    // The wrapper returned by editorApiAvailability is what plugins see. Disposal is registered on
    // rawWorkspace instead, because only the unwrapped object is known to be a
    // RuntimeWorkspaceService.
    WorkspaceService workspaceService = editorApiAvailability.wrapForTesting(
        rawWorkspace,
        WorkspaceService.class);
    // The pattern match skips the unavailable variant, so only a runtime workspace service is
    // registered for disposal.
    if (rawWorkspace instanceof RuntimeWorkspaceService runtimeWorkspace) {
      dependencies.disposableScope().register(runtimeWorkspace);
    }
    // The host may supply no layout coordinator. The layout service is real only when both host
    // access and a coordinator are present.
    final WorkspaceLayoutCoordinator layoutCoordinator = hostAccess == null
        ? null
        : hostAccess.workspaceLayoutCoordinator();
    WorkspaceLayoutService workspaceLayoutService = hostAccess == null || layoutCoordinator == null
        ? WorkspaceLayoutService.unavailable()
        : new RuntimeWorkspaceLayoutService(uiPermissionChecker, layoutCoordinator);
    // The cast holds because a non-null coordinator implies hostAccess was non-null, so the
    // runtime branch above was taken.
    if (layoutCoordinator != null) {
      dependencies.disposableScope().register(
          (RuntimeWorkspaceLayoutService) workspaceLayoutService);
    }
    // Both branches build a RuntimeUiHostCapabilityService, so the cast to that type that follows
    // is always valid. The host-less branch passes null to ProcessSettingsContributions.forHost
    // and omits the editor contributions, the embedded panel activation and the overlay-click
    // dispatcher. In the host branch, each overlay-button click is dispatched through the runtime
    // scheduler as a "ui.overlay-button.click" PluginTask, carrying the plugin id and the
    // contribution id, along with the callback.
    UiHostCapabilityService uiHostCapabilityService = hostAccess == null
        ? new RuntimeUiHostCapabilityService(
            uiPermissionChecker,
            dependencies.descriptor().id(),
            dependencies.uiHostStateSource(),
            dependencies.disposableScope(),
            adapters.statusToolbar(),
            adapters.uiSurface(),
            localization,
            ProcessSettingsContributions.forHost(hostAccess),
            dependencies.logger())
        : new RuntimeUiHostCapabilityService(
            uiPermissionChecker,
            dependencies.descriptor().id(),
            dependencies.uiHostStateSource(),
            dependencies.disposableScope(),
            adapters.statusToolbar(),
            adapters.uiSurface(),
            localization,
            ProcessSettingsContributions.forHost(hostAccess),
            hostAccess.editorUiContributions(),
            hostAccess.embeddedPanelActivation(),
            (contributionId, callback) -> dependencies.runtimeScheduler().dispatch(
                new PluginTask(
                    "ui.overlay-button.click",
                    dependencies.descriptor().id(),
                    contributionId,
                    "none"),
                callback),
            dependencies.logger());
    ((RuntimeUiHostCapabilityService) uiHostCapabilityService).withUiResources(uiResourceService);
    // With a host, the menus and the four contribution registries are bound to the editor's UI
    // contributions. The plugin's actions are also registered with the editor action router, and
    // the handle returned by the router is given to the disposable scope so it is released with
    // the plugin.
    if (hostAccess != null) {
      UiContributionContextBinder.bind(
          dependencies.menus(),
          mainToolbar,
          paletteToolbar,
          paletteFilter,
          contextMenu,
          hostAccess.editorUiContributions());
      dependencies.disposableScope().register(
          hostAccess.editorUiActionRouter().register(
              dependencies.descriptor().id(),
              dependencies.actions()));
    }
    // Uses the same action router the plugin's actions were just registered with. The gate is
    // passed directly rather than wrapped in a PermissionChecker.
    ActionCatalogService actionCatalogService = hostAccess == null
        ? ActionCatalogService.unavailable()
        : new RuntimeActionCatalogService(
            dependencies.descriptor().id(),
            hostAccess.editorUiActionRouter(),
            new CubismPermissionGate(
                dependencies.descriptor().id(),
                dependencies.permissions(),
                dependencies.cubismAuditSink(),
                dependencies.clock()),
            dependencies.logger());
    // Passes previewFrameServiceView, never the nullable runtime instance, so the null check in
    // the constructor is met.
    return new UiCapabilityBundle(
        mainToolbar,
        paletteToolbar,
        paletteFilter,
        contextMenu,
        uiHostCapabilityService,
        hostViewPanel,
        uiResourceService,
        hostDialogAutomationService,
        appearanceService,
        workspaceService,
        workspaceLayoutService,
        sceneTableService,
        recentFileService,
        screenshotCaptureService,
        recentPreviewContributionService,
        recentPreviewCacheService,
        actionCatalogService,
        previewFrameServiceView);
  }

  /**
   * Touches only the runtime registry implementations; any other implementation is left unchanged.
   * A null localization locks each registry without localization instead of binding it. For
   * example, a null localization with a RuntimeMainToolbarRegistry leads to
   * lockWithoutLocalization on that registry.
   */
  private static void bindContributionLocalization(
      MainToolbarRegistry mainToolbar,
      PaletteToolbarRegistry paletteToolbar,
      PaletteFilterRegistry paletteFilter,
      PluginLocalization localization) {
    if (mainToolbar instanceof RuntimeMainToolbarRegistry runtimeMainToolbar) {
      if (localization == null) {
        runtimeMainToolbar.lockWithoutLocalization();
      } else {
        runtimeMainToolbar.bindLocalization(localization);
      }
    }
    if (paletteToolbar instanceof RuntimePaletteToolbarRegistry runtimePaletteToolbar) {
      if (localization == null) {
        runtimePaletteToolbar.lockWithoutLocalization();
      } else {
        runtimePaletteToolbar.bindLocalization(localization);
      }
    }
    if (paletteFilter instanceof RuntimePaletteFilterRegistry runtimePaletteFilter) {
      if (localization == null) {
        runtimePaletteFilter.lockWithoutLocalization();
      } else {
        runtimePaletteFilter.bindLocalization(localization);
      }
    }
  }

  /**
   * Each service is installed as a supplier paired with a fallback factory, except UI_HOST and
   * HOST_DIALOGS. Those two use installWhenPresent, and create always builds real instances for
   * both, whether or not hostAccess is null.
   */
  @Override
  public void registerServices(RuntimePluginServiceDirectory directory) {
    directory.install(PluginService.MAIN_TOOLBAR, () -> mainToolbarRegistry,
        MainToolbarRegistry::unavailable);
    directory.install(PluginService.PALETTE_TOOLBAR, () -> paletteToolbarRegistry,
        PaletteToolbarRegistry::unavailable);
    directory.install(PluginService.PALETTE_FILTER, () -> paletteFilterRegistry,
        PaletteFilterRegistry::unavailable);
    directory.install(PluginService.CONTEXT_MENU, () -> contextMenuRegistry,
        ContextMenuRegistry::unavailable);
    directory.install(PluginService.SCENE_TABLE, () -> sceneTableService,
        SceneTableService::unavailable);
    // No unavailable() fallback is given here, because create constructs
    // RuntimeUiHostCapabilityService in both branches.
    directory.installWhenPresent(PluginService.UI_HOST, () -> uiHostCapabilityService);
    directory.install(PluginService.UI_RESOURCES, () -> uiResourceService,
        UiResourceService::unavailable);
    directory.installWhenPresent(PluginService.HOST_DIALOGS, () -> hostDialogAutomationService);
    directory.install(PluginService.HOST_VIEW_PANEL, () -> hostViewPanel,
        HostViewPanel::unavailable);
    directory.install(PluginService.APPEARANCE, () -> appearanceService,
        AppearanceService::unavailable);
    directory.install(PluginService.WORKSPACE, () -> workspaceService,
        WorkspaceService::unavailable);
    directory.install(PluginService.WORKSPACE_LAYOUT, () -> workspaceLayoutService,
        WorkspaceLayoutService::unavailable);
    directory.install(PluginService.ACTION_CATALOG, () -> actionCatalogService,
        ActionCatalogService::unavailable);
    directory.install(PluginService.RECENT_FILES, () -> recentFileService,
        RecentFileService::unavailable);
    directory.install(PluginService.SCREENSHOTS, () -> screenshotCaptureService,
        ScreenshotCaptureService::unavailable);
    directory.install(PluginService.RECENT_PREVIEWS, () -> recentPreviewContributionService,
        RecentPreviewContributionService::unavailable);
    directory.install(PluginService.RECENT_PREVIEW_CACHE, () -> recentPreviewCacheService,
        RecentPreviewCacheService::unavailable);
    // The component holds the converted view, so the supplier never yields null even when the
    // plugin declared no preview frames.
    directory.install(PluginService.PREVIEW_FRAMES, () -> previewFrameService,
        PreviewFrameService::unavailable);
  }
}
