/*
 * Status values for a typed config migration attempt; only MIGRATED comes with values.
 */
package dev.calnolix.persistence.config;

public enum TypedConfigMigrationStatus {
MIGRATED,
FUTURE_VERSION,
MIGRATION_GAP,
MIGRATION_FAILED,
INVALID_VALUES
}
