/*
 * Turns an optional host session into per-generation Cubism services and into the live suppliers
 * the availability interceptor reads. Every method first checks whether hostAccess is null and, if
 * so, falls back to empty values or the unavailable services, which lets the kernel run without an
 * editor.
 */
package dev.calnolix.kernel.context;

import dev.calnolix.adapter.host.RuntimeHostAdapterAccess;
import dev.calnolix.permissions.CubismPermissionGate;
import dev.calnolix.task.RuntimePluginTaskScheduler;

import java.util.Optional;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * Builds each generation's Cubism facade from the admitted host session, checked against the
 * generation's permissions and live only while the generation is admitted. It also reports what the
 * editor-API availability check needs: the admitted editor version, the capabilities the host's
 * verification admitted, and the host session's generation.
 */
final class DefaultCubismServicesFactory implements CubismServicesFactory {
    private final RuntimeHostAdapterAccess hostAccess;

    DefaultCubismServicesFactory(RuntimeHostAdapterAccess hostAccess) {
        this.hostAccess = hostAccess;
    }

    Supplier<Optional<String>> cubismEditorVersion() {
        // The method reference reads the session on every get, so later calls see a changed editor
        // version.
        return hostAccess == null ? Optional::empty : hostAccess::cubismEditorVersion;
    }

    Supplier<Set<String>> admittedCubismCapabilities() {
        return hostAccess == null ? Set::of : hostAccess::admittedCapabilities;
    }

    Supplier<Optional<Long>> admittedCubismGeneration() {
        return hostAccess == null ? Optional::empty : hostAccess::sessionGeneration;
    }

    @Override
    public CubismContextServices create(CorePluginContext.Dependencies dependencies,
            RuntimePluginTaskScheduler pluginTasks) {
        // With no admission check supplied, the generation counts as always admitted.
        return create(dependencies, pluginTasks, () -> true);
    }

    @Override
    public CubismContextServices create(CorePluginContext.Dependencies dependencies,
            RuntimePluginTaskScheduler pluginTasks, BooleanSupplier generationAdmission) {
        if (hostAccess == null) {
            return CubismContextServices.unavailable();
        }
        // A new permission gate is built on each call from the descriptor id, granted permissions,
        // denial sink and clock, so each facade checks calls against its own generation's grants.
        CubismPermissionGate permissions = new CubismPermissionGate(
                dependencies.descriptor().id(), dependencies.permissions(),
                dependencies.cubismAuditSink(), dependencies.clock());
        return new CubismContextServices(hostAccess.cubismFacade(dependencies.descriptor(),
                permissions, pluginTasks, generationAdmission));
    }
}
