/*
 * Describes the mesh mirror axis by one point on it and its angle from vertical.
 */
package dev.calnolix.sdk.cubism.mesh;

import dev.calnolix.sdk.CubismEditor;
import dev.calnolix.sdk.cubism.model.Point2;

import java.util.Objects;

/**
 * The mesh mirror axis: a line through {@code origin} at {@code angleDegrees} from vertical.
 *
 * @param origin a point on the axis
 * @param angleDegrees axis orientation in degrees
 */
@CubismEditor(from = "5.0.00")
public record MirrorAxisState(Point2 origin, float angleDegrees) {
  /** Rejects a non-finite axis. */
  public MirrorAxisState {
    // This check runs before the finiteness test so that origin.x() cannot fail on null.
    Objects.requireNonNull(origin, "origin");
    // A NaN or infinite coordinate or angle throws IllegalArgumentException.
    if (!Float.isFinite(origin.x()) || !Float.isFinite(origin.y()) || !Float.isFinite(angleDegrees)) {
      throw new IllegalArgumentException("mirror axis must be finite");
    }
  }
}
