/*
 * Result of a bounded read in which exactly one of value or error is present, enforced at
 * construction; the two factories build the only valid shapes.
 */
package dev.calnolix.sdk.ui;

import java.util.Objects;
import java.util.Optional;

/**
 * Outcome of a user file read.
 *
 * @param value     the content read, empty on error
 * @param truncated whether the file was longer than the bound, so {@code value} holds only the
 *                  leading bytes
 * @param error     why the read failed
 * @param <T>       content type
 */
public record UserFileReadResult<T>(Optional<T> value, boolean truncated, Optional<UserFileError> error) {
    public UserFileReadResult {
        Objects.requireNonNull(value, "value");
        Objects.requireNonNull(error, "error");
        // Both present or both empty throws: (Optional.of(bytes), false, Optional.empty()) passes,
        // and (empty, false, empty) throws.
        if (value.isPresent() == error.isPresent()) {
            throw new IllegalArgumentException("a read has either a value or an error");
        }
    }

    /** @return a successful read */
    public static <T> UserFileReadResult<T> read(final T value, final boolean truncated) {
        // Optional.of throws on a null value, so a successful read always carries content,
        // possibly empty.
        return new UserFileReadResult<>(Optional.of(value), truncated, Optional.empty());
    }

    /** @return a failed read */
    public static <T> UserFileReadResult<T> failed(final UserFileError error) {
        // A failed read is never marked truncated.
        return new UserFileReadResult<>(Optional.empty(), false, Optional.of(error));
    }
}
