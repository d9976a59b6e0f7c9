/*
 * Value handle for a part that is also its own PartRef, so an id passes where a reference is
 * taken.
 */
package dev.calnolix.sdk.cubism.model;

import dev.calnolix.sdk.CubismEditor;

import java.util.Objects;

/** SDK handle for a part. */
@CubismEditor
public record PartId(String value) implements PartRef {
  /**
   * Only null is rejected; empty strings pass.
   */
  public PartId {
    value = Objects.requireNonNull(value, "value");
  }

  @Override
  public PartId partId() {
    // Returns this same instance, with no conversion.
    return this;
  }
}
