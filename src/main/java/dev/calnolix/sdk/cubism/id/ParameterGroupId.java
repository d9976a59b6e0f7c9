package dev.calnolix.sdk.cubism.id;

import dev.calnolix.sdk.CubismEditor;

import java.util.Objects;

/** SDK handle for a parameter group. */
@CubismEditor
public record ParameterGroupId(String value) {
  /**
   * Null is rejected up front; empty and blank names still pass.
   */
  public ParameterGroupId {
    value = Objects.requireNonNull(value, "value");
  }
}
