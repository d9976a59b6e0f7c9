/*
 * Checked exception a migration throws when a document cannot be converted to the next schema
 * version.
 */
package dev.calnolix.sdk.config;

/**
 * Thrown by a {@link ConfigMigration} that cannot convert a document.
 */
public class ConfigMigrationException extends Exception {
    /**
     * @param message detail message
     */
    public ConfigMigrationException(final String message) {
        super(message);
    }

    /**
     * @param message detail message
     * @param cause   cause
     */
    public ConfigMigrationException(final String message, final Throwable cause) {
        // Keeps the underlying failure as the cause so the original error stays visible.
        super(message, cause);
    }
}
