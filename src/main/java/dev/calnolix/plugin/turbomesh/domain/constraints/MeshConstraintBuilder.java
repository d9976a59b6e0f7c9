/*
 * Splits sampled polygons into outer rings and holes by nesting parity, then turns every ring into
 * closed edge segments and each corner into a zero-length segment, returning all of these together
 * as MeshConstraints.
 */
package dev.calnolix.plugin.turbomesh.domain.constraints;

import dev.calnolix.plugin.turbomesh.domain.RingContainment;
import dev.calnolix.plugin.turbomesh.domain.features.FeatureField;
import dev.calnolix.plugin.turbomesh.domain.features.MeshFeatureAnalyzer;
import dev.calnolix.sdk.cubism.model.Point2;

import java.util.ArrayList;
import java.util.List;

public final class MeshConstraintBuilder {
  public record MeshConstraints(
      List<List<Point2>> outerRings,
      List<List<Point2>> holeRings,
      List<MeshFeatureAnalyzer.Corner> corners,
      List<FeatureField.ConstraintSegment> hardEdges) {
  }

  private MeshConstraintBuilder() {
  }

  public static MeshConstraints build(
      List<List<Point2>> sampledPolys, List<MeshFeatureAnalyzer.Corner> corners) {
    var outer = new ArrayList<List<Point2>>();
    var holes = new ArrayList<List<Point2>>();
    // Depth counts the other rings j for which ringHoldsRing(ring j, ring i) holds; an even count
    // marks an outer ring and an odd count a hole, so a ring nested inside a hole is outer again.
    // Every pair is compared, so cost grows with the square of the ring count.
    for (var i = 0; i < sampledPolys.size(); i++) {
      var depth = 0;
      for (var j = 0; j < sampledPolys.size(); j++) {
        if (i != j && RingContainment.ringHoldsRing(sampledPolys.get(j), sampledPolys.get(i))) {
          depth++;
        }
      }
      (depth % 2 == 0 ? outer : holes).add(sampledPolys.get(i));
    }
    var edges = new ArrayList<FeatureField.ConstraintSegment>();
    for (var ring : outer) {
      emitRing(ring, FeatureField.ConstraintSegment.Kind.BOUNDARY, edges);
    }
    for (var ring : holes) {
      emitRing(ring, FeatureField.ConstraintSegment.Kind.HOLE, edges);
    }
    for (var corner : corners) {
      edges.add(new FeatureField.ConstraintSegment(corner.at(), corner.at(), FeatureField.ConstraintSegment.Kind.CORNER));
    }
    return new MeshConstraints(outer, holes, corners, edges);
  }

  private static void emitRing(
      List<Point2> ring, FeatureField.ConstraintSegment.Kind kind, List<FeatureField.ConstraintSegment> out) {
    for (var i = 0; i < ring.size(); i++) {
      // The modulo joins the last point back to the first to close the ring; a one-point ring
      // yields a single zero-length segment.
      out.add(new FeatureField.ConstraintSegment(ring.get(i), ring.get((i + 1) % ring.size()), kind));
    }
  }
}
