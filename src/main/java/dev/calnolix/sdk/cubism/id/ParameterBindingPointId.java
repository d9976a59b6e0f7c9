/*
 * Wraps the string handle of one parameter-binding key point; as a record, it compares by value.
 */
package dev.calnolix.sdk.cubism.id;

import dev.calnolix.sdk.CubismEditor;

import java.util.Objects;

/** SDK handle for one key point of a parameter binding. */
@CubismEditor
public record ParameterBindingPointId(String value) {
  /**
   * Only null is rejected; empty strings pass.
   */
  public ParameterBindingPointId {
    value = Objects.requireNonNull(value, "value");
  }
}
