/*
 * Describes a link shown next to a settings control. All three parts are required and checked in
 * the compact constructor, so every link has text, a target and a message for a failed open.
 */
package dev.calnolix.sdk.ui.settings;

import java.net.URI;
import java.util.Objects;

/**
 * A link shown beside a settings control.
 *
 * @param label             localized link text
 * @param uri               address opened in the browser
 * @param openFailedMessage localized message shown when the browser cannot be opened
 */
public record SettingsLink(String label, URI uri, String openFailedMessage) {
    public SettingsLink {
        Objects.requireNonNull(label, "label");
        Objects.requireNonNull(uri, "uri");
        Objects.requireNonNull(openFailedMessage, "openFailedMessage");
    }
}
