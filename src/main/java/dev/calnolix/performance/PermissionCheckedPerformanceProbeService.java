/*
 * Wraps a delegate probe service for one plugin scope. bind builds the wrapper and registers it
 * with the scope, so the scope's disposal calls close. close sets a flag that makes isAvailable
 * false for good, and it closes the owned service when there is one. A shared delegate passed as
 * non-owned stays open. Availability otherwise follows the delegate's own answer.
 */
package dev.calnolix.performance;

import dev.calnolix.core.runtime.work.FatalErrors;
import dev.calnolix.permissions.PermissionChecker;
import dev.calnolix.sdk.performance.PerformanceProbeService;
import dev.calnolix.sdk.plugin.DisposableScope;

import java.util.Objects;

/**
 * The probe service one plugin scope sees. It reports unavailable once the scope closed, and
 * closing it also closes the probe service created for this plugin alone, never a shared one.
 */
public final class PermissionCheckedPerformanceProbeService implements PerformanceProbeService, AutoCloseable {
    /**
     * The service the availability answer is read from; it is never null.
     */
    private final PerformanceProbeService delegate;
    /**
     * It is null when nothing is owned, and then close only sets the flag.
     */
    private final AutoCloseable owned;
    /**
     * Volatile so a close on one thread is seen by callers on other threads.
     */
    private volatile boolean closed;

    /**
     * Instances come only from bind, so every instance is registered with a scope or already
     * closed.
     */
    private PermissionCheckedPerformanceProbeService(PerformanceProbeService delegate, AutoCloseable owned) {
        this.delegate = Objects.requireNonNull(delegate, "delegate");
        this.owned = owned;
    }

    /**
     * Wraps the delegate for the scope. {@code owned} is the service created for this plugin (null
     * when the delegate is shared); it closes with the scope. If registering with the scope fails,
     * the service is closed before the failure is rethrown.
     */
    public static PermissionCheckedPerformanceProbeService bind(
            PerformanceProbeService delegate,
            PermissionChecker permissionChecker,
            DisposableScope scope,
            PerformanceProbeService owned) {
        // The checker is only tested for null here; it is not stored.
        Objects.requireNonNull(permissionChecker, "permissionChecker");
        // An owned service is kept for closing only if it implements AutoCloseable. A
        // RuntimePerformanceProbeService does, so it would be closed along with the scope.
        PermissionCheckedPerformanceProbeService service = new PermissionCheckedPerformanceProbeService(
                delegate, owned instanceof AutoCloseable closeable ? closeable : null);
        try {
            // A null scope throws NullPointerException here, inside the try, so that failure also
            // closes the new service before it propagates.
            Objects.requireNonNull(scope, "scope").register(service);
            return service;
        } catch (RuntimeException | Error failure) {
            Throwable toThrow = failure;
            try {
                // A failure while closing is merged into the registration failure by
                // FatalErrors.mergeForCleanup, so the rethrown error carries both.
                service.close();
            } catch (RuntimeException | Error cleanup) {
                toThrow = FatalErrors.mergeForCleanup(toThrow, cleanup);
            }
            throw FatalErrors.propagate(toThrow);
        }
    }

    @Override
    public boolean isAvailable() {
        // The close flag is checked first, so a closed wrapper reports unavailable even when the
        // delegate still reports available.
        return !closed && delegate.isAvailable();
    }

    @Override
    public void close() {
        // A second close returns here, so the owned service is closed once per sequential close.
        if (closed) {
            return;
        }
        // The flag is set before the owned service is closed, so the wrapper reports unavailable
        // even if that close throws.
        closed = true;
        if (owned != null) {
            try {
                owned.close();
            } catch (Exception failure) {
                throw FatalErrors.propagate(failure);
            }
        }
    }
}
