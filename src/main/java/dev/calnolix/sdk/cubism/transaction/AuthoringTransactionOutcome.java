/*
 * Lists the ways a transaction can end: runs that finished, failures during the work, and refusals
 * before it started. successful() groups the two finished cases, so callers can branch without
 * naming every failure.
 */
package dev.calnolix.sdk.cubism.transaction;

import dev.calnolix.sdk.CubismEditor;

/** How an authoring transaction ended. */
@CubismEditor(from = "5.0.00")
public enum AuthoringTransactionOutcome {
    /** The work ran and its changes were recorded as one undo entry. */
    COMMITTED,
    /** The work ran and changed nothing. */
    NO_CHANGE,
    /** The work failed and every change it made was undone. */
    ROLLED_BACK,
    /** The work failed and undoing its changes failed too; the model state is unknown. */
    RECOVERY_FAILED,
    /** No transaction could be opened on this host. */
    UNAVAILABLE,
    /** The model changed since the caller's snapshot; nothing ran. */
    REJECTED_STALE,
    /** The caller is outside the scope the transaction needs; nothing ran. */
    REJECTED_SCOPE;

    /** Returns whether the work ran to the end, with or without changes. */
    public boolean successful() {
        // ROLLED_BACK counts as unsuccessful even though the model is restored. Only the two
        // outcomes where the work completed pass.
        return this == COMMITTED || this == NO_CHANGE;
    }
}
