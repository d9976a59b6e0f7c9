/*
 * Wraps the undo label of an authoring transaction and checks it once at construction, so a
 * service never receives a null or blank label.
 */
package dev.calnolix.sdk.cubism.transaction;

import dev.calnolix.sdk.CubismEditor;

import java.util.Objects;

/**
 * Options of one authoring transaction.
 *
 * @param label undo label the transaction is recorded under
 */
@CubismEditor(from = "5.0.00")
public record AuthoringTransactionOptions(String label) {
    /** Rejects a null or blank label: the editor shows it in the undo history. */
    public AuthoringTransactionOptions {
        if (Objects.requireNonNull(label, "label").isBlank()) {
            throw new IllegalArgumentException("transaction label must not be blank");
        }
    }

    /**
     * Shorthand for the constructor, with the same checks. For example, of(" ") throws
     * IllegalArgumentException.
     */
    public static AuthoringTransactionOptions of(String label) {
        return new AuthoringTransactionOptions(label);
    }
}
