/*
 * Keeps each owner generation's declared event exports and imports, and answers per owner and
 * event class whether a delivery is allowed. The broker registers an owner when it opens and
 * releases it on close, and mayReceive reads whatever registrations are live at that moment.
 */
package dev.calnolix.core.event;

import dev.calnolix.sdk.plugin.PluginDescriptor;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Which owners may receive which event types, as the descriptors declare. An event type that some
 * plugin declares in {@code eventExports} is that plugin's: only the provider itself and owners
 * whose descriptor imports it from that provider receive it. Every other event type (the runtime's
 * and the SDK's) is public.
 */
final class PublicEventRouteCatalog {

    private record Routes(String pluginId, Set<String> exportedTypes, Set<Import> imports) {
    }

    private record Import(String provider, String eventType) {
    }

    /**
     * Keyed by generation rather than plugin id, so two live generations of one plugin each count
     * as a provider of what they export.
     */
    private final Map<PluginEventOwnerKey, Routes> routes = new ConcurrentHashMap<>();

    /** Records what an owner's descriptor exports and imports. */
    void register(PluginEventOwnerKey owner, PluginDescriptor descriptor) {
        Objects.requireNonNull(owner, "owner");
        Objects.requireNonNull(descriptor, "descriptor");
        routes.put(owner, new Routes(
                owner.pluginId(),
                descriptor.eventExports().stream().map(PluginDescriptor.EventExport::eventType)
                        .collect(Collectors.toUnmodifiableSet()),
                descriptor.eventImports().stream().map(imported -> new Import(imported.provider(), imported.eventType()))
                        .collect(Collectors.toUnmodifiableSet())));
    }

    void release(PluginEventOwnerKey owner) {
        routes.remove(owner);
    }

    boolean mayReceive(PluginEventOwnerKey owner, Class<?> eventType) {
        String typeName = eventType.getName();
        // Example: if only plugin a exports com.x.E, owner a#3 gets it, b#4 gets it only if b
        // imports com.x.E from a, and a type nobody exports goes to every owner.
        Set<String> providers = routes.values().stream()
                .filter(route -> route.exportedTypes().contains(typeName))
                .map(Routes::pluginId)
                .collect(Collectors.toSet());
        if (providers.isEmpty() || providers.contains(owner.pluginId())) {
            return true;
        }
        // Reached only for exported types that the owner's plugin does not provide; an owner never
        // registered, or already released, then gets nothing.
        Routes receiver = routes.get(owner);
        return receiver != null && providers.stream()
                .anyMatch(provider -> receiver.imports().contains(new Import(provider, typeName)));
    }
}
