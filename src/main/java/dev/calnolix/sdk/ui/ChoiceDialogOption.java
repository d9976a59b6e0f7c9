/*
 * One selectable entry of a choice dialog; construction rejects a null id, label or description,
 * while enabled is a plain flag with no check.
 */
package dev.calnolix.sdk.ui;

import java.util.Objects;

/**
 * One option of a {@link ChoiceDialogRequest}.
 *
 * @param id          value returned when the option is chosen
 * @param label       localized label
 * @param description localized detail, empty for none
 * @param enabled     whether the option can be chosen
 */
public record ChoiceDialogOption(String id, String label, String description, boolean enabled) {
    public ChoiceDialogOption {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(label, "label");
        // Description must be non-null, so "no detail" is expressed as an empty string.
        Objects.requireNonNull(description, "description");
    }
}
