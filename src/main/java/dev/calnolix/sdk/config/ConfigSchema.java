/*
 * Checks a configuration schema when it is built, so an instance always has version 1 or higher,
 * unique key names, and migrations that each go forward with distinct starting versions.
 */
package dev.calnolix.sdk.config;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A plugin's typed configuration: its current version, its entries and the migrations that bring
 * older stored documents up to date.
 *
 * @param version    current schema version, from 1
 * @param keys       the entries, with unique names
 * @param migrations migrations with distinct start versions, each moving forward to at most
 *                   {@code version}
 */
public record ConfigSchema(int version, List<ConfigKey<?>> keys, List<ConfigMigration> migrations) {
    public ConfigSchema {
        if (version < 1) {
            throw new IllegalArgumentException("version must be at least 1");
        }
        // List.copyOf makes both lists immutable and throws on a null list or a null element
        // before the checks below run.
        keys = List.copyOf(keys);
        migrations = List.copyOf(migrations);
        final Set<String> names = new HashSet<>();
        for (final ConfigKey<?> key : keys) {
            // Set.add returns false for a name already seen, so the second key named "scale" is
            // rejected.
            if (!names.add(key.name())) {
                throw new IllegalArgumentException("duplicate config key " + key.name());
            }
        }
        final Set<Integer> starts = new HashSet<>();
        for (final ConfigMigration migration : migrations) {
            // With version 3, migrations 1→2 and 2→3 pass. 2→2 fails because it does not go
            // forward, 2→4 fails because it passes 3, and a second migration starting at 1 fails
            // because its start is already taken. Versions below 1 are also rejected.
            if (migration.fromVersion() < 1 || migration.toVersion() <= migration.fromVersion()
                    || migration.toVersion() > version || !starts.add(migration.fromVersion())) {
                throw new IllegalArgumentException("invalid migration from version " + migration.fromVersion());
            }
        }
    }
}
