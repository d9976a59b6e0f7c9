/*
 * Publishes the editor startup to plugin hooks once and replays it to plugins that register later.
 * publishStartup records the version under the lock and dispatches through the shared hook table.
 * registerHooks adds the plugin to that table and, when a version is already recorded, dispatches
 * it through a temporary table holding only that plugin. close stops further publishing and
 * replays.
 */
package dev.calnolix.adapter.cubism.lifecycle;

import dev.calnolix.core.event.PluginEventOwnerKey;
import dev.calnolix.core.event.RuntimeEventBroker;
import dev.calnolix.runtime.log.RuntimeDiagnostics;
import dev.calnolix.sdk.plugin.CalnolixPlugin;
import dev.calnolix.sdk.plugin.PluginLogger;

import java.util.List;
import java.util.Objects;

/**
 * Reports the editor's own lifecycle: once plugins are loaded, the startup of the editor version
 * the runtime runs in, to the {@code onEditorStarted(String)} hook of plugins that declare one. A
 * plugin registered after startup is told at registration.
 */
public final class EditorLifecycleCoordinator implements AutoCloseable {
    private static final String DIAGNOSTIC = "editor-lifecycle";

    /**
     * Every registered plugin's onEditorStarted(String) hooks, dispatched with the version.
     */
    private final PluginHookTable startedHooks = new PluginHookTable("onEditorStarted", String.class);
    /**
     * Null until the first publishStartup; volatile because registerHooks reads it without the
     * lock.
     */
    private volatile String startedVersion;
    private volatile boolean closed;

    /**
     * The SDK defines no editor lifecycle event, so the startup reaches plugins through their hooks
     * only; the broker is accepted for the same wiring as the other lifecycle coordinators.
     */
    public void attachEventBroker(RuntimeEventBroker broker) {
        Objects.requireNonNull(broker, "broker");
    }

    /** Publishes the startup once; a second call is ignored. */
    public void publishStartup(String cubismVersion) {
        Objects.requireNonNull(cubismVersion, "cubismVersion");
        // The check and set share the lock, so of two concurrent calls only one publishes;
        // dispatch runs outside it.
        synchronized (this) {
            if (closed || startedVersion != null) {
                return;
            }
            startedVersion = cubismVersion;
        }
        RuntimeDiagnostics.info(DIAGNOSTIC, "Cubism Editor " + cubismVersion + " started");
        startedHooks.dispatch(cubismVersion);
    }

    void registerHooks(PluginEventOwnerKey owner, List<? extends CalnolixPlugin> entrypoints, PluginLogger logger) {
        startedHooks.register(owner, entrypoints, logger);
        // Read once, so the check and the replay use the same value.
        String version = startedVersion;
        if (version == null || closed) {
            return;
        }
        // Late plugins get the startup too, but only their own hooks run.
        PluginHookTable late = new PluginHookTable("onEditorStarted", String.class);
        late.register(owner, entrypoints, logger);
        late.dispatch(version);
    }

    void unregisterHooks(PluginEventOwnerKey owner) {
        startedHooks.unregister(owner);
    }

    @Override
    public void close() {
        closed = true;
        startedHooks.close();
    }
}
