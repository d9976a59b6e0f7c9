/*
 * Pairs a migration status with encoded values; the migration policy's failure outcomes carry an
 * empty map.
 */
package dev.calnolix.persistence.config;

import java.util.Map;

public record TypedConfigMigrationOutcome(
TypedConfigMigrationStatus status,
Map<String, String> encodedValues) {

public TypedConfigMigrationOutcome {
encodedValues = Map.copyOf(encodedValues);
}

public boolean migrated() {
return status == TypedConfigMigrationStatus.MIGRATED;
}
}
