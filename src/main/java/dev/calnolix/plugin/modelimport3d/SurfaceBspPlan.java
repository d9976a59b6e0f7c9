/*
 * Compiles source triangles into a binary space partition and orders the resulting fragments for a
 * view direction. compile rejects duplicate identities and unusable triangles, turns each triangle
 * into a polygon, and hands the list to a Builder. The Builder recursively picks a splitting plane
 * and sorts polygons into lower, upper and coplanar sets through SurfaceSourceSplit.split. Its
 * counters for nodes, depth, corner evaluations, estimated fragments and split tolerance are
 * checked against the Budget, and any exceeded limit throws. Plan.backToFront later walks the
 * finished tree far side first.
 */
package dev.calnolix.plugin.modelimport3d;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

/** Builds a BSP tree over source triangles, splitting them into polygon fragments. */
final class SurfaceBspPlan {
  private SurfaceBspPlan() {}

  /** Allocation and work limits for one BSP compilation. */
  record Budget(int maxFragments, int maxNodes, int maxDepth, long maxCornerEvaluations) {
    /**
     * Rejects any limit that is zero, negative or above its hard ceiling, so a maxDepth of 129
     * throws here rather than during a build.
     */
    Budget {
      require(
          maxFragments > 0
              && maxFragments <= 400_000
              && maxNodes > 0
              && maxNodes <= 400_000
              && maxDepth > 0
              && maxDepth <= 128
              && maxCornerEvaluations > 0
              && maxCornerEvaluations <= 200_000_000,
          "BSP allocation budget");
    }
  }

  /**
   * Key for duplicate detection in compile; two sources with the same four numbers are rejected
   * even if their geometry differs.
   */
  record Identity(int node, int mesh, int primitive, int triangle) {}

  record Fragment(int id, SurfaceSourceSplit.Polygon polygon) {}

  record Node(
      SurfaceSourceSplit.Plane plane, List<Integer> coplanar, Node negative, Node positive) {
    Node {
      coplanar = List.copyOf(coplanar);
    }
  }

  /**
   * Fragment ids index straight into fragments, because the Builder assigns each id as the
   * fragment's position in that list.
   */
  record Plan(Node root, List<Fragment> fragments, long cornerEvaluations,
              int nodes, int depth, double tolerance) {
    Plan {
      fragments = List.copyOf(fragments);
    }

    /** Orders fragment ids by walking the tree along the normalized view direction. */
    List<Integer> backToFront(SurfaceProjection.Vertex direction) {
      Objects.requireNonNull(direction, "view direction");
      // hypot keeps the squared sum from overflowing, and since a positive scale keeps every
      // dot-product sign this step mainly rejects zero, NaN or infinite directions; (0, 0, 2)
      // becomes (0, 0, 1).
      var scale = Math.hypot(Math.hypot(direction.x(), direction.y()), direction.z());
      require(Double.isFinite(scale) && scale > 0, "nonzero finite view direction");
      direction =
          new SurfaceProjection.Vertex(
              direction.x() / scale, direction.y() / scale, direction.z() / scale);
      var out = new ArrayList<Integer>(fragments.size());
      traverse(root, direction, out);
      return List.copyOf(out);
    }

    private static void traverse(
        Node node, SurfaceProjection.Vertex direction, List<Integer> out) {
      if (node == null) {
        return;
      }
      var plane = node.plane();
      var facing = plane.x() * direction.x() + plane.y() * direction.y() + plane.z() * direction.z();
      // When the normal points along the view direction the positive half-space lies farther along
      // it and is emitted first; a facing of exactly zero also takes the positive side first.
      var far = facing >= 0 ? node.positive() : node.negative();
      var near = facing >= 0 ? node.negative() : node.positive();
      traverse(far, direction, out);
      out.addAll(node.coplanar());
      traverse(near, direction, out);
    }
  }

  /**
   * A null list or element throws from List.copyOf, and an empty list or one larger than
   * maxFragments throws before any tree work.
   */
  static Plan compile(List<SurfaceSourceSplit.Source> triangles, Budget budget) {
    Objects.requireNonNull(budget, "budget");
    triangles = List.copyOf(triangles);
    require(
        !triangles.isEmpty() && triangles.size() <= budget.maxFragments(), "source triangle budget");
    var identities = new HashSet<Identity>();
    var polygons = new ArrayList<SurfaceSourceSplit.Polygon>();
    for (var source : triangles) {
      require(
          identities.add(
              new Identity(source.node(), source.mesh(), source.primitive(), source.triangle())),
          "duplicate source identity");
      // Called only for its checks; the plane it returns is discarded here.
      support(source);
      polygons.add(SurfaceSourceSplit.Polygon.triangle(source));
    }

    var builder = new Builder(budget, polygons.size());
    var root = builder.build(polygons, 1);
    return new Plan(root, builder.fragments, builder.evaluations, builder.nodes, builder.depth,
        builder.tolerance);
  }

  private static final class Builder {
    final Budget budget;
    final List<Fragment> fragments = new ArrayList<>();
    long evaluations;
    /**
     * fragmentCount starts at the source count and grows by one per straddling polygon, an
     * estimate checked against maxFragments; depth is the deepest level reached, with the root at
     * level 1.
     */
    int nodes, depth, fragmentCount;
    double tolerance;

    Builder(Budget budget, int sourceCount) {
      this.budget = budget;
      fragmentCount = sourceCount;
    }

    /**
     * Returns null for an empty list; otherwise every candidate is partitioned in full, the best
     * score wins, its coplanar polygons become fragments here, and the negative side is built
     * before the positive one, so ids follow preorder.
     */
    Node build(List<SurfaceSourceSplit.Polygon> polygons, int ancestors) {
      if (polygons.isEmpty()) {
        return null;
      }
      require(
          ancestors <= budget.maxDepth(),
          "BSP depth budget: level="
              + ancestors
              + ", polygons="
              + polygons.size()
              + ", nodes="
              + nodes
              + ", fragments="
              + fragmentCount
              + ", evaluations="
              + evaluations);
      // The node is counted before the check, so it fails as soon as this node would exceed
      // maxNodes.
      require(++nodes <= budget.maxNodes(), "BSP node budget");
      depth = Math.max(depth, ancestors);
      Trial best = null;
      for (var candidate : candidates(polygons)) {
        var trial = partition(polygons, candidate);
        // Skip planes that leave every polygon on one side without taking any coplanar.
        if (trial.on().isEmpty()
            && (trial.lower().size() >= polygons.size() || trial.upper().size() >= polygons.size())) {
          continue;
        }
        // In the deeper half of the tree, weight balance above the number of splits.
        var trialScore =
            ancestors > budget.maxDepth() / 2
                ? 4L * Math.max(trial.lower().size(), trial.upper().size()) + trial.splits()
                : trial.cost();
        // Only a strictly lower score replaces best, so ties keep the earlier candidate. Example:
        // lower 10, upper 30, splits 2 costs 3*2 + 30 = 36 at a shallow level, but 4*30 + 2 = 122
        // past half of maxDepth.
        var bestScore =
            best == null
                ? Long.MAX_VALUE
                : ancestors > budget.maxDepth() / 2
                    ? 4L * Math.max(best.lower().size(), best.upper().size()) + best.splits()
                    : best.cost();
        if (trialScore < bestScore) {
          best = trial;
        }
        // On large sets, stop at the first candidate that is good enough.
        if (polygons.size() > 32 && trial.cost() <= 0.60 * polygons.size()) {
          break;
        }
      }
      // Reached when every candidate left all polygons on one side with none coplanar, so
      // recursion would not shrink the set.
      require(best != null, "BSP numerical partition made no progress");
      fragmentCount += best.splits();
      require(fragmentCount <= budget.maxFragments(), "BSP fragment budget");
      tolerance = Math.max(tolerance, best.tolerance());
      var coplanar = new ArrayList<Integer>();
      for (var polygon : best.on()) {
        var id = fragments.size();
        fragments.add(new Fragment(id, polygon));
        coplanar.add(id);
      }
      var negative = build(best.lower(), ancestors + 1);
      var positive = build(best.upper(), ancestors + 1);
      return new Node(best.plane(), coplanar, negative, positive);
    }

    /**
     * Counts a split whenever a polygon yields both a negative and a positive piece, and keeps the
     * largest tolerance that split reports.
     */
    Trial partition(List<SurfaceSourceSplit.Polygon> polygons, SurfaceSourceSplit.Plane splitter) {
      var lower = new ArrayList<SurfaceSourceSplit.Polygon>();
      var upper = new ArrayList<SurfaceSourceSplit.Polygon>();
      var on = new ArrayList<SurfaceSourceSplit.Polygon>();
      int splits = 0;
      double trialTolerance = 0;
      for (var polygon : polygons) {
        // Every corner tested against every candidate is charged, including candidates that are
        // later discarded, and the check fires before the split.
        evaluations += polygon.corners().size();
        require(
            evaluations <= budget.maxCornerEvaluations(),
            "BSP evaluation budget: nodes="
                + nodes
                + ", fragments="
                + fragmentCount
                + ", level="
                + depth);
        var split = SurfaceSourceSplit.split(polygon, splitter);
        trialTolerance = Math.max(trialTolerance, split.tolerance());
        if (split.negative() != null) {
          lower.add(split.negative());
        }
        if (split.positive() != null) {
          upper.add(split.positive());
        }
        if (split.coplanar() != null) {
          on.add(split.coplanar());
        }
        if (split.negative() != null && split.positive() != null) {
          splits++;
        }
      }
      return new Trial(splitter, lower, upper, on, splits, trialTolerance);
    }
  }

  private record Trial(
      SurfaceSourceSplit.Plane plane,
      List<SurfaceSourceSplit.Polygon> lower,
      List<SurfaceSourceSplit.Polygon> upper,
      List<SurfaceSourceSplit.Polygon> on,
      int splits,
      double tolerance) {
    /**
     * One split weighs three units of the larger side; splits 1, lower 4 and upper 7 cost 3 + 7 =
     * 10.
     */
    long cost() {
      return 3L * splits + Math.max(lower.size(), upper.size());
    }
  }

  /**
   * Axis-aligned planes come first and support planes after, so on an equal score build keeps an
   * axis plane; with eight or fewer polygons only support planes are offered.
   */
  private static List<SurfaceSourceSplit.Plane> candidates(
      List<SurfaceSourceSplit.Polygon> polygons) {
    var candidates = new ArrayList<SurfaceSourceSplit.Plane>();
    int base = Math.min(5, polygons.size());
    if (polygons.size() > 8) {
      double[][] centroids = new double[3][polygons.size()];
      double[] low = {
        Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY
      };
      double[] high = {
        Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY
      };
      int polygonIndex = 0;
      for (var polygon : polygons) {
        for (var corner : polygon.corners()) {
          var position = corner.position(polygon.source());
          double[] value = {position.x(), position.y(), position.z()};
          for (int axis = 0; axis < 3; axis++) {
            low[axis] = Math.min(low[axis], value[axis]);
            high[axis] = Math.max(high[axis], value[axis]);
            centroids[axis][polygonIndex] += value[axis] / polygon.corners().size();
          }
        }
        polygonIndex++;
      }
      for (int axis = 0; axis < 3; axis++) {
        if (low[axis] < high[axis]) {
          // Bounding-box midplane for this axis, with halves added separately so two large finite
          // bounds cannot sum to infinity; a plane (1, 0, 0, -m) holds the points with x = m.
          candidates.add(
              new SurfaceSourceSplit.Plane(
                  axis == 0 ? 1 : 0, axis == 1 ? 1 : 0, axis == 2 ? 1 : 0,
                  -(low[axis] / 2 + high[axis] / 2)));
          // Each axis row is sorted on its own, and only its middle entry is used, as the median
          // centroid.
          Arrays.sort(centroids[axis]);
          candidates.add(
              new SurfaceSourceSplit.Plane(
                  axis == 0 ? 1 : 0,
                  axis == 1 ? 1 : 0,
                  axis == 2 ? 1 : 0,
                  -centroids[axis][polygons.size() / 2]));
        }
      }
    }
    for (int c = 0; c < base; c++) {
      // Samples up to five polygons spread evenly; with 12 polygons the indices are 0, 2, 4, 7 and
      // 9.
      var polygon = polygons.get(c * polygons.size() / base);
      candidates.add(support(polygon.source()));
    }
    return candidates;
  }
  private static SurfaceSourceSplit.Plane support(SurfaceSourceSplit.Source source) {
    // Plane through the triangle, from edge vectors scaled to avoid overflow.
    var p = source.positions();
    var a = p.get(0);
    var b = p.get(1);
    var c = p.get(2);
    double e1x = b.x() - a.x(), e1y = b.y() - a.y(), e1z = b.z() - a.z();
    double e2x = c.x() - a.x(), e2y = c.y() - a.y(), e2z = c.z() - a.z();
    double scale =
        Math.max(
            Math.max(Math.max(Math.abs(e1x), Math.abs(e1y)), Math.abs(e1z)),
            Math.max(Math.max(Math.abs(e2x), Math.abs(e2y)), Math.abs(e2z)));
    // Fails when every edge component is zero or when any difference is NaN or infinite.
    require(Double.isFinite(scale) && scale > 0, "degenerate or overflowing source triangle");
    e1x /= scale;
    e1y /= scale;
    e1z /= scale;
    e2x /= scale;
    e2y /= scale;
    e2z /= scale;
    double x = e1y * e2z - e1z * e2y;
    double y = e1z * e2x - e1x * e2z;
    double z = e1x * e2y - e1y * e2x;
    // The offset puts corner a on the plane; a = (0, 0, 0), b = (2, 0, 0), c = (0, 2, 0) gives
    // scale 2, normal (0, 0, 1) and offset 0.
    return new SurfaceSourceSplit.Plane(x, y, z, -(x * a.x() + y * a.y() + z * a.z()));
  }

  private static void require(boolean condition, String message) {
    if (!condition) {
      throw new IllegalArgumentException(message);
    }
  }
}
