/*
 * Describes a footer that offers a list of choices, one of them selected, and supplies table rows
 * for a given choice id. requireValid checks that the footer, its id, label and choice list are
 * non-null and that the list is not empty. It also checks that the selected id matches one of the
 * choices.
 */
package dev.calnolix.sdk.ui;

import java.util.List;
import java.util.Objects;

public interface SelectionTableFooter {

    String id();

    String label();

    List<Choice> choices();

    String selectedChoiceId();

    List<SelectionTableDialogRequest.Row> rows(String choiceId);

    static void requireValid(SelectionTableFooter footer) {
        Objects.requireNonNull(footer, "footer");
        Objects.requireNonNull(footer.id(), "footer.id");
        Objects.requireNonNull(footer.label(), "footer.label");
        List<Choice> choices = Objects.requireNonNull(footer.choices(), "footer.choices");
        if (choices.isEmpty()) {
            throw new IllegalArgumentException("a footer needs at least one choice");
        }
        String selected = footer.selectedChoiceId();
        // A null selected id never matches, since each Choice rejects a null id.
        if (choices.stream().noneMatch(choice -> choice.id().equals(selected))) {
            throw new IllegalArgumentException("the selected footer choice must be one of its choices");
        }
    }

    record Choice(String id, String label) {
        /**
         * Ids and labels must be non-null and non-blank.
         */
        public Choice {
            Objects.requireNonNull(id, "id");
            Objects.requireNonNull(label, "label");
            if (id.isBlank() || label.isBlank()) {
                throw new IllegalArgumentException("a footer choice needs a non-blank id and label");
            }
        }
    }
}
