package dev.calnolix.sdk.cubism.id;

import dev.calnolix.sdk.CubismEditor;

import java.util.Objects;

/** SDK handle for a model. */
@CubismEditor
public record ModelId(String value) {
  /**
   * Rejects null at construction so every ModelId carries a string.
   */
  public ModelId {
    value = Objects.requireNonNull(value, "value");
  }
}
