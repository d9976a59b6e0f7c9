package dev.calnolix.plugin.acp;

import java.util.Objects;

/**
 * ACP session summary.
 *
 * @param sessionId agent session identifier
 * @param title optional user-facing session title
 * @param updatedAt optional opaque update timestamp
 */
record AcpSessionSummary(String sessionId, String title, String updatedAt) {
    /**
     * Builds a summary with an empty title.
     */
    AcpSessionSummary(String sessionId, String updatedAt) {
        this(sessionId, "", updatedAt);
    }

    /**
     * sessionId must be non-blank, at most 512 chars and free of NUL. A null title or updatedAt
     * becomes an empty string.
     */
    AcpSessionSummary {
        sessionId = requireText(sessionId, "sessionId", 512);
        title = Objects.requireNonNullElse(title, "");
        updatedAt = Objects.requireNonNullElse(updatedAt, "");
    }

    private static String requireText(String value, String name, int maximum) {
        String text = Objects.requireNonNull(value, name);
        if (text.isBlank() || text.length() > maximum || text.indexOf(0) >= 0) {
            throw new IllegalArgumentException(name + " is invalid");
        }
        return text;
    }
}
