/*
 * Stores one service object per interface in a concurrent map, and records installed PluginService
 * keys in a synchronized EnumSet. install and installWhenPresent go through put, which checks the
 * value against key.type() and stores it under that type. installType stores under any Class after
 * a cast check and never enters the installed set. find looks up by exact class, so a service is
 * found only under the interface it was installed as. Installing again under the same type
 * replaces the earlier value.
 */
package dev.calnolix.kernel.context;

import dev.calnolix.sdk.plugin.PluginService;
import dev.calnolix.sdk.plugin.PluginServiceDirectory;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * The services one plugin context offers, keyed by service interface. The host services of
 * {@link PluginService} are installed by the capability bundles; further SDK services (such as the
 * Auto Mesh algorithm registry) are installed by their interface alone. Each service is resolved
 * once, when it is installed.
 */
public final class RuntimePluginServiceDirectory implements PluginServiceDirectory {
    private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();
    /**
     * EnumSet itself is not thread-safe, so it is wrapped. Copying it still needs the wrapper's
     * lock, which installed() takes.
     */
    private final Set<PluginService> installed = Collections.synchronizedSet(EnumSet.noneOf(PluginService.class));

    /**
     * Installs the service, or the fallback's value when the service supplier gives null.
     *
     * @throws IllegalArgumentException when the value does not implement the key's interface
     */
    public <T> void install(PluginService key, Supplier<? extends T> service, Supplier<? extends T> fallback) {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(fallback, "fallback");
        // The service supplier is always called. The fallback is called only when the service
        // gives null, and a null fallback value throws NullPointerException.
        Object value = Objects.requireNonNull(service, "service").get();
        put(key, value != null ? value : Objects.requireNonNull(fallback.get(), "fallback value"));
    }

    /** Installs the service only when the supplier gives one. */
    public void installWhenPresent(PluginService key, Supplier<?> service) {
        Objects.requireNonNull(key, "key");
        Object value = Objects.requireNonNull(service, "service").get();
        if (value != null) {
            put(key, value);
        }
    }

    /** Installs an SDK service that has no {@link PluginService} key, found by its interface. */
    public <T> void installType(Class<T> type, T service) {
        Objects.requireNonNull(type, "type");
        if (service != null) {
            // A null service is ignored. A value that is not a T at run time makes cast throw
            // ClassCastException.
            services.put(type, type.cast(service));
        }
    }

    @Override
    public Set<PluginService> installed() {
        synchronized (installed) {
            // The empty check is needed because EnumSet.copyOf of a plain collection throws
            // IllegalArgumentException when the collection is empty.
            return installed.isEmpty() ? Set.of() : Collections.unmodifiableSet(EnumSet.copyOf(installed));
        }
    }

    @Override
    public <T> Optional<T> find(Class<T> serviceType) {
        Objects.requireNonNull(serviceType, "serviceType");
        // An absent type gives null, which cast lets through, so the result is empty.
        return Optional.ofNullable(serviceType.cast(services.get(serviceType)));
    }

    private void put(PluginService key, Object value) {
        // Both callers only pass non-null values, so value.getClass() in the message cannot fail.
        if (!key.type().isInstance(value)) {
            throw new IllegalArgumentException(value.getClass().getName() + " is not a "
                    + key.type().getName());
        }
        services.put(key.type(), value);
        installed.add(key);
    }
}
