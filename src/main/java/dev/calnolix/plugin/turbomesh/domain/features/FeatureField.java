/*
 * Exposes per-UV sampling of feature density, a direction with its confidence, and the field's
 * hard edge segments, each tagged with a Kind.
 */
package dev.calnolix.plugin.turbomesh.domain.features;

import dev.calnolix.sdk.cubism.model.Point2;

import java.util.List;

public interface FeatureField {
  double densityAt(double u, double v);

  double directionAt(double u, double v);

  double directionConfidenceAt(double u, double v);

  List<FeatureField.ConstraintSegment> hardEdges();

  record ConstraintSegment(Point2 a, Point2 b, Kind kind) {
    public enum Kind {
      BOUNDARY,
      HOLE,
      CORNER,
      STRUCTURE
    }
  }
}
