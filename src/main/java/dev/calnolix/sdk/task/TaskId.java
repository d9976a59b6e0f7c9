/*
 * Wraps a plugin-chosen task id, refusing null, empty and whitespace-only strings such as " ".
 */
package dev.calnolix.sdk.task;

import java.util.Objects;

/**
 * Plugin-chosen id of one task.
 */
public record TaskId(String value) {
    public TaskId {
        Objects.requireNonNull(value, "value");
        if (value.isBlank()) {
            throw new IllegalArgumentException("Task id must not be blank");
        }
    }
}
