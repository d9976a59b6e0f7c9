/*
 * Builds the services for a core plugin context from its dependencies and task scheduler.
 */
package dev.calnolix.kernel.context;

import dev.calnolix.task.RuntimePluginTaskScheduler;

import java.util.function.BooleanSupplier;

@FunctionalInterface
interface CubismServicesFactory {
    CubismContextServices create(
            CorePluginContext.Dependencies dependencies,
            RuntimePluginTaskScheduler pluginTasks
    );

    default CubismContextServices create(
            CorePluginContext.Dependencies dependencies,
            RuntimePluginTaskScheduler pluginTasks,
            BooleanSupplier generationAdmission
    ) {
        // The default overload ignores the generation admission supplier; implementations must
        // override it to use it.
        return create(dependencies, pluginTasks);
    }
}
