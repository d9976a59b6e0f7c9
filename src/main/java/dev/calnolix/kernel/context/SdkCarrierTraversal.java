/*
 * Walks values that cross the SDK boundary in two directions. Returns are walked along the
 * method's declared generic return type, and arguments along each value's runtime class. Both
 * directions share the Optional, list, set and map helpers, which compare mapped elements by
 * reference and rebuild a container only once something changed, so unchanged input comes back as
 * the very same object. Declared array types are always copied, while argument arrays are cloned
 * only when an element changes. Three ClassValue caches hold per-class decisions and per-method
 * generic return types, each computed once per class.
 */
package dev.calnolix.kernel.context;

import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * SDK carrier traversal shared by return-value wrapping and argument unwrapping at the SDK boundary.
 *
 * <p>
 * Owns ONLY carrier/structure logic: which Java containers and JDK carriers the SDK boundary traverses, in what order, and how results are rebuilt
 * or passed through unchanged. Interface-specific handling comes from the caller's {@link InterfaceWrapper} or owned-proxy unwrapper function.
 */
public final class SdkCarrierTraversal {

  /**
   * Void, primitive and enum returns never need wrapping; arrays and any non-final class or
   * interface always do. A final class needs it only if it is Optional or a CompletionStage.
   * Example: String is final and neither, so it gives false, while List is a non-final interface,
   * so it gives true.
   */
  private static final ClassValue<Boolean> RETURN_WRAPPING_REQUIRED = new ClassValue<>() {
    @Override
    protected Boolean computeValue(Class<?> returnType) {
      if (returnType == void.class
          || returnType.isPrimitive()
          || returnType.isEnum()) {
        return Boolean.FALSE;
      }
      if (returnType.isArray()) {
        return Boolean.TRUE;
      }
      if (!Modifier.isFinal(returnType.getModifiers())) {
        return Boolean.TRUE;
      }
      return (returnType == Optional.class || CompletionStage.class.isAssignableFrom(returnType))
          ? Boolean.TRUE
          : Boolean.FALSE;
    }
  };

  /**
   * One concurrent Method-to-Type map per declaring class, created empty on first lookup and
   * filled by `genericReturnType`.
   */
  private static final ClassValue<ConcurrentMap<Method, Type>> GENERIC_RETURN_TYPES = new ClassValue<>() {
    @Override
    protected ConcurrentMap<Method, Type> computeValue(Class<?> type) {
      return new ConcurrentHashMap<>();
    }
  };

  /**
   * Leaf classes are returned by `unwrapValue` without calling the unwrapper. Arrays, proxy
   * classes, Optional and every List, Set or Map implementation are never leaves, even when final.
   * Otherwise String, boxed primitives, enums and any final class are leaves. Example: a final
   * record class is a leaf, while a non-final class is still offered to the unwrapper.
   */
  private static final ClassValue<Boolean> LEAF_ARGUMENT = new ClassValue<>() {
    @Override
    protected Boolean computeValue(Class<?> type) {
      if (type.isArray() || Proxy.isProxyClass(type) || type == Optional.class) {
        return Boolean.FALSE;
      }
      if (List.class.isAssignableFrom(type)
          || Set.class.isAssignableFrom(type)
          || Map.class.isAssignableFrom(type)) {
        return Boolean.FALSE;
      }
      return type == String.class
          || isPrimitiveWrapper(type)
          || Enum.class.isAssignableFrom(type)
          || Modifier.isFinal(type.getModifiers())
          ? Boolean.TRUE
          : Boolean.FALSE;
    }
  };

  private SdkCarrierTraversal() {}

  /**
   * Receives the value and the raw interface class whenever `wrapValue` meets an interface type
   * not handled structurally; its result replaces the value.
   */
  @FunctionalInterface
  public interface InterfaceWrapper {

    Object wrapInterface(Object target, Class<?> rawInterface);
  }

  public static Object wrapMethodReturnValue(
      Method method,
      Object value,
      InterfaceWrapper interfaceWrapper) {
    // Null values and return classes flagged false skip both the generic-type lookup and the
    // traversal.
    if (value == null || !requiresReturnWrapping(method.getReturnType())) {
      return value;
    }
    return wrapValue(value, genericReturnType(method), interfaceWrapper);
  }

  public static boolean requiresReturnWrapping(Class<?> returnType) {
    return RETURN_WRAPPING_REQUIRED.get(returnType);
  }

  /**
   * Generic return types are cached per declaring class.
   */
  private static Type genericReturnType(Method method) {
    return GENERIC_RETURN_TYPES.get(method.getDeclaringClass()).computeIfAbsent(method, Method::getGenericReturnType);
  }

  /**
   * Dispatches on the declared type, not the value's class. Example: for a declared List<Foo> with
   * Foo an interface, `wrapCollection` maps each element with Foo.class, which reaches
   * `wrapInterface(item, Foo.class)`.
   */
  public static Object wrapValue(
      Object value,
      Type declaredType,
      InterfaceWrapper interfaceWrapper) {
    if (value == null) {
      return null;
    }
    if (declaredType instanceof Class<?> declaredClass) {
      if (declaredClass.isInterface()) {
        return interfaceWrapper.wrapInterface(value, declaredClass);
      }
      if (declaredClass.isArray()) {
        return mapArray(
            value,
            declaredClass.getComponentType(),
            declaredClass.getComponentType(),
            (item, type) -> wrapValue(item, type, interfaceWrapper));
      }
      return value;
    }
    // The component's raw class comes from `rawClass`, which throws IllegalStateException when the
    // component is a type variable or wildcard.
    if (declaredType instanceof GenericArrayType arrayType) {
      Type component = arrayType.getGenericComponentType();
      return mapArray(
          value,
          rawClass(component),
          component,
          (item, type) -> wrapValue(item, type, interfaceWrapper));
    }
    if (declaredType instanceof ParameterizedType parameterized) {
      Class<?> raw = rawClass(parameterized.getRawType());
      Type[] types = parameterized.getActualTypeArguments();
      if (raw == Optional.class) {
        return wrapOptional(value, item -> wrapValue(item, types[0], interfaceWrapper));
      }
      // Only the exact List and Collection raw types land here; a value declared as Collection
      // comes back as a List once rebuilt. A declared concrete class such as ArrayList falls
      // through unchanged.
      if (raw == List.class || raw == Collection.class) {
        return wrapCollection(value, types[0], (item, type) -> wrapValue(item, type, interfaceWrapper));
      }
      if (raw == Set.class) {
        return wrapSet(value, types[0], (item, type) -> wrapValue(item, type, interfaceWrapper));
      }
      if (raw == Map.class) {
        return wrapMap(
            value,
            types[0],
            types[1],
            (item, type) -> wrapValue(item, type, interfaceWrapper));
      }
      // `thenApply` always returns a new stage, and its value is wrapped when the original
      // completes.
      if (CompletionStage.class.isAssignableFrom(raw)) {
        return ((CompletionStage<?>) value).thenApply(item -> wrapValue(item, types[0], interfaceWrapper));
      }
      // CompletionStage is an interface too, so the check above must come first or stages would
      // reach the wrapper unmapped.
      if (raw.isInterface()) {
        return interfaceWrapper.wrapInterface(value, raw);
      }
      return value;
    }
    // Wildcards and type variables match no branch, so elements of a container such as List<?
    // extends Foo> come back unchanged.
    return value;
  }

  /**
   * Preserves argument-array identity when no element was replaced.
   */
  public static Object[] unwrapArguments(
      Object[] arguments,
      Function<Object, Object> ownedProxyUnwrapper) {
    // Null and empty arrays are returned as they are.
    if (arguments == null || arguments.length == 0) {
      return arguments;
    }
    // Stays null until the first element changes; the clone then carries every earlier element.
    // Example: for [a, p, b] where only p unwraps to u, the clone is taken at index 1, and [a, u,
    // b] is returned while the caller's array is untouched.
    Object[] unwrapped = null;
    for (int index = 0; index < arguments.length; index++) {
      Object argument = arguments[index];
      Object value = unwrapValue(argument, ownedProxyUnwrapper);
      if (value != argument) {
        if (unwrapped == null) {
          unwrapped = arguments.clone();
        }
        unwrapped[index] = value;
      }
    }
    return unwrapped == null ? arguments : unwrapped;
  }

  private static Object unwrapValue(Object value, Function<Object, Object> ownedProxyUnwrapper) {
    if (value == null) {
      return null;
    }
    if (LEAF_ARGUMENT.get(value.getClass())) {
      return value;
    }
    // The unwrapper sees every non-leaf value, containers included; a different object from it is
    // returned without descending further.
    Object unwrapped = ownedProxyUnwrapper.apply(value);
    if (unwrapped != value) {
      return unwrapped;
    }
    if (value instanceof Optional<?> optional) {
      return wrapOptional(optional, item -> unwrapValue(item, ownedProxyUnwrapper));
    }
    // Element types are passed as null because argument unwrapping goes by runtime class only.
    if (value instanceof List<?> list) {
      return wrapCollection(
          list,
          null,
          (item, ignored) -> unwrapValue(item, ownedProxyUnwrapper));
    }
    if (value instanceof Set<?> set) {
      return wrapSet(
          set,
          null,
          (item, ignored) -> unwrapValue(item, ownedProxyUnwrapper));
    }
    if (value instanceof Map<?, ?> map) {
      return wrapMap(
          map,
          null,
          null,
          (item, ignored) -> unwrapValue(item, ownedProxyUnwrapper));
    }
    // Arrays are copied only at the first replaced element; otherwise the caller's array is passed
    // through so that in-place writes reach it. Primitive arrays always pass through.
    if (value instanceof Object[] array) {
      return unwrapArguments(array, ownedProxyUnwrapper);
    }
    return value;
  }

  /**
   * An empty Optional is returned as is, and a null mapping yields an empty Optional. Example:
   * Optional.of(p) mapped to u gives Optional.of(u), and mapped to p itself gives the original
   * Optional back.
   */
  private static Object wrapOptional(
      Object value,
      Function<Object, Object> mapper) {
    Optional<?> optional = (Optional<?>) value;
    if (optional.isEmpty()) {
      return optional;
    }
    Object item = optional.get();
    Object mapped = mapper.apply(item);
    return mapped == item ? optional : Optional.ofNullable(mapped);
  }

  /**
   * Rebuilds a {@code List}/{@code Collection} (preserving order, duplicates, and {@code null} elements) once an element is mapped to a
   * different instance; otherwise returns the source unchanged.
   */
  private static Object wrapCollection(
      Object value,
      Type elementType,
      BiFunction<Object, Type, Object> elementMapper) {
    Collection<?> source = (Collection<?>) value;
    Iterator<?> it = source.iterator();
    for (int index = 0; it.hasNext(); index++) {
      Object item = it.next();
      Object mapped = elementMapper.apply(item, elementType);
      if (mapped != item) {
        // The prefix [0, index) is re-read through a second iterator, so the source must iterate
        // in the same order twice. Example: for [a, b, c] with only b changed, the result is [a,
        // b', mapper(c)].
        ArrayList<Object> result = new ArrayList<>(source.size());
        Iterator<?> prefixIt = source.iterator();
        for (int p = 0; p < index; p++) {
          result.add(prefixIt.next());
        }
        result.add(mapped);
        while (it.hasNext()) {
          result.add(elementMapper.apply(it.next(), elementType));
        }
        return Collections.unmodifiableList(result);
      }
    }
    return source;
  }

  /**
   * Rebuilds a {@code Set} (preserving iteration order) once an element is mapped to a different instance.
   */
  private static Object wrapSet(
      Object value,
      Type elementType,
      BiFunction<Object, Type, Object> elementMapper) {
    Set<?> source = (Set<?>) value;
    Iterator<?> it = source.iterator();
    for (int index = 0; it.hasNext(); index++) {
      Object item = it.next();
      Object mapped = elementMapper.apply(item, elementType);
      if (mapped != item) {
        // The capacity is size / 0.75 + 1, with a floor of 16; for 30 elements that is 41. Mapped
        // elements that are equal collapse, so the result can be smaller than the source.
        LinkedHashSet<Object> result = new LinkedHashSet<>(Math.max((int) (source.size() / 0.75f) + 1, 16));
        Iterator<?> prefixIt = source.iterator();
        for (int p = 0; p < index; p++) {
          result.add(prefixIt.next());
        }
        result.add(mapped);
        while (it.hasNext()) {
          result.add(elementMapper.apply(it.next(), elementType));
        }
        return Collections.unmodifiableSet(result);
      }
    }
    return source;
  }

  /**
   * Rebuilds a {@code Map} (preserving iteration order) once a key or value is mapped to a different instance.
   */
  private static Object wrapMap(
      Object value,
      Type keyType,
      Type valueType,
      BiFunction<Object, Type, Object> elementMapper) {
    Map<?, ?> source = (Map<?, ?>) value;
    Iterator<? extends Map.Entry<?, ?>> it = source.entrySet().iterator();
    for (int index = 0; it.hasNext(); index++) {
      Map.Entry<?, ?> entry = it.next();
      Object key = entry.getKey();
      Object val = entry.getValue();
      // Both key and value are mapped for every entry, and a change in either starts the rebuild.
      Object mappedKey = elementMapper.apply(key, keyType);
      Object mappedVal = elementMapper.apply(val, valueType);
      if (mappedKey != key || mappedVal != val) {
        // Sized like the set above. Keys that map to equal objects overwrite one another, and the
        // later entry wins.
        LinkedHashMap<Object, Object> result = new LinkedHashMap<>(Math.max((int) (source.size() / 0.75f) + 1, 16));
        Iterator<? extends Map.Entry<?, ?>> prefixIt = source.entrySet().iterator();
        for (int p = 0; p < index; p++) {
          Map.Entry<?, ?> prefixEntry = prefixIt.next();
          result.put(prefixEntry.getKey(), prefixEntry.getValue());
        }
        result.put(mappedKey, mappedVal);
        while (it.hasNext()) {
          Map.Entry<?, ?> rem = it.next();
          result.put(
              elementMapper.apply(rem.getKey(), keyType),
              elementMapper.apply(rem.getValue(), valueType));
        }
        return Collections.unmodifiableMap(result);
      }
    }
    return source;
  }

  private static Object mapArray(
      Object value,
      Class<?> componentClass,
      Type componentType,
      java.util.function.BiFunction<Object, Type, Object> valueMapper) {
    int length = Array.getLength(value);
    // A new array is allocated even when no element changes, so declared array returns are never
    // the caller's instance.
    Object mapped = Array.newInstance(componentClass, length);
    if (componentClass.isPrimitive()) {
      // Primitive elements cannot hold interfaces, so they are copied without mapping.
      System.arraycopy(value, 0, mapped, 0, length);
      return mapped;
    }
    Object[] source = (Object[]) value;
    Object[] target = (Object[]) mapped;
    for (int index = 0; index < length; index++) {
      target[index] = valueMapper.apply(source[index], componentType);
    }
    return target;
  }

  private static boolean isPrimitiveWrapper(Class<?> type) {
    // Void counts as a wrapper here, so Void instances are leaves.
    return type == Boolean.class
        || type == Byte.class
        || type == Character.class
        || type == Short.class
        || type == Integer.class
        || type == Long.class
        || type == Float.class
        || type == Double.class
        || type == Void.class;
  }

  /**
   * Parameterized types reduce to their raw class, and a generic array such as List<String>[]
   * becomes the List[] class via a zero-length array. Type variables and wildcards throw
   * IllegalStateException.
   */
  private static Class<?> rawClass(Type type) {
    if (type instanceof Class<?> rawType) {
      return rawType;
    }
    if (type instanceof ParameterizedType parameterized) {
      return rawClass(parameterized.getRawType());
    }
    if (type instanceof GenericArrayType arrayType) {
      Class<?> componentClass = rawClass(arrayType.getGenericComponentType());
      return Array.newInstance(componentClass, 0).getClass();
    }
    throw new IllegalStateException("Unsupported SDK carrier type: " + type.getTypeName());
  }
}
