/*
 * Unchecked exception carrying the requested service interface and, when known, its host service
 * constant; the message names the interface by its binary name.
 */
package dev.calnolix.sdk.plugin;

import java.util.Objects;
import java.util.Optional;

/**
 * Thrown by {@link PluginServiceDirectory#require(Class)} when the service is not installed.
 */
public final class PluginServiceUnavailableException extends RuntimeException {
    private final Class<?> serviceType;
    private final PluginService service;

    /**
     * @param serviceType requested service interface
     * @param service     the host service for that interface, or null when none is known
     */
    public PluginServiceUnavailableException(final Class<?> serviceType, final PluginService service) {
        // The null check sits inside the super call, the only place code can run before the
        // superclass constructor, so a null type fails with a named NullPointerException.
        super("Plugin service is not installed: " + Objects.requireNonNull(serviceType, "serviceType").getName());
        this.serviceType = serviceType;
        this.service = service;
    }

    /** @return requested service interface */
    public Class<?> serviceType() {
        return serviceType;
    }

    /** @return the host service for the requested interface, when it is one */
    public Optional<PluginService> service() {
        return Optional.ofNullable(service);
    }
}
