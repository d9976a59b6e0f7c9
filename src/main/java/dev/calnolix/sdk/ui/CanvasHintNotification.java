/*
 * Holds a canvas hint and checks it on construction: id and text must be non-null.
 */
package dev.calnolix.sdk.ui;

import java.util.Objects;

/**
 * A hint drawn over the editor canvas.
 *
 * @param id              stable id
 * @param text            localized text
 * @param durationSeconds how long the hint stays; {@code Float.POSITIVE_INFINITY} until closed
 */
public record CanvasHintNotification(String id, String text, float durationSeconds) {
    public CanvasHintNotification {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(text, "text");
        // The negated comparison also rejects NaN, so 0, -1 and NaN throw while
        // Float.POSITIVE_INFINITY passes.
        if (!(durationSeconds > 0)) {
            throw new IllegalArgumentException("durationSeconds must be positive");
        }
    }
}
