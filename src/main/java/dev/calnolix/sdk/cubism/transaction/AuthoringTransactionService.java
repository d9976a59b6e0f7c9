/*
 * Runs plugin model edits so they land as one undo entry or not at all. execute turns both success
 * and failure of the supplier into a result, and batchStoredSourceWrites groups writes made inside
 * that supplier. unavailable() returns a shared singleton whose execute never calls the supplier
 * and whose batch method throws.
 */
package dev.calnolix.sdk.cubism.transaction;

import dev.calnolix.sdk.CubismEditor;

import java.util.Optional;
import java.util.function.Supplier;

/** Runs model edits as one undoable, all-or-nothing authoring transaction. */
@CubismEditor(from = "5.0.00")
public interface AuthoringTransactionService {

    /**
     * Runs {@code work} inside one transaction. A failure of the work rolls back what it changed
     * and is reported through the outcome, not thrown.
     */
    <T> AuthoringTransactionResult<T> execute(AuthoringTransactionOptions options, Supplier<T> work);

    /**
     * Runs {@code writes} with stored-source writes batched, so they are flushed once at the end
     * instead of after each write. Used inside a transaction.
     */
    void batchStoredSourceWrites(Runnable writes);

    /** Missing or unauthorized services must return false. */
    default boolean isAvailable() {
        return true;
    }

    /** Returns the service of hosts without authoring transactions. */
    static AuthoringTransactionService unavailable() {
        return Unavailable.INSTANCE;
    }

    /** Shared unavailable service: nothing runs, every transaction ends UNAVAILABLE. */
    enum Unavailable implements AuthoringTransactionService {
        INSTANCE;

        @Override
        public <T> AuthoringTransactionResult<T> execute(AuthoringTransactionOptions options, Supplier<T> work) {
            // The supplier is never invoked, so it has no side effects. Value, diagnostic id and
            // receipt are all empty.
            return new AuthoringTransactionResult<>(
                    AuthoringTransactionOutcome.UNAVAILABLE, Optional.empty(), Optional.empty(), Optional.empty());
        }

        @Override
        public void batchStoredSourceWrites(Runnable writes) {
            // Unlike execute, this fails loudly. Calls made from inside a work supplier never
            // reach it, because this service never runs the supplier.
            throw new UnsupportedOperationException("authoring transactions are not available");
        }

        @Override
        public boolean isAvailable() {
            return false;
        }
    }
}
