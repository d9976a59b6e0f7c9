/*
 * Holds one stored configuration snapshot: a schema version starting at 1 and an immutable map of
 * encoded values.
 */
package dev.calnolix.sdk.config;

import java.util.Map;

/**
 * Stored configuration values at one schema version, each value in its encoded text form.
 *
 * @param schemaVersion schema version the values follow
 * @param encodedValues encoded value of each present entry, by entry name
 */
public record ConfigDocument(int schemaVersion, Map<String, String> encodedValues) {
    public ConfigDocument {
        // Version 0 or any negative version is rejected, matching ConfigSchema's lower bound.
        if (schemaVersion < 1) {
            throw new IllegalArgumentException("schemaVersion must be at least 1");
        }
        // Map.copyOf cuts the record off from the caller's map and throws on a null map, null keys
        // or null values.
        encodedValues = Map.copyOf(encodedValues);
    }
}
