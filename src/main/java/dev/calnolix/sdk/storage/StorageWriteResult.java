package dev.calnolix.sdk.storage;

/**
 * Outcome of a storage write.
 *
 * @param written whether the new content replaced the file
 */
public record StorageWriteResult(boolean written) {
}
