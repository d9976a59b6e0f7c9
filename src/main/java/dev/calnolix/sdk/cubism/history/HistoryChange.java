/*
 * Records one add, set or remove within a history entry. It carries an optional target index,
 * property and textual before and after values, plus the object-or-keyform context.
 */
package dev.calnolix.sdk.cubism.history;

import dev.calnolix.sdk.CubismEditor;

import java.util.Objects;
import java.util.Optional;

/**
 * One change recorded in a history entry.
 *
 * @param operation kind of change
 * @param targetIndex index into the entry's targets
 * @param property changed property, for example {@code textureInput}
 * @param before value before the change, as text
 * @param after value after the change, as text
 * @param context whether the change applied to the object or to a keyform
 */
@CubismEditor(from = "5.0.00")
public record HistoryChange(
        Operation operation,
        Optional<Integer> targetIndex,
        Optional<String> property,
        Optional<String> before,
        Optional<String> after,
        HistoryEditContext context) {

    /**
     * Nothing here ties the operation to which values are present, so an ADD may carry a before
     * value.
     */
    public enum Operation {
        ADD,
        SET,
        REMOVE
    }

    /**
     * Absent values must be Optional.empty(), never null, because every component is null-checked.
     * targetIndex is range-checked only by HistoryEntryDetail against its targets.
     */
    public HistoryChange {
        Objects.requireNonNull(operation, "operation");
        Objects.requireNonNull(targetIndex, "targetIndex");
        Objects.requireNonNull(property, "property");
        Objects.requireNonNull(before, "before");
        Objects.requireNonNull(after, "after");
        Objects.requireNonNull(context, "context");
    }
}
