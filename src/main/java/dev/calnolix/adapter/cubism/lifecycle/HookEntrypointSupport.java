/*
 * Helpers for dispatching plugin lifecycle callbacks: a permission check by id, an
 * event-subscription test and an override test. The last two cache their reflection results per
 * class in ClassValue, so each class is scanned once and the cache lives as long as the class.
 */
package dev.calnolix.adapter.cubism.lifecycle;

import dev.calnolix.core.reflect.MethodHandleCache;
import dev.calnolix.sdk.event.EventBus;
import dev.calnolix.sdk.event.SubscribeEvent;
import dev.calnolix.sdk.plugin.PluginDescriptor;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Shared helpers for lifecycle (hook) callback dispatch. */
final class HookEntrypointSupport {
    private static final ClassValue<List<Class<?>>> SUBSCRIBED_PARAMETERS = new ClassValue<>() {
        @Override
        protected List<Class<?>> computeValue(Class<?> type) {
            List<Class<?>> parameters = new ArrayList<>();
            for (Method method : type.getMethods()) {
                if (method.isAnnotationPresent(SubscribeEvent.class) && method.getParameterCount() == 1) {
                    parameters.add(method.getParameterTypes()[0]);
                }
            }
            return List.copyOf(parameters);
        }
    };
    /**
     * Per entrypoint class, a map from method name, parameter types and base-type set to the
     * override result. A concurrent map lets callers on different threads share it.
     */
    private static final ClassValue<Map<OverrideKey, Boolean>> OVERRIDES = new ClassValue<>() {
        @Override
        protected Map<OverrideKey, Boolean> computeValue(Class<?> type) {
            return new ConcurrentHashMap<>();
        }
    };

    private HookEntrypointSupport() {
    }

    static boolean hasPermission(PluginDescriptor descriptor, String permissionId) {
        // Compares ids exactly. An empty permission set gives false.
        return descriptor.permissions().stream().anyMatch(permission -> permission.id().equals(permissionId));
    }

    /**
     * True when a subscribed parameter is the event type or one of its supertypes, e.g. a
     * CalnolixEvent parameter matches every event.
     */
    static boolean subscribes(Object entrypoint, Class<? extends EventBus.CalnolixEvent> eventType) {
        for (Class<?> declared : SUBSCRIBED_PARAMETERS.get(entrypoint.getClass())) {
            if (declared.isAssignableFrom(eventType)) {
                return true;
            }
        }
        return false;
    }

    static boolean overrides(Class<?> entrypointType, String methodName, Class<?>[] parameterTypes, Set<Class<?>> baseTypes)
            throws NoSuchMethodException {
        // The key includes baseTypes, because the same method can be judged against different base
        // sets and get different answers.
        OverrideKey key = new OverrideKey(methodName, List.of(parameterTypes), baseTypes);
        Map<OverrideKey, Boolean> cache = OVERRIDES.get(entrypointType);
        Boolean cached = cache.get(key);
        if (cached != null) {
            return cached;
        }
        // A NoSuchMethodException from this lookup propagates, and nothing is cached for the key.
        Method implementation = MethodHandleCache.method(entrypointType, methodName, parameterTypes);
        // The method counts as overridden when the resolved method is declared outside the given
        // base types. If it is declared in one of them, the entrypoint inherits that body.
        boolean overridden = !baseTypes.contains(implementation.getDeclaringClass());
        // Two threads that miss at once both compute the result and store it, and the stored value
        // is the same either way.
        cache.put(key, overridden);
        return overridden;
    }

    private record OverrideKey(String methodName, List<Class<?>> parameterTypes, Set<Class<?>> baseTypes) {
    }
}
