/*
 * Every instance has a non-negative id and finite coordinates, because negative ids, NaN and
 * infinities are rejected at construction.
 */
package dev.calnolix.sdk.cubism.mesh;

import dev.calnolix.sdk.CubismEditor;

/** Handle and position of a mesh point. */
@CubismEditor
public record MeshPointRef(int id, float x, float y) {
  public MeshPointRef {
    if (id < 0) {
      throw new IllegalArgumentException("mesh point id must not be negative");
    }
    if (!Float.isFinite(x) || !Float.isFinite(y)) {
      throw new IllegalArgumentException("mesh point position must be finite");
    }
  }
}
