package dev.calnolix.sdk.cubism.id;

import dev.calnolix.sdk.CubismEditor;

import java.util.Objects;

/** SDK handle for an object inside a model. */
@CubismEditor
public record ModelObjectId(String value) {
  /**
   * Guarantees value() is non-null; no format or length check is applied.
   */
  public ModelObjectId {
    value = Objects.requireNonNull(value, "value");
  }
}
