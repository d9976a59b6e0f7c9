/*
 * Takes undo snapshots of the meshes held by a host popup mesh action pack, working only through
 * reflection. A per-class cache builds accessors just for listed pack class names whose
 * code-source digest maps to a reviewed Cubism version; any other class caches null, which each
 * entry point treats as rejection. refresh rebuilds a pack through its view context, owns tests
 * its binding to an edit mode, and snapshot collects each entry's mesh for snapshotMeshes, which
 * builds one undo per mesh and registers them all with the given undo collector.
 */
package dev.calnolix.adapter.cubism.mesh;

import dev.calnolix.core.reflect.ReflectAccess;
import dev.calnolix.mapping.verification.HostArtifactDigest;
import dev.calnolix.mapping.verification.ReviewedHostArtifacts;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.List;

/**
 * Accessor set for the popup mesh action pack. It captures an undo snapshot of every live mesh
 * held by that pack, while still rejecting unreviewed or misbound host shapes.
 */
final class PopupMeshUndoContract {
    /**
     * Only this name passes admitted(); the other PACKS names still get cached accessors, so
     * refresh works on them too.
     */
    private static final String PACK = "com.live2d.cubism.view.context.actionManager.X";

    private static final String[] PACKS = {
            PACK,
            "com.live2d.cubism.view.context.actionManager.Z",
            "com.live2d.cubism.view.context.actionManager.aG",
    };

    private static final class Access {
        final Method viewContext;
        final Method event;
        final Method position;
        final Method mode;
        final Method entries;
        final Method entryMesh;

        /**
         * The three no-argument getters are found by return type name, not method name, keeping
         * the last match of each. A missing one, or any fixed-name lookup that fails, throws, and
         * the cache then stores null for this class.
         */
        Access(Class<?> pack) throws ReflectiveOperationException {
            Method viewContext = null;
            Method event = null;
            Method position = null;
            for (Method method : pack.getMethods()) {
                if (method.getParameterCount() != 0) continue;
                String returned = method.getReturnType().getName();
                if ("com.live2d.cubism.view.context.CEViewContext".equals(returned)) {
                    viewContext = method;
                } else if ("com.live2d.ui.event.h".equals(returned)) {
                    event = method;
                } else if ("com.live2d.type.CPoint".equals(returned)) {
                    position = method;
                }
            }
            if (viewContext == null || event == null || position == null) {
                throw new NoSuchMethodException("action pack accessors");
            }
            this.viewContext = viewContext;
            this.event = event;
            this.position = position;
            mode = pack.getMethod("c");
            entries = pack.getMethod("a");
            // Loaded through the pack's own class loader so the entry type resolves in the same
            // class space as the pack.
            Class<?> entry = pack.getClassLoader()
                    .loadClass("com.live2d.cubism.doc.modeling.CModelingEditMode_MeshEditor$b");
            entryMesh = entry.getMethod("b");
        }
    }

    /**
     * The result, null included, is kept for that class, so a class rejected once stays rejected.
     */
    private static final ClassValue<Access> ACCESS = new ClassValue<>() {
        @Override
        protected Access computeValue(Class<?> type) {
            if (!List.of(PACKS).contains(type.getName())) return null;
            try {
                CodeSource code = type.getProtectionDomain().getCodeSource();
                // A class with no code source has no file to digest, so it is rejected.
                if (code == null) return null;
                HostArtifactDigest digest = HostArtifactDigest.cached(
                        java.nio.file.Path.of(code.getLocation().toURI()));
                // An unknown digest yields an empty version lookup and rejection before any
                // accessor lookup runs.
                if (ReviewedHostArtifacts.cubismVersionOf(digest).isEmpty()) return null;
                return new Access(type);
            } catch (Exception e) {
                return null;
            }
        }
    };

    private PopupMeshUndoContract() {}

    /**
     * Needs both the exact PACK name and a non-null cached Access; a null pack is not admitted.
     */
    static boolean admitted(Object pack) {
        return pack != null && PACK.equals(pack.getClass().getName())
                && ACCESS.get(pack.getClass()) != null;
    }

    /**
     * Returns the pack unchanged when it has no accessors, belongs to a different view context by
     * identity, or has a null event; otherwise asks viewContext.createActionPack for a fresh pack
     * built from the same event and position. A null pack gives null.
     */
    static Object refresh(Object viewContext, Object pack) throws ReflectiveOperationException {
        if (pack == null) return null;
        Access access = ACCESS.get(pack.getClass());
        if (access == null) return pack;
        if (access.viewContext.invoke(pack) != viewContext) return pack;
        ClassLoader loader = pack.getClass().getClassLoader();
        Object source = access.event.invoke(pack);
        Object point = access.position.invoke(pack);
        if (source == null) return pack;
        // Parameter types come from the pack's loader so getMethod matches the host's own classes.
        return viewContext.getClass().getMethod("createActionPack",
                loader.loadClass("com.live2d.ui.event.h"),
                loader.loadClass("com.live2d.type.CPoint"))
                .invoke(viewContext, source, point);
    }

    /** Whether the pack is admitted and currently bound to the given edit mode. */
    static boolean owns(Object pack, Object mode) throws ReflectiveOperationException {
        if (!admitted(pack)) return false;
        Access access = ACCESS.get(pack.getClass());
        // Mode binding is compared by identity, not equals.
        return access != null && access.mode.invoke(pack) == mode;
    }

    /**
     * Requires an admitted pack whose entries accessor returns a non-empty List; meshes are taken
     * in list order, and null meshes are passed on as they are.
     */
    static void snapshot(Object pack, String label, Object undos) throws ReflectiveOperationException {
        if (!admitted(pack)) throw new IllegalStateException("popup mesh undo host is not admitted");
        Access access = ACCESS.get(pack.getClass());
        if (access == null) throw new IllegalStateException("popup mesh undo access is unavailable");
        ClassLoader loader = pack.getClass().getClassLoader();
        Object entries = access.entries.invoke(pack);
        if (!(entries instanceof List<?> live) || live.isEmpty()) {
            throw new IllegalStateException("popup mesh undo has no live meshes");
        }
        List<Object> meshes = new ArrayList<>();
        for (Object entry : live) {
            meshes.add(access.entryMesh.invoke(entry));
        }
        snapshotMeshes(loader, label, undos, meshes);
    }

    static void snapshotMeshes(ClassLoader loader, String label, Object undos, List<Object> live)
            throws ReflectiveOperationException {
        // Checked again because callers may pass their own mesh list directly.
        if (live.isEmpty()) throw new IllegalStateException("popup mesh undo has no live meshes");
        Class<?> copyable = loader.loadClass("com.live2d.core.ICopyable");
        Class<?> task = loader.loadClass("com.live2d.core.a");
        Class<?> marker = loader.loadClass("kotlin.jvm.internal.DefaultConstructorMarker");
        Class<?> meshType = loader.loadClass("com.live2d.graphics3d.editableMesh.GEditableMesh2");
        Class<?> function = loader.loadClass("kotlin.jvm.functions.Function1");
        Class<?> simple = loader.loadClass("com.live2d.undo.SimpleUndo");
        Class<?> undoable = loader.loadClass("com.live2d.undo.ACUndoable");
        Class<?> listenerType = loader.loadClass(
                "com.live2d.cubism.view.context.action.action_meshEditor.b");
        Constructor<?> constructor = simple.getConstructor(String.class, copyable, task,
                int.class, marker);
        // getDeclaredConstructor finds it whatever its visibility; ReflectAccess.open runs before
        // any newInstance call.
        Constructor<?> listener = listenerType.getDeclaredConstructor(meshType);
        ReflectAccess.open(listener);
        Method addListener = simple.getMethod("addUndoRedoListener", function);
        Method addEdit = undos.getClass().getMethod("addEdit", undoable, boolean.class);
        // Every snapshot and listener is built before any addEdit, so a failure while building
        // leaves undos untouched.
        List<Object> shots = new ArrayList<>();
        for (Object mesh : live) {
            Object shot = constructor.newInstance(label, mesh, null, 4, null);
            addListener.invoke(shot, listener.newInstance(mesh));
            shots.add(shot);
        }
        for (Object shot : shots) {
            // Each edit is added with false; any reply other than Boolean.TRUE, null included,
            // aborts, while edits already accepted stay registered.
            if (!Boolean.TRUE.equals(addEdit.invoke(undos, shot, false))) {
                throw new IllegalStateException("popup mesh undo snapshot was refused");
            }
        }
    }
}
