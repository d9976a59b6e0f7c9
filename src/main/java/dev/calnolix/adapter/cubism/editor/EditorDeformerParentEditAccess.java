/*
 * Changes a deformer's target parent through the transaction coordinator and registers a host undo
 * entry for it. change rejects hosts that fail the reviewed-generation check, then captures the
 * stored authoring and the current parent before mutating. The contribution passed to mutate
 * carries a lambda that performs the change, the update callback, a check that the parent is now
 * expectedParent, a lambda that runs the host undo, and a check that the old state is back. The
 * host undo object is shared between these lambdas through a one-element array.
 */
package dev.calnolix.adapter.cubism.editor;

import dev.calnolix.adapter.cubism.editor.transaction.EditorAuthoringTransactionCoordinator;
import dev.calnolix.adapter.cubism.editor.transaction.EditorRefreshRequirement;
import dev.calnolix.adapter.cubism.editor.transaction.EditorUndoContribution;
import dev.calnolix.mapping.verification.VerifiedMemberResolver;

import java.util.EnumSet;
import java.util.Objects;
import java.util.function.Supplier;

final class EditorDeformerParentEditAccess {
    static void change(VerifiedMemberResolver resolver, EditorAuthoringTransactionCoordinator coordinator,
            EditorAuthoringTransactionCoordinator.Binding binding, Object model, Object source, String id,
            Object targetGuid, Object expectedParent, Supplier<?> storedAuthoring, Runnable update) {
        if (!EditorReviewedGeneration.admits(resolver)) {
            throw new UnsupportedOperationException("Deformer parent root conversion requires a verified reviewed host");
        }
        Object before = storedAuthoring.get();
        Supplier<Object> parent = () -> resolver.invoke(
                "cubism.editor-model.parameter-controllable-source.target-deformer-source", source);
        Object oldParent = parent.get();
        // This holds the host undo object made inside the change lambda so the undo lambda can run
        // it; it stays null if the change never ran, and then nothing is undone.
        Object[] undo = new Object[1];
        coordinator.mutate(binding, new EditorUndoContribution("cubism.deformer.set-target-deformer",
                binding.modelIdentity() + ":deformer:" + id, "Change Deformer Target", (edit, label) -> {
            Object handler = resolver.invoke("cubism.editor-model.parameter-controllable-source.handler", source);
            undo[0] = resolver.invoke("cubism.editor-model.parameter-controllable-handler.change-target-deformer-guid",
                    handler, model, targetGuid, Boolean.FALSE);
            // The host must return exactly Boolean.TRUE; any other result, null included, aborts
            // the change.
            if (!Boolean.TRUE.equals(resolver.invoke("cubism.editor-model.undo.add", edit, undo[0], Boolean.TRUE))) {
                throw new IllegalStateException("Deformer parent Undo admission failed");
            }
            // The listener proxy runs update each time the host calls it, so the adapter refreshes
            // whenever the host fires this undo entry's listener.
            Object listener = resolver.createFunctionalProxy("cubism.editor-model.undo-listener.class", ignored -> {
                update.run();
                return null;
            });
            resolver.invoke("cubism.editor-model.undo.add-listener", undo[0], listener);
        }, update, () -> {
            storedAuthoring.get();
            return parent.get() == expectedParent;
        }, () -> {
            // The undo is skipped when the coordinator reports the created target as already
            // restored, or when no undo object was made.
            if (!coordinator.isCreatedTargetRestored(binding, source) && undo[0] != null) {
                resolver.invoke("cubism.editor-model.undo.execute-undo", undo[0]);
                update.run();
            }
        }, () -> coordinator.isCreatedTargetRestored(binding, source) || parent.get() == oldParent
                && Objects.equals(before, storedAuthoring.get()),
                EnumSet.of(EditorRefreshRequirement.MARK_DIRTY)));
    }
}
