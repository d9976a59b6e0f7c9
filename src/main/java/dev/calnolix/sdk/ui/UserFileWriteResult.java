/*
 * Result of a bounded write in which success and error exclude each other; ok and failed build the
 * two valid shapes.
 */
package dev.calnolix.sdk.ui;

import java.util.Objects;
import java.util.Optional;

/**
 * Outcome of a user file write.
 *
 * @param written whether the new content replaced the file
 * @param error   why the write failed; present exactly when not written
 */
public record UserFileWriteResult(boolean written, Optional<UserFileError> error) {
    public UserFileWriteResult {
        Objects.requireNonNull(error, "error");
        // written true with an error, or false without one, throws; (true, empty) and (false,
        // error) pass.
        if (written == error.isPresent()) {
            throw new IllegalArgumentException("a write is either written or has an error");
        }
    }

    /** @return a successful write */
    public static UserFileWriteResult ok() {
        return new UserFileWriteResult(true, Optional.empty());
    }

    /** @return a failed write */
    public static UserFileWriteResult failed(final UserFileError error) {
        return new UserFileWriteResult(false, Optional.of(error));
    }
}
