/*
 * Temporarily swaps the context class loader of the current thread, and restores it through
 * AutoCloseable. bind captures the thread and its current loader before it installs the new one,
 * and close writes the captured loader back. Scopes nest correctly only when they are closed in
 * reverse order.
 */
package dev.calnolix.core.runtime;

/**
 * Sets the current thread's context class loader until {@link #close()} puts the previous one
 * back. Use with try-with-resources on the thread that opened it.
 */
public final class ContextClassLoaderScope implements AutoCloseable {

    private final Thread thread;
    private final ClassLoader previous;

    private ContextClassLoaderScope(Thread thread, ClassLoader previous) {
        this.thread = thread;
        this.previous = previous;
    }

    /** Makes {@code loader} the context class loader of the current thread. */
    public static ContextClassLoaderScope bind(ClassLoader loader) {
        Thread current = Thread.currentThread();
        // The previous loader is read before the new one is set; otherwise close would restore the
        // new loader.
        ContextClassLoaderScope scope = new ContextClassLoaderScope(current, current.getContextClassLoader());
        current.setContextClassLoader(loader);
        return scope;
    }

    @Override
    public void close() {
        // This writes to the captured thread, not the calling one, so the restore always targets
        // the thread that bound the scope.
        thread.setContextClassLoader(previous);
    }
}
