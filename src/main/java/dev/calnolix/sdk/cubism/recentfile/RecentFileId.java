/*
 * Wraps the string handle of one recent file for the current session; null throws
 * NullPointerException, and empty or whitespace-only text throws IllegalArgumentException.
 */
package dev.calnolix.sdk.cubism.recentfile;

import dev.calnolix.sdk.CubismEditor;

import java.util.Objects;

/** Session-local handle for one recent file of the editor. */
@CubismEditor
public record RecentFileId(String value) {
    /** Rejects null and blank values. */
    public RecentFileId {
        if (Objects.requireNonNull(value, "value").isBlank()) {
            throw new IllegalArgumentException("recent file id must not be blank");
        }
    }
}
