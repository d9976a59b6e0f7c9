/*
 * Exposes PluginDescriptorParser's checks through the JsonSchemaValidator interface, pinned to one
 * schema version chosen at construction. Each validate call creates a fresh parser and returns its
 * findings. The single-argument form passes an empty source.
 */
package dev.calnolix.core.descriptor.validation;

import dev.calnolix.agent.shaded.jackson.databind.JsonNode;
import dev.calnolix.core.descriptor.PluginDescriptorParser;
import dev.calnolix.core.schema.JsonSchemaValidator;
import dev.calnolix.core.schema.SchemaValidationError;

import java.util.List;

/**
 * Semantic descriptor validator.
 *
 * <p>Checks a descriptor against the rules of one schema version by running the
 * descriptor parser's checks.
 */
public final class PluginMetaValidator implements JsonSchemaValidator {
  private final int schemaVersion;

  public PluginMetaValidator() {
    this(2);
  }

  public static PluginMetaValidator v3() {
    return new PluginMetaValidator(3);
  }

  public static PluginMetaValidator v4() {
    return new PluginMetaValidator(4);
  }

  public static PluginMetaValidator v5() {
    return new PluginMetaValidator(5);
  }

  public static PluginMetaValidator forSchemaVersion(int schemaVersion) {
    // Any version other than 3, 4 or 5, such as 1 or 6, falls back to a version 2 validator
    // instead of failing.
    return switch (schemaVersion) {
      case 3 -> v3();
      case 4 -> v4();
      case 5 -> v5();
      default -> new PluginMetaValidator();
    };
  }

  private PluginMetaValidator(int schemaVersion) {
    this.schemaVersion = schemaVersion;
  }

  @Override
  public List<SchemaValidationError> validate(JsonNode node) {
    return validate(node, "");
  }

  @Override
  public List<SchemaValidationError> validate(JsonNode node, String source) {
    return new PluginDescriptorParser().check(node, source, schemaVersion);
  }
}
