/*
 * Asks for a user-picked file together with the access mode and grant lifetime the plugin wants;
 * construction rejects null fields and freezes the extension list.
 */
package dev.calnolix.sdk.ui;

import java.util.List;
import java.util.Objects;

/**
 * A request to let the user pick a file the plugin may then read or write.
 *
 * @param id         request id
 * @param title      localized chooser title
 * @param allowedExtensions accepted extensions without the dot; empty accepts every file
 * @param mode       access the grant allows
 * @param lifetime   how long the grant lasts
 */
public record UserFileRequest(String id, String title, List<String> allowedExtensions, UserFileMode mode,
                              UserFileLifetime lifetime) {
    public UserFileRequest {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(title, "title");
        // Immutable copy; an empty list means every extension is accepted, and a null list or
        // element throws.
        allowedExtensions = List.copyOf(allowedExtensions);
        Objects.requireNonNull(mode, "mode");
        Objects.requireNonNull(lifetime, "lifetime");
    }
}
