package dev.calnolix.plugin.turbomesh.domain.regions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Closed boundary rings (outer shells plus holes) of a domain.
 *
 * <p>Material sides alternate by nesting depth (outer = material, first hole
 * = void, second hole = material again).
 */
final class PolygonShape {

  /** Boundary rings in input order; material flags tracked in parallel. */
  private final List<Polyline> rings;

  /**
   * Index i belongs to rings.get(i). An even nesting depth is material.
   */
  private final boolean[] materialRing;

  PolygonShape(List<Polyline> rings) {
    for (var ring : rings) {
      if (!ring.closed()) {
        throw new IllegalArgumentException("every domain ring must be closed");
      }
    }
    // The constructor throws before storing anything if any ring is open.
    this.rings = List.copyOf(rings);
    final List<double[][]> coordinates = new ArrayList<>(rings.size());
    for (var ring : rings) {
      final double[] xs = new double[ring.size()];
      final double[] ys = new double[ring.size()];
      for (int i = 0; i < ring.size(); i++) {
        xs[i] = ring.x(i);
        ys[i] = ring.y(i);
      }
      coordinates.add(new double[][] {xs, ys});
    }
    final int[] depths = RingNesting.depths(coordinates);
    this.materialRing = new boolean[rings.size()];
    for (int i = 0; i < materialRing.length; i++) {
      // Depth 0 is an outer shell and material, depth 1 a hole, depth 2 an island again.
      this.materialRing[i] = (depths[i] % 2) == 0;
    }
  }

  List<Polyline> rings() {
    return rings;
  }

  /** Unsigned shoelace area: every ring contributes its own measure and
   * the material parity makes holes subtract and nested islands add. */
  double area() {
    double area = 0.0;
    for (int i = 0; i < rings.size(); i++) {
      final double ringArea = Math.abs(rings.get(i).signedArea());
      // Example: a 100 shell around a 30 hole around a 10 island gives 100 - 30 + 10 = 80.
      area += materialRing[i] ? ringArea : -ringArea;
    }
    return area;
  }

  /**
   * Material mask of the domain inside a width x height grid, by the
   * even-odd rule over the crossings of all rings with each scan row.
   */
  boolean[] rasterize(int width, int height) {
    final boolean[] mask = new boolean[width * height];
    int segmentCount = 0;
    for (var ring : rings) {
      segmentCount += ring.segmentCount();
    }
    // A scan row crosses each segment at most once, so this bounds the crossings of any row.
    final double[] crossings = new double[segmentCount];
    for (int row = 0; row < height; row++) {
      final double scanY = row;
      int found = 0;
      for (var ring : rings) {
        for (int i = 0; i < ring.segmentCount(); i++) {
          final int next = ring.nextIndex(i);
          final double y0 = ring.y(i);
          final double y1 = ring.y(next);
          // The half-open test skips horizontal edges and counts a vertex lying on the row only
          // once. It also guarantees y1 != y0 for the division.
          if ((y0 > scanY) != (y1 > scanY)) {
            final double x0 = ring.x(i);
            crossings[found++] = x0 + (scanY - y0) * (ring.x(next) - x0) / (y1 - y0);
          }
        }
      }
      if (found == 0) {
        continue;
      }
      Arrays.sort(crossings, 0, found);
      for (int i = 0; (i + 1) < found; i += 2) {
        // Covers the integer x with left <= x <= right. A span from 2.3 to 5.0 sets x = 3, 4 and
        // 5.
        final int from = Math.max(0, (int) Math.ceil(crossings[i]));
        final int to = Math.min(width - 1, (int) Math.floor(crossings[i + 1]));
        for (int x = from; x <= to; x++) {
          mask[row * width + x] = true;
        }
      }
    }
    return mask;
  }
}
