/*
 * Describes a single-file pick request, rejecting a null id or title at construction.
 */
package dev.calnolix.sdk.ui;

import java.util.List;
import java.util.Objects;

/**
 * A request to let the user pick one existing file.
 *
 * @param id         stable id, also the key of the chooser's remembered folder
 * @param title      localized dialog title
 * @param extensions accepted extensions without the dot; empty accepts every file
 */
public record FileChooserRequest(String id, String title, List<String> extensions) {
    public FileChooserRequest {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(title, "title");
        // Copies extensions into an immutable list; a null list or element throws, and an empty
        // list is allowed.
        extensions = List.copyOf(extensions);
    }
}
