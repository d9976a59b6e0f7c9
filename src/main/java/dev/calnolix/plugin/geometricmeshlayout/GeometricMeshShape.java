package dev.calnolix.plugin.geometricmeshlayout;

import dev.calnolix.sdk.cubism.model.Point2;

import java.util.ArrayList;
import java.util.List;

/** Pure point, edge, and parameter rules for the supported geometric layouts. */
final class GeometricMeshShape {
  /** Inclusive lower bound for the radius in model pixels. */
  static final float MIN_RADIUS = 1f;
  /** Inclusive upper bound for the radius in model pixels. */
  static final float MAX_RADIUS = 4096f;
  /** Default radius, also used when a non-finite radius is given. */
  static final float DEFAULT_RADIUS = 60f;
  /** Inclusive lower bound for a closed geometric outline. */
  static final int MIN_SIDES = 3;
  /** Inclusive upper bound for vertices per ring. */
  static final int MAX_SIDES = 128;
  /** Default side count for a generic geometric layout. */
  static final int DEFAULT_SIDES = 16;
  /** Inclusive lower bound for rings inside the outer ring. */
  static final int MIN_CONCENTRIC_RINGS = 0;
  /** Inclusive upper bound for rings inside the outer ring. */
  static final int MAX_CONCENTRIC_RINGS = 16;
  /** Default number of concentric rings. */
  static final int DEFAULT_CONCENTRIC_RINGS = 0;

  private GeometricMeshShape() {}

  /** Named shape presets with their default side counts. */
  enum Preset {
    CIRCLE(16),
    TRIANGLE(3),
    QUADRILATERAL(4),
    HEXAGON(6),
    OCTAGON(8);

    private final int defaultSides;

    Preset(int defaultSides) {
      this.defaultSides = defaultSides;
    }

    int defaultSides() {
      return defaultSides;
    }
  }

  /**
   * Returns a side count inside the supported range.
   *
   * @param sides caller-provided side count
   * @return side count from {@value #MIN_SIDES} through {@value #MAX_SIDES}
   */
  static int clampSides(int sides) {
    // Example: 2 becomes 3 and 200 becomes 128.
    return Math.max(MIN_SIDES, Math.min(MAX_SIDES, sides));
  }

  /**
   * Returns a radius inside the supported range, or the default radius when the input is not finite.
   *
   * @param radius caller-provided radius in model pixels
   * @return radius from {@value #MIN_RADIUS} through {@value #MAX_RADIUS}
   */
  static float clampRadius(float radius) {
    // NaN or an infinity gives 60; the min/max clamp alone would keep NaN.
    if (!Float.isFinite(radius)) {
      return DEFAULT_RADIUS;
    }
    return Math.max(MIN_RADIUS, Math.min(MAX_RADIUS, radius));
  }

  /**
   * Returns a concentric ring count inside the supported range.
   *
   * @param rings caller-provided ring count
   * @return ring count from {@value #MIN_CONCENTRIC_RINGS} through {@value #MAX_CONCENTRIC_RINGS}
   */
  static int clampConcentricRings(int rings) {
    return Math.max(MIN_CONCENTRIC_RINGS, Math.min(MAX_CONCENTRIC_RINGS, rings));
  }

  /**
   * Generates the points and edges of a regular polygon layout with optional inner rings.
   *
   * @param centerX anchor x coordinate in model pixels
   * @param centerY anchor y coordinate in model pixels
   * @param radius outer radius in model pixels
   * @param requestedSides vertices per ring, clamped to the supported polygon range
   * @param concentricRings extra rings evenly spaced inside the outer ring
   * @param createCenter adds a vertex at the anchor as the first point when true
   * @param connectToCenter when a center vertex exists, adds spokes from it through every ring
   * @return points plus the closed-ring edges followed by any spoke edges
   */
  static MeshPointLayout generate(
      float centerX,
      float centerY,
      float radius,
      int requestedSides,
      int concentricRings,
      boolean createCenter,
      boolean connectToCenter) {
    if (!Float.isFinite(centerX) || !Float.isFinite(centerY)) {
      throw new IllegalArgumentException("center anchor coordinates must be finite");
    }
    float clampedRadius = clampRadius(radius);
    int sides = clampSides(requestedSides);
    int innerRings = clampConcentricRings(concentricRings);
    int totalRings = innerRings + 1;
    boolean hasCenterVertex = createCenter;
    // Spokes need the center vertex, so connectToCenter without createCenter adds none.
    boolean hasSpokes = createCenter && connectToCenter;
    int ringVertexOffset = hasCenterVertex ? 1 : 0;
    // Example: center vertex, 2 inner rings, 6 sides gives 1 + 3 * 6 = 19 points.
    int totalVertices = ringVertexOffset + (totalRings * sides);
    List<Point2> points = new ArrayList<>(totalVertices);
    if (hasCenterVertex) {
      points.add(new Point2(centerX, centerY));
    }

    double step = Math.PI * 2D / sides;
    // Angle -pi/2 puts a vertex at the smallest y. For 4, 6 and 8 sides the half-step rotation
    // puts a flat edge there instead; for 4 the vertices fall at -45, 45, 135 and 225 degrees.
    double startAngle = sides == 4 || sides == 6 || sides == 8
        ? -Math.PI / 2D + Math.PI / sides
        : -Math.PI / 2D;
    for (int ring = 0; ring < totalRings; ring++) {
      // Ring 0 is the innermost ring and the last ring has the full radius. Example: radius 60
      // with 2 inner rings gives 20, 40 and 60.
      float ringRadius = clampedRadius * (ring + 1) / totalRings;
      for (int index = 0; index < sides; index++) {
        double angle = startAngle + index * step;
        points.add(new Point2(
            centerX + (float) (ringRadius * Math.cos(angle)),
            centerY + (float) (ringRadius * Math.sin(angle))));
      }
    }

    // Each ring gives sides edges. Spokes give sides per ring: one center edge plus one edge per
    // pair of neighboring rings. Example: 6 sides, 3 rings gives (18 + 18) * 2 = 72 ints.
    int[] edges = new int[((totalRings * sides) + (hasSpokes ? totalRings * sides : 0)) * 2];
    int cursor = 0;
    for (int ring = 0; ring < totalRings; ring++) {
      int baseVertex = ringVertexOffset + (ring * sides);
      for (int index = 0; index < sides; index++) {
        edges[cursor++] = baseVertex + index;
        // The modulo joins the last vertex back to the first, closing the ring.
        edges[cursor++] = baseVertex + ((index + 1) % sides);
      }
    }
    if (hasSpokes) {
      for (int index = 0; index < sides; index++) {
        // Index 0 is the center vertex. Each spoke reaches the innermost ring, then links the same
        // angular index outward ring by ring.
        edges[cursor++] = 0;
        edges[cursor++] = ringVertexOffset + index;
        for (int ring = 1; ring < totalRings; ring++) {
          edges[cursor++] = ringVertexOffset + ((ring - 1) * sides) + index;
          edges[cursor++] = ringVertexOffset + (ring * sides) + index;
        }
      }
    }
    return new MeshPointLayout(points, edges);
  }
}
