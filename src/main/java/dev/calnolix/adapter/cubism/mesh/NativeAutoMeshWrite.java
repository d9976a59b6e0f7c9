/*
 * Rebuilds a host mesh's geometry through reflection: it creates a new mesh object of the same
 * class, fills it with generated points and inner edges, then either copies it into the edited
 * mesh through a static copy bridge or hands it to a static source-update method. Further helpers
 * read source arrays, run the verify bridge, record undo snapshots, announce topology changes and
 * repaint. Host methods are chosen by static modifier, parameter count and parameter types as well
 * as by name. Host classes are resolved through the class loader of the object at hand, and the
 * class itself keeps no mutable state.
 */
package dev.calnolix.adapter.cubism.mesh;

import dev.calnolix.core.reflect.MethodHandleCache;
import dev.calnolix.core.reflect.ReflectAccess;
import dev.calnolix.core.runtime.work.FatalErrors;
import dev.calnolix.sdk.cubism.mesh.MeshEdgeKind;
import dev.calnolix.sdk.cubism.mesh.MeshEdgeRef;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Map;

final class NativeAutoMeshWrite {
    static final String COPY_BRIDGE = "com.live2d.core.ICopyable\u0024b";
    static final String VERIFY_BRIDGE = "com.live2d.util.verify.IVerifiable\u0024a";
    static final String VERIFIABLE = "com.live2d.util.verify.IVerifiable";
    static final String COPYABLE = "com.live2d.core.ICopyable";
    static final String TOPOLOGY_OBSERVER = "com.live2d.cubism.doc.model.extension."
            + "structureObserver.CTopologyObserverExtension";
    /**
     * Tried in order; the first class that loads and declares a matching static method is used,
     * and a missing class is skipped.
     */
    static final List<String> SOURCE_UPDATE_ACTIONS = List.of(
            "com.live2d.cubism.view.context.action.action_meshEditor.r",
            "com.live2d.cubism.view.context.action.action_meshEditor.j");
    static final List<String> HOST_CLASS_NAMES = List.of(COPY_BRIDGE, VERIFY_BRIDGE,
            TOPOLOGY_OBSERVER, VERIFIABLE, COPYABLE);
    /**
     * Name of the static field read from the update method's first parameter type; its value
     * becomes that method's first argument.
     */
    private static final String SINGLETON_FIELD = "a";
    private static final int SOURCE_UPDATE_BRIDGE_ARITY = 8;
    private static final int DEFAULT_KEYFORM_REMAPPER = 1 << 2;
    private static final int DEFAULT_UV_REMAPPER = 1 << 3;
    private static final int DEFAULT_PROGRESS = 1 << 4;
    /**
     * Sets the three bits named for the keyform remapper, UV remapper and progress defaults (4 | 8
     * | 16 = 28); it fills the int argument at parameter index 6.
     */
    private static final int SOURCE_UPDATE_DEFAULTS_MASK = DEFAULT_KEYFORM_REMAPPER
            | DEFAULT_UV_REMAPPER | DEFAULT_PROGRESS;
    /**
     * Type tag given to every point added to a fresh mesh.
     */
    private static final String GENERATED_POINT_TYPE = "AUTO";
    private static final int DEFAULT_CONTEXT_MASK = 1 << 1;
    /**
     * Passed as the int argument of the static repaintCanvas$default fallback.
     */
    private static final int DEFAULT_SURFACE_MASK = 1;

    private NativeAutoMeshWrite() {
    }

    /**
     * Points are added before edges because edges refer to point indices, and the fresh mesh is
     * marked position- and edge-updated before being copied into editableMesh. A null mesh is
     * reported as NoSuchMethodException, so it surfaces through the same checked exception as a
     * missing host method.
     */
    static void replaceGeometry(Object editableMesh, float[] pointsXY, int[] edgeIndices)
            throws ReflectiveOperationException {
        if (editableMesh == null) throw new NoSuchMethodException("editable mesh");
        var fresh = freshMesh(editableMesh);
        addPoints(fresh, pointsXY, GENERATED_POINT_TYPE);
        addEdges(fresh, edgeIndices);
        NativeMeshMirrorReflectionOps.invoke(fresh, "setPositionUpdated");
        NativeMeshMirrorReflectionOps.invoke(fresh, "setEdgeUpdated");
        copyInto(editableMesh, fresh);
    }

    /**
     * Builds the fresh mesh as replaceGeometry does but, instead of copying, passes it to the
     * update method found by sourceUpdateAction. The arguments follow that method's checked shape:
     * service at index 0, source at 1, fresh at 2, null for the Map at 3, and the defaults mask at
     * the int slot 6.
     */
    static void applyToSource(Object source, Object editableMesh, float[] pointsXY, int[] edgeIndices)
            throws ReflectiveOperationException {
        if (editableMesh == null) throw new NoSuchMethodException("editable mesh");
        var fresh = freshMesh(editableMesh);
        addPoints(fresh, pointsXY, GENERATED_POINT_TYPE);
        addEdges(fresh, edgeIndices);
        NativeMeshMirrorReflectionOps.invoke(fresh, "setPositionUpdated");
        NativeMeshMirrorReflectionOps.invoke(fresh, "setEdgeUpdated");
        var update = sourceUpdateAction(source.getClass().getClassLoader(), source, fresh);
        var service = update.getParameterTypes()[0].getField(SINGLETON_FIELD).get(null);
        update.invoke(null, service, source, fresh, null, null, null, SOURCE_UPDATE_DEFAULTS_MASK, null);
    }

    /**
     * Casts the host's return value, so a different array type fails with ClassCastException.
     */
    static float[] sourceUvs(Object source) throws ReflectiveOperationException {
        return (float[]) NativeMeshMirrorReflectionOps.call(source, "getUvs",
                NativeMeshMirrorReflectionOps.NO_PARAMS);
    }

    static float[] sourcePositions(Object source) throws ReflectiveOperationException {
        return (float[]) NativeMeshMirrorReflectionOps.call(source, "getPositions",
                NativeMeshMirrorReflectionOps.NO_PARAMS);
    }

    static int[] sourceIndices(Object source) throws ReflectiveOperationException {
        return (int[]) NativeMeshMirrorReflectionOps.call(source, "getIndices",
                NativeMeshMirrorReflectionOps.NO_PARAMS);
    }

    /**
     * Accepts only a static method with eight parameters whose first is the owner class itself,
     * whose second and third accept source and fresh, whose fourth is exactly Map and whose
     * seventh is int. Access is opened before returning because the method may be non-public.
     * Throws NoSuchMethodException when no listed class yields a match.
     */
    private static Method sourceUpdateAction(ClassLoader loader, Object source, Object fresh)
            throws ReflectiveOperationException {
        for (var name : SOURCE_UPDATE_ACTIONS) {
            Class<?> owner;
            try {
                owner = Class.forName(name, false, loader);
            } catch (ClassNotFoundException ignored) {
                continue;
            }
            for (var method : owner.getDeclaredMethods()) {
                var parameters = method.getParameterTypes();
                if (Modifier.isStatic(method.getModifiers())) {
                    if (parameters.length == SOURCE_UPDATE_BRIDGE_ARITY && parameters[0] == owner
                            && parameters[1].isInstance(source) && parameters[2].isInstance(fresh)
                            && parameters[3] == Map.class && parameters[6] == int.class) {
                        ReflectAccess.open(method);
                        return method;
                    }
                }
            }
        }
        throw new NoSuchMethodException("ArtMesh source update from an editable mesh");
    }

    /**
     * Among the candidates MethodHandleCache gives for name "a" and count 5, the first static void
     * one taking the verifiable type, a boolean, anything, an int and Object is invoked with
     * source, recover, null, 2 and null; if none fits, NoSuchMethodException names the bridge.
     */
    static void verifySource(Object source, boolean recover) throws ReflectiveOperationException {
        var loader = source.getClass().getClassLoader();
        var bridge = Class.forName(VERIFY_BRIDGE, false, loader);
        var verifiable = loader.loadClass(VERIFIABLE);
        for (var method : MethodHandleCache.overloads(bridge, "a", 5)) {
            var parameters = method.getParameterTypes();
            if (Modifier.isStatic(method.getModifiers()) && method.getReturnType() == void.class
                    && parameters[0] == verifiable && parameters[1] == boolean.class
                    && parameters[3] == int.class && parameters[4] == Object.class) {
                method.invoke(null, source, recover, null, 2, null);
                return;
            }
        }
        throw new NoSuchMethodException(VERIFY_BRIDGE + "#verify");
    }

    static void recoverSource(Object source) throws ReflectiveOperationException {
        NativeMeshMirrorReflectionOps.invoke(source, "recover");
    }

    /**
     * Order is: set the mesh-updated flag, fire topology-changed with the current model and true,
     * then repaint. A missing observer or model skips only the event, while failures from the flag
     * or the event propagate, unlike in fireTopologyWillChange.
     */
    static void publishSourceChange(Object source, Object ownerFile) throws ReflectiveOperationException {
        NativeMeshMirrorReflectionOps.invoke(source, "setMeshUpdatedFlag__testImpl");
        var observer = topologyObserver(source);
        if (observer != null) {
            var model = currentModel(source);
            if (model != null) NativeMeshMirrorReflectionOps.invoke(observer, "fireTopologyChanged", model, true);
        }
        repaint(ownerFile);
    }

    /**
     * Best effort: a reflective or runtime failure is passed to FatalErrors.rethrowIfFatal and
     * otherwise dropped, so the caller's edit continues.
     */
    static void fireTopologyWillChange(Object source) {
        try {
            var observer = topologyObserver(source);
            var model = observer == null ? null : currentModel(source);
            if (model != null) NativeMeshMirrorReflectionOps.invoke(observer, "fireTopologyWillChange", model);
        } catch (ReflectiveOperationException | RuntimeException error) {
            FatalErrors.rethrowIfFatal(error);
        }
    }

    /**
     * Delegates with the mesh's own class loader and a one-element list.
     */
    static void snapshotMesh(String label, Object group, Object editableMesh)
            throws ReflectiveOperationException {
        PopupMeshUndoContract.snapshotMeshes(editableMesh.getClass().getClassLoader(),
                label, group, List.of(editableMesh));
    }

    /**
     * Asks the source's handler for an operation through its declared "a"(String) method, then
     * appends it to group with plusAssign looked up for the operation's runtime class. Each
     * missing handler or method throws NoSuchMethodException.
     */
    static void snapshotSource(String label, Object group, Object source)
            throws ReflectiveOperationException {
        var handler = NativeMeshMirrorReflectionOps.call(source, "getHandler",
                NativeMeshMirrorReflectionOps.NO_PARAMS);
        if (handler == null) throw new NoSuchMethodException("ArtMesh handler");
        var snapshot = NativeMeshMirrorReflectionOps.declaredMethod(handler.getClass(), "a", String.class);
        if (snapshot == null) throw new NoSuchMethodException("ArtMesh undo snapshot");
        var operation = snapshot.invoke(handler, label);
        var append = NativeMeshMirrorReflectionOps.declaredMethod(group.getClass(), "plusAssign",
                operation.getClass());
        if (append == null) throw new NoSuchMethodException("ArtMesh undo attachment");
        append.invoke(group, operation);
    }

    /**
     * The new mesh keeps the old mesh's guid; the constructor is looked up by the guid's runtime
     * class, and a null guid selects the no-argument constructor.
     */
    private static Object freshMesh(Object editableMesh) throws ReflectiveOperationException {
        var guid = NativeMeshMirrorReflectionOps.call(editableMesh, "getMeshGuid",
                NativeMeshMirrorReflectionOps.NO_PARAMS);
        var constructor = guid == null ? editableMesh.getClass().getDeclaredConstructor()
                : editableMesh.getClass().getDeclaredConstructor(guid.getClass());
        ReflectAccess.open(constructor);
        return guid == null ? constructor.newInstance() : constructor.newInstance(guid);
    }

    /**
     * Reads x,y pairs and ignores a trailing odd float, so five floats add two points. A negative
     * returned index throws IllegalStateException, which stops the caller before the fresh mesh is
     * copied or applied.
     */
    private static void addPoints(Object editableMesh, float[] pointsXY, String type)
            throws ReflectiveOperationException {
        for (var index = 0; index + 1 < pointsXY.length; index += 2) {
            if (NativeMeshMirrorGeometryOps.addPoint(editableMesh, pointsXY[index],
                    pointsXY[index + 1], type) < 0) {
                throw new IllegalStateException("host did not return a valid point index");
            }
        }
    }

    /**
     * Reads index pairs, skips self-loops and adds each remaining edge as INNER. Example:
     * [0,1,2,2,3] adds only 0-1, since 2-2 is a self-loop and the trailing 3 has no partner.
     */
    private static void addEdges(Object editableMesh, int[] edgeIndices)
            throws ReflectiveOperationException {
        for (var index = 0; index + 1 < edgeIndices.length; index += 2) {
            var first = edgeIndices[index];
            var second = edgeIndices[index + 1];
            if (first != second) {
                NativeMeshMirrorGeometryOps.addEdge(editableMesh,
                        new MeshEdgeRef(first, second, MeshEdgeKind.INNER));
            }
        }
    }

    /**
     * Same signature search as verifySource, but with both leading parameters of the copyable
     * type; target goes first and source second.
     */
    private static void copyInto(Object target, Object source) throws ReflectiveOperationException {
        var loader = target.getClass().getClassLoader();
        var bridge = Class.forName(COPY_BRIDGE, false, loader);
        var copyable = loader.loadClass(COPYABLE);
        for (var method : MethodHandleCache.overloads(bridge, "a", 5)) {
            var parameters = method.getParameterTypes();
            if (Modifier.isStatic(method.getModifiers()) && method.getReturnType() == void.class
                    && parameters[0] == copyable && parameters[1] == copyable && parameters[3] == int.class
                    && parameters[4] == Object.class) {
                method.invoke(null, target, source, null, 2, null);
                return;
            }
        }
        throw new NoSuchMethodException(COPY_BRIDGE + "#copyFrom");
    }

    /**
     * Returns the first extension that is an instance of the observer class, or null when
     * getExtensions does not return an Iterable or none matches. If the observer class cannot be
     * loaded, ClassNotFoundException propagates.
     */
    private static Object topologyObserver(Object source) throws ReflectiveOperationException {
        var extensions = NativeMeshMirrorReflectionOps.call(source, "getExtensions",
                NativeMeshMirrorReflectionOps.NO_PARAMS);
        if (!(extensions instanceof Iterable<?> iterable)) return null;
        var loader = source.getClass().getClassLoader();
        var observerType = Class.forName(TOPOLOGY_OBSERVER, false, loader);
        for (var extension : iterable) {
            if (extension != null && observerType.isInstance(extension)) return extension;
        }
        return null;
    }

    /**
     * Yields null when the source has no model source or that has no current instance.
     */
    private static Object currentModel(Object source) throws ReflectiveOperationException {
        var context = NativeMeshMirrorReflectionOps.call(source, "getModelSource",
                NativeMeshMirrorReflectionOps.NO_PARAMS);
        return context == null ? null
                : NativeMeshMirrorReflectionOps.call(context, "getCurrentInstance",
                NativeMeshMirrorReflectionOps.NO_PARAMS);
    }

    /**
     * Prefers a declared no-argument repaintCanvas on the update manager and otherwise uses the
     * first static four-argument repaintCanvas$default. Failures are handled as in
     * fireTopologyWillChange, so repainting never aborts a completed edit.
     */
    private static void repaint(Object ownerFile) {
        if (ownerFile == null) return;
        try {
            var manager = NativeMeshMirrorReflectionOps.call(ownerFile, "getUpdateManager",
                    NativeMeshMirrorReflectionOps.NO_PARAMS);
            if (manager == null) return;
            var repaint = NativeMeshMirrorReflectionOps.declaredMethod(manager.getClass(), "repaintCanvas",
                    NativeMeshMirrorReflectionOps.NO_PARAMS);
            if (repaint != null) {
                repaint.invoke(manager);
                return;
            }
            // Fall back to the static default-argument bridge.
            for (var method : MethodHandleCache.overloads(manager.getClass(), "repaintCanvas$default", 4)) {
                if (Modifier.isStatic(method.getModifiers())) {
                    method.invoke(null, manager, false, DEFAULT_SURFACE_MASK, null);
                    return;
                }
            }
        } catch (ReflectiveOperationException | RuntimeException error) {
            FatalErrors.rethrowIfFatal(error);
        }
    }
}
