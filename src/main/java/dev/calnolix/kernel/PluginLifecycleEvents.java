/*
 * Turns each lifecycle milestone into one info line through KernelLog, tagged with the plugin id.
 * A line reads, for example, "Plugin lifecycle event=UNLOADED generation=3". The five public
 * methods differ only in the event name they pass to record.
 */
package dev.calnolix.kernel;

import dev.calnolix.core.event.RuntimeEventBroker;

import java.util.Objects;

/**
 * Records the milestones of plugin generations (loaded, load failed or timed out, unloaded, close
 * deferred) as one structured log line each, keyed by plugin id and event-owner generation, so a
 * generation can be followed through the session log. The SDK defines no plugin lifecycle event
 * type, so nothing is published to plugins through the broker.
 */
final class PluginLifecycleEvents {
    private final KernelLog log;

    PluginLifecycleEvents(RuntimeEventBroker broker, KernelLog log) {
        // The broker is only null-checked and not kept, since nothing here publishes to it.
        Objects.requireNonNull(broker, "broker");
        this.log = Objects.requireNonNull(log, "log");
    }

    void loaded(String pluginId, long generation) {
        record(pluginId, "LOADED", generation);
    }

    /** A generation of -1 means the load never reached an event owner. */
    void loadFailed(String pluginId, long generation) {
        record(pluginId, "LOAD_FAILED", generation);
    }

    void loadTimedOut(String pluginId, long generation) {
        record(pluginId, "LOAD_TIMED_OUT", generation);
    }

    void unloaded(String pluginId, long generation) {
        record(pluginId, "UNLOADED", generation);
    }

    void closeDeferred(String pluginId, long generation) {
        record(pluginId, "CLOSE_DEFERRED", generation);
    }

    private void record(String pluginId, String event, long generation) {
        log.info(pluginId, "Plugin lifecycle event=" + event + " generation=" + generation);
    }
}
