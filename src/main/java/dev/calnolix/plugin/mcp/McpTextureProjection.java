/*
 * Turns raw textures, model images and atlas textures into key/value maps for MCP output. Every
 * map holds the id's value, the name, the width and the height. Atlas textures also add
 * atlasVersion and modelImageCount.
 */
package dev.calnolix.plugin.mcp;

import dev.calnolix.sdk.cubism.model.AtlasTexture;
import dev.calnolix.sdk.cubism.model.ModelImageEntry;
import dev.calnolix.sdk.cubism.model.RawTexture;

import java.util.Map;

final class McpTextureProjection {
  /**
   * Holds only static conversions, so it is never instantiated.
   */
  private McpTextureProjection() {
  }

  static Map<String, Object> rawTexture(final RawTexture value) {
    return McpSchemas.linked(
        McpSchemas.entry("id", value.id().value()),
        McpSchemas.entry("name", value.name()),
        McpSchemas.entry("width", value.width()),
        McpSchemas.entry("height", value.height()));
  }

  static Map<String, Object> modelImage(final ModelImageEntry value) {
    return McpSchemas.linked(
        McpSchemas.entry("id", value.id().value()),
        McpSchemas.entry("name", value.name()),
        McpSchemas.entry("width", value.width()),
        McpSchemas.entry("height", value.height()));
  }

  /**
   * Same four keys as the other two conversions, followed by the two atlas-only fields.
   */
  static Map<String, Object> atlasTexture(final AtlasTexture value) {
    return McpSchemas.linked(
        McpSchemas.entry("id", value.id().value()),
        McpSchemas.entry("name", value.name()),
        McpSchemas.entry("width", value.width()),
        McpSchemas.entry("height", value.height()),
        McpSchemas.entry("atlasVersion", value.atlasVersion()),
        McpSchemas.entry("modelImageCount", value.modelImageCount()));
  }
}
