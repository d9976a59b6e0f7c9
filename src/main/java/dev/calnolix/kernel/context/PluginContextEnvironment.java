package dev.calnolix.kernel.context;

import dev.calnolix.adapter.RuntimeHostAdapters;
import dev.calnolix.adapter.host.RuntimeHostAdapterAccess;
import dev.calnolix.recentpreview.RecentPreviewCacheRegistry;
import dev.calnolix.sdk.config.PluginConfig;
import dev.calnolix.sdk.cubism.filechooser.FileChooserHistoryService;
import dev.calnolix.sdk.cubism.mesh.automesh.AutoMeshAlgorithmRegistry;
import dev.calnolix.sdk.cubism.worktime.ProjectWorkTimeService;
import dev.calnolix.sdk.i18n.PluginLocalization;
import dev.calnolix.sdk.mcp.McpConnectionService;
import dev.calnolix.sdk.performance.PerformanceProbeService;
import dev.calnolix.sdk.storage.PluginStorage;
import dev.calnolix.sdk.task.PluginTaskScheduler;
import dev.calnolix.sdk.ui.UiScheduler;
import dev.calnolix.sdk.ui.UserFileAccessService;

import java.util.Objects;
import java.util.function.BooleanSupplier;

/**
 * The runtime around one plugin generation: the host session (null without an editor), the
 * generation's own runtime services, and the admission check that tells whether the generation
 * may still act.
 *
 * @param hostAccess the admitted host session, or null
 * @param hostAdapters the session's host adapters
 * @param servicesFactory builds the generation's Cubism services
 * @param taskScheduler the generation's background work
 * @param generationAdmission true while the generation is live
 * @param localization the plugin's messages
 * @param recentPreviewCacheRegistry the runtime's recent-preview cache
 * @param uiScheduler the editor's UI thread
 * @param config the plugin's configuration files
 * @param userFiles files the user picks for the plugin
 * @param storage the plugin's own storage
 * @param autoMeshAlgorithms the plugin's Auto Mesh algorithm registry
 * @param fileChooserHistory the editor's recent file-chooser folders as the plugin may see them
 * @param performanceProbe the plugin's performance probe
 * @param projectWorkTime the project work-time service as the plugin may see it
 * @param mcpConnections the runtime's MCP connection, shared by every plugin
 */
public record PluginContextEnvironment(
        RuntimeHostAdapterAccess hostAccess,
        RuntimeHostAdapters hostAdapters,
        CubismServicesFactory servicesFactory,
        PluginTaskScheduler taskScheduler,
        BooleanSupplier generationAdmission,
        PluginLocalization localization,
        RecentPreviewCacheRegistry recentPreviewCacheRegistry,
        UiScheduler uiScheduler,
        PluginConfig config,
        UserFileAccessService userFiles,
        PluginStorage storage,
        AutoMeshAlgorithmRegistry autoMeshAlgorithms,
        FileChooserHistoryService fileChooserHistory,
        PerformanceProbeService performanceProbe,
        ProjectWorkTimeService projectWorkTime,
        McpConnectionService mcpConnections) {
    public PluginContextEnvironment {
        Objects.requireNonNull(hostAdapters, "hostAdapters");
        Objects.requireNonNull(servicesFactory, "servicesFactory");
        Objects.requireNonNull(taskScheduler, "taskScheduler");
        Objects.requireNonNull(generationAdmission, "generationAdmission");
        Objects.requireNonNull(localization, "localization");
        Objects.requireNonNull(recentPreviewCacheRegistry, "recentPreviewCacheRegistry");
        Objects.requireNonNull(uiScheduler, "uiScheduler");
        Objects.requireNonNull(config, "config");
        Objects.requireNonNull(userFiles, "userFiles");
        Objects.requireNonNull(storage, "storage");
    }

    /**
     * The environment of one generation. The Cubism services come from the host session, and the
     * performance probe and work-time service are bound to the generation's permissions and scope.
     */
    public static PluginContextEnvironment of(
            CorePluginContext.Dependencies dependencies,
            RuntimeHostAdapterAccess hostAccess,
            RuntimeHostAdapters hostAdapters,
            PluginTaskScheduler taskScheduler,
            BooleanSupplier generationAdmission,
            PluginLocalization localization,
            RecentPreviewCacheRegistry recentPreviewCacheRegistry,
            UiScheduler uiScheduler,
            PluginConfig config,
            UserFileAccessService userFiles,
            PluginStorage storage,
            AutoMeshAlgorithmRegistry autoMeshAlgorithms,
            FileChooserHistoryService fileChooserHistory,
            McpConnectionService mcpConnections) {
        return new PluginContextEnvironment(hostAccess, hostAdapters,
                new DefaultCubismServicesFactory(hostAccess), taskScheduler, generationAdmission,
                localization, recentPreviewCacheRegistry, uiScheduler, config, userFiles, storage,
                autoMeshAlgorithms, fileChooserHistory,
                CorePluginPermissionScopedServices.performanceProbe(dependencies),
                CorePluginPermissionScopedServices.projectWorkTime(dependencies), mcpConnections);
    }
}
