/*
 * Places one control on a settings page by tab and optional position. All four components must be
 * non-null, so a missing position is an empty OptionalInt, never null.
 */
package dev.calnolix.sdk.ui.settings;

import java.util.Objects;
import java.util.OptionalInt;

/**
 * One control on a settings page.
 *
 * @param id      stable id
 * @param tab     page the control belongs to
 * @param index   position on the page; controls without one follow in contribution order
 * @param control the control
 */
public record SettingsContribution(String id, SettingsTab tab, OptionalInt index, SettingsControl control) {
    public SettingsContribution {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(tab, "tab");
        Objects.requireNonNull(index, "index");
        Objects.requireNonNull(control, "control");
    }

    /** A control placed in contribution order. */
    public SettingsContribution(final String id, final SettingsTab tab, final SettingsControl control) {
        // Delegates with an empty index, the value that means no fixed position.
        this(id, tab, OptionalInt.empty(), control);
    }
}
