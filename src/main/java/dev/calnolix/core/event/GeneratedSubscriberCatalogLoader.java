/*
 * Turns each constructed entrypoint into subscriber descriptors by loading its generated catalog
 * through the plugin's class loader and letting the catalog call back once per subscriber. Each
 * callback is checked against the annotated public methods found by reflection, matched through a
 * shared signature string. At the end, the set of registered signatures must equal the annotated
 * set. Results come out in method-index order for each entrypoint and are concatenated in
 * entrypoint order, with the list position becoming each descriptor's entrypoint ordinal.
 */
package dev.calnolix.core.event;

import dev.calnolix.sdk.event.EventBus;
import dev.calnolix.sdk.event.GeneratedSubscriberCatalog;
import dev.calnolix.sdk.event.SubscribeEvent;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Loads the build-generated {@code <Entrypoint>__CalnolixSubscriberCatalog} of each entrypoint and
 * collects the subscribers it registers.
 *
 * <p>The catalog must be defined by the plugin's own class loader, declare the entrypoint's exact
 * class, and register exactly the entrypoint's public {@link SubscribeEvent} methods, each once,
 * with the priority its annotation gives. An entrypoint with annotated methods but no catalog, or
 * with a catalog that no longer matches them, is refused: a stale catalog would deliver to the
 * wrong methods or miss some.</p>
 */
public final class GeneratedSubscriberCatalogLoader {

    /** Suffix of a generated catalog's class name. */
    public static final String CATALOG_SUFFIX = "__CalnolixSubscriberCatalog";

    /**
     * Collects the subscribers of every entrypoint, in entrypoint order.
     *
     * @param entrypoints the constructed entrypoints, in descriptor order
     * @param classLoader the plugin's class loader
     * @throws IllegalStateException when a catalog is missing, foreign or out of date
     */
    public List<EventSubscriberDescriptor> inspect(List<?> entrypoints, ClassLoader classLoader) {
        Objects.requireNonNull(entrypoints, "entrypoints");
        Objects.requireNonNull(classLoader, "classLoader");
        List<EventSubscriberDescriptor> subscribers = new ArrayList<>();
        for (int ordinal = 0; ordinal < entrypoints.size(); ordinal++) {
            // A null entrypoint fails here with NullPointerException before any reflection runs.
            subscribers.addAll(inspect(ordinal, Objects.requireNonNull(entrypoints.get(ordinal), "entrypoint"),
                    classLoader));
        }
        return List.copyOf(subscribers);
    }

    private List<EventSubscriberDescriptor> inspect(int ordinal, Object entrypoint, ClassLoader classLoader) {
        Class<?> type = entrypoint.getClass();
        Map<String, Method> annotated = annotatedMethods(type);
        Class<?> catalogType;
        try {
            // Passing true for initialization runs the catalog's static initializer now, in the
            // plugin's loader.
            catalogType = Class.forName(type.getName() + CATALOG_SUFFIX, true, classLoader);
        } catch (ClassNotFoundException absent) {
            // A missing catalog is tolerated only when the entrypoint has no annotated methods,
            // because otherwise those subscribers would go unregistered.
            if (annotated.isEmpty()) {
                return List.of();
            }
            throw new IllegalStateException(type.getName() + " declares @SubscribeEvent methods but has no "
                    + "generated subscriber catalog", absent);
        }
        // Loaders are compared by identity, so a catalog found through a parent loader is refused
        // even when its name matches.
        if (catalogType.getClassLoader() != classLoader) {
            throw new IllegalStateException("subscriber catalog of " + type.getName()
                    + " is not defined by the plugin's class loader");
        }
        if (!GeneratedSubscriberCatalog.class.isAssignableFrom(catalogType)) {
            throw new IllegalStateException(catalogType.getName() + " is not a GeneratedSubscriberCatalog");
        }
        GeneratedSubscriberCatalog<Object> catalog = instantiate(catalogType);
        // This is an identity comparison, so a same-named class from another loader does not pass.
        if (catalog.entrypointType() != type) {
            throw new IllegalStateException(catalogType.getName() + " belongs to " + catalog.entrypointType()
                    + ", not " + type.getName());
        }
        List<EventSubscriberDescriptor> registered = new ArrayList<>();
        Set<Integer> indexes = new HashSet<>();
        Set<String> covered = new HashSet<>();
        catalog.register(entrypoint, (eventType, priority, methodIndex, signature, handler) -> {
            Objects.requireNonNull(eventType, "eventType");
            Objects.requireNonNull(priority, "priority");
            Objects.requireNonNull(signature, "signature");
            Objects.requireNonNull(handler, "handler");
            Method method = annotated.get(signature);
            // The signature must name an annotated method, and the registered event type must be
            // exactly that method's parameter type, not a subtype or a supertype.
            if (method == null || method.getParameterTypes()[0] != eventType) {
                throw new IllegalStateException("stale subscriber catalog for " + type.getName() + ": " + signature);
            }
            if (method.getAnnotation(SubscribeEvent.class).priority() != priority) {
                throw new IllegalStateException("subscriber catalog priority differs from " + signature);
            }
            // A reused method index and a repeated signature are both refused. Because ||
            // short-circuits, a reused index leaves covered unchanged, but the exception ends the
            // load anyway.
            if (!indexes.add(methodIndex) || !covered.add(signature)) {
                throw new IllegalStateException("subscriber registered twice: " + signature);
            }
            registered.add(new EventSubscriberDescriptor(
                    ordinal, entrypoint, eventType, priority, methodIndex, signature, handler));
        });
        // Registrations were already limited to annotated methods, so any difference here means
        // annotated methods that the catalog never registered.
        if (!covered.equals(annotated.keySet())) {
            Set<String> missing = new HashSet<>(annotated.keySet());
            missing.removeAll(covered);
            throw new IllegalStateException("stale subscriber catalog for " + type.getName() + ", missing " + missing);
        }
        // Sorted by method index whatever order the catalog registered in. Indexes are unique, but
        // nothing requires them to start at 0 or be contiguous.
        registered.sort(Comparator.comparingInt(EventSubscriberDescriptor::methodIndex));
        return registered;
    }

    /**
     * The entrypoint's public one-parameter {@code @SubscribeEvent} methods, keyed by the
     * signature the generator writes: {@code owner#method(parameter):void} with canonical names.
     */
    static Map<String, Method> annotatedMethods(Class<?> type) {
        Map<String, Method> methods = new HashMap<>();
        // getMethods returns only public methods, inherited ones included, so a non-public
        // annotated method is left out without an error.
        for (Method method : type.getMethods()) {
            if (!method.isAnnotationPresent(SubscribeEvent.class)) {
                continue;
            }
            // An annotated public method with the wrong shape fails the whole load instead of
            // being skipped.
            if (method.getParameterCount() != 1 || method.getReturnType() != void.class
                    || Modifier.isStatic(method.getModifiers())
                    || !EventBus.CalnolixEvent.class.isAssignableFrom(method.getParameterTypes()[0])) {
                throw new IllegalStateException("@SubscribeEvent needs a void instance method with one event "
                        + "parameter: " + method);
            }
            // The key uses the entrypoint class as owner, even for a method inherited from a
            // supertype.
            methods.put(signature(type, method), method);
        }
        return methods;
    }

    static String signature(Class<?> owner, Method method) {
        return name(owner) + "#" + method.getName()
                + "(" + name(method.getParameterTypes()[0]) + "):void";
    }

    private static String name(Class<?> type) {
        // Canonical names write nested classes with dots. Local and anonymous classes have no
        // canonical name, so their binary name is used instead.
        String canonical = type.getCanonicalName();
        return canonical != null ? canonical : type.getName();
    }

    @SuppressWarnings("unchecked")
    private static GeneratedSubscriberCatalog<Object> instantiate(Class<?> catalogType) {
        try {
            // Needs a public no-argument constructor. LinkageError is caught as well, so a failure
            // to link the catalog surfaces as the same IllegalStateException.
            return (GeneratedSubscriberCatalog<Object>) catalogType.getConstructor().newInstance();
        } catch (ReflectiveOperationException | LinkageError failure) {
            throw new IllegalStateException("cannot instantiate " + catalogType.getName(), failure);
        }
    }
}
