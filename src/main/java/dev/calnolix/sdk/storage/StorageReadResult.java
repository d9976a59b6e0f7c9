/*
 * Wraps the content of a read, with an absent file shown as an empty Optional; a null Optional is
 * refused.
 */
package dev.calnolix.sdk.storage;

import java.util.Objects;
import java.util.Optional;

/**
 * Outcome of a storage read.
 *
 * @param value the content; empty when the file does not exist
 */
public record StorageReadResult(Optional<String> value) {
    public StorageReadResult {
        Objects.requireNonNull(value, "value");
    }
}
