/*
 * Reports the outcome of applying a layout plan: a status when it worked, or a failure code and
 * message when it did not, never both and never neither.
 */
package dev.calnolix.sdk.cubism.textureatlas;

import dev.calnolix.sdk.CubismEditor;

import java.util.Objects;
import java.util.Optional;

/**
 * Result of applying a layout: a status on success, a failure code otherwise.
 *
 * @param status how a successful apply ended
 * @param failureCode why the apply failed
 * @param message explanation of a failure
 */
@CubismEditor
public record TextureAtlasLayoutApplyResult(
        Optional<TextureAtlasLayoutApplyStatus> status,
        Optional<TextureAtlasLayoutFailureCode> failureCode,
        Optional<String> message) {
    /** Exactly one of status and failure code is present. */
    public TextureAtlasLayoutApplyResult {
        Objects.requireNonNull(status, "status");
        Objects.requireNonNull(failureCode, "failureCode");
        Objects.requireNonNull(message, "message");
        // Equal presence means both are set or neither is, which are exactly the two combinations
        // rejected.
        if (status.isPresent() == failureCode.isPresent()) {
            throw new IllegalArgumentException("a layout result has either a status or a failure code");
        }
    }

    public static TextureAtlasLayoutApplyResult succeeded(TextureAtlasLayoutApplyStatus status) {
        return new TextureAtlasLayoutApplyResult(Optional.of(status), Optional.empty(), Optional.empty());
    }

    public static TextureAtlasLayoutApplyResult failed(TextureAtlasLayoutFailureCode code, String message) {
        // Optional.of makes a null code or message throw NullPointerException, so every failure
        // built here carries an explanation.
        return new TextureAtlasLayoutApplyResult(Optional.empty(), Optional.of(code), Optional.of(message));
    }
}
