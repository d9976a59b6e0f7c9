/*
 * Validates and holds the data for a dialog that shows a four-column table of rows to pick from.
 * The compact constructors of the record and its nested Row reject null values and bad text
 * through the shared text helper. They copy the lists so later changes to the caller's lists are
 * not seen.
 */
package dev.calnolix.sdk.ui;

import dev.calnolix.sdk.ui.resource.UiIconRef;

import java.util.List;
import java.util.Objects;

public record SelectionTableDialogRequest(
        String id,
        String title,
        String hint,
        List<String> columns,
        List<Row> rows,
        String acceptLabel,
        String cancelLabel
) {
    public SelectionTableDialogRequest {
        id = text(id, "id", 128);
        title = text(title, "title", 256);
        hint = Objects.requireNonNull(hint, "hint");
        columns = List.copyOf(columns);
        // Exactly four non-blank column labels are accepted; a null label already fails inside
        // List.copyOf.
        if (columns.size() != 4 || columns.stream().anyMatch(String::isBlank)) {
            throw new IllegalArgumentException("Four column labels are required");
        }
        rows = List.copyOf(rows);
        // Row ids must be distinct, e.g. two rows with id "a" give a distinct count of 1 against a
        // size of 2 and are rejected.
        if (rows.size() > 10_000 || rows.stream().map(Row::id).distinct().count() != rows.size()) {
            throw new IllegalArgumentException("At most 10000 unique rows are allowed");
        }
        acceptLabel = text(acceptLabel, "acceptLabel", 64);
        cancelLabel = text(cancelLabel, "cancelLabel", 64);
    }

    public record Row(
            String id,
            UiIconRef icon,
            String iconFallback,
            String original,
            String target,
            boolean selectable,
            boolean selected
    ) {
        public Row {
            id = SelectionTableDialogRequest.text(id, "row id", 256);
            icon = Objects.requireNonNull(icon, "icon");
            iconFallback = SelectionTableDialogRequest.text(iconFallback, "iconFallback", 128);
            original = Objects.requireNonNull(original, "original");
            target = Objects.requireNonNull(target, "target");
            // Original and target may be empty, but a row can be selected only if it is
            // selectable.
            if (selected && !selectable) {
                throw new IllegalArgumentException("An unselectable row cannot be selected");
            }
        }
    }

    /**
     * Null throws NullPointerException naming the field; blank or longer than max throws
     * IllegalArgumentException, so a 129-character id fails its 128 limit.
     */
    private static String text(String value, String name, int max) {
        Objects.requireNonNull(value, name);
        if (value.isBlank() || value.length() > max) {
            throw new IllegalArgumentException(name + " has invalid length");
        }
        return value;
    }
}
