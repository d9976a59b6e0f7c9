package dev.calnolix.sdk.cubism.id;

import dev.calnolix.sdk.CubismEditor;

import java.util.Objects;

/** SDK handle for a deformer. */
@CubismEditor
public record DeformerId(String value) {
  /**
   * Null fails here with a NullPointerException; any non-null string, including empty, is kept.
   */
  public DeformerId {
    value = Objects.requireNonNull(value, "value");
  }
}
