/*
 * Carries everything a plugin generation's context is assembled from, and is the single input
 * CorePluginContext.create takes. The of factory is the usual entry: it derives the Cubism
 * services factory from the host session and builds the permission-scoped probe and work-time
 * service from the runtime services' dependencies, leaving callers to supply only the runtime
 * pieces. The two delegating methods let the context read the task scheduler and the localization
 * without reaching into the runtime services itself.
 */
package dev.calnolix.kernel.context;

import dev.calnolix.adapter.RuntimeHostAdapters;
import dev.calnolix.adapter.host.RuntimeHostAdapterAccess;
import dev.calnolix.kernel.PreviewPluginServices;
import dev.calnolix.recentpreview.RecentPreviewCacheRegistry;
import dev.calnolix.sdk.cubism.filechooser.FileChooserHistoryService;
import dev.calnolix.sdk.cubism.mesh.automesh.AutoMeshAlgorithmRegistry;
import dev.calnolix.sdk.cubism.worktime.ProjectWorkTimeService;
import dev.calnolix.sdk.i18n.PluginLocalization;
import dev.calnolix.sdk.performance.PerformanceProbeService;
import dev.calnolix.sdk.task.PluginTaskScheduler;
import dev.calnolix.sdk.ui.UiScheduler;

import java.util.Objects;
import java.util.function.BooleanSupplier;

/**
 * The runtime around one plugin generation: the generation's runtime services, the host session
 * (null without an editor), and the admission check that tells whether the generation may still
 * act.
 *
 * @param services the generation's runtime services and dependencies
 * @param hostAccess the admitted host session, or null
 * @param hostAdapters the session's host adapters
 * @param servicesFactory builds the generation's Cubism services
 * @param generationAdmission true while the generation is live
 * @param recentPreviewCacheRegistry the runtime's recent-preview cache
 * @param uiScheduler the editor's UI thread
 * @param autoMeshAlgorithms the plugin's Auto Mesh algorithm registry
 * @param fileChooserHistory the editor's recent file-chooser folders as the plugin may see them
 * @param performanceProbe the plugin's performance probe
 * @param projectWorkTime the project work-time service as the plugin may see it
 */
public record PluginContextEnvironment(
        PreviewPluginServices services,
        RuntimeHostAdapterAccess hostAccess,
        RuntimeHostAdapters hostAdapters,
        CubismServicesFactory servicesFactory,
        BooleanSupplier generationAdmission,
        RecentPreviewCacheRegistry recentPreviewCacheRegistry,
        UiScheduler uiScheduler,
        AutoMeshAlgorithmRegistry autoMeshAlgorithms,
        FileChooserHistoryService fileChooserHistory,
        PerformanceProbeService performanceProbe,
        ProjectWorkTimeService projectWorkTime) {
    /**
     * hostAccess and the four SDK service slots are not checked because each may be null:
     * hostAccess is null without an editor, and HostCapabilityBundle simply leaves a null service
     * uninstalled.
     */
    public PluginContextEnvironment {
        Objects.requireNonNull(services, "services");
        Objects.requireNonNull(hostAdapters, "hostAdapters");
        Objects.requireNonNull(servicesFactory, "servicesFactory");
        Objects.requireNonNull(generationAdmission, "generationAdmission");
        Objects.requireNonNull(recentPreviewCacheRegistry, "recentPreviewCacheRegistry");
        Objects.requireNonNull(uiScheduler, "uiScheduler");
    }

    /**
     * The environment of one generation. The Cubism services come from the host session, and the
     * performance probe and work-time service are bound to the generation's permissions and scope.
     */
    public static PluginContextEnvironment of(
            PreviewPluginServices services,
            RuntimeHostAdapterAccess hostAccess,
            RuntimeHostAdapters hostAdapters,
            BooleanSupplier generationAdmission,
            RecentPreviewCacheRegistry recentPreviewCacheRegistry,
            UiScheduler uiScheduler,
            AutoMeshAlgorithmRegistry autoMeshAlgorithms,
            FileChooserHistoryService fileChooserHistory) {
        // Passing the same hostAccess to DefaultCubismServicesFactory ties the facade to this
        // environment's session, so a null session yields the unavailable Cubism services. The
        // probe and the work-time service are built from services.dependencies(), the same
        // dependencies the context's composition later uses.
        return new PluginContextEnvironment(services, hostAccess, hostAdapters,
                new DefaultCubismServicesFactory(hostAccess), generationAdmission,
                recentPreviewCacheRegistry, uiScheduler, autoMeshAlgorithms, fileChooserHistory,
                CorePluginPermissionScopedServices.performanceProbe(services.dependencies()),
                CorePluginPermissionScopedServices.projectWorkTime(services.dependencies()));
    }

    /** The generation's background work. */
    public PluginTaskScheduler taskScheduler() {
        // Delegates to the runtime services, so this is whatever scheduler they hold for this
        // generation.
        return services.taskScheduler();
    }

    /** The plugin's messages. */
    public PluginLocalization localization() {
        return services.localization();
    }
}
