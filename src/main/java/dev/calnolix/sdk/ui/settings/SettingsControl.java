/*
 * Defines the closed set of controls a plugin can put on a settings page: checkbox, drop-down,
 * read-only note and path field. Because the interface is sealed, a renderer can switch over
 * exactly these four records. Each record checks its components in its compact constructor, so a
 * malformed control fails when it is built, not when the page is drawn.
 */
package dev.calnolix.sdk.ui.settings;

import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * A control on a settings page. Values are read through the binding when the page opens and saved
 * through it when the user applies the page.
 */
public sealed interface SettingsControl
        permits SettingsControl.Toggle, SettingsControl.Choice, SettingsControl.Note, SettingsControl.FilePath {

    /** @return stable id */
    String id();

    /** A checkbox. */
    record Toggle(String id, String label, SettingsBinding<Boolean> binding) implements SettingsControl {
        public Toggle {
            Objects.requireNonNull(id, "id");
            Objects.requireNonNull(label, "label");
            Objects.requireNonNull(binding, "binding");
        }
    }

    /** A drop-down over fixed options; the binding carries the option value. */
    record Choice(String id, String label, List<Option> options, SettingsBinding<String> binding)
            implements SettingsControl {
        public Choice {
            Objects.requireNonNull(id, "id");
            Objects.requireNonNull(label, "label");
            // List.copyOf detaches the list from the caller and rejects a null list or null
            // options; an empty list of options is accepted.
            options = List.copyOf(options);
            Objects.requireNonNull(binding, "binding");
        }
    }

    /** One option of a {@link Choice}. */
    record Option(String value, String label) {
        public Option {
            Objects.requireNonNull(value, "value");
            Objects.requireNonNull(label, "label");
        }
    }

    /** Read-only text, such as a section heading or an explanation. */
    record Note(String id, String text) implements SettingsControl {
        /**
         * A Note has no binding, so nothing is read when the page opens and nothing is saved when
         * it is applied.
         */
        public Note {
            Objects.requireNonNull(id, "id");
            Objects.requireNonNull(text, "text");
        }
    }

    /**
     * A path field with a browse button.
     *
     * @param columns     width of the field in characters
     * @param browseLabel localized label of the browse button
     * @param browse      opens a chooser; an empty result leaves the field as it is
     */
    record FilePath(String id, String label, int columns, SettingsBinding<String> binding,
                    String browseLabel, Supplier<Optional<Path>> browse) implements SettingsControl {
        public FilePath {
            Objects.requireNonNull(id, "id");
            Objects.requireNonNull(label, "label");
            // Zero or a negative width is rejected, so 1 character is the narrowest field.
            if (columns <= 0) {
                throw new IllegalArgumentException("columns must be positive");
            }
            Objects.requireNonNull(binding, "binding");
            Objects.requireNonNull(browseLabel, "browseLabel");
            Objects.requireNonNull(browse, "browse");
        }
    }
}
