package dev.calnolix.sdk.cubism.id;

import dev.calnolix.sdk.CubismEditor;

import java.util.Objects;

/** SDK handle for a parameter. */
@CubismEditor
public record ParameterId(String value) {
  /**
   * Constructor fails fast on null so equality never compares null values.
   */
  public ParameterId {
    value = Objects.requireNonNull(value, "value");
  }
}
