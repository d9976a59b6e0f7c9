/*
 * Caches a handler list per scene-graph object and exposes the cache to other code as four
 * callbacks stored in system properties: get, put, invalidate and stats. Entries are weakly keyed
 * and stamped with the current epoch. An invalidate call whose target reaches a mouse-handler
 * component, directly or through entity components and children, bumps the epoch, which makes
 * every older entry stale without walking the map. The constructor resolves host classes and
 * method handles through the given loader, install() publishes the callbacks, and until then they
 * do nothing. close() withdraws only the callbacks still mapped to this instance.
 */
package dev.calnolix.adapter.cubism.optimization.scenehandler;

import dev.calnolix.core.reflect.HostHandles;
import dev.calnolix.core.runtime.work.FatalErrors;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodType;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

public final class SceneHandlerCacheBridge implements AutoCloseable {

    public static final String ENABLE_PROPERTY = "calnolix.optimization.sceneHandlerCache";
    public static final String GET_PROPERTY = "calnolix.scene-handler.get";
    public static final String PUT_PROPERTY = "calnolix.scene-handler.put";
    public static final String INVALIDATE_PROPERTY = "calnolix.scene-handler.invalidate";
    public static final String STATS_PROPERTY = "calnolix.scene-handler.stats";

    /**
     * install increments the epoch, so the first installed cache compares entries against epoch 2.
     */
    private static final long INITIAL_EPOCH = 1L;

    private final Class<?> mouseHandlerType;
    private final Class<?> entityType;
    private final Class<?> entitiesType;
    private final MethodHandle entityComponentsHandle;
    private final MethodHandle componentsListHandle;
    private final MethodHandle entityChildrenHandle;
    private final MethodHandle entitiesListHandle;
    private final AtomicBoolean active = new AtomicBoolean();
    /**
     * Keys are held weakly, so an entry disappears once its scene graph becomes unreachable. The
     * synchronized wrapper guards the map operations used by the callbacks.
     */
    private final Map<Object, CachedEntry> cache = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Each callback is stored once so that close passes remove(key, value) the same object install
     * put. A newly evaluated method reference need not equal the installed one.
     */
    private final Function<Object, Object> getCallback = this::lookup;
    private final BiFunction<Object, Object, Object> putCallback = this::store;
    private final Consumer<Object> invalidateCallback = this::invalidateIfRelevant;
    private final Supplier<Map<String, Long>> statistics = this::snapshot;
    /**
     * Volatile so a bump from an invalidate call is seen by lookup and store on other threads.
     */
    private volatile long epoch = INITIAL_EPOCH;
    private Properties installedProperties;
    private long lookups;
    private long hits;
    private long misses;
    private long invalidations;
    private long skippedInvalidations;
    private long observerFailures;

    /**
     * Records the epoch current at store time and an immutable copy of the handlers. The entry
     * counts as a hit only while the epoch is unchanged.
     */
    private record CachedEntry(long epoch, List<?> handlers) {}

    /**
     * Loads the four host types and binds four virtual handles typed (Object)Object or
     * (Object)List, which are exactly the call-site types the invokeExact calls in
     * containsMouseHandler use. Any lookup failure aborts construction with
     * ReflectiveOperationException.
     */
    public SceneHandlerCacheBridge(ClassLoader loader) throws ReflectiveOperationException {
        this.mouseHandlerType = HostHandles.load(loader, SceneHandlerCacheTarget.MOUSE_HANDLER_OWNER);
        this.entityType = HostHandles.load(loader, SceneHandlerCacheTarget.ENTITY_OWNER);
        this.entitiesType = HostHandles.load(loader, SceneHandlerCacheTarget.ENTITIES_OWNER);
        Class<?> componentsType = HostHandles.load(loader, SceneHandlerCacheTarget.COMPONENTS_OWNER);
        entityComponentsHandle = HostHandles.virtual(
                entityType,
                SceneHandlerCacheTarget.GET_COMPONENTS_METHOD,
                SceneHandlerCacheTarget.GET_COMPONENTS_DESCRIPTOR,
                MethodType.methodType(Object.class, Object.class));
        componentsListHandle = HostHandles.virtual(
                componentsType,
                SceneHandlerCacheTarget.COMPONENTS_METHOD,
                SceneHandlerCacheTarget.COMPONENTS_LIST_DESCRIPTOR,
                MethodType.methodType(List.class, Object.class));
        entityChildrenHandle = HostHandles.virtual(
                entityType,
                SceneHandlerCacheTarget.GET_CHILDREN_METHOD,
                SceneHandlerCacheTarget.GET_CHILDREN_DESCRIPTOR,
                MethodType.methodType(Object.class, Object.class));
        entitiesListHandle = HostHandles.virtual(
                entitiesType,
                SceneHandlerCacheTarget.ENTITIES_LIST_METHOD,
                SceneHandlerCacheTarget.ENTITIES_LIST_DESCRIPTOR,
                MethodType.methodType(List.class, Object.class));
    }

    public synchronized void install() {
        if (active.get()) {
            throw new IllegalStateException("scene handler cache already installed");
        }
        Properties properties = System.getProperties();
        // Checking the four slots and filling them under the Properties lock keeps another
        // installer that locks the same object from interleaving. If any one slot is taken,
        // nothing is written.
        synchronized (properties) {
            if (properties.containsKey(GET_PROPERTY)
                    || properties.containsKey(PUT_PROPERTY)
                    || properties.containsKey(INVALIDATE_PROPERTY)
                    || properties.containsKey(STATS_PROPERTY)) {
                throw new IllegalStateException("scene handler cache slots occupied");
            }
            properties.put(GET_PROPERTY, getCallback);
            properties.put(PUT_PROPERTY, putCallback);
            properties.put(INVALIDATE_PROPERTY, invalidateCallback);
            properties.put(STATS_PROPERTY, statistics);
            installedProperties = properties;
            // Clearing and bumping the epoch before setting active means no entry from an earlier
            // installation can be returned.
            cache.clear();
            epoch++;
            // Set last: the callbacks are already reachable at this point, but they treat an
            // inactive bridge as a miss or a no-op.
            active.set(true);
        }
    }

    @Override
    public synchronized void close() {
        // Only the call that flips active from true to false cleans up, so repeated or concurrent
        // close calls do nothing.
        if (!active.compareAndSet(true, false)) {
            return;
        }
        cache.clear();
        Properties properties = installedProperties;
        installedProperties = null;
        if (properties != null) {
            synchronized (properties) {
                // The two-argument remove deletes a slot only if it still holds this bridge's
                // callback, leaving a replacement by other code in place.
                properties.remove(GET_PROPERTY, getCallback);
                properties.remove(PUT_PROPERTY, putCallback);
                properties.remove(INVALIDATE_PROPERTY, invalidateCallback);
                properties.remove(STATS_PROPERTY, statistics);
            }
        }
    }

    /**
     * Reads the counters at call time into an immutable map. Every lookup is counted as exactly
     * one hit or one miss.
     */
    public Map<String, Long> snapshot() {
        return Map.of(
                "lookups", lookups,
                "hits", hits,
                "misses", misses,
                "invalidations", invalidations,
                "skippedInvalidations", skippedInvalidations,
                "observerFailures", observerFailures);
    }

    /**
     * Returns the cached list, or null for a miss. For example, an entry stored at epoch 3 hits
     * while the epoch is 3, and after one relevant invalidation raises it to 4 the same lookup
     * misses.
     */
    private Object lookup(Object sceneGraph) {
        lookups++;
        if (!active.get() || sceneGraph == null) {
            misses++;
            return null;
        }
        try {
            CachedEntry entry = cache.get(sceneGraph);
            if (entry != null && entry.epoch() == epoch) {
                hits++;
                return entry.handlers();
            }
            misses++;
            return null;
        } catch (Throwable failure) {
            // Errors that FatalErrors passes on propagate. Anything else is counted as an observer
            // failure and reported as a miss rather than breaking the caller.
            FatalErrors.rethrowIfFatal(failure);
            observerFailures++;
            misses++;
            return null;
        }
    }

    /**
     * Always returns handlers unchanged, so the caller can pass its value through. Only a List is
     * cached, and only while the bridge is active and the key is non-null.
     */
    private Object store(Object sceneGraph, Object handlers) {
        if (active.get() && sceneGraph != null && handlers instanceof List<?> list) {
            try {
                // List.copyOf rejects null elements. That failure, like any other store failure,
                // goes through the catch below, so nothing is cached and the original handlers are
                // still returned.
                cache.put(sceneGraph, new CachedEntry(epoch, List.copyOf(list)));
            } catch (Throwable failure) {
                FatalErrors.rethrowIfFatal(failure);
                observerFailures++;
            }
        }
        return handlers;
    }

    /**
     * A mutation that reaches a mouse handler bumps the epoch, and any other mutation is only
     * counted.
     */
    private void invalidateIfRelevant(Object mutatedTarget) {
        if (!active.get()) {
            return;
        }
        try {
            if (containsMouseHandler(mutatedTarget)) {
                epoch++;
                invalidations++;
            } else {
                skippedInvalidations++;
            }
        } catch (Throwable failure) {
            FatalErrors.rethrowIfFatal(failure);
            observerFailures++;
            // If the inspection fails, invalidating anyway prevents a stale handler list from
            // being served.
            epoch++;
            invalidations++;
        }
    }

    /**
     * Reports whether the candidate is, or contains, a mouse-handler component. A null candidate
     * counts as relevant, so an invalidate with an unknown target still bumps the epoch. The check
     * recurses through entity children and entity lists to the depth of the tree, and any other
     * type returns false.
     */
    private boolean containsMouseHandler(Object candidate) throws Throwable {
        if (candidate == null) {
            return true;
        }
        if (mouseHandlerType.isInstance(candidate)) {
            return true;
        }
        if (entityType.isInstance(candidate)) {
            // invokeExact needs the call site to match the handle's type exactly, so the result is
            // taken as Object and cast to List afterwards.
            Object components = entityComponentsHandle.invokeExact(candidate);
            List<?> componentList = (List<?>) componentsListHandle.invokeExact(components);
            int size = componentList.size();
            for (int i = 0; i < size; i++) {
                if (mouseHandlerType.isInstance(componentList.get(i))) {
                    return true;
                }
            }
            Object children = entityChildrenHandle.invokeExact(candidate);
            List<?> childList = (List<?>) entitiesListHandle.invokeExact(children);
            int childCount = childList.size();
            for (int i = 0; i < childCount; i++) {
                if (containsMouseHandler(childList.get(i))) {
                    return true;
                }
            }
            return false;
        }
        if (entitiesType.isInstance(candidate)) {
            List<?> childList = (List<?>) entitiesListHandle.invokeExact(candidate);
            int size = childList.size();
            for (int i = 0; i < size; i++) {
                if (containsMouseHandler(childList.get(i))) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }
}
