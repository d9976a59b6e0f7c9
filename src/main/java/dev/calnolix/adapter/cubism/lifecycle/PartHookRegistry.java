/*
 * Gates part-hook registration on a permission. `register` forwards a plugin generation's
 * entrypoints and logger to the shared `PartLifecycleCoordinator` under the owner key, but only
 * when the descriptor holds the model-read permission. `unregister` removes whatever that key
 * registered.
 */
package dev.calnolix.adapter.cubism.lifecycle;

import dev.calnolix.core.event.PluginEventOwnerKey;
import dev.calnolix.core.event.RuntimeEventBroker;
import dev.calnolix.sdk.plugin.CalnolixPlugin;
import dev.calnolix.sdk.plugin.DisposableScope;
import dev.calnolix.sdk.plugin.PluginDescriptor;
import dev.calnolix.sdk.plugin.PluginLogger;

import java.util.List;
import java.util.Objects;

/** Registers the part hooks of a plugin generation; only a plugin granted model read gets them. */
public final class PartHookRegistry {
    private final PartLifecycleCoordinator coordinator;

    public PartHookRegistry(PartLifecycleCoordinator coordinator) {
        this.coordinator = Objects.requireNonNull(coordinator, "coordinator");
    }

    public PartLifecycleCoordinator coordinator() {
        return coordinator;
    }

    public void register(PluginDescriptor descriptor, List<? extends CalnolixPlugin> entrypoints,
            PluginLogger logger, DisposableScope scope, RuntimeEventBroker broker, PluginEventOwnerKey key) {
        Objects.requireNonNull(descriptor, "descriptor");
        Objects.requireNonNull(entrypoints, "entrypoints");
        // Without the permission nothing is registered, and nothing registered earlier under this
        // key is removed. The key is null-checked only on this path, by the hook table's
        // `register`.
        if (HookEntrypointSupport.hasPermission(descriptor, ParameterHookRegistry.MODEL_READ)) {
            coordinator.registerHooks(key, entrypoints, logger);
        }
    }

    public void unregister(PluginEventOwnerKey key) {
        coordinator.unregisterHooks(Objects.requireNonNull(key, "key"));
    }
}
