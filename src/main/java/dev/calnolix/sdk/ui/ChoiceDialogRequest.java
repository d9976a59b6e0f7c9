/*
 * Carries everything a modal single-choice dialog shows and validates it once in the compact
 * constructor. A built request therefore always has at least one option, immutable option and
 * detail lists, and non-null text and Optional fields. selected is only checked for null here and
 * is not matched against the option ids.
 */
package dev.calnolix.sdk.ui;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * A modal dialog that asks the user to choose one option.
 *
 * @param id            stable id
 * @param title         localized title
 * @param message       localized body text
 * @param options       the options, at least one
 * @param selected      id of the preselected option
 * @param acceptLabel   localized label of the accept button
 * @param cancelLabel   localized label of the cancel button
 * @param details       further localized lines shown under the options
 * @param checkboxLabel localized label of a checkbox shown under the details, if any
 * @param footnote      localized footnote, empty for none
 */
public record ChoiceDialogRequest(
        String id,
        String title,
        String message,
        List<ChoiceDialogOption> options,
        Optional<String> selected,
        String acceptLabel,
        String cancelLabel,
        List<String> details,
        Optional<String> checkboxLabel,
        String footnote) {
    public ChoiceDialogRequest {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(title, "title");
        Objects.requireNonNull(message, "message");
        // List.copyOf snapshots the caller's list, so later changes to it do not reach the record;
        // it throws NullPointerException on a null list or a null element.
        options = List.copyOf(options);
        // The emptiness test runs after copying, so it sees the same list the record keeps.
        if (options.isEmpty()) {
            throw new IllegalArgumentException("A choice dialog needs at least one option");
        }
        // selected is itself an Optional; no preselection is Optional.empty(), never null.
        Objects.requireNonNull(selected, "selected");
        Objects.requireNonNull(acceptLabel, "acceptLabel");
        Objects.requireNonNull(cancelLabel, "cancelLabel");
        // Unlike options, details may be empty; it is copied and null-checked by copyOf in the
        // same way.
        details = List.copyOf(details);
        Objects.requireNonNull(checkboxLabel, "checkboxLabel");
        Objects.requireNonNull(footnote, "footnote");
    }
}
