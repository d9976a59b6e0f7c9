/*
 * Groups a parameter row with its drag and value editors. The constructor rejects nulls and any
 * editor that is neither the row itself nor inside it, so code using a valid instance can rely on
 * both editors belonging to that row.
 */
package dev.calnolix.ui.appearance.control;

import java.util.Objects;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/** Exact owned handles for one native parameter row. */
public record ParameterEditorControls(
    JComponent row,
    JComponent drag,
    JComponent value
) {
    public ParameterEditorControls {
        Objects.requireNonNull(row, "row");
        Objects.requireNonNull(drag, "drag");
        Objects.requireNonNull(value, "value");
        if (!SwingUtilities.isDescendingFrom(drag, row)
            || !SwingUtilities.isDescendingFrom(value, row)) {
            throw new IllegalArgumentException(
                "Editors must belong to the exact native row"
            );
        }
    }
}
