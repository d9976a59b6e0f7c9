package dev.calnolix.plugin.turbomesh.domain.regions;

import java.util.Arrays;
import java.util.Random;

/**
 * Fills the labeled material interior of a domain with new sites.
 *
 * <p>Candidate cells are bucketed by their distance to the boundary and
 * visited deepest layer first, each layer shuffled deterministically. Ridge
 * cells (local maxima of the distance field) are placed before the rest.
 * Each candidate gets a radius graded by its local spacing and depth; it is
 * skipped when too close to the boundary or to an already accepted site.
 * Accepted positions are jittered by a small low-discrepancy offset.
 */
final class RegionInteriorFill {

  /** Radius near the boundary as a fraction of the local spacing. */
  static final double EDGE_RADIUS_RATIO = 0.68;

  /** Upper cap of the boundary radius as a fraction of the maximum spacing. */
  static final double EDGE_RADIUS_CAP_RATIO = 0.78;

  /** Share of the depth beyond the boundary radius that grows the radius. */
  static final double GRADE_FACTOR = 0.5;

  /** Upper radius clamp as a fraction of the maximum spacing. */
  static final double MAX_RADIUS_RATIO = 1.35;

  /** Lower radius clamp as a fraction of the maximum spacing. */
  static final double MIN_RADIUS_RATIO = 0.45;

  /**
   * Minimum boundary distance of a candidate, as a fraction of the smaller of
   * its radius and local spacing.
   */
  static final double WALL_CLEARANCE_RATIO = 0.58;

  /** Required distance between two sites as a fraction of their summed radii. */
  static final double PAIR_SEPARATION_RATIO = 0.5;

  /** Jitter amplitude in pixel units. */
  static final double JITTER_PX = 0.5;

  /** Layer height of the fill order as a fraction of the minimum spacing. */
  static final double LAYER_HEIGHT_RATIO = 0.5;

  /** Golden ratio conjugate, the low-discrepancy jitter multiplier. */
  static final double GOLDEN_RATIO_CONJUGATE = 0.6180339887498949;

  /**
   * Distance difference to an 8 neighbour below which the two cells count
   * as level when detecting ridges.
   */
  static final double RIDGE_TOLERANCE_PX = 0.5;

  /** Fixed seed of the per-layer shuffle, keeping the fill deterministic. */
  static final long SHUFFLE_SEED = 0x5eed_1234L;

  private RegionInteriorFill() {}

  static void fill(
      SiteGraph graph,
      int[] labels,
      int width,
      int height,
      PolygonShape domain,
      double maxSpacing,
      double minSpacing) {
    // Distances come from a snapshot of the graph before filling. Sites added below do not change
    // the field.
    final var field = BoundaryDistanceField.of(graph.snapshot(), width, height);
    final boolean[] material = domain.rasterize(width, height);
    // Example: maxSpacing 10, minSpacing 3 gives minRadius max(3, 4.5) = 4.5 and maxRadius 13.5.
    final double minRadius = Math.max(minSpacing, MIN_RADIUS_RATIO * maxSpacing);
    final double maxRadius = MAX_RADIUS_RATIO * maxSpacing;
    // Bucket candidates by boundary distance with a counting sort; peak()
    // bounds the number of layers.
    final double layerHeight = Math.max(1.0, LAYER_HEIGHT_RATIO * minSpacing);
    // Example: peak 10 and minSpacing 4 give layerHeight 2 and layers 0 to 5, so 6 layers. The max
    // with 1.0 keeps a small minSpacing from producing a huge number of layers.
    final int layerCount = (int) Math.floor(field.peak() / layerHeight) + 1;
    final int[] offsets = new int[layerCount + 1];
    int total = 0;
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        final int cell = y * width + x;
        if (candidate(labels, material, cell)) {
          // Counts go into offsets[layer + 1]. After the prefix sum, offsets[layer] is where that
          // layer starts in order, and offsets[layer + 1] is where it ends.
          offsets[layer(field.distance(x, y), layerHeight, layerCount) + 1]++;
          total++;
        }
      }
    }
    for (int layer = 1; layer <= layerCount; layer++) {
      offsets[layer] += offsets[layer - 1];
    }
    final int[] order = new int[total];
    // A separate copy of the offsets serves as fill positions, because offsets must keep the layer
    // bounds for the passes below.
    final int[] cursor = offsets.clone();
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        final int cell = y * width + x;
        if (candidate(labels, material, cell)) {
          order[cursor[layer(field.distance(x, y), layerHeight, layerCount)]++] = cell;
        }
      }
    }
    final var sampling = new Sampling(graph, field, width, minRadius, maxRadius, maxSpacing, minSpacing);
    // Seeded on every call, so identical inputs always give the same sites.
    final var shuffle = new Random(SHUFFLE_SEED);
    // Deepest layer first: shuffle every layer, then place ridge cells, then
    // all remaining candidates.
    for (int layer = layerCount - 1; layer >= 0; layer--) {
      shuffleRegion(order, offsets[layer], offsets[layer + 1], shuffle);
    }
    for (int layer = layerCount - 1; layer >= 0; layer--) {
      sampling.placeRidges(order, offsets[layer], offsets[layer + 1]);
    }
    // Ridge cells are visited again here. A ridge cell placed earlier reuses the same rank and
    // therefore the same jittered point, so with positive spacing admits rejects it at distance 0.
    for (int layer = layerCount - 1; layer >= 0; layer--) {
      sampling.placeLayered(order, offsets[layer], offsets[layer + 1]);
    }
  }

  private static boolean candidate(int[] labels, boolean[] material, int cell) {
    return labels[cell] != 0 && material[cell];
  }

  private static int layer(double distance, double layerHeight, int layerCount) {
    // Clamping keeps distances at or above peak, and negative ones, inside the layer range.
    return Math.min(layerCount - 1, Math.max(0, (int) Math.floor(distance / layerHeight)));
  }

  private static void shuffleRegion(int[] order, int from, int to, Random shuffle) {
    // Fisher-Yates shuffle confined to order[from, to).
    for (int i = to - 1; i > from; i--) {
      final int pick = from + shuffle.nextInt(i - from + 1);
      final int swap = order[i];
      order[i] = order[pick];
      order[pick] = swap;
    }
  }

  /** Mutable placement state for one fill pass. */
  private static final class Sampling {

    private final SiteGraph graph;
    private final BoundaryDistanceField field;
    private final int width;
    private final int height;
    private final double minRadius;
    private final double maxRadius;
    private final double maxSpacing;
    private final double minSpacing;
    private final Accepted accepted;

    Sampling(
        SiteGraph graph,
        BoundaryDistanceField field,
        int width,
        double minRadius,
        double maxRadius,
        double maxSpacing,
        double minSpacing) {
      this.graph = graph;
      this.field = field;
      this.width = width;
      this.height = field.height();
      this.minRadius = minRadius;
      this.maxRadius = maxRadius;
      this.maxSpacing = maxSpacing;
      this.minSpacing = minSpacing;
      this.accepted = new Accepted(maxRadius, width, height);
    }

    void placeRidges(int[] order, int from, int to) {
      for (int i = from; i < to; i++) {
        final int cell = order[i];
        if (isRidge(cell % width, cell / width)) {
          attempt(cell, i);
        }
      }
    }

    void placeLayered(int[] order, int from, int to) {
      for (int i = from; i < to; i++) {
        attempt(order[i], i);
      }
    }

    private void attempt(int cell, int rank) {
        final int x = cell % width;
        final int y = cell / width;
        final double depth = field.distance(x, y);
        // The floor of minSpacing keeps a tiny or zero local spacing from producing a tiny radius.
        final double localSpacing = Math.max(field.spacing(x, y), minSpacing);
        final double neededRadius = radius(depth, localSpacing);
        // Skip cells too close to the boundary, measured before jitter.
        final double clearance = WALL_CLEARANCE_RATIO * Math.min(neededRadius, localSpacing);
        if (depth < clearance) {
          return;
        }
        // The rank is the position in order, so the jitter depends on where the cell lands after
        // the shuffle. Using rank + 1 for y makes each cell's y offset equal the x offset of the
        // next rank.
        final double jitterX = jitter(rank) * JITTER_PX;
        final double jitterY = jitter(rank + 1) * JITTER_PX;
        final double px = x + jitterX;
        final double py = y + jitterY;
        // The clearance check uses the unjittered cell, but neighbour distances use the jittered
        // point.
        if (accepted.admits(px, py, neededRadius, minSpacing)) {
          accepted.add(px, py, neededRadius);
          graph.site(px, py);
        }
      }

    private double radius(double depth, double localSpacing) {
      // Start from a boundary radius tied to the local spacing, grow it with
      // the depth beyond that radius, then clamp to the global limits.
      final double edge = Math.min(EDGE_RADIUS_CAP_RATIO * maxSpacing, Math.max(minRadius, EDGE_RADIUS_RATIO * localSpacing));
      // Example: maxSpacing 10, minSpacing 3, localSpacing 8 give edge min(7.8, max(4.5, 5.44)) =
      // 5.44. At depth 20 this becomes 5.44 + 0.5 * 14.56 = 12.72, which is within [4.5, 13.5].
      // The clearance is then 0.58 * min(12.72, 8) = 4.64.
      final double radius = edge + GRADE_FACTOR * Math.max(0.0, depth - edge);
      return Math.min(maxRadius, Math.max(minRadius, radius));
    }

    /**
     * Whether no 8 neighbour is clearly deeper than the cell and at least one
     * is clearly shallower.
     */
    private boolean isRidge(int x, int y) {
      final double depth = field.distance(x, y);
      boolean below = false;
      for (int dy = -1; dy <= 1; dy++) {
        for (int dx = -1; dx <= 1; dx++) {
          if ((dx == 0) && (dy == 0)) {
            continue;
          }
          final int nx = x + dx;
          final int ny = y + dy;
          // Neighbours outside the grid are ignored. An edge cell is judged by the neighbours it
          // has.
          if ((nx >= 0) && (ny >= 0) && (nx < width) && (ny < height)) {
            final double neighbour = field.distance(nx, ny);
            if (neighbour > depth + RIDGE_TOLERANCE_PX) {
              return false;
            }
            if (neighbour < depth - RIDGE_TOLERANCE_PX) {
              below = true;
            }
          }
        }
      }
      return below;
    }

    /** Low-discrepancy value in [-1, 1) derived from the rank. */
    private double jitter(int rank) {
      // Example: rank 0 gives 0.618, whose fractional part maps to 0.236.
      final double value = (rank + 1) * GOLDEN_RATIO_CONJUGATE;
      return (value - Math.floor(value)) * 2.0 - 1.0;
    }
  }

  /** Growable spatial hash of accepted sites with their radii. */
  private static final class Accepted {

    private static final int INITIAL_CAPACITY = 256;

    private final double cellSize;
    private final int columns;
    private final int rows;
    private final int[] head;
    private double[] xs = new double[INITIAL_CAPACITY];
    private double[] ys = new double[INITIAL_CAPACITY];
    private double[] radii = new double[INITIAL_CAPACITY];
    private int[] next = new int[INITIAL_CAPACITY];
    private int count;

    Accepted(double cellSize, int width, int height) {
      this.cellSize = cellSize;
      // Cell size is maxRadius, and every radius is clamped to at most that. The 3x3 search in
      // admits therefore finds every site within 0.5 * (r + ri), provided minSpacing is not larger
      // than maxRadius. The extra column and row absorb jitter past the right or bottom edge.
      this.columns = (int) Math.ceil(width / cellSize) + 1;
      this.rows = (int) Math.ceil(height / cellSize) + 1;
      this.head = new int[columns * rows];
      Arrays.fill(head, -1);
    }

    boolean admits(double px, double py, double radius, double minSpacing) {
      final int cx = column(px);
      final int cy = row(py);
      for (int dy = -1; dy <= 1; dy++) {
        for (int dx = -1; dx <= 1; dx++) {
          final int nx = cx + dx;
          final int ny = cy + dy;
          if ((nx < 0) || (ny < 0) || (nx >= columns) || (ny >= rows)) {
            continue;
          }
          for (int i = head[ny * columns + nx]; i >= 0; i = next[i]) {
            // The pair limit never drops below minSpacing, however small both radii are.
            final double required = Math.max(minSpacing, PAIR_SEPARATION_RATIO * (radius + radii[i]));
            if (Math.hypot(xs[i] - px, ys[i] - py) < required) {
              return false;
            }
          }
        }
      }
      return true;
    }

    void add(double px, double py, double radius) {
      if (count == xs.length) {
        // Doubling starts from INITIAL_CAPACITY, so count is never 0 here.
        final int capacity = count * 2;
        xs = Arrays.copyOf(xs, capacity);
        ys = Arrays.copyOf(ys, capacity);
        radii = Arrays.copyOf(radii, capacity);
        next = Arrays.copyOf(next, capacity);
      }
      final int bucket = row(py) * columns + column(px);
      // Prepends to the bucket's singly linked list. head holds -1 for an empty bucket.
      next[count] = head[bucket];
      head[bucket] = count;
      xs[count] = px;
      ys[count] = py;
      radii[count] = radius;
      count++;
    }

    private int column(double x) {
      // Clamping places points jittered past the grid into the border buckets, so they stay
      // searchable.
      return Math.min(columns - 1, Math.max(0, (int) Math.floor(x / cellSize)));
    }

    private int row(double y) {
      return Math.min(rows - 1, Math.max(0, (int) Math.floor(y / cellSize)));
    }
  }
}
