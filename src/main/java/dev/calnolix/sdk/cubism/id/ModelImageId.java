package dev.calnolix.sdk.cubism.id;

import dev.calnolix.sdk.CubismEditor;

import java.util.Objects;

/** SDK handle for a model image. */
@CubismEditor
public record ModelImageId(String value) {
  /**
   * Null throws NullPointerException with message "value"; other strings pass unchecked.
   */
  public ModelImageId {
    value = Objects.requireNonNull(value, "value");
  }
}
