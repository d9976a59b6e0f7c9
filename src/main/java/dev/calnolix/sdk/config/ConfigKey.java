/*
 * Describes one typed configuration entry with a non-blank name, a value class and a non-null
 * default.
 */
package dev.calnolix.sdk.config;

import java.util.Objects;

/**
 * A typed entry of a {@link ConfigSchema}.
 *
 * @param name         entry name, unique within the schema
 * @param type         value type
 * @param defaultValue value used while the entry is absent
 * @param <T>          value type
 */
public record ConfigKey<T>(String name, Class<T> type, T defaultValue) {
    public ConfigKey {
        Objects.requireNonNull(name, "name");
        // A name of only whitespace, such as "  ", is rejected as well as "".
        if (name.isBlank()) {
            throw new IllegalArgumentException("name must not be blank");
        }
        Objects.requireNonNull(type, "type");
        // A null default is not allowed, so an absent entry always resolves to a real value.
        Objects.requireNonNull(defaultValue, "defaultValue");
    }
}
