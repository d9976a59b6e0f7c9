package dev.calnolix.sdk.cubism.id;

import dev.calnolix.sdk.CubismEditor;

import java.util.Objects;

/** SDK handle for an art mesh. */
@CubismEditor
public record ArtMeshId(String value) {
  /**
   * Compact constructor rejects null, so value() is never null; empty strings pass.
   */
  public ArtMeshId {
    value = Objects.requireNonNull(value, "value");
  }
}
