/*
 * Builds a plugin context's pieces from its dependencies and environment in one pass. compose()
 * first settles which host snapshot source the dependencies carry. It then hands those resolved
 * dependencies to the Cubism services factory and to the mesh, UI and host bundle factories, and
 * returns everything in a Composition. A single editor API availability interceptor is shared by
 * the UI and host bundles.
 */
package dev.calnolix.kernel.context;

import dev.calnolix.adapter.RuntimeHostAdapters;
import dev.calnolix.adapter.cubism.EditorForegroundState;
import dev.calnolix.adapter.host.HostSessionSnapshotSource;
import dev.calnolix.adapter.host.RuntimeHostAdapterAccess;
import dev.calnolix.task.RuntimePluginTaskScheduler;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

final class CorePluginContextComposition {

    private CorePluginContextComposition() {}

    static Composition compose(
            final CorePluginContext.Dependencies dependencies,
            final PluginContextEnvironment environment) {
        var sourceDependencies = Objects.requireNonNull(dependencies, "dependencies");
        var env = Objects.requireNonNull(environment, "environment");
        var hostAccess = env.hostAccess();
        // With host access present, an existing HostSessionSnapshotSource is kept, and any other
        // source is replaced by one built from the session's project workspace, current selection
        // and editor foreground state. Without host access the dependencies pass through
        // unchanged.
        var resolvedDependencies = hostAccess == null
                ? sourceDependencies
                : sourceDependencies.withHostSnapshotSource(
                        sourceDependencies.hostSnapshotSource()
                                instanceof HostSessionSnapshotSource
                                ? sourceDependencies.hostSnapshotSource()
                                : HostSessionSnapshotSource.forSession(
                                        hostAccess.adapters().projectWorkspace(),
                                        hostAccess::currentHostSelection,
                                        EditorForegroundState::isForeground));
        var adapters = env.hostAdapters();
        var servicesFactory = env.servicesFactory();
        // Each of the three inputs comes from the factory only when it is a
        // DefaultCubismServicesFactory; any other factory gets placeholders that supply an empty
        // Optional or an empty Set.
        var editorApiAvailability = new CubismEditorApiAvailabilityInterceptor(
                servicesFactory instanceof DefaultCubismServicesFactory defaultFactory
                        ? defaultFactory.cubismEditorVersion()
                        : Optional::empty,
                servicesFactory instanceof DefaultCubismServicesFactory defaultFactory
                        ? defaultFactory.admittedCubismCapabilities()
                        : Set::of,
                servicesFactory instanceof DefaultCubismServicesFactory defaultFactory
                        ? defaultFactory.admittedCubismGeneration()
                        : Optional::empty);
        var cubismServices = servicesFactory.create(
                resolvedDependencies,
                env.taskScheduler() instanceof RuntimePluginTaskScheduler runtimeTasks
                        ? runtimeTasks
                        : null,
                env.generationAdmission());
        var meshCapabilities = MeshCapabilityBundle.create(
                hostAccess, resolvedDependencies);
        var uiCapabilities = UiCapabilityBundle.create(
                hostAccess, adapters, resolvedDependencies, env.localization(),
                editorApiAvailability, env.recentPreviewCacheRegistry());
        var hostCapabilities = HostCapabilityBundle.create(
                hostAccess, env, editorApiAvailability);
        return new Composition(
                    resolvedDependencies,
                    cubismServices,
                    hostCapabilities,
                    List.of(
                            cubismServices,
                            meshCapabilities,
                            uiCapabilities,
                            hostCapabilities));
    }

    record Composition(
            CorePluginContext.Dependencies dependencies,
            CubismContextServices cubismServices,
            HostCapabilityBundle hostCapabilities,
            List<PluginCapabilityBundle> capabilityBundles) {}
}
