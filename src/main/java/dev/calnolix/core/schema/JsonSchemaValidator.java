package dev.calnolix.core.schema;

import dev.calnolix.agent.shaded.jackson.databind.JsonNode;

import java.util.List;

/** Checks a JSON document and returns every finding rather than stopping at the first. */
public interface JsonSchemaValidator {

    /** Validates {@code node}; an empty list means the document is valid. */
    List<SchemaValidationError> validate(JsonNode node);

    /** Validates {@code node}, tagging findings with {@code source}. */
    List<SchemaValidationError> validate(JsonNode node, String source);
}
