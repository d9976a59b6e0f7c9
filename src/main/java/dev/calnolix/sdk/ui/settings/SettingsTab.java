/*
 * Identifies a settings page by id, title and optional position, and every component must be
 * non-null.
 */
package dev.calnolix.sdk.ui.settings;

import java.util.Objects;
import java.util.OptionalInt;

/**
 * A page of a plugin's settings.
 *
 * @param id    stable id; contributions with the same tab id share the page
 * @param title localized title
 * @param index position among the pages; pages without one follow in contribution order
 */
public record SettingsTab(String id, String title, OptionalInt index) {
    public SettingsTab {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(title, "title");
        Objects.requireNonNull(index, "index");
    }

    /** A page placed in contribution order. */
    public SettingsTab(final String id, final String title) {
        // The two-argument form passes an empty OptionalInt, never null, to mean no fixed
        // position.
        this(id, title, OptionalInt.empty());
    }
}
