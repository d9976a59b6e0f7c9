package dev.calnolix.sdk.cubism.id;

import dev.calnolix.sdk.CubismEditor;

import java.util.Objects;

/** SDK handle for a raw image. */
@CubismEditor
public record RawImageId(String value) {
  /**
   * Rejects null so value() can be used without a null check.
   */
  public RawImageId {
    value = Objects.requireNonNull(value, "value");
  }
}
