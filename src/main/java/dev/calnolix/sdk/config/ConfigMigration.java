package dev.calnolix.sdk.config;

/**
 * Converts stored values from one schema version to a later one.
 */
public interface ConfigMigration {
    /** @return version of the documents this migration reads */
    int fromVersion();

    /** @return version of the documents this migration returns */
    int toVersion();

    /**
     * @param document values at {@link #fromVersion()}
     * @return values at {@link #toVersion()}
     */
    ConfigDocument migrate(ConfigDocument document) throws ConfigMigrationException;
}
