/*
 * Holds one closeable service that can be installed only once and is closed when the given scope
 * disposes it.
 */
package dev.calnolix.kernel.context;

import dev.calnolix.sdk.plugin.DisposableScope;

import java.util.Objects;

final class CorePluginInstallableService<T extends AutoCloseable> {
    private final String label;
    /**
     * Volatile so current() can read without locking.
     */
    private volatile T service;
    private boolean installed;

    CorePluginInstallableService(final String label) {
        this.label = Objects.requireNonNull(label, "label");
    }

    synchronized void install(
            final T candidate, final DisposableScope scope) {
        var service = Objects.requireNonNull(candidate, "service");
        if (installed) {
            throw new IllegalStateException(label + " already installed");
        }
        // The close action clears the field before closing the service, and installed stays true.
        // After disposal, current() returns null and any further install throws.
        scope.register(() -> {
            synchronized (this) {
                this.service = null;
            }
            service.close();
        });
        this.service = service;
        installed = true;
    }

    T current() {
        return service;
    }
}
