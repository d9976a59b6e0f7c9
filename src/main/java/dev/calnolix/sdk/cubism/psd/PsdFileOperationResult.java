/*
 * Reports whether opening or stopping an external PSD session worked, with an optional message;
 * the Optional itself must be non-null and is empty when there is nothing to say.
 */
package dev.calnolix.sdk.cubism.psd;

import dev.calnolix.sdk.CubismEditor;

import java.util.Objects;
import java.util.Optional;

/**
 * Outcome of opening or stopping an external PSD editing session.
 *
 * @param succeeded whether the operation did what was asked
 * @param message why it did not
 */
@CubismEditor(from = "5.0.00")
public record PsdFileOperationResult(boolean succeeded, Optional<String> message) {
    public PsdFileOperationResult {
        Objects.requireNonNull(message, "message");
    }
}
