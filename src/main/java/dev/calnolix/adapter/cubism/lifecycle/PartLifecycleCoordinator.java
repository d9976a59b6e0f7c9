/*
 * Publishes part creation to plugins. `created` is called with each new part and hands it back
 * unchanged, while the registry adds and removes each generation's `onPartCreated` hooks through
 * `registerHooks` and `unregisterHooks`. Every hook runs synchronously on the creating thread
 * before `created` returns.
 */
package dev.calnolix.adapter.cubism.lifecycle;

import dev.calnolix.core.event.PluginEventOwnerKey;
import dev.calnolix.sdk.cubism.model.Part;
import dev.calnolix.sdk.plugin.CalnolixPlugin;
import dev.calnolix.sdk.plugin.PluginLogger;

import java.util.List;
import java.util.Objects;

/**
 * Reports parts created in the active model to the {@code onPartCreated(Part)} hook of plugins
 * that declare one.
 */
public final class PartLifecycleCoordinator implements AutoCloseable {
    private final PluginHookTable createdHooks = new PluginHookTable("onPartCreated", Part.class);
    private volatile boolean closed;

    /** Reports one created part and hands it back, so a creating call can end with it. */
    public <T extends Part> T created(T part) {
        Objects.requireNonNull(part, "part");
        // After close no hook is called, but the part is still returned, so a creating call that
        // ends through `created` keeps working.
        if (!closed) {
            createdHooks.dispatch(part);
        }
        return part;
    }

    void registerHooks(PluginEventOwnerKey owner, List<? extends CalnolixPlugin> entrypoints, PluginLogger logger) {
        createdHooks.register(owner, entrypoints, logger);
    }

    void unregisterHooks(PluginEventOwnerKey owner) {
        createdHooks.unregister(owner);
    }

    @Override
    public void close() {
        // The flag stops `created` from dispatching. Closing the table also drops every registered
        // hook and makes it ignore later registrations.
        closed = true;
        createdHooks.close();
    }
}
