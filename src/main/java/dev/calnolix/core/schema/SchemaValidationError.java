/*
 * Holds one validation finding as an immutable record in which every field is required, with
 * severity deciding whether the document is rejected or only flagged.
 */
package dev.calnolix.core.schema;

import java.util.Objects;

/**
 * One validation finding.
 *
 * @param code stable machine-readable finding code
 * @param severity how serious the finding is
 * @param message human-readable description
 * @param path JSON path of the offending value; empty for the document root
 * @param source where the document came from, for messages
 */
public record SchemaValidationError(String code, Severity severity, String message, String path, String source) {

    /** How serious a finding is. */
    public enum Severity {
        /** The document is rejected. */
        ERROR,
        /** The document is accepted but the value is suspicious. */
        WARNING
    }

    /**
     * Refuses null in every component, so a finding at the root must use an empty path and an
     * untagged finding still needs some source string.
     */
    public SchemaValidationError {
        Objects.requireNonNull(code, "code");
        Objects.requireNonNull(severity, "severity");
        Objects.requireNonNull(message, "message");
        Objects.requireNonNull(path, "path");
        Objects.requireNonNull(source, "source");
    }
}
