/*
 * Checked exception for configuration that cannot be read or saved, for example when writeString
 * cannot write the file.
 */
package dev.calnolix.sdk.config;

/**
 * Thrown when plugin configuration cannot be read or saved.
 */
public class PluginConfigException extends Exception {
    /**
     * @param message detail message
     */
    public PluginConfigException(final String message) {
        super(message);
    }

    /**
     * @param message detail message
     * @param cause   cause
     */
    public PluginConfigException(final String message, final Throwable cause) {
        // Keeps the I/O or parsing failure as the cause.
        super(message, cause);
    }
}
