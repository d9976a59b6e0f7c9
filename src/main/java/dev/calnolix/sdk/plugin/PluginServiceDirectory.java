package dev.calnolix.sdk.plugin;

import java.util.Optional;
import java.util.Set;

/**
 * Typed access to host-installed plugin services in the current plugin context.
 *
 * <p>{@link Optional#empty()} means the service is not installed.
 */
public interface PluginServiceDirectory {
    /**
     * @return host-installed services visible in this context
     */
    Set<PluginService> installed();

    /**
     * @param serviceType service interface
     * @param <T>         interface type
     * @return service when installed
     */
    <T> Optional<T> find(Class<T> serviceType);

    /**
     * @param serviceType service interface
     * @param <T>         interface type
     * @return mandatory service
     * @throws PluginServiceUnavailableException when absent
     */
    default <T> T require(final Class<T> serviceType) {
        // The exception carries the requested type and the matching PluginService, or null when
        // forType knows none for that type.
        return find(serviceType).orElseThrow(() -> new PluginServiceUnavailableException(
                serviceType,
                PluginService.forType(serviceType).orElse(null)
        ));
    }
}
