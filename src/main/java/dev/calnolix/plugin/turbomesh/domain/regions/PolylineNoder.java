package dev.calnolix.plugin.turbomesh.domain.regions;

import java.util.ArrayList;
import java.util.List;

/**
 * Nodes boundary paths into a shared vertex set. Every pairwise proper
 * crossing between two segments becomes a vertex on both, and every endpoint
 * that lies within {@link PixelGeometry#ON_SEGMENT_EPS} of the interior of
 * another segment splits that segment there, so a T-touch does too.
 * Consecutive duplicate vertices are dropped while rebuilding the chains.
 */
final class PolylineNoder {

  private PolylineNoder() {}

  /**
   * Paths with no segments produce an empty chain and are left out of the result. Every pair of
   * segments is tested, so cost grows with the square of the segment count.
   */
  static List<BoundaryPath> node(List<BoundaryPath> paths) {
    // Working segment list: [ax, ay, bx, by] per entry.
    final List<double[]> segments = new ArrayList<>();
    for (var path : paths) {
      final Polyline line = path.line();
      for (int i = 0; i < line.segmentCount(); i++) {
        final int j = line.nextIndex(i);
        segments.add(new double[] {line.x(i), line.y(i), line.x(j), line.y(j)});
      }
    }
    // Points each segment must be split at, gathered from every pair before
    // any path is rebuilt so insertion order never matters.
    final List<List<double[]>> splits = new ArrayList<>(segments.size());
    for (int i = 0; i < segments.size(); i++) {
      splits.add(new ArrayList<>(2));
    }
    for (int i = 0; i < segments.size(); i++) {
      for (int j = i + 1; j < segments.size(); j++) {
        splitAtSharedPoints(segments.get(i), segments.get(j), splits.get(i), splits.get(j));
      }
    }
    final List<BoundaryPath> out = new ArrayList<>(paths.size());
    int segmentIndex = 0;
    for (var source : paths) {
      final Polyline line = source.line();
      final List<double[]> chain = new ArrayList<>();
      for (int i = 0; i < line.segmentCount(); i++) {
        final double[] segment = segments.get(segmentIndex);
        final List<double[]> points = splits.get(segmentIndex);
        segmentIndex++;
        // Only the first segment emits its start point; later segments start
        // where the previous one ended.
        if (chain.isEmpty()) {
          chain.add(new double[] {line.x(i), line.y(i)});
        }
        // Orders split points from a toward b so the chain stays monotone along the segment.
        points.sort(
            (p, q) ->
                Double.compare(
                    PixelGeometry.projection(
                        segment[0], segment[1], segment[2], segment[3], p[0], p[1]),
                    PixelGeometry.projection(
                        segment[0], segment[1], segment[2], segment[3], q[0], q[1])));
        for (var point : points) {
          append(chain, point);
        }
        final int j = line.nextIndex(i);
        // For a closed line the last segment appends the first vertex again. toPolyline removes
        // that duplicate through closedFromRepeated.
        append(chain, new double[] {line.x(j), line.y(j)});
      }
      var noded = toPolyline(chain, line.closed());
      if (noded != null) {
        out.add(source.withLine(noded));
      }
    }
    return out;
  }

  /**
   * Records the split points segments s and t impose on each other: each
   * endpoint of one segment lying in the interior of the other splits that
   * segment there; without such touches, a proper crossing splits both at
   * the intersection point.
   */
  private static void splitAtSharedPoints(
      double[] s, double[] t, List<double[]> sSplits, List<double[]> tSplits) {
    final double sax = s[0];
    final double say = s[1];
    final double sbx = s[2];
    final double sby = s[3];
    final double tax = t[0];
    final double tay = t[1];
    final double tbx = t[2];
    final double tby = t[3];
    // Only interior touches count. Endpoints shared at a common vertex never split anything.
    final boolean tAOnS = isInterior(sax, say, sbx, sby, tax, tay);
    final boolean tBOnS = isInterior(sax, say, sbx, sby, tbx, tby);
    final boolean sAOnT = isInterior(tax, tay, tbx, tby, sax, say);
    final boolean sBOnT = isInterior(tax, tay, tbx, tby, sbx, sby);
    if (tAOnS) {
      sSplits.add(new double[] {tax, tay});
    }
    if (tBOnS) {
      sSplits.add(new double[] {tbx, tby});
    }
    if (sAOnT) {
      tSplits.add(new double[] {sax, say});
    }
    if (sBOnT) {
      tSplits.add(new double[] {sbx, sby});
    }
    // A touching endpoint already splits; the crossing check below only
    // handles segments without any touching endpoint.
    if (tAOnS || tBOnS || sAOnT || sBOnT) {
      return;
    }
    if (PixelGeometry.properCrossing(sax, say, sbx, sby, tax, tay, tbx, tby)) {
      // Null only for near-parallel lines, in which case properCrossing has in practice already
      // failed.
      final double[] hit = PixelGeometry.intersectionPoint(sax, say, sbx, sby, tax, tay, tbx, tby);
      if (hit != null) {
        sSplits.add(hit);
        tSplits.add(hit);
      }
    }
  }

  /**
   * Whether p is an interior point of segment a to b: on the segment and
   * away from both endpoints by more than ON_SEGMENT_EPS along it.
   */
  private static boolean isInterior(double ax, double ay, double bx, double by, double px, double py) {
    if (!PixelGeometry.onSegment(ax, ay, bx, by, px, py)) {
      return false;
    }
    final double length = Math.hypot(bx - ax, by - ay);
    // A degenerate segment has no interior.
    if (length <= 0.0) {
      return false;
    }
    final double t = PixelGeometry.projection(ax, ay, bx, by, px, py);
    final double slack = PixelGeometry.ON_SEGMENT_EPS / length;
    return t > slack && t < 1.0 - slack;
  }

  private static void append(List<double[]> chain, double[] point) {
    if (!chain.isEmpty()) {
      final double[] last = chain.get(chain.size() - 1);
      // Compares each axis separately, so the distance between merged points can reach about 1.41
      // times ON_SEGMENT_EPS.
      if (Math.abs(last[0] - point[0]) <= PixelGeometry.ON_SEGMENT_EPS
          && Math.abs(last[1] - point[1]) <= PixelGeometry.ON_SEGMENT_EPS) {
        return;
      }
    }
    chain.add(point);
  }

  private static Polyline toPolyline(List<double[]> chain, boolean closed) {
    if (chain.isEmpty()) {
      return null;
    }
    final double[] xs = new double[chain.size()];
    final double[] ys = new double[chain.size()];
    for (int i = 0; i < chain.size(); i++) {
      xs[i] = chain.get(i)[0];
      ys[i] = chain.get(i)[1];
    }
    // Closed chains of two points or fewer come back as open polylines.
    if (closed && xs.length > 2) {
      return Polyline.closedFromRepeated(xs, ys);
    }
    return new Polyline(xs, ys, false);
  }
}
