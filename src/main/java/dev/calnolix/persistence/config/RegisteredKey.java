/*
 * Pairs a config key with its registered schema; neither component may be null.
 */
package dev.calnolix.persistence.config;

import dev.calnolix.sdk.config.ConfigKey;

import java.util.Objects;

public record RegisteredKey<T>(RegisteredSchema schema, ConfigKey<T> key) {
public RegisteredKey {
Objects.requireNonNull(schema, "schema");
Objects.requireNonNull(key, "key");
}
}
