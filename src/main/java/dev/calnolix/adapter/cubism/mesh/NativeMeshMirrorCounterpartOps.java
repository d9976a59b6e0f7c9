/*
 * Looks up a host mirror object by reflection, decides whether mirroring is switched on, and finds
 * the mirrored counterparts of mesh points and edges. A point's position passes through the
 * context's "b", the mirror's "a" and the context's "a", and the nearest mesh point within a
 * tolerance is then picked by MeshMirrorVertexResolver.nearest. An edge is resolved by mirroring
 * both endpoints, rebuilding an edge from their ids and matching it by equals against the mesh's
 * edges. A process-wide override, set by mirrorForTesting and cleared by resetMirrorOverride,
 * takes the place of the reflected mirror in hostMirror.
 */
package dev.calnolix.adapter.cubism.mesh;

import dev.calnolix.core.reflect.MethodHandleCache;
import dev.calnolix.core.reflect.ReflectAccess;
import dev.calnolix.core.runtime.work.FatalErrors;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Native mirror strategy and counterpart point/edge reconstruction.
 */
final class NativeMeshMirrorCounterpartOps {
  /**
   * Resolved through the pack's class loader in hostMirror, and its public static field "a"
   * supplies the mirror.
   */
  private static final String MIRROR_OWNER =
      "com.live2d.cubism.view.palette.tool.toolMode.meshEditor.g";
  /**
   * Shared across threads; while it holds a non-null value, hostMirror returns it and never
   * touches reflection.
   */
  private static final AtomicReference<Object> MIRROR_OVERRIDE = new AtomicReference<>();

  static void resetMirrorOverride() {
    MIRROR_OVERRIDE.set(null);
  }

  static Object hostMirror(final Object pack) {
    final Object override = MIRROR_OVERRIDE.get();
    if (override != null) {
      return override;
    }
    try {
      // Reading the static field initializes the class even though forName is told not to. A
      // missing class, a missing field or any other failure yields null once fatal errors have
      // been rethrown.
      return Class.forName(MIRROR_OWNER, false, pack.getClass().getClassLoader())
          .getField("a").get(null);
    } catch (final Throwable ignored) {
      FatalErrors.rethrowIfFatal(ignored);
      return null;
    }
  }

  static void mirrorForTesting(final Object mirror) {
    MIRROR_OVERRIDE.set(mirror);
  }

  static boolean hostMirrorEnabled(final Object mirror, final Object pack) {
    try {
      // The pack's "aP" result picks a one-argument boolean overload of "a". The first overload
      // that accepts it decides, and any result other than TRUE counts as false.
      final Object editMode = NativeMeshMirrorReflectionOps.call(pack,
          "aP", NativeMeshMirrorReflectionOps.NO_PARAMS);
      if (editMode != null) {
        for (final Method method : MethodHandleCache.overloads(mirror.getClass(), "a", 1)) {
          if (method.getReturnType() != boolean.class
              || !method.getParameterTypes()[0].isInstance(editMode)) {
            continue;
          }
          return Boolean.TRUE.equals(method.invoke(mirror, editMode));
        }
      }
      // Reached when "aP" returns null or no overload accepts its result; falls back to a declared
      // no-argument boolean "a".
      final Method noArg = NativeMeshMirrorReflectionOps.declaredMethod(mirror.getClass(), "a");
      return noArg != null && noArg.getReturnType() == boolean.class
          && Boolean.TRUE.equals(noArg.invoke(mirror));
    } catch (final Throwable ignored) {
      FatalErrors.rethrowIfFatal(ignored);
      // Any reflective failure reports mirroring as off instead of propagating.
      return false;
    }
  }

  static Object compatiblePoint(
      final Object mesh, final Object reference, final MeshFrameIndex index)
      throws ReflectiveOperationException {
    if (reference == null) {
      return null;
    }
    // The first overload whose parameter accepts the reference decides, and its result is returned
    // even if it is null.
    for (final Method method : MethodHandleCache.overloads(
        mesh.getClass(), "getCompatiblePointRef", 1)) {
      if (!method.getParameterTypes()[0].isInstance(reference)) {
        continue;
      }
      return method.invoke(mesh, reference);
    }
    // With no usable overload, the reference counts only if the index already holds that exact
    // point.
    return index.pointIdentity().contains(reference) ? reference : null;
  }

  static float selectionWeight(
      final Object selector, final Object reference)
      throws ReflectiveOperationException {
    for (final Method method : MethodHandleCache.overloads(selector.getClass(), "getWeight", 2)) {
      final Class<?>[] parameters = method.getParameterTypes();
      if (parameters[0].isInstance(reference) && parameters[1] == float.class) {
        // The second argument is always passed as 0.0f; a non-numeric result is read as weight 0.
        final Object value = method.invoke(selector, reference, 0.0f);
        return value instanceof Number number ? number.floatValue() : 0.0f;
      }
    }
    // Thrown when no (reference, float) overload exists, so callers cannot mistake a missing API
    // for a zero weight.
    throw new NoSuchMethodException("mesh point selection weight");
  }

  static Object mirrorPoint(
      final Object context, final Object mirror, final Object point)
      throws ReflectiveOperationException {
    if (point == null) {
      return null;
    }
    // Every step is looked up with the point's runtime class as its parameter type.
    final Class<?> vector = point.getClass();
    final Object local = NativeMeshMirrorReflectionOps.call(context,
        "b", new Class[] { vector }, point);
    // A null from any step stops the chain and returns null.
    final Object mirrored = local == null ? null : NativeMeshMirrorReflectionOps.call(mirror,
        "a", new Class[] { vector }, local);
    return mirrored == null ? null : NativeMeshMirrorReflectionOps.call(
        context, "a", new Class[] { vector }, mirrored);
  }

  static Object counterpartPoint(
      final Object mirror, final Object source, final Object mesh, final Object pack,
      final Object context) throws ReflectiveOperationException {
    final Object scale = NativeMeshMirrorReflectionOps.call(
        pack, "aL", NativeMeshMirrorReflectionOps.NO_PARAMS);
    // The pack's "aL" value becomes the search tolerance; if it is not a Number, no search runs. A
    // fresh MeshFrameIndex is built on every call, so batch callers should use the seven-argument
    // form with one shared index.
    return scale instanceof Number number
        ? counterpartPoint(
            mirror, source, mesh, pack, context, number.floatValue(), new MeshFrameIndex(mesh))
        : null;
  }

  static Object counterpartPoint(
      final Object mirror,
      final Object source,
      final Object mesh,
      final Object pack,
      final Object context,
      final float tolerance,
      final MeshFrameIndex index)
      throws ReflectiveOperationException {
    final Object position = NativeMeshMirrorReflectionOps.call(
        source, "getPos", NativeMeshMirrorReflectionOps.NO_PARAMS);
    final Object target = mirrorPoint(context, mirror, position);
    if (target == null) {
      return null;
    }
    final Class<?> vector = target.getClass();
    // Candidates are scored by the distance from their position to the mirrored target. A
    // candidate with no position, or with a non-numeric distance, scores NaN.
    return MeshMirrorVertexResolver.nearest(index.points(), tolerance, candidate -> {
      final Object candidatePosition = NativeMeshMirrorReflectionOps.call(
          candidate, "getPos", NativeMeshMirrorReflectionOps.NO_PARAMS);
      if (candidatePosition == null) {
        return Double.NaN;
      }
      final Object distance = NativeMeshMirrorReflectionOps.call(
          candidatePosition, "distance", new Class[] { vector }, target);
      return distance instanceof Number number ? number.doubleValue() : Double.NaN;
    });
  }

  static Object counterpartEdge(
      final Object mirror, final Object edge, final Object mesh, final Object pack,
      final Object context) throws ReflectiveOperationException {
    final Object scale = NativeMeshMirrorReflectionOps.call(
        pack, "aL", NativeMeshMirrorReflectionOps.NO_PARAMS);
    return scale instanceof Number number
        ? counterpartEdge(
            mirror, edge, mesh, pack, context, number.floatValue(), new MeshFrameIndex(mesh))
        : null;
  }

  static Object counterpartEdge(
      final Object mirror,
      final Object edge,
      final Object mesh,
      final Object pack,
      final Object context,
      final float tolerance,
      final MeshFrameIndex index)
      throws ReflectiveOperationException {
    final Object firstIndex = NativeMeshMirrorReflectionOps.call(
        edge, "getIndex1", NativeMeshMirrorReflectionOps.NO_PARAMS);
    final Object secondIndex = NativeMeshMirrorReflectionOps.call(
        edge, "getIndex2", NativeMeshMirrorReflectionOps.NO_PARAMS);
    // A missing or non-numeric endpoint id leaves the edge unresolved.
    if (!(firstIndex instanceof Number first) || !(secondIndex instanceof Number second)) {
      return null;
    }
    final Object start = index.pointsById().get(first.intValue());
    final Object end = index.pointsById().get(second.intValue());
    // Ids that are not in the index's id map also give null.
    if (start == null || end == null) {
      return null;
    }
    final Object mirroredStart = counterpartPoint(
        mirror, start, mesh, pack, context, tolerance, index);
    final Object mirroredEnd = counterpartPoint(
        mirror, end, mesh, pack, context, tolerance, index);
    if (mirroredStart == null || mirroredEnd == null) {
      return null;
    }
    final int startId = NativeMeshMirrorReflectionOps.pointId(mirroredStart);
    final int endId = NativeMeshMirrorReflectionOps.pointId(mirroredEnd);
    // When both endpoints resolve to the same point, no edge can join them, so the result is null.
    if (startId == endId) {
      return null;
    }
    final Object type = NativeMeshMirrorReflectionOps.call(
        edge, "getType", NativeMeshMirrorReflectionOps.NO_PARAMS);
    // The constructor depends on the runtime class of the edge's type, which is passed to
    // edgeConstructor.
    final Constructor<?> constructor = edgeConstructor(edge.getClass(), type);
    if (constructor == null) {
      return null;
    }
    // The probe edge is built with the lower point id first so it can match an existing edge.
    final Object rebuilt = startId < endId
        ? constructor.newInstance(startId, endId, type)
        : constructor.newInstance(endId, startId, type);
    final Object edges = NativeMeshMirrorReflectionOps.call(
        mesh, "getEdges", NativeMeshMirrorReflectionOps.NO_PARAMS);
    // The result is the mesh's own edge instance, never the probe, so callers can act on the live
    // edge.
    if (!(edges instanceof Collection<?> collection)) {
      return null;
    }
    for (final Object candidate : collection) {
      if (rebuilt.equals(candidate)) {
        return candidate;
      }
    }
    return null;
  }

  // Searches the edge class hierarchy up to the class enclosing the edge type for an (int, int, type) constructor.
  private static Constructor<?> edgeConstructor(
      final Class<?> sourceType, final Object edgeType) {
    // The class enclosing the type's runtime class bounds the climb. If the type is null, the
    // whole superclass chain of the edge is searched.
    final Class<?> edgeClass = edgeType == null ? null : edgeType.getClass().getEnclosingClass();
    // For example, if Sub extends Base and the type is nested in Base, Sub is checked in the loop,
    // the loop stops at Base, and Base is checked after it.
    for (Class<?> current = sourceType;
         current != null && (edgeClass == null || current != edgeClass);
         current = current.getSuperclass()) {
      final Constructor<?> constructor = threeArgumentEdgeConstructor(current);
      if (constructor != null) {
        return constructor;
      }
    }
    return edgeClass == null ? null : threeArgumentEdgeConstructor(edgeClass);
  }

  private static Constructor<?> threeArgumentEdgeConstructor(final Class<?> type) {
    for (final Constructor<?> candidate : type.getDeclaredConstructors()) {
      final Class<?>[] parameters = candidate.getParameterTypes();
      // Only the two leading int parameters are checked; the third parameter may be of any type.
      if (parameters.length == 3 && parameters[0] == int.class && parameters[1] == int.class) {
        try {
          ReflectAccess.open(candidate);
          return candidate;
        } catch (final RuntimeException ignored) {
          return null;
        }
      }
    }
    return null;
  }
}
