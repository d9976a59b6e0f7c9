package dev.calnolix.plugin.turbomesh.domain.regions;

/**
 * Floating point plane geometry in pixel space: plain Euclidean predicates
 * used by the polyline noder.
 */
final class PixelGeometry {

  /** Absolute tolerance in pixel coordinates for on-segment tests. */
  static final double ON_SEGMENT_EPS = 1.0e-7;

  private static final double FULL_TURN_RADIANS = 2.0 * Math.PI;

  private PixelGeometry() {}

  /**
   * Twice the signed area of triangle (a, b, p): positive when p lies to the
   * left of the directed line a to b.
   */
  static double cross(double ax, double ay, double bx, double by, double px, double py) {
    // Positive for counterclockwise order in a y-up frame. Example: a (0,0), b (1,0), p (0,1)
    // gives 1 * 1 - 0 * 0 = 1.
    return (bx - ax) * (py - ay) - (by - ay) * (px - ax);
  }

  /**
   * Parameter of the orthogonal projection of p onto line a to b, with a at
   * 0 and b at 1.
   */
  static double projection(double ax, double ay, double bx, double by, double px, double py) {
    final double dx = bx - ax;
    final double dy = by - ay;
    final double len2 = dx * dx + dy * dy;
    // A degenerate segment maps every point to parameter 0 instead of dividing by zero.
    if (len2 <= 0.0) {
      return 0.0;
    }
    return ((px - ax) * dx + (py - ay) * dy) / len2;
  }

  /**
   * Euclidean distance from p to the infinite line through a and b.
   */
  static double lineDistance(double ax, double ay, double bx, double by, double px, double py) {
    final double length = Math.hypot(bx - ax, by - ay);
    // With a and b coincident there is no line, so this falls back to the distance from p to a.
    if (length <= 0.0) {
      return Math.hypot(px - ax, py - ay);
    }
    return Math.abs(cross(ax, ay, bx, by, px, py)) / length;
  }

  /**
   * Whether p lies within ON_SEGMENT_EPS of segment a to b, endpoints
   * included.
   */
  static boolean onSegment(double ax, double ay, double bx, double by, double px, double py) {
    if (lineDistance(ax, ay, bx, by, px, py) > ON_SEGMENT_EPS) {
      return false;
    }
    final double t = projection(ax, ay, bx, by, px, py);
    final double length = Math.hypot(bx - ax, by - ay);
    // Converts the pixel tolerance into parameter units. A segment of length 100 gets slack 1e-9,
    // so the endpoint test stays ON_SEGMENT_EPS wide in pixels.
    final double slack = length <= 0.0 ? ON_SEGMENT_EPS : ON_SEGMENT_EPS / length;
    return t >= -slack && t <= 1.0 + slack;
  }

  /**
   * Turn angle in (0, 2 pi] from direction (inX, inY) to direction
   * (outX, outY), measured counterclockwise. Zero and negative angles are
   * shifted up by a full turn.
   */
  static double leftTurn(double inX, double inY, double outX, double outY) {
    final double cross = inX * outY - inY * outX;
    final double dot = inX * outX + inY * outY;
    // atan2 returns (-pi, pi]. Straight ahead gives 0 and is shifted to 2 pi, the widest left
    // turn. An exact reversal comes out as pi.
    double turn = Math.atan2(cross, dot);
    if (turn <= 0.0) {
      turn += FULL_TURN_RADIANS;
    }
    return turn;
  }

  /**
   * Whether segments a to b and c to d cross at a single interior point of
   * both, excluding endpoint touches and collinear overlap.
   */
  static boolean properCrossing(
      double ax,
      double ay,
      double bx,
      double by,
      double cx,
      double cy,
      double dx,
      double dy) {
    final double d1 = cross(cx, cy, dx, dy, ax, ay);
    final double d2 = cross(cx, cy, dx, dy, bx, by);
    final double d3 = cross(ax, ay, bx, by, cx, cy);
    final double d4 = cross(ax, ay, bx, by, dx, dy);
    // Strict signs mean a zero cross product, whether an endpoint touch or collinearity, never
    // counts as a crossing.
    return ((d1 > 0.0 && d2 < 0.0) || (d1 < 0.0 && d2 > 0.0))
        && ((d3 > 0.0 && d4 < 0.0) || (d3 < 0.0 && d4 > 0.0));
  }

  /**
   * Intersection point of the lines through a to b and c to d, or null when
   * they are parallel or collinear.
   */
  static double[] intersectionPoint(
      double ax,
      double ay,
      double bx,
      double by,
      double cx,
      double cy,
      double dx,
      double dy) {
    final double r1x = bx - ax;
    final double r1y = by - ay;
    final double r2x = dx - cx;
    final double r2y = dy - cy;
    final double denominator = r1x * r2y - r1y * r2x;
    // Scaled by both lengths, so this bounds the sine of the angle between the lines at 1e-12,
    // independent of segment size.
    if (Math.abs(denominator) <= 1.0e-12 * Math.hypot(r1x, r1y) * Math.hypot(r2x, r2y)) {
      return null;
    }
    final double t = ((cx - ax) * r2y - (cy - ay) * r2x) / denominator;
    return new double[] {ax + t * r1x, ay + t * r1y};
  }

  /**
   * Whether c and d both lie within ON_SEGMENT_EPS of the line through a and
   * b and the projected range of c to d overlaps segment a to b by more than
   * COINCIDENT_EPS in parameter space.
   */
  static boolean collinearOverlap(
      double ax,
      double ay,
      double bx,
      double by,
      double cx,
      double cy,
      double dx,
      double dy) {
    if (lineDistance(ax, ay, bx, by, cx, cy) > ON_SEGMENT_EPS
        || lineDistance(ax, ay, bx, by, dx, dy) > ON_SEGMENT_EPS) {
      return false;
    }
    final double t0 = projection(ax, ay, bx, by, cx, cy);
    final double t1 = projection(ax, ay, bx, by, dx, dy);
    final double low = Math.min(t0, t1);
    final double high = Math.max(t0, t1);
    final double slack = Polyline.COINCIDENT_EPS;
    // The slack is in parameter units and not scaled by length. Merely touching ranges do not
    // count.
    return (high > slack) && (low < 1.0 - slack);
  }
}
