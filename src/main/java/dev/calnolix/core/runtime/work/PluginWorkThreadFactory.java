/*
 * Creates threads for one plugin's work by passing each request to a RuntimeThreads.daemonThreads
 * factory built with a per-plugin prefix.
 */
package dev.calnolix.core.runtime.work;

import dev.calnolix.runtime.exec.RuntimeThreads;

import java.util.concurrent.ThreadFactory;

final class PluginWorkThreadFactory implements ThreadFactory {
    private final ThreadFactory delegate;

    PluginWorkThreadFactory(String pluginId) {
        // Plugin id "abc" gives the prefix "calnolix-plugin-work-abc".
        delegate = RuntimeThreads.daemonThreads("calnolix-plugin-work-" + pluginId);
    }

    @Override
    public Thread newThread(Runnable runnable) {
        return delegate.newThread(runnable);
    }
}
