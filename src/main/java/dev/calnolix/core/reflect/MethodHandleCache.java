/*
 * Memoizes reflective member lookups per class. Every public method builds a key string that names
 * the kind of lookup, the member name and either the arity or the parameter types, and passes
 * lookup a search to run on a miss. lookup stores the result in the class's own table and records
 * a miss as ABSENT. The public methods turn a null answer into a new NoSuchMethodException or
 * NoSuchFieldException on each call.
 */
package dev.calnolix.core.reflect;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-class cache of reflective member lookups used by the host adapters.
 *
 * <p>Each class keeps its own table (through {@link ClassValue}), so entries go away with the
 * class. Lookups that find nothing are cached as absent too, and raise the same exception again.
 * Returned lists are immutable.</p>
 */
public final class MethodHandleCache {

    /**
     * computeValue creates one empty concurrent table for a class the first time any lookup names
     * it.
     */
    private static final ClassValue<Map<String, Object>> TABLES = new ClassValue<>() {
        @Override
        protected Map<String, Object> computeValue(Class<?> type) {
            return new ConcurrentHashMap<>();
        }
    };

    /** Stands in for a lookup that found nothing, since the table cannot hold null. */
    private static final Object ABSENT = new Object();

    private MethodHandleCache() {
    }

    /** Public methods of {@code type}, declared or inherited, with this name and parameter count. */
    public static List<Method> overloads(Class<?> type, String name, int arity) {
        // The key prefixes keep kinds apart in one table, so overloads run/1 and declared run/1
        // are cached separately.
        return methods(type, "overloads " + name + '/' + arity,
                () -> filter(type.getMethods(), name, arity));
    }

    /** Methods declared by {@code type} itself, of any access, with this name and parameter count. */
    public static List<Method> declaredOverloads(Class<?> type, String name, int arity) {
        return methods(type, "declared " + name + '/' + arity,
                () -> filter(type.getDeclaredMethods(), name, arity));
    }

    /** The public method {@code type.getMethod(name, parameterTypes)}. */
    public static Method method(Class<?> type, String name, Class<?>... parameterTypes)
            throws NoSuchMethodException {
        // The exception is turned into null so that absence is cached; later calls rethrow without
        // searching again.
        Object found = lookup(type, "method " + signature(name, parameterTypes), () -> {
            try {
                return type.getMethod(name, parameterTypes);
            } catch (NoSuchMethodException absent) {
                return null;
            }
        });
        if (found == null) {
            throw new NoSuchMethodException(type.getName() + '.' + signature(name, parameterTypes));
        }
        return (Method) found;
    }

    /**
     * The method with exactly these parameter types declared by {@code type} or the nearest
     * superclass, of any access, made accessible where the module rules allow it.
     */
    public static Method declaredUp(Class<?> type, String name, Class<?>... parameterTypes)
            throws NoSuchMethodException {
        Object found = lookup(type, "declaredUp " + signature(name, parameterTypes), () -> {
            // Only the superclass chain is searched, never interfaces, and the nearest class wins:
            // if B extends A and only A declares private m(), B's lookup returns A's m.
            for (Class<?> current = type; current != null; current = current.getSuperclass()) {
                try {
                    Method method = current.getDeclaredMethod(name, parameterTypes);
                    // The result of trySetAccessible is not checked, so the cached method stays
                    // inaccessible where module rules refuse; the same Method object goes to every
                    // caller.
                    method.trySetAccessible();
                    return method;
                } catch (NoSuchMethodException absent) {
                    // Continue with the superclass.
                }
            }
            return null;
        });
        if (found == null) {
            throw new NoSuchMethodException(type.getName() + '.' + signature(name, parameterTypes));
        }
        return (Method) found;
    }

    /**
     * The first method with this name and parameter count declared by {@code type} or the nearest
     * superclass, of any access. It is not opened; see {@link ReflectAccess#open}.
     */
    public static Method declaredByArity(Class<?> type, String name, int arity) throws NoSuchMethodException {
        Object found = lookup(type, "declaredByArity " + name + '/' + arity, () -> {
            for (Class<?> current = type; current != null; current = current.getSuperclass()) {
                // A class with several matching overloads yields its first listed candidate;
                // superclasses are searched only when the nearer class has none with this name and
                // arity.
                List<Method> candidates = filter(current.getDeclaredMethods(), name, arity);
                if (!candidates.isEmpty()) {
                    return candidates.get(0);
                }
            }
            return null;
        });
        if (found == null) {
            throw new NoSuchMethodException(type.getName() + '.' + name + " with " + arity + " parameters");
        }
        return (Method) found;
    }

    /**
     * The field with this name declared by {@code type} or the nearest superclass, of any access.
     * It is not opened; see {@link ReflectAccess#open}.
     */
    public static Field declaredFieldUp(Class<?> type, String name) throws NoSuchFieldException {
        Object found = lookup(type, "field " + name, () -> {
            for (Class<?> current = type; current != null; current = current.getSuperclass()) {
                try {
                    return current.getDeclaredField(name);
                } catch (NoSuchFieldException absent) {
                    // Continue with the superclass.
                }
            }
            return null;
        });
        if (found == null) {
            throw new NoSuchFieldException(type.getName() + '.' + name);
        }
        return (Field) found;
    }

    @SuppressWarnings("unchecked")
    private static List<Method> methods(Class<?> type, String key, java.util.function.Supplier<List<Method>> search) {
        // The cast holds because keys built here are only ever filled by searches that return
        // filter's List<Method>.
        return (List<Method>) lookup(type, key, search::get);
    }

    private static Object lookup(Class<?> type, String key, java.util.function.Supplier<Object> search) {
        Objects.requireNonNull(type, "type");
        // computeIfAbsent runs the search at most once per key while concurrent callers wait; a
        // search must not call lookup for the same class, because it runs inside the map's update.
        Object cached = TABLES.get(type).computeIfAbsent(key, ignored -> {
            Object found = search.get();
            // Mapping a miss to the marker is what makes misses cacheable; a null from the
            // function would record nothing and rerun the search on every call.
            return found == null ? ABSENT : found;
        });
        return cached == ABSENT ? null : cached;
    }

    private static List<Method> filter(Method[] methods, String name, int arity) {
        Objects.requireNonNull(name, "name");
        List<Method> matches = new ArrayList<>();
        for (Method method : methods) {
            if (method.getName().equals(name) && method.getParameterCount() == arity) {
                matches.add(method);
            }
        }
        return List.copyOf(matches);
    }

    private static String signature(String name, Class<?>[] parameterTypes) {
        // Parameter types render in brackets: get with an int parameter gives get[int], and get
        // with none gives get[].
        return Objects.requireNonNull(name, "name") + Arrays.toString(parameterTypes);
    }
}
