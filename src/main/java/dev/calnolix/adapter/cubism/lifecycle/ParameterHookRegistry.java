/*
 * Connects plugin registration to ParameterLifecycleCoordinator. Every registration hands over the
 * event broker, but only plugins granted MODEL_READ get their onParameterValueChanged hooks added.
 * Unregistration removes the owner's hooks.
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

/**
 * Registers the parameter hooks of a plugin generation once it is enabled. Only a plugin granted
 * model read receives parameter values, the same rule the event catalog applies to
 * {@code ParameterValueEvent}.
 */
public final class ParameterHookRegistry {
    /**
     * Package-private so EditorObjectHookRegistry gates on the same permission string.
     */
    static final String MODEL_READ = "calnolix.cubism.model.read";

    private final ParameterLifecycleCoordinator coordinator;

    public ParameterHookRegistry(ParameterLifecycleCoordinator coordinator) {
        this.coordinator = Objects.requireNonNull(coordinator, "coordinator");
    }

    public ParameterLifecycleCoordinator coordinator() {
        return coordinator;
    }

    public void register(PluginDescriptor descriptor, List<? extends CalnolixPlugin> entrypoints,
            PluginLogger logger, DisposableScope scope, RuntimeEventBroker broker, PluginEventOwnerKey key) {
        Objects.requireNonNull(descriptor, "descriptor");
        Objects.requireNonNull(entrypoints, "entrypoints");
        // Runs before the permission check, so the broker is attached even for plugins without
        // model read; each call replaces the previous broker, and a null broker throws.
        coordinator.attachEventBroker(broker);
        if (!HookEntrypointSupport.hasPermission(descriptor, MODEL_READ)) {
            return;
        }
        // The owner key given here is the one unregister later uses to remove these hooks.
        coordinator.registerHooks(key, entrypoints, logger);
    }

    public void unregister(PluginEventOwnerKey key) {
        coordinator.unregisterHooks(Objects.requireNonNull(key, "key"));
    }
}
