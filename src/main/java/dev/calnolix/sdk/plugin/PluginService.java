/*
 * Enumerates the host services the runtime can install for a plugin, each constant bound to the
 * interface it is keyed by. type returns that interface, and forType maps an interface back to its
 * constant by scanning values(), so lookup by interface and lookup by constant always agree.
 */
package dev.calnolix.sdk.plugin;

import dev.calnolix.sdk.action.ActionCatalogService;
import dev.calnolix.sdk.appearance.AppearanceService;
import dev.calnolix.sdk.cubism.mesh.ArtMeshMirrorService;
import dev.calnolix.sdk.cubism.mesh.MeshEditContributionSurface;
import dev.calnolix.sdk.cubism.mesh.MeshEditService;
import dev.calnolix.sdk.cubism.mesh.MeshMirrorControl;
import dev.calnolix.sdk.cubism.preview.PreviewFrameService;
import dev.calnolix.sdk.cubism.recentfile.RecentFileService;
import dev.calnolix.sdk.cubism.recentpreview.RecentPreviewCacheService;
import dev.calnolix.sdk.cubism.recentpreview.RecentPreviewContributionService;
import dev.calnolix.sdk.cubism.screenshot.ScreenshotCaptureService;
import dev.calnolix.sdk.cubism.warp.WarpAltMirrorParticipation;
import dev.calnolix.sdk.ui.HostViewPanel;
import dev.calnolix.sdk.ui.UiHostCapabilityService;
import dev.calnolix.sdk.ui.context.ContextMenuRegistry;
import dev.calnolix.sdk.ui.dialog.HostDialogAutomationService;
import dev.calnolix.sdk.ui.filter.PaletteFilterRegistry;
import dev.calnolix.sdk.ui.resource.UiResourceService;
import dev.calnolix.sdk.ui.table.SceneTableService;
import dev.calnolix.sdk.ui.toolbar.MainToolbarRegistry;
import dev.calnolix.sdk.ui.toolbar.PaletteToolbarRegistry;
import dev.calnolix.sdk.ui.viewcontext.ViewContextMenuRegistry;
import dev.calnolix.sdk.ui.workspace.WorkspaceService;
import dev.calnolix.sdk.ui.workspace.layout.WorkspaceLayoutService;

import java.util.Objects;
import java.util.Optional;

/**
 * Host services the runtime installs into a plugin's {@link PluginServiceDirectory}, each keyed by
 * its service interface.
 */
public enum PluginService {
    /**
     * Each interface appears once in this list; if two constants ever shared one, forType would
     * only ever return the earlier one.
     */
    MAIN_TOOLBAR(MainToolbarRegistry.class),
    PALETTE_TOOLBAR(PaletteToolbarRegistry.class),
    PALETTE_FILTER(PaletteFilterRegistry.class),
    CONTEXT_MENU(ContextMenuRegistry.class),
    SCENE_TABLE(SceneTableService.class),
    UI_HOST(UiHostCapabilityService.class),
    UI_RESOURCES(UiResourceService.class),
    HOST_DIALOGS(HostDialogAutomationService.class),
    HOST_VIEW_PANEL(HostViewPanel.class),
    APPEARANCE(AppearanceService.class),
    WORKSPACE(WorkspaceService.class),
    WORKSPACE_LAYOUT(WorkspaceLayoutService.class),
    ACTION_CATALOG(ActionCatalogService.class),
    RECENT_FILES(RecentFileService.class),
    SCREENSHOTS(ScreenshotCaptureService.class),
    RECENT_PREVIEWS(RecentPreviewContributionService.class),
    RECENT_PREVIEW_CACHE(RecentPreviewCacheService.class),
    PREVIEW_FRAMES(PreviewFrameService.class),
    MESH_EDIT(MeshEditService.class),
    WARP_ALT_MIRROR_PARTICIPATION(WarpAltMirrorParticipation.class),
    VIEW_CONTEXT_MENU(ViewContextMenuRegistry.class),
    ART_MESH_MIRROR(ArtMeshMirrorService.class),
    MESH_MIRROR_CONTROL(MeshMirrorControl.class),
    MESH_EDIT_CONTRIBUTION(MeshEditContributionSurface.class);

    /**
     * Service interface that keys this constant; set once by the constructor.
     */
    private final Class<?> type;

    PluginService(final Class<?> type) {
        this.type = type;
    }

    /**
     * @return the service interface plugins look the service up by
     */
    public Class<?> type() {
        return type;
    }

    /**
     * @param serviceType service interface
     * @return the host service keyed by that interface, if any
     */
    public static Optional<PluginService> forType(final Class<?> serviceType) {
        // A null type fails fast with NullPointerException instead of yielding empty.
        Objects.requireNonNull(serviceType, "serviceType");
        for (final PluginService service : values()) {
            // Reference comparison is enough because a loaded class has a single Class object. An
            // interface of the same name loaded by another class loader does not match, and
            // neither does a subtype or supertype.
            if (service.type == serviceType) {
                return Optional.of(service);
            }
        }
        // Any interface that is not a host service, such as String.class, gives empty rather than
        // an exception.
        return Optional.empty();
    }
}
