package dev.calnolix.sdk.cubism.id;

import dev.calnolix.sdk.CubismEditor;

import java.util.Objects;

/** SDK handle for a texture atlas. */
@CubismEditor
public record TextureAtlasId(String value) {
  /**
   * Non-null is the only rule; empty strings are allowed.
   */
  public TextureAtlasId {
    value = Objects.requireNonNull(value, "value");
  }
}
