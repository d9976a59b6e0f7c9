package dev.calnolix.sdk.plugin;

import java.util.Objects;

/**
 * Base implementation for Java plugins.
 *
 * <p>The context exists only between {@link #init(PluginContext)} and {@link #shutdown()}. The disposal scope exists only
 * while the plugin is initialized and is closed on both disable and shutdown. A plugin can therefore be disabled and
 * enabled again without crossing the boundary that discards its context.
 */
public abstract class AbstractCalnolixPlugin implements CalnolixPlugin {
    private final Object lock = new Object();
    private volatile PluginContext context;
    private volatile boolean shutDown;
    /**
     * Not volatile: read and replaced only while holding lock.
     */
    private DisposableScope disposalScope;

    protected AbstractCalnolixPlugin() {
    }

    @Override
    public void init(final PluginContext context) {
        Objects.requireNonNull(context, "context");
        synchronized (lock) {
            if (shutDown) {
                throw new IllegalStateException("Plugin is already shut down");
            }
            if (this.context != null) {
                throw new IllegalStateException("Plugin is already initialized");
            }
            this.context = context;
            disposalScope = new DisposableScope();
        }
    }

    @Override
    public void enable() {
        context();
    }

    @Override
    public void disable() throws Exception {
        // The scope is swapped under the lock but closed outside it, so other threads are not
        // blocked on lock while cleanup runs.
        final DisposableScope scopeToClose;
        synchronized (lock) {
            scopeToClose = disposalScope;
            if (!shutDown) {
                // A fresh scope lets a later enable register disposables again without a new init.
                disposalScope = new DisposableScope();
            }
        }
        if (scopeToClose != null) {
            scopeToClose.close();
        }
    }

    @Override
    public void shutdown() throws Exception {
        final DisposableScope scopeToClose;
        synchronized (lock) {
            scopeToClose = disposalScope;
            disposalScope = null;
            // Shutdown is terminal: init, context() and disposalScope() throw from now on. A
            // repeated call finds a null scope and does nothing.
            shutDown = true;
            context = null;
        }
        if (scopeToClose != null) {
            scopeToClose.close();
        }
    }

    /**
     * @return active context for the current initialization lifetime
     */
    public final PluginContext context() {
        // shutDown is checked first because shutdown also clears context, and the error should
        // report shutdown rather than a missing init.
        if (shutDown) {
            throw new IllegalStateException("Plugin is already shut down");
        }
        final PluginContext activeContext = context;
        if (activeContext == null) {
            throw new IllegalStateException("Plugin is not initialized");
        }
        return activeContext;
    }

    /**
     * @return disposal scope that closes at disable or shutdown
     */
    public final DisposableScope disposalScope() {
        synchronized (lock) {
            if (shutDown) {
                throw new IllegalStateException("Plugin is already shut down");
            }
            if (context == null) {
                throw new IllegalStateException("Plugin is not initialized");
            }
            if (disposalScope == null) {
                disposalScope = new DisposableScope();
            }
            return disposalScope;
        }
    }
}
