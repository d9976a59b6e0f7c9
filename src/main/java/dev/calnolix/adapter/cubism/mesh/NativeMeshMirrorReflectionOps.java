/*
 * Reflective helpers reach into a host editor's mesh objects by name. They find and call methods,
 * read getter-or-field properties and static fields, build host vector and point objects, look up
 * enum constants, and walk a mesh's points, edges and contexts. Lookups go through
 * MethodHandleCache and ReflectAccess. Constructors, static fields, enum constant arrays and
 * float-pair constructors are memoized in static concurrent maps keyed per class, or per class
 * loader and name. Failures are stored as Optional.empty, so a missing member is resolved only
 * once per key. call and the list accessors answer a null receiver or absent member with null or
 * an empty list, while invoke, property and staticField throw reflective exceptions instead.
 */
package dev.calnolix.adapter.cubism.mesh;

import dev.calnolix.core.reflect.MethodHandleCache;
import dev.calnolix.core.reflect.ReflectAccess;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class NativeMeshMirrorReflectionOps {

    /**
     * Shared empty parameter-type array that call uses for zero-argument lookups.
     */
    static final Class<?>[] NO_PARAMS = new Class<?>[0];

    /**
     * Per-class cache of the declared (float, float) constructor; Optional.empty records classes
     * without one, so they are not searched again.
     */
    private static final ConcurrentHashMap<Class<?>, Optional<Constructor<?>>> VECTOR_CONSTRUCTORS =
        new ConcurrentHashMap<>();
    /**
     * Caches each enum type's getEnumConstants array for enumConstant.
     */
    private static final ConcurrentHashMap<Class<?>, Object[]> ENUM_CONSTANTS = new ConcurrentHashMap<>();
    /**
     * Keyed by loader as well as class name, since one name can resolve to different classes in
     * different loaders.
     */
    private static final ConcurrentHashMap<ConstructorKey, Optional<Constructor<?>>> HOST_CONSTRUCTORS =
        new ConcurrentHashMap<>();
    /**
     * Same keying as HOST_CONSTRUCTORS, with a field name instead of a parameter list.
     */
    private static final ConcurrentHashMap<FieldKey, Optional<Field>> STATIC_FIELDS =
        new ConcurrentHashMap<>();

    /**
     * Tries the exact lookup through MethodHandleCache.declaredUp first. If that throws, it
     * returns the first overload of the same arity whose every parameter type is assignable from
     * the requested one; for example, a request for (Integer) matches an overload taking (Number)
     * or (Object). Returns null when nothing fits.
     */
    static Method declaredMethod(Class<?> type, String name, Class<?>... parameters) {
        try {
            return MethodHandleCache.declaredUp(type, name, parameters);
        } catch (NoSuchMethodException ignored) {
            // Fall back to any public overload whose parameters accept the requested types.
            for (Method method : MethodHandleCache.overloads(type, name, parameters.length)) {
                Class<?>[] source = method.getParameterTypes();
                boolean compatible = true;
                for (int i = 0; i < source.length; i++) {
                    if (!source[i].isAssignableFrom(parameters[i])) {
                        compatible = false;
                        break;
                    }
                }
                if (compatible) {
                    return method;
                }
            }
            return null;
        }
    }

    /**
     * Resolves by declared parameter types rather than by argument values. A null receiver or an
     * unresolved method yields null instead of an exception, while an exception thrown by the
     * target arrives wrapped by Method.invoke.
     */
    static Object call(
        Object value,
        String name,
        Class<?>[] parameters,
        Object... arguments
    ) throws ReflectiveOperationException {
        if (value == null) {
            return null;
        }
        Method method = declaredMethod(value.getClass(), name, parameters);
        return method == null ? null : method.invoke(value, arguments);
    }

    /**
     * Looks the field up on the runtime class through ReflectAccess.findField and throws
     * NoSuchFieldException when that returns null.
     */
    private static Object field(Object value, String name) throws ReflectiveOperationException {
        Field field = ReflectAccess.findField(value == null ? null : value.getClass(), name);
        if (field == null) {
            throw new NoSuchFieldException(name);
        }
        return field.get(value);
    }

    /**
     * Tries getX(), then getX$cubism(), then the field x itself; for name "width" that means
     * getWidth, getWidth$cubism, then field width. A getter returning null counts the same as a
     * missing getter, so the next step is tried.
     */
    static Object property(Object value, String name) throws ReflectiveOperationException {
        if (value == null) {
            throw new NoSuchFieldException(name);
        }
        String suffix = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        String getter = "get" + suffix;
        Object result = tryInvoke(value, getter);
        if (result == null) {
            result = tryInvoke(value, getter + "$cubism");
        }
        if (result == null) {
            result = field(value, name);
        }
        return result;
    }

    private static Object tryInvoke(Object value, String name) {
        return ReflectAccess.tryInvokeZeroArg(value, name);
    }

    /**
     * Falls back to second only when first has no accepting overload; other reflective failures
     * from first propagate.
     */
    static Object invokeEither(Object value, String first, String second)
        throws ReflectiveOperationException {
        try {
            return invoke(value, first);
        } catch (NoSuchMethodException ignored) {
            return invoke(value, second);
        }
    }

    /**
     * Any non-Number, including null, is rejected with IllegalArgumentException.
     */
    static Number number(Object value) {
        if (value instanceof Number number) {
            return number;
        }
        throw new IllegalArgumentException("expected number");
    }

    /**
     * Tries each overload of the given arity in turn and returns the first one whose invoke does
     * not reject the arguments with IllegalArgumentException. The chosen method therefore depends
     * on the argument values and on the order MethodHandleCache returns overloads. A null
     * receiver, or no accepting overload, throws NoSuchMethodException.
     */
    static Object invoke(Object value, String name, Object... arguments)
        throws ReflectiveOperationException {
        if (value == null) {
            throw new NoSuchMethodException(name);
        }
        for (Method method : MethodHandleCache.overloads(value.getClass(), name, arguments.length)) {
            try {
                return method.invoke(value, arguments);
            } catch (IllegalArgumentException ignored) {
            }
        }
        throw new NoSuchMethodException(value.getClass().getName() + "#" + name);
    }

    /**
     * Returns true whenever invoke returns normally; failures come as exceptions, never as false.
     */
    static boolean invokeVoid(Object value, String name, Object... arguments)
        throws ReflectiveOperationException {
        invoke(value, name, arguments);
        return true;
    }

    /**
     * Reads a zero-argument getter as a float; for example, a getter returning Double 2.5 gives
     * 2.5f, and a non-number result throws IllegalArgumentException.
     */
    static float coordinate(Object value, String method) throws ReflectiveOperationException {
        return number(invoke(value, method)).floatValue();
    }

    /**
     * Resolves the public constructor of className in the given loader without initializing the
     * class and caches the outcome per loader, name and parameter list. A failure is cached as
     * empty and reported as NoSuchMethodException on every call.
     */
    private static Constructor<?> hostConstructor(
        ClassLoader loader,
        String className,
        Class<?>... parameters
    ) throws ReflectiveOperationException {
        // List.of gives the key element-wise equality over parameter types, which an array inside
        // a record would not.
        ConstructorKey key = new ConstructorKey(loader, className, List.of(parameters));
        return HOST_CONSTRUCTORS.computeIfAbsent(key, value -> {
            try {
                return Optional.of(Class.forName(value.className(), false, value.loader())
                    .getConstructor(value.parameters().toArray(Class<?>[]::new)));
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                return Optional.<Constructor<?>>empty();
            }
        }).orElseThrow(() -> new NoSuchMethodException(className));
    }

    /**
     * Resolves a declared, possibly non-public field, opens it through ReflectAccess and reads it
     * with a null receiver, so the field must be static. The Field is cached per loader, class and
     * name, and a failure is cached and reported as NoSuchFieldException.
     */
    static Object staticField(ClassLoader loader, String className, String fieldName)
        throws ReflectiveOperationException {
        Field field = STATIC_FIELDS.computeIfAbsent(
            new FieldKey(loader, className, fieldName),
            value -> {
                try {
                    Field resolved = Class.forName(value.className(), false, value.loader())
                        .getDeclaredField(value.fieldName());
                    ReflectAccess.open(resolved);
                    return Optional.of(resolved);
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                    return Optional.<Field>empty();
                }
            }
        ).orElseThrow(() -> new NoSuchFieldException(className + "#" + fieldName));
        return field.get(null);
    }

    /**
     * Resolves the vector class in the loader that loaded loaderObject, so the new instance is
     * type-compatible with that object's own classes.
     */
    static Object vector(Object loaderObject, MeshMirrorGeometry.Point point)
        throws ReflectiveOperationException {
        return hostConstructor(
            loaderObject.getClass().getClassLoader(),
            "com.live2d.graphics3d.type.GVector2",
            float.class,
            float.class
        ).newInstance(point.x(), point.y());
    }

    /**
     * Same pattern as vector, with a public (int, int) constructor and an explicit loader.
     */
    static Object point(ClassLoader loader, int x, int y) throws ReflectiveOperationException {
        return hostConstructor(loader, "com.live2d.type.CPoint", int.class, int.class)
            .newInstance(x, y);
    }

    /**
     * Matches by Enum.name() rather than toString, and returns null for non-enum types or unknown
     * names.
     */
    static Object enumConstant(Class<?> type, String name) {
        if (!type.isEnum()) {
            return null;
        }
        for (Object constant : ENUM_CONSTANTS.computeIfAbsent(type, Class::getEnumConstants)) {
            if (constant instanceof Enum<?> enumConstant && enumConstant.name().equals(name)) {
                return constant;
            }
        }
        return null;
    }

    /**
     * Unlike hostConstructor, this looks up a declared, possibly non-public constructor and opens
     * it; a missing or unopenable one yields null rather than an exception.
     */
    static Constructor<?> vectorConstructor(Class<?> type) {
        return VECTOR_CONSTRUCTORS.computeIfAbsent(type, value -> {
            try {
                Constructor<?> constructor = value.getDeclaredConstructor(float.class, float.class);
                ReflectAccess.open(constructor);
                return Optional.of(constructor);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                return Optional.empty();
            }
        }).orElse(null);
    }

    /**
     * Returns the first declared two-argument moveToOnLocal whose first parameter accepts
     * vectorType and whose second is float. If opening that match throws, it returns null without
     * trying further overloads.
     */
    static Method movePointMethod(Class<?> type, Class<?> vectorType) {
        for (Method method : MethodHandleCache.declaredOverloads(type, "moveToOnLocal", 2)) {
            Class<?>[] parameters = method.getParameterTypes();
            if (parameters[0].isAssignableFrom(vectorType) && parameters[1] == float.class) {
                try {
                    ReflectAccess.open(method);
                    return method;
                } catch (RuntimeException ignored) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Matches parameter types exactly with ==, so subclasses or boxed types do not match; a null
     * third acts as a wildcard.
     */
    static Method findMethod(Class<?> type, String name, Class<?> first, Class<?> second, Class<?> third) {
        for (Method method : MethodHandleCache.overloads(type, name, 3)) {
            Class<?>[] parameters = method.getParameterTypes();
            if (parameters[0] == first && parameters[1] == second
                && (third == null || parameters[2] == third)) {
                return method;
            }
        }
        return null;
    }

    /**
     * Two-argument variant in which a null second is the wildcard.
     */
    static Method findMethod(Class<?> type, String name, Class<?> first, Class<?> second) {
        for (Method method : MethodHandleCache.overloads(type, name, 2)) {
            Class<?>[] parameters = method.getParameterTypes();
            if (parameters[0] == first && (second == null || parameters[1] == second)) {
                return method;
            }
        }
        return null;
    }

    /**
     * Either a public-overload or a declared-overload lookup finding a one-argument plusAssign is
     * enough.
     */
    static boolean hasUndoAttachmentMethod(Object value) {
        return !MethodHandleCache.overloads(value.getClass(), "plusAssign", 1).isEmpty()
            || !MethodHandleCache.declaredOverloads(value.getClass(), "plusAssign", 1).isEmpty();
    }

    /**
     * Compares by reference, so an equal but distinct object does not count.
     */
    static boolean containsIdentity(Iterable<?> values, Object expected) {
        for (Object value : values) {
            if (value == expected) {
                return true;
            }
        }
        return false;
    }

    /**
     * Identity-based set: the same reference added twice collapses, while equal but distinct
     * objects are all kept.
     */
    static Set<Object> identitySet(Iterable<?> values) {
        Set<Object> result = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Object value : values) {
            result.add(value);
        }
        return result;
    }

    static boolean containsSame(List<?> values, Object expected) {
        for (Object value : values) {
            if (value == expected) {
                return true;
            }
        }
        return false;
    }

    /**
     * Flattens exactly one level. Inner collections are spliced in as they are, including any null
     * elements, while top-level nulls are dropped. A non-collection input yields an empty list.
     */
    static List<Object> flatten(Object value) {
        List<Object> result = new ArrayList<>();
        if (value instanceof Collection<?> outer) {
            for (Object item : outer) {
                if (item instanceof Collection<?> inner) {
                    result.addAll(inner);
                } else if (item != null) {
                    result.add(item);
                }
            }
        }
        return result;
    }

    /**
     * Any non-list result, including null from call, becomes an empty immutable list.
     */
    static List<?> contexts(Object value) throws ReflectiveOperationException {
        Object result = call(value, "aT", NO_PARAMS);
        return result instanceof List<?> list ? list : List.of();
    }

    static List<?> points(Object value) throws ReflectiveOperationException {
        Object result = call(value, "getAllPointRef", NO_PARAMS);
        return result instanceof List<?> list ? list : List.of();
    }

    static Iterable<?> edges(Object value) throws ReflectiveOperationException {
        Object result = call(value, "getEdges", NO_PARAMS);
        return result instanceof Iterable<?> iterable ? iterable : List.of();
    }

    /**
     * Linear scan over points(mesh); returns null when no point carries the id.
     */
    static Object pointById(Object mesh, int id) throws ReflectiveOperationException {
        for (Object candidate : points(mesh)) {
            if (pointId(candidate) == id) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * A null or non-numeric result maps to Integer.MIN_VALUE, which pointById compares like any
     * other id.
     */
    static int pointId(Object point) throws ReflectiveOperationException {
        Object id = call(point, "b", NO_PARAMS);
        return id instanceof Number number ? number.intValue() : Integer.MIN_VALUE;
    }

    /**
     * getMesh is tried only when the first call returns null.
     */
    static Object pointMesh(Object point) throws ReflectiveOperationException {
        Object value = call(point, "a", NO_PARAMS);
        return value == null ? call(point, "getMesh", NO_PARAMS) : value;
    }

    /**
     * Records supply value-based equals and hashCode, which the cache maps rely on.
     */
    private record ConstructorKey(ClassLoader loader, String className, List<Class<?>> parameters) {}

    private record FieldKey(ClassLoader loader, String className, String fieldName) {}
}
