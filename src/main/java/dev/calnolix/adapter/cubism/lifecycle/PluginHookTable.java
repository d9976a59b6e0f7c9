/*
 * Keeps, per owner key, the entrypoints that declare one named hook method, and calls them all
 * when an event is published. `register` scans a generation's entrypoints with `hookOf` and stores
 * the hooks it finds with that generation's logger. `dispatch` copies them under the monitor and
 * invokes them by reflection outside it. The map is guarded by the table's monitor, and once
 * `close` runs the table stays empty and ignores further registrations.
 */
package dev.calnolix.adapter.cubism.lifecycle;

import dev.calnolix.core.event.PluginEventOwnerKey;
import dev.calnolix.core.reflect.MethodHandleCache;
import dev.calnolix.core.runtime.work.FatalErrors;
import dev.calnolix.sdk.cubism.CubismPlugin;
import dev.calnolix.sdk.plugin.AbstractCalnolixPlugin;
import dev.calnolix.sdk.plugin.CalnolixPlugin;
import dev.calnolix.sdk.plugin.PluginLogger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * The plugin entrypoints that declare one lifecycle hook method, by plugin generation. A hook is a
 * public method of the given name and parameters declared by the plugin itself, not inherited from
 * the SDK base types. A failing hook is logged to its plugin's logger and never reaches the
 * publisher or the other plugins.
 */
final class PluginHookTable {
    /**
     * Declarations in these types never count as hooks, so only a method the plugin class itself
     * supplies is called.
     */
    private static final Set<Class<?>> BASE_TYPES =
            Set.of(Object.class, CalnolixPlugin.class, CubismPlugin.class, AbstractCalnolixPlugin.class);

    private final String methodName;
    private final Class<?>[] parameterTypes;
    /**
     * Insertion-ordered, so `dispatch` calls owners in the order they first registered. Replacing
     * a non-empty entry keeps its place, while an owner that went empty and registers again moves
     * to the end.
     */
    private final Map<PluginEventOwnerKey, List<Hook>> hooks = new LinkedHashMap<>();
    private boolean closed;

    PluginHookTable(String methodName, Class<?>... parameterTypes) {
        this.methodName = Objects.requireNonNull(methodName, "methodName");
        // Cloned so the caller's varargs array cannot later change the signature this table looks
        // for.
        this.parameterTypes = parameterTypes.clone();
    }

    /** The hook of this entrypoint, when it declares one. */
    Optional<Method> hookOf(Object entrypoint) {
        Class<?> type = entrypoint.getClass();
        try {
            // An entrypoint whose lookup throws `NoSuchMethodException` is treated the same as one
            // that declares no hook.
            if (!HookEntrypointSupport.overrides(type, methodName, parameterTypes, BASE_TYPES)) {
                return Optional.empty();
            }
            return Optional.of(MethodHandleCache.method(type, methodName, parameterTypes));
        } catch (NoSuchMethodException absent) {
            return Optional.empty();
        }
    }

    /** Registers the entrypoints' hooks under the owner, replacing what it registered before. */
    synchronized void register(PluginEventOwnerKey owner, List<? extends CalnolixPlugin> entrypoints,
            PluginLogger logger) {
        Objects.requireNonNull(owner, "owner");
        Objects.requireNonNull(logger, "logger");
        if (closed) {
            return;
        }
        List<Hook> found = new ArrayList<>();
        for (CalnolixPlugin entrypoint : entrypoints) {
            hookOf(entrypoint).ifPresent(method -> found.add(new Hook(entrypoint, method, logger)));
        }
        // An owner with no hooks is removed rather than kept with an empty list, so `isEmpty`
        // reports whether any hook exists at all.
        if (found.isEmpty()) {
            hooks.remove(owner);
        } else {
            hooks.put(owner, List.copyOf(found));
        }
    }

    synchronized void unregister(PluginEventOwnerKey owner) {
        hooks.remove(owner);
    }

    synchronized boolean isEmpty() {
        return hooks.isEmpty();
    }

    /** Calls every registered hook with the arguments, outside the table's monitor. */
    void dispatch(Object... arguments) {
        // Hooks run outside the monitor, so a hook may register or unregister owners without
        // blocking on this table. A hook removed during this dispatch is still called this once.
        List<Hook> snapshot = new ArrayList<>();
        synchronized (this) {
            hooks.values().forEach(snapshot::addAll);
        }
        for (Hook hook : snapshot) {
            try {
                hook.method().invoke(hook.entrypoint(), arguments);
            } catch (InvocationTargetException thrown) {
                // A fatal error escapes and stops the remaining hooks. Any other failure of the
                // hook is logged to that plugin's own logger and the loop goes on.
                FatalErrors.rethrowIfFatal(thrown.getCause());
                hook.logger().error("Lifecycle hook " + methodName + " failed", thrown.getCause());
            } catch (ReflectiveOperationException | RuntimeException unreachable) {
                hook.logger().error("Lifecycle hook " + methodName + " could not be called", unreachable);
            }
        }
    }

    synchronized void close() {
        closed = true;
        hooks.clear();
    }

    private record Hook(Object entrypoint, Method method, PluginLogger logger) {
    }
}
