package dev.calnolix.sdk.storage;

import java.util.concurrent.CompletionStage;

/**
 * Asynchronous file storage confined to the plugin's own directories.
 */
public interface PluginStorage {
    /**
     * Reads a UTF-8 text file. The stage fails when the file is larger than {@code maxBytes} or
     * cannot be read.
     *
     * @param path     file to read
     * @param maxBytes largest accepted file size
     * @return the content, empty when the file does not exist
     */
    CompletionStage<StorageReadResult> readUtf8(StoragePath path, int maxBytes);

    /**
     * Replaces a file with UTF-8 text atomically, creating its directories as needed.
     *
     * @param path    file to write
     * @param content new content
     * @return whether the file was replaced
     */
    CompletionStage<StorageWriteResult> writeUtf8Atomic(StoragePath path, String content);
}
