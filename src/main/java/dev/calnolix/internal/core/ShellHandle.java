/*
 * Starts with a PluginContext; close overrides AutoCloseable without declaring checked exceptions.
 */
package dev.calnolix.internal.core;

import dev.calnolix.sdk.plugin.PluginContext;

public interface ShellHandle extends AutoCloseable {
    void start(PluginContext context) throws Exception;

    @Override
    void close();
}
