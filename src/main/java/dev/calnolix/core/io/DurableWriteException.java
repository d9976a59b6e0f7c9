/*
 * Extends IOException, so a durable-write failure still flows through ordinary I/O error handling,
 * while callers that care inspect failure() to choose their reaction.
 */
package dev.calnolix.core.io;

import java.io.IOException;
import java.util.Objects;

/**
 * A durable publication that failed, tagged with the kind of failure so callers can tell a lost
 * create-once race or a missing file-system capability from a plain I/O error.
 */
public final class DurableWriteException extends IOException {

    private static final long serialVersionUID = 1L;

    /** Why a durable write failed. */
    public enum Failure {
        /** A create-once target was already present. */
        ALREADY_EXISTS,
        /** The file system cannot confine a file to its owner. */
        OWNER_ONLY_UNAVAILABLE,
        /** The file system cannot replace the target atomically and atomicity was required. */
        ATOMIC_REPLACE_UNAVAILABLE,
        /** Any other I/O failure. */
        IO_FAILURE
    }

    /**
     * Never null because both constructors reject a null kind, so callers can switch on it without
     * a null case.
     */
    private final Failure failure;

    public DurableWriteException(Failure failure, String message) {
        super(message);
        this.failure = Objects.requireNonNull(failure, "failure");
    }

    /**
     * Keeps the underlying exception as the cause while the kind still classifies the failure.
     */
    public DurableWriteException(Failure failure, String message, Throwable cause) {
        super(message, cause);
        this.failure = Objects.requireNonNull(failure, "failure");
    }

    public Failure failure() {
        return failure;
    }
}
