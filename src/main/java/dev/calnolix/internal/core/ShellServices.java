/*
 * Type-keyed lookup of the services the shell windows use: find returns an Optional, and require
 * turns absence into an exception that names the type. The static of builds a fixed, map-backed
 * instance and checks every value against its key at construction, so later casts cannot fail.
 */
package dev.calnolix.internal.core;

import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;

/**
 * The runtime services the core shell's windows work with, looked up by type.
 */
public interface ShellServices {

    /** The service registered under {@code type}, if there is one. */
    <T> Optional<T> find(Class<T> type);

    /**
     * The service registered under {@code type}.
     *
     * @throws NoSuchElementException when there is none
     */
    default <T> T require(Class<T> type) {
        // The exception message names the missing type, so the failing lookup can be traced.
        return find(type).orElseThrow(() -> new NoSuchElementException("shell service missing: " + type.getName()));
    }

    /**
     * A fixed set of services. Each value must be an instance of its key.
     *
     * @throws IllegalArgumentException when a value does not implement its key
     */
    static ShellServices of(Map<Class<?>, ?> services) {
        // Map.copyOf rejects null keys and values and takes a snapshot, so later changes to the
        // caller's map never show.
        Map<Class<?>, Object> copy = Map.copyOf(Objects.requireNonNull(services, "services"));
        copy.forEach((type, service) -> {
            // Checking up front guarantees that type.cast in find never throws ClassCastException.
            if (!type.isInstance(service)) {
                throw new IllegalArgumentException(service.getClass().getName() + " is not a " + type.getName());
            }
        });
        return new ShellServices() {
            @Override
            public <T> Optional<T> find(Class<T> type) {
                // The lookup uses the exact Class key, so asking for a supertype that is not
                // itself a key returns empty; a null type throws before the lookup.
                return Optional.ofNullable(type.cast(copy.get(Objects.requireNonNull(type, "type"))));
            }
        };
    }
}
