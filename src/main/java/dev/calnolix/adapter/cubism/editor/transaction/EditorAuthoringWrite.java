/*
 * Immutable description of one authoring write: its ids and labels, the undo admission, the
 * mutation to run, how success is checked, how to compensate and confirm restoration, and which
 * editor views need refreshing. Callers start with of(operationId, label), chain Builder setters,
 * then call build(), which rejects blank text fields and a missing admission, mutation or
 * postcondition. contribution(...) packs the stored parts into an EditorUndoContribution and falls
 * back to the caller's group-undo check when no restoration readback was set. requireUndoAccepted
 * is a standalone guard for the value returned when an Undo entry is submitted.
 */
package dev.calnolix.adapter.cubism.editor.transaction;

import dev.calnolix.sdk.cubism.history.HistoryEntryDetail;

import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.BooleanSupplier;

public final class EditorAuthoringWrite {
    /**
     * READBACK means success is judged by the supplied readback; ADMISSION_ONLY means undo
     * admission alone counts, and applied then always returns true.
     */
    public enum Postcondition {
        READBACK,
        ADMISSION_ONLY
    }

    private final String operationId;
    private final String label;
    private final String targetIdentity;
    private final String refusalLabel;
    private final EditorUndoContribution.UndoAdmission undoAdmission;
    private final Runnable mutation;
    private final Postcondition postcondition;
    /**
     * Set together with postcondition by verifyApplied or admissionVerified, which lets build()
     * require both.
     */
    private final BooleanSupplier applied;
    private final Runnable compensation;
    private final BooleanSupplier restored;
    private final Set<EditorRefreshRequirement> refreshRequirements;
    private final HistoryEntryDetail semanticDetail;

    private EditorAuthoringWrite(Builder builder) {
        this.operationId = builder.operationId;
        this.label = builder.label;
        this.targetIdentity = builder.targetIdentity;
        this.refusalLabel = builder.refusalLabel;
        this.undoAdmission = builder.undoAdmission;
        this.mutation = builder.mutation;
        this.postcondition = builder.postcondition;
        this.applied = builder.applied;
        this.compensation = builder.compensation;
        this.restored = builder.restored;
        this.refreshRequirements = builder.refreshRequirements;
        this.semanticDetail = builder.semanticDetail;
    }

    public static Builder of(String operationId, String label) {
        return new Builder(operationId, label);
    }

    /**
     * Throws unless the value is exactly Boolean true, so null, false or a non-Boolean such as the
     * string "true" all fail.
     */
    public static void requireUndoAccepted(Object accepted, String label) {
        if (!(accepted instanceof Boolean value) || !value) {
            throw new IllegalStateException("Cubism rejected the " + label + " Undo entry.");
        }
    }

    /**
     * Chooses the constructor by whether a semantic detail was set; in both branches an explicit
     * restored readback takes precedence over groupUndoApplied.
     */
    public EditorUndoContribution contribution(BooleanSupplier groupUndoApplied) {
        // Checked even when restored is set, so a null argument always fails fast here.
        BooleanSupplier checkedGroupUndo = Objects.requireNonNull(groupUndoApplied, "groupUndoApplied");
        if (semanticDetail == null) {
            return new EditorUndoContribution(
                    operationId,
                    targetIdentity,
                    label,
                    undoAdmission,
                    mutation,
                    applied,
                    compensation,
                    restored != null ? restored : checkedGroupUndo,
                    refreshRequirements
            );
        }
        return new EditorUndoContribution(
                operationId,
                targetIdentity,
                label,
                undoAdmission,
                mutation,
                applied,
                compensation,
                restored != null ? restored : checkedGroupUndo,
                refreshRequirements,
                semanticDetail
        );
    }

    public String operationId() {
        return operationId;
    }

    public String label() {
        return label;
    }

    public String targetIdentity() {
        return targetIdentity;
    }

    public String refusalLabel() {
        return refusalLabel;
    }

    public Postcondition postcondition() {
        return postcondition;
    }

    public Set<EditorRefreshRequirement> refreshRequirements() {
        return refreshRequirements;
    }

    /**
     * Collects the write's parts; refusalLabel defaults to the label, compensation to a no-op and
     * refresh requirements to an empty set.
     */
    public static final class Builder {
        private final String operationId;
        private final String label;
        private String targetIdentity;
        private String refusalLabel;
        private EditorUndoContribution.UndoAdmission undoAdmission;
        private Runnable mutation;
        private Postcondition postcondition;
        private BooleanSupplier applied;
        private Runnable compensation = () -> {};
        private BooleanSupplier restored;
        private Set<EditorRefreshRequirement> refreshRequirements = Set.of();
        private HistoryEntryDetail semanticDetail;

        private Builder(String operationId, String label) {
            this.operationId = operationId;
            this.label = label;
            this.refusalLabel = label;
        }

        public Builder subject(String targetIdentity) {
            this.targetIdentity = targetIdentity;
            return this;
        }

        public Builder refusalLabel(String refusalLabel) {
            this.refusalLabel = refusalLabel;
            return this;
        }

        public Builder admit(EditorUndoContribution.UndoAdmission undoAdmission) {
            this.undoAdmission = undoAdmission;
            return this;
        }

        public Builder mutate(Runnable mutation) {
            this.mutation = mutation;
            return this;
        }

        /**
         * verifyApplied and admissionVerified both overwrite postcondition and applied, so
         * whichever is called last wins.
         */
        public Builder verifyApplied(BooleanSupplier readback) {
            this.postcondition = Postcondition.READBACK;
            this.applied = readback;
            return this;
        }

        public Builder admissionVerified() {
            this.postcondition = Postcondition.ADMISSION_ONLY;
            this.applied = () -> true;
            return this;
        }

        public Builder compensate(Runnable compensation) {
            this.compensation = Objects.requireNonNull(compensation, "compensation");
            return this;
        }

        /**
         * Replaces the group-undo check that contribution(...) would otherwise use to confirm
         * restoration.
         */
        public Builder restored(BooleanSupplier readback) {
            this.restored = Objects.requireNonNull(readback, "readback");
            return this;
        }

        public Builder refresh(Set<EditorRefreshRequirement> refreshRequirements) {
            Set<EditorRefreshRequirement> requested = Objects.requireNonNull(refreshRequirements, "refreshRequirements");
            // The empty case is handled separately because EnumSet.copyOf throws on an empty
            // collection that is not itself an EnumSet; the copy also rejects null elements, and
            // Set.copyOf makes the result unmodifiable.
            this.refreshRequirements = requested.isEmpty() ? Set.of() : Set.copyOf(EnumSet.copyOf(requested));
            return this;
        }

        /**
         * A non-null detail makes contribution(...) use the constructor that carries it.
         */
        public Builder detail(HistoryEntryDetail semanticDetail) {
            this.semanticDetail = Objects.requireNonNull(semanticDetail, "semanticDetail");
            return this;
        }

        /**
         * Checks run in order (text fields, admission, mutation, postcondition, applied) and the
         * first failure is thrown; targetIdentity has no default, so subject(...) must be called.
         */
        public EditorAuthoringWrite build() {
            requireText(operationId, "operationId");
            requireText(label, "label");
            requireText(targetIdentity, "targetIdentity");
            requireText(refusalLabel, "refusalLabel");
            // The message names the skipped builder call, for example "admit(...)".
            Objects.requireNonNull(undoAdmission, "admit(...)");
            Objects.requireNonNull(mutation, "mutate(...)");
            if (postcondition == null) {
                throw new IllegalStateException("An authoring write must declare verifyApplied(...) or admissionVerified().");
            }
            // Still needed because verifyApplied(null) sets a postcondition while leaving applied
            // null.
            Objects.requireNonNull(applied, "applied");
            return new EditorAuthoringWrite(this);
        }

        /**
         * A value that is empty after strip(), such as "  ", fails with IllegalStateException,
         * while null fails earlier with a NullPointerException carrying the field name.
         */
        private static void requireText(String value, String name) {
            String checked = Objects.requireNonNull(value, name).strip();
            if (checked.isEmpty()) {
                throw new IllegalStateException(name + " must not be blank");
            }
        }
    }
}
