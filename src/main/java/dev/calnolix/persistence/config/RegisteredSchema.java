/*
 * Bundles a config schema with its keys by name and its migrations, which the migration policy
 * looks up by the version each one migrates from.
 */
package dev.calnolix.persistence.config;

import dev.calnolix.sdk.config.ConfigKey;
import dev.calnolix.sdk.config.ConfigMigration;
import dev.calnolix.sdk.config.ConfigSchema;

import java.util.Map;
import java.util.Objects;

public record RegisteredSchema(
ConfigSchema schema,
Map<String, ConfigKey<?>> keys,
Map<Integer, ConfigMigration> migrations) {

public RegisteredSchema {
Objects.requireNonNull(schema, "schema");
// Map.copyOf throws on a null map or on null entries, so both maps are effectively null-checked as
// well as made immutable.
keys = Map.copyOf(keys);
migrations = Map.copyOf(migrations);
}
}
