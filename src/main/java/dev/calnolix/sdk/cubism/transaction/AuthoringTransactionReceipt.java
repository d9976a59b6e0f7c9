/*
 * Records the proof of a finished transaction: its id, its label, the history entry made for it if
 * any, and history snapshots from before and after the work. Every part is required, and an absent
 * history entry is an empty Optional rather than null.
 */
package dev.calnolix.sdk.cubism.transaction;

import dev.calnolix.sdk.CubismEditor;
import dev.calnolix.sdk.cubism.history.HistorySnapshot;

import java.util.Objects;
import java.util.Optional;

/**
 * Evidence of a finished transaction.
 *
 * @param transactionId runtime id of the transaction
 * @param label undo label
 * @param historyEntryId the undo entry recorded for it, when one was
 * @param historyBefore history state before the work
 * @param historyAfter history state after the work
 */
@CubismEditor(from = "5.0.00")
public record AuthoringTransactionReceipt(
        String transactionId,
        String label,
        Optional<String> historyEntryId,
        HistorySnapshot historyBefore,
        HistorySnapshot historyAfter) {
    public AuthoringTransactionReceipt {
        Objects.requireNonNull(transactionId, "transactionId");
        Objects.requireNonNull(label, "label");
        Objects.requireNonNull(historyEntryId, "historyEntryId");
        Objects.requireNonNull(historyBefore, "historyBefore");
        Objects.requireNonNull(historyAfter, "historyAfter");
    }
}
