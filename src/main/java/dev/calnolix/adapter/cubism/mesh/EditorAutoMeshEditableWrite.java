/*
 * Applies a prepared Auto Mesh write to the host's editable meshes inside one host undo group. It
 * first checks that every target came through the same funnel and converts each layout to canvas
 * points. Both steps happen before any host state is touched, so those refusals leave nothing to
 * undo. It then picks the edit mode, opens the group on it, and clears the sub-selection on the
 * mesh-editor path. Next it snapshots every target and signals the topology change, then replaces
 * and verifies each mesh. The group is committed only when every step succeeds; on any other exit
 * the finally block cancels it. Failures surface as AutoMeshWriteRefusal with one of the public
 * reason codes.
 */
package dev.calnolix.adapter.cubism.mesh;

import dev.calnolix.automesh.AutoMeshEditableWrite;
import dev.calnolix.automesh.AutoMeshWrite;
import dev.calnolix.automesh.AutoMeshWriteLayout;
import dev.calnolix.automesh.AutoMeshWriteRefusal;
import dev.calnolix.automesh.host.AutoMeshFunnel;
import dev.calnolix.automesh.host.AutoMeshResolvedTarget;
import dev.calnolix.core.runtime.work.FatalErrors;
import dev.calnolix.mapping.verification.VerifiedMemberResolver;
import dev.calnolix.sdk.cubism.id.ArtMeshId;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * Projects a validated Auto Mesh result onto the editable mesh owned by the
 * Editor under a single host undo group.
 */
public final class EditorAutoMeshEditableWrite implements AutoMeshEditableWrite<AutoMeshResolvedTarget> {
    /**
     * Reason codes carried by the refusals thrown here; they are public so callers can branch on
     * them instead of parsing messages.
     */
    public static final String REASON_NO_EDIT_MODE = "no-edit-mode";
    public static final String REASON_NO_EDITABLE_MESH = "no-editable-mesh";
    public static final String REASON_MIXED_FUNNELS = "mixed-funnels";
    public static final String REASON_INVALID_LAYOUT = "invalid-layout";
    public static final String REASON_WRITE_FAILED = "write-failed";

    private static final String MESSAGE_NO_EDIT_MODE =
            "The Editor is not in an edit mode that can receive an auto-mesh result.";
    /**
     * This prefix and the invalid-layout prefix are completed with an ArtMesh id and
     * MESSAGE_SUFFIX. The write-failed prefix is completed with describe(failure) and no suffix.
     */
    private static final String MESSAGE_NO_EDITABLE_MESH =
            "The Editor exposes no editable mesh for ";
    private static final String MESSAGE_MIXED_FUNNELS =
            "The selected ArtMeshes did not come from the same Auto Mesh entry.";
    private static final String MESSAGE_INVALID_LAYOUT =
            "The generated layout cannot be drawn on the canvas: ";
    private static final String MESSAGE_WRITE_FAILED =
            "The Editor refused the auto-mesh result: ";
    private static final String MESSAGE_SUFFIX = ".";

    /**
     * EDIT_MODE_CLASS and CURRENT_EDIT_MODE are resolver keys, while MODE_FOR_MESH_EDITOR is a
     * method name called reflectively on the document.
     */
    private static final String EDIT_MODE_CLASS = "cubism.editor-model.mesh-editor.class";
    private static final String MODE_FOR_MESH_EDITOR = "getEditMode_meshEdit";
    private static final String CURRENT_EDIT_MODE =
            "cubism.editor-model.modeling-document.current-edit-mode";
    private static final int PACK_ARGUMENT = 2;

    private final VerifiedMemberResolver resolver;
    private final Consumer<String> diagnostics;

    public EditorAutoMeshEditableWrite(
            final VerifiedMemberResolver resolver,
            final Consumer<String> diagnostics) {
        this.resolver = Objects.requireNonNull(resolver, "resolver");
        this.diagnostics = Objects.requireNonNull(diagnostics, "diagnostics");
    }

    @Override
    public List<ArtMeshId> write(
            final AutoMeshWrite<AutoMeshResolvedTarget> write) throws AutoMeshWriteRefusal {
        // Targets must be non-empty, because funnelOf and editModeOf read element 0. Layouts are
        // read by the same index as targets.
        Objects.requireNonNull(write, "write");
        final AutoMeshFunnel funnel = funnelOf(write);
        final List<AutoMeshCanvasPoints> geometries = convert(write);
        final Object mode = editModeOf(write.targets().get(0), funnel);

        // A null group means the mode would not open one. The refusal is thrown before the try, so
        // the finally block does not try to cancel a group that never opened.
        final Object group = NativeMeshMirrorBridge.beginUndoGroup(mode, write.undoLabel());
        if (group == null) {
            throw new AutoMeshWriteRefusal(
                    REASON_NO_EDIT_MODE, MESSAGE_NO_EDIT_MODE);
        }
        // Any exit from the try before the commit, including a refusal from snapshot or replace,
        // leaves this false, so the finally block cancels the group.
        boolean committed = false;
        try {
            // The sub-selection is cleared through the first target's complete pack only; all
            // targets share the funnel checked above.
            clearSubSelection(funnel, write.targets().get(0));
            // All snapshots are taken before any replacement begins, so every target is recorded
            // in its pre-write state.
            for (int index = 0; index < write.targets().size(); index++) {
                snapshot(funnel, write, index, group);
                NativeAutoMeshWrite.fireTopologyWillChange(write.targets().get(index).source());
            }
            // geometries.get(index) pairs with targets.get(index) because convert built the list
            // in target order.
            for (int index = 0; index < write.targets().size(); index++) {
                replace(write.targets().get(index), geometries.get(index));
            }
            NativeMeshMirrorBridge.commitUndoGroup(mode);
            committed = true;
            return ids(write);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            // Fatal errors, as judged by FatalErrors, escape unchanged; other failures become
            // write-failed refusals, and the group is then cancelled in the finally block.
            FatalErrors.rethrowIfFatal(failure);
            throw new AutoMeshWriteRefusal(
                    REASON_WRITE_FAILED, MESSAGE_WRITE_FAILED + describe(failure));
        } finally {
            if (!committed) {
                cancel(mode);
            }
        }
    }

    /**
     * Enum identity comparison against the first target's funnel. For example, funnels
     * [MESH_EDITOR_MODE, MODELING_MODE] give a mixed-funnels refusal.
     */
    private static AutoMeshFunnel funnelOf(
            final AutoMeshWrite<AutoMeshResolvedTarget> write) throws AutoMeshWriteRefusal {
        final AutoMeshFunnel first = write.targets().get(0).funnel();
        for (final AutoMeshResolvedTarget target : write.targets()) {
            if (target.funnel() != first) {
                throw new AutoMeshWriteRefusal(
                        REASON_MIXED_FUNNELS, MESSAGE_MIXED_FUNNELS);
            }
        }
        return first;
    }

    /**
     * Pairs target i with layout i and combines the layout with the source's current UVs,
     * positions and indices. Any reflective or runtime failure becomes an invalid-layout refusal
     * naming that target's ArtMesh id.
     */
    private List<AutoMeshCanvasPoints> convert(
            final AutoMeshWrite<AutoMeshResolvedTarget> write) throws AutoMeshWriteRefusal {
        final List<AutoMeshCanvasPoints> geometries = new ArrayList<>(write.targets().size());
        for (int index = 0; index < write.targets().size(); index++) {
            final AutoMeshResolvedTarget target = write.targets().get(index);
            final AutoMeshWriteLayout layout = write.layouts().get(index);
            try {
                geometries.add(AutoMeshCanvasPoints.of(
                        layout,
                        NativeAutoMeshWrite.sourceUvs(target.source()),
                        NativeAutoMeshWrite.sourcePositions(target.source()),
                        NativeAutoMeshWrite.sourceIndices(target.source())));
            } catch (ReflectiveOperationException | RuntimeException invalid) {
                FatalErrors.rethrowIfFatal(invalid);
                throw new AutoMeshWriteRefusal(REASON_INVALID_LAYOUT,
                        MESSAGE_INVALID_LAYOUT + target.drawable().id().value() + MESSAGE_SUFFIX);
            }
        }
        return geometries;
    }

    /**
     * Called inside the open group. The source is verified with flag false before the change and
     * with flag true after it, and only then is the change published with the target's complete
     * pack.
     */
    private void replace(
            final AutoMeshResolvedTarget target,
            final AutoMeshCanvasPoints geometry)
            throws ReflectiveOperationException, AutoMeshWriteRefusal {
        final Object editableMesh = target.editableMesh();
        if (editableMesh == null) {
            throw new AutoMeshWriteRefusal(REASON_NO_EDITABLE_MESH,
                    MESSAGE_NO_EDITABLE_MESH + target.drawable().id().value() + MESSAGE_SUFFIX);
        }
        NativeAutoMeshWrite.verifySource(target.source(), false);
        // The mesh-editor funnel writes into the editable mesh alone, while the modeling funnel
        // applies the points and edges through the source together with that mesh.
        switch (target.funnel()) {
            case MESH_EDITOR_MODE -> NativeAutoMeshWrite.replaceGeometry(
                    editableMesh, geometry.pointsXY(), geometry.edgePairs());
            case MODELING_MODE -> NativeAutoMeshWrite.applyToSource(
                    target.source(), editableMesh, geometry.pointsXY(), geometry.edgePairs());
        }
        verifyAfterReplace(target.source());
        NativeAutoMeshWrite.publishSourceChange(target.source(), target.completePack());
    }

    /**
     * One recovery attempt only: if the second verification also fails, its exception reaches
     * write's catch, becomes write-failed, and the group is cancelled.
     */
    private static void verifyAfterReplace(final Object source) throws ReflectiveOperationException {
        try {
            NativeAutoMeshWrite.verifySource(source, true);
        } catch (ReflectiveOperationException | RuntimeException failed) {
            FatalErrors.rethrowIfFatal(failed);
            NativeAutoMeshWrite.recoverSource(source);
            NativeAutoMeshWrite.verifySource(source, true);
        }
    }

    /**
     * The mesh-editor funnel records the editable mesh and refuses when there is none. The
     * modeling funnel records the source itself, so a missing mesh there is only refused later, in
     * replace.
     */
    private void snapshot(
            final AutoMeshFunnel funnel,
            final AutoMeshWrite<AutoMeshResolvedTarget> write,
            final int index,
            final Object group) throws ReflectiveOperationException, AutoMeshWriteRefusal {
        final AutoMeshResolvedTarget target = write.targets().get(index);
        switch (funnel) {
            case MESH_EDITOR_MODE -> {
                if (target.editableMesh() == null) {
                    throw new AutoMeshWriteRefusal(REASON_NO_EDITABLE_MESH,
                            MESSAGE_NO_EDITABLE_MESH + target.drawable().id().value()
                                    + MESSAGE_SUFFIX);
                }
                NativeAutoMeshWrite.snapshotMesh(
                        write.undoLabel(), group, target.editableMesh());
            }
            case MODELING_MODE -> NativeAutoMeshWrite.snapshotSource(
                    write.undoLabel(), group, target.source());
        }
    }

    /**
     * Best effort, mesh-editor funnel only. The local variable first holds the document and then
     * its selector; a null selector or any non-fatal failure is ignored and the write continues.
     */
    private static void clearSubSelection(final AutoMeshFunnel funnel, final AutoMeshResolvedTarget target) {
        if (funnel != AutoMeshFunnel.MESH_EDITOR_MODE) {
            return;
        }
        try {
            Object document = NativeMeshMirrorReflectionOps.call(target.completePack(), "getCurrentDoc",
                    NativeMeshMirrorReflectionOps.NO_PARAMS);
            document = NativeMeshMirrorReflectionOps.call(document, "getSelector",
                    NativeMeshMirrorReflectionOps.NO_PARAMS);
            if (document != null) {
                NativeMeshMirrorReflectionOps.call(document, "clearSubSelection",
                        NativeMeshMirrorReflectionOps.NO_PARAMS);
            }
        } catch (final ReflectiveOperationException | RuntimeException ignored) {
            FatalErrors.rethrowIfFatal(ignored);
        }
    }

    /**
     * The modeling funnel uses the document's current edit mode as is. The mesh-editor funnel
     * keeps the current mode only if it is a mesh-editor mode, and otherwise asks the document for
     * its mesh-edit mode. Any null or non-fatal failure becomes a no-edit-mode refusal.
     */
    private Object editModeOf(
            final AutoMeshResolvedTarget target,
            final AutoMeshFunnel funnel) throws AutoMeshWriteRefusal {
        try {
            final Object document = documentOf(target);
            if (document == null) {
                throw new AutoMeshWriteRefusal(REASON_NO_EDIT_MODE, MESSAGE_NO_EDIT_MODE);
            }
            final Object current = resolver.invoke(CURRENT_EDIT_MODE, document);
            if (funnel != AutoMeshFunnel.MESH_EDITOR_MODE) {
                return requireEditMode(current);
            }
            if (!resolver.isInstance(EDIT_MODE_CLASS, current)) {
                return requireEditMode(NativeMeshMirrorReflectionOps.call(document, MODE_FOR_MESH_EDITOR,
                        NativeMeshMirrorReflectionOps.NO_PARAMS));
            }
            return requireEditMode(current);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            FatalErrors.rethrowIfFatal(failure);
            throw new AutoMeshWriteRefusal(REASON_NO_EDIT_MODE, MESSAGE_NO_EDIT_MODE);
        }
    }

    private static Object requireEditMode(final Object mode) throws AutoMeshWriteRefusal {
        if (mode == null) {
            throw new AutoMeshWriteRefusal(REASON_NO_EDIT_MODE, MESSAGE_NO_EDIT_MODE);
        }
        return mode;
    }

    /**
     * A missing complete pack yields a null document, which editModeOf turns into a no-edit-mode
     * refusal.
     */
    private static Object documentOf(
            final AutoMeshResolvedTarget target) throws ReflectiveOperationException {
        final Object pack = target.completePack();
        return pack == null ? null
                : NativeMeshMirrorReflectionOps.call(pack, "getCurrentDoc", NativeMeshMirrorReflectionOps.NO_PARAMS);
    }

    /**
     * Runs from the finally block while a refusal or failure is already leaving write. A failed
     * cancel is only reported, so that original exception is not replaced.
     */
    private void cancel(final Object mode) {
        try {
            NativeMeshMirrorBridge.cancelUndoGroup(mode);
        } catch (ReflectiveOperationException | RuntimeException failure) {
            FatalErrors.rethrowIfFatal(failure);
            diagnose("auto mesh write: the Editor did not cancel the refused edit: "
                    + describe(failure));
        }
    }

    /**
     * Returns the drawable ids in target order as an unmodifiable list.
     */
    private static List<ArtMeshId> ids(
            final AutoMeshWrite<AutoMeshResolvedTarget> write) {
        final List<ArtMeshId> ids = new ArrayList<>(write.targets().size());
        for (final AutoMeshResolvedTarget target : write.targets()) {
            ids.add(target.drawable().id());
        }
        return List.copyOf(ids);
    }

    /**
     * Failures from the diagnostics sink are swallowed, except fatal ones, so reporting cannot
     * disturb the cancel path.
     */
    private void diagnose(final String message) {
        try {
            this.diagnostics.accept(message);
        } catch (RuntimeException | LinkageError failure) {
            FatalErrors.rethrowIfFatal(failure);
        }
    }

    /**
     * Newlines in the message become spaces so the text fits on one line. For example, an
     * IllegalStateException with message "bad\nmesh" gives "IllegalStateException: bad mesh", and
     * a null message gives only the simple class name.
     */
    private static String describe(final Throwable failure) {
        final String message = failure.getMessage();
        return failure.getClass().getSimpleName()
                + (message == null ? "" : ": " + message.replace('\n', ' '));
    }
}
