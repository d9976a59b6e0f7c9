/*
 * Holds a persisted config document: a schema version of at least 1, a non-negative revision, and
 * an immutable copy of its encoded values.
 */
package dev.calnolix.persistence.config;

import java.util.Map;

public record StoredDocument(
int schemaVersion,
long revision,
Map<String, String> encodedValues) {
public StoredDocument {
if (schemaVersion < 1 || revision < 0) {
throw new IllegalArgumentException("typed config document metadata is invalid");
}
encodedValues = Map.copyOf(encodedValues);
}
}
