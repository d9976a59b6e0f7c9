/*
 * Pairs a failure kind with a log message for failed user file reads and writes; both must be
 * non-null.
 */
package dev.calnolix.sdk.ui;

import java.util.Objects;

/**
 * Why a user file read or write failed.
 *
 * @param code    failure kind
 * @param message detail for logs
 */
public record UserFileError(Code code, String message) {
    public UserFileError {
        Objects.requireNonNull(code, "code");
        // Any non-null message is accepted, including an empty one.
        Objects.requireNonNull(message, "message");
    }

    /** Failure kinds. */
    public enum Code {
        /** The handle is closed or revoked, or has the wrong mode. */
        HANDLE_INACTIVE,
        /** The file no longer exists. */
        NOT_FOUND,
        /** The content is larger than the bound. */
        TOO_LARGE,
        /** The file system refused or failed the operation. */
        IO_ERROR,
        /** No user file access in this runtime. */
        UNAVAILABLE
    }
}
