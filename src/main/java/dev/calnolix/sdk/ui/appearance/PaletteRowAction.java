/*
 * Describes an icon control at the start of a palette row: the icon, the lock state it reflects, a
 * tooltip and the callback for clicks, all required to be non-null.
 */
package dev.calnolix.sdk.ui.appearance;

import dev.calnolix.sdk.ui.resource.UiIconRef;

import java.util.Objects;

/**
 * An icon action drawn at the start of a palette row, such as a lock toggle.
 *
 * @param icon    icon shown in the row
 * @param state   state the icon shows
 * @param tooltip localized tooltip
 * @param onClick run on the UI thread when the icon is clicked
 */
public record PaletteRowAction(UiIconRef icon, State state, String tooltip, Runnable onClick) {
    public PaletteRowAction {
        Objects.requireNonNull(icon, "icon");
        Objects.requireNonNull(state, "state");
        Objects.requireNonNull(tooltip, "tooltip");
        // A callback is mandatory, so this record cannot build a row without a click action.
        Objects.requireNonNull(onClick, "onClick");
    }

    /** State of the row's object. */
    public enum State {
        LOCKED,
        UNLOCKED,
        /** The row stands for several objects in different states. */
        MIXED
    }
}
