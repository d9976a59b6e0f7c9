/*
 * Reports how a transaction ended, together with the optional work value, diagnostic id and
 * receipt. All four parts are non-null, and each optional part shows absence as Optional.empty().
 * successful() defers to the outcome, so the two never disagree.
 */
package dev.calnolix.sdk.cubism.transaction;

import dev.calnolix.sdk.CubismEditor;

import java.util.Objects;
import java.util.Optional;

/**
 * Result of one authoring transaction.
 *
 * @param outcome how the transaction ended
 * @param value what the work returned
 * @param diagnosticId id of the runtime diagnostic that explains a failure
 * @param receipt evidence of the finished transaction, when one was recorded
 * @param <T> type of the work's result
 */
@CubismEditor(from = "5.0.00")
public record AuthoringTransactionResult<T>(
        AuthoringTransactionOutcome outcome,
        Optional<T> value,
        Optional<String> diagnosticId,
        Optional<AuthoringTransactionReceipt> receipt) {
    public AuthoringTransactionResult {
        Objects.requireNonNull(outcome, "outcome");
        // value is empty whenever the work did not run, as in the UNAVAILABLE result built by the
        // unavailable service.
        Objects.requireNonNull(value, "value");
        Objects.requireNonNull(diagnosticId, "diagnosticId");
        Objects.requireNonNull(receipt, "receipt");
    }

    /** Returns whether the work ran to the end, with or without changes. */
    public boolean successful() {
        return outcome.successful();
    }
}
