package dev.calnolix.sdk.cubism.id;

import dev.calnolix.sdk.CubismEditor;

import java.util.Objects;

/** SDK handle for a project. */
@CubismEditor
public record ProjectId(String value) {

  /**
   * Only the null check applies; the string content is not validated.
   */
  public ProjectId {
    value = Objects.requireNonNull(value, "value");
  }
}
