package dev.calnolix.sdk.cubism.id;

import dev.calnolix.sdk.CubismEditor;

import java.util.Objects;

/** SDK handle for a raw layer. */
@CubismEditor
public record RawLayerId(String value) {
  /**
   * Null input throws immediately; any other string is accepted as is.
   */
  public RawLayerId {
    value = Objects.requireNonNull(value, "value");
  }
}
