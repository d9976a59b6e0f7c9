/*
 * Describes one write as a bundle of callbacks the transaction coordinator drives. undoAdmission,
 * mutation and applied run at write time, compensation and restored on rollback, and
 * refreshRequirements after commit or rollback. semanticDetail describes the history entry. The
 * compact constructor demands non-null parts and freezes the refresh set; the two extra
 * constructors only choose whether a detail is present.
 */
package dev.calnolix.adapter.cubism.editor.transaction;

import dev.calnolix.sdk.cubism.history.HistoryEntryDetail;

import java.util.EnumSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * One write's part in a host edit: how its Undo entries join the edit, the mutation, how to check
 * it took effect, how to compensate it and check that the compensation restored the model, and
 * what must be refreshed afterwards.
 *
 * @param operationId          stable id of the operation, for example {@code cubism.deformer.set-target-deformer}
 * @param targetIdentity       the object written, unique within the model generation
 * @param label                the Undo label
 * @param undoAdmission        adds the write's Undo entries to the host edit
 * @param mutation             the write itself
 * @param applied              true once the write took effect
 * @param compensation         reverts the write where the edit's Undo does not
 * @param restored             true once the model is back to its state before the write
 * @param refreshRequirements  what the editor must refresh after the write
 * @param semanticDetail       the semantic description recorded with the Undo entry, when there is one
 */
public record EditorUndoContribution(
        String operationId,
        String targetIdentity,
        String label,
        UndoAdmission undoAdmission,
        Runnable mutation,
        BooleanSupplier applied,
        Runnable compensation,
        BooleanSupplier restored,
        Set<EditorRefreshRequirement> refreshRequirements,
        Optional<HistoryEntryDetail> semanticDetail) {

    /** Adds a write's Undo entries to the host edit under the given label. */
    @FunctionalInterface
    public interface UndoAdmission {
        /**
         * edit is the opaque object from the host's openEdit; label is the contribution's own
         * label.
         */
        void admit(Object edit, String label);
    }

    public EditorUndoContribution {
        Objects.requireNonNull(operationId, "operationId");
        Objects.requireNonNull(targetIdentity, "targetIdentity");
        Objects.requireNonNull(label, "label");
        Objects.requireNonNull(undoAdmission, "undoAdmission");
        Objects.requireNonNull(mutation, "mutation");
        Objects.requireNonNull(applied, "applied");
        Objects.requireNonNull(compensation, "compensation");
        Objects.requireNonNull(restored, "restored");
        // The empty check is needed because EnumSet.copyOf throws IllegalArgumentException for an
        // empty collection that is not an EnumSet. A null set fails on isEmpty and a null element
        // fails in EnumSet.copyOf. The result is an unmodifiable copy, so later changes to the
        // caller's set do not reach the record.
        refreshRequirements = refreshRequirements.isEmpty()
                ? Set.of() : Set.copyOf(EnumSet.copyOf(refreshRequirements));
        // Checked after the refresh set is normalized; a null here still fails construction.
        Objects.requireNonNull(semanticDetail, "semanticDetail");
    }

    /** A contribution without a semantic detail; its Undo entry carries the label only. */
    public EditorUndoContribution(String operationId, String targetIdentity, String label,
            UndoAdmission undoAdmission, Runnable mutation, BooleanSupplier applied, Runnable compensation,
            BooleanSupplier restored, Set<EditorRefreshRequirement> refreshRequirements) {
        // Stores Optional.empty(), so detail(scope) skips this write when choosing the history
        // entry description.
        this(operationId, targetIdentity, label, undoAdmission, mutation, applied, compensation, restored,
                refreshRequirements, Optional.empty());
    }

    public EditorUndoContribution(String operationId, String targetIdentity, String label,
            UndoAdmission undoAdmission, Runnable mutation, BooleanSupplier applied, Runnable compensation,
            BooleanSupplier restored, Set<EditorRefreshRequirement> refreshRequirements,
            HistoryEntryDetail semanticDetail) {
        // Optional.of rejects a null detail; the nine-argument constructor covers a write without
        // one.
        this(operationId, targetIdentity, label, undoAdmission, mutation, applied, compensation, restored,
                refreshRequirements, Optional.of(semanticDetail));
    }
}
