/*
 * Adapts the plugin-facing PluginLogger onto KernelLog, using the plugin id as the component of
 * every entry. The single-argument error passes a null throwable.
 */
package dev.calnolix.kernel;

import dev.calnolix.sdk.plugin.PluginLogger;

import java.util.Objects;

/** Loaded-plugin logger backed by the platform log. */
final class KernelPluginLogger implements PluginLogger {
    private final KernelLog log;
    private final String pluginId;

    /**
     * Both arguments are required, so every entry has a log and an id.
     */
    KernelPluginLogger(KernelLog log, String pluginId) {
        this.log = Objects.requireNonNull(log, "log");
        this.pluginId = Objects.requireNonNull(pluginId, "pluginId");
    }

    @Override public void debug(String message) { log.debug(pluginId, message); }
    @Override public void info(String message) { log.info(pluginId, message); }
    @Override public void warn(String message) { log.warn(pluginId, message); }
    @Override public void error(String message) { log.error(pluginId, message, null); }
    @Override public void error(String message, Throwable throwable) {
        log.error(pluginId, message, throwable);
    }
}
