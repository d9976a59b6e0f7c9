/*
 * Carries a status-area message and how to present it; every component must be non-null, and a
 * three-argument constructor supplies a default presentation.
 */
package dev.calnolix.sdk.ui;

import java.util.Objects;

/**
 * A message for the editor's status area.
 *
 * @param id           stable id; a newer notification with the same id replaces the older one
 * @param severity     {@code INFO}, {@code WARN}/{@code WARNING} or {@code ERROR}
 * @param message      localized text
 * @param presentation how the status area shows it
 */
public record StatusNotification(String id, String severity, String message, Presentation presentation) {
    public StatusNotification {
        Objects.requireNonNull(id, "id");
        // severity is a free string: any non-null value passes here, and the documented names are
        // not enforced.
        Objects.requireNonNull(severity, "severity");
        Objects.requireNonNull(message, "message");
        Objects.requireNonNull(presentation, "presentation");
    }

    /** A transient message. */
    public StatusNotification(final String id, final String severity, final String message) {
        // Delegates to the canonical constructor, so the same null checks apply, with MESSAGE as
        // the presentation.
        this(id, severity, message, Presentation.MESSAGE);
    }

    /** How a notification is shown. */
    public enum Presentation {
        /** A transient message. */
        MESSAGE,
        /** A short value that stays in the status bar until replaced or closed. */
        COMPACT_METRIC
    }
}
