/*
 * Result of a file request that ties the handle to the status: the constructor allows a handle
 * only with GRANTED, and the two factories cover both shapes.
 */
package dev.calnolix.sdk.ui;

import java.util.Objects;
import java.util.Optional;

/**
 * Outcome of a {@link UserFileRequest}.
 *
 * @param status outcome
 * @param handle the granted file; present exactly when {@code status} is GRANTED
 */
public record UserFileRequestResult(UserFileRequestStatus status, Optional<UserFileHandle> handle) {
    public UserFileRequestResult {
        Objects.requireNonNull(status, "status");
        Objects.requireNonNull(handle, "handle");
        // GRANTED with Optional.empty() throws, and so does CANCELED with a handle.
        if (handle.isPresent() != (status == UserFileRequestStatus.GRANTED)) {
            throw new IllegalArgumentException("a handle comes with GRANTED and only with it");
        }
    }

    /** @return a result without a handle */
    public static UserFileRequestResult of(final UserFileRequestStatus status) {
        // Passing GRANTED here throws, because no handle is supplied.
        return new UserFileRequestResult(status, Optional.empty());
    }

    /** @return a granted result */
    public static UserFileRequestResult granted(final UserFileHandle handle) {
        return new UserFileRequestResult(UserFileRequestStatus.GRANTED, Optional.of(handle));
    }
}
