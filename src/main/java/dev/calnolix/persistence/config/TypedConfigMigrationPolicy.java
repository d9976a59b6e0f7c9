/*
 * Migrates stored encoded config values one version step at a time until they reach the schema's
 * current version, and reports the result as a status plus values. Each step uses the migration
 * registered under the document's present version. Every intermediate and final value map is
 * checked by decoding each entry against the schema's keys. Failures come back as an outcome with
 * empty values rather than being thrown.
 */
package dev.calnolix.persistence.config;

import dev.calnolix.sdk.config.ConfigDocument;
import dev.calnolix.sdk.config.ConfigKey;
import dev.calnolix.sdk.config.ConfigMigration;
import dev.calnolix.sdk.config.ConfigMigrationException;

import java.util.Map;
import java.util.Objects;

/** Applies typed migrations from a stored version to the current schema version. */
public final class TypedConfigMigrationPolicy {
private TypedConfigMigrationPolicy() {
}

public static TypedConfigMigrationOutcome migrate(
RegisteredSchema schema,
int storedSchemaVersion,
Map<String, String> storedValues) {
// A stored version newer than the schema cannot be migrated down, so it is rejected before any
// migration runs.
if (storedSchemaVersion > schema.schema().version()) {
return failure(TypedConfigMigrationStatus.FUTURE_VERSION);
}
ConfigDocument document = new ConfigDocument(storedSchemaVersion, storedValues);
try {
while (document.schemaVersion() < schema.schema().version()) {
// Example: for stored version 1 and current version 3, migrations registered under 1 and 2 are
// needed; if 2 is missing, the result is MIGRATION_GAP.
ConfigMigration migration = schema.migrations().get(document.schemaVersion());
if (migration == null) {
return failure(TypedConfigMigrationStatus.MIGRATION_GAP);
}
document = Objects.requireNonNull(migration.migrate(document), "migration result");
// A step that lands on a version other than its declared target, or yields undecodable values, is
// reported as MIGRATION_FAILED, not INVALID_VALUES.
if (document.schemaVersion() != migration.toVersion()
|| !validEncodedValues(schema, document.encodedValues())) {
throw new ConfigMigrationException("migration output is invalid");
}
}
// This check matters when the stored version is already current: the loop never runs, so nothing
// has validated the values yet.
if (!validEncodedValues(schema, document.encodedValues())) {
return failure(TypedConfigMigrationStatus.INVALID_VALUES);
}
return new TypedConfigMigrationOutcome(
TypedConfigMigrationStatus.MIGRATED,
document.encodedValues());
} catch (ConfigMigrationException | RuntimeException exception) {
// Also covers the NullPointerException raised when a migration returns null, and any runtime
// exception thrown by a migration.
return failure(TypedConfigMigrationStatus.MIGRATION_FAILED);
}
}

private static TypedConfigMigrationOutcome failure(TypedConfigMigrationStatus status) {
return new TypedConfigMigrationOutcome(status, Map.of());
}

private static boolean validEncodedValues(
RegisteredSchema schema,
Map<String, String> values) {
if (values == null) {
return false;
}
for (var entry : values.entrySet()) {
ConfigKey<?> key = schema.keys().get(entry.getKey());
// An entry fails if its name is not a schema key, its value is null, or the codec cannot decode
// it; an empty map passes.
if (key == null
|| entry.getValue() == null
|| TypedConfigCodecSupport.decode(key, entry.getValue()).isEmpty()) {
return false;
}
}
return true;
}
}
