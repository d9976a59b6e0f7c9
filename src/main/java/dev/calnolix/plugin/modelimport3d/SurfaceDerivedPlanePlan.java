/*
 * Snaps one chart's Warp-local coordinates onto an even integer lattice and builds derived mesh
 * geometry from them. compile checks the sizes and that every vertex names the same chart, then
 * finds the chart's bounding rectangle. It merges vertices whose source position and Warp-local
 * point are both equal into one derived vertex, keeping the first original index as its
 * representative. Triangle indices are rewritten through oldToNew, so the derived mesh keeps the
 * same triangles over no more vertices than before.
 */
package dev.calnolix.plugin.modelimport3d;

import dev.calnolix.sdk.cubism.model.ArtMeshGeometry;
import dev.calnolix.sdk.cubism.model.Point2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

/** Quantizes one original Warp chart onto an integer source plane. */
final class SurfaceDerivedPlanePlan {
  static final int IMAGE_SIZE = 576;
  static final int CONTENT_SIZE = 520;
  static final int GUTTER = 4;
  static final int LATTICE_CELLS = 256;

  private SurfaceDerivedPlanePlan() {}

  /** Derived geometry together with the mapping from original vertices to derived ones. */
  record Plan(
      SurfaceWarpChartPlan.Mesh original,
      ArtMeshGeometry geometry,
      List<Point2> defaultLocal,
      List<Integer> oldToNew,
      List<Integer> representatives) {
    Plan {
      Objects.requireNonNull(original);
      Objects.requireNonNull(geometry);
      defaultLocal = List.copyOf(defaultLocal);
      oldToNew = List.copyOf(oldToNew);
      representatives = List.copyOf(representatives);
    }
  }

  /**
   * Two original vertices merge only when both fields are equal.
   */
  private record Attribute(SurfaceProjection.Vertex position, Point2 local) {}

  /**
   * Places the chart's Warp-local coordinates on an even integer lattice inside the gutter
   * and remaps the triangle indices onto the deduplicated vertices.
   *
   * <p>Fails if two distinct original attributes round to the same lattice point.
   */
  static Plan compile(SurfaceWarpChartPlan.Mesh original) {
    Objects.requireNonNull(original);
    int vertices = original.sourcePositions().size();
    require(
        vertices >= 3
            && vertices <= 65_535
            && original.warpLocal().size() == vertices
            && original.sourceUvs().size() == vertices
            && original.slotIdentities().size() == vertices
            && !original.indices().isEmpty()
            && original.indices().size() % 3 == 0
            && original.indices().size() <= 600_000
            && original.triangles().size() == original.indices().size() / 3,
        "bounded complete original chart required");
    // The first vertex fixes the chart that every other vertex must match.
    int chart = original.slotIdentities().get(0).chart();
    double minU = Double.POSITIVE_INFINITY;
    double minV = Double.POSITIVE_INFINITY;
    double maxU = Double.NEGATIVE_INFINITY;
    double maxV = Double.NEGATIVE_INFINITY;
    for (int i = 0; i < vertices; i++) {
      require(
          original.slotIdentities().get(i).chart() == chart,
          "derived source plane requires one chart per mesh");
      var local = original.warpLocal().get(i);
      require(Float.isFinite(local.x()) && Float.isFinite(local.y()),
          "finite original Warp-local domain required");
      minU = Math.min(minU, local.x());
      minV = Math.min(minV, local.y());
      maxU = Math.max(maxU, local.x());
      maxV = Math.max(maxV, local.y());
    }
    // A zero-width or zero-height rectangle would divide by zero in the snapping below.
    require(maxU > minU && maxV > minV, "nonzero chart rectangle required");

    var attributes = new LinkedHashMap<Attribute, Integer>();
    var occupied = new HashMap<Point2, Attribute>();
    var defaultPosition = new ArrayList<Point2>();
    var derivedUv = new ArrayList<Point2>();
    var defaultLocal = new ArrayList<Point2>();
    var representatives = new ArrayList<Integer>();
    var oldToNew = new ArrayList<Integer>();
    for (int i = 0; i < vertices; i++) {
      var local = original.warpLocal().get(i);
      var key =
          new Attribute(
              original.sourcePositions().get(i),
              local);
      // Each axis snaps to one of 257 even steps starting at GUTTER: minU gives 4, maxU gives 4 +
      // 2*256 = 516, and the midpoint gives 4 + 2*128 = 260.
      float u = GUTTER + 2L * Math.round((local.x() - minU) / (maxU - minU) * LATTICE_CELLS);
      float v = GUTTER + 2L * Math.round((local.y() - minV) / (maxV - minV) * LATTICE_CELLS);
      var plane = new Point2(u, v);
      // The first attribute to reach a lattice point owns it; a later, different attribute landing
      // there throws, while the same attribute repeating is allowed.
      var previous = occupied.putIfAbsent(plane, key);
      require(
          previous == null || previous.equals(key),
          "integer source plane overlaps distinct original positions; finer charting required");
      var mapped = attributes.get(key);
      if (mapped == null) {
        mapped = attributes.size();
        attributes.put(key, mapped);
        defaultPosition.add(plane);
        // UV is the lattice position times a fixed factor, so u = 516 gives about 0.896.
        derivedUv.add(new Point2(u * 0.0017361111F, v * 0.0017361111F));
        defaultLocal.add(local);
        representatives.add(i);
      }
      // Duplicate attributes reuse the index assigned when they were first seen.
      oldToNew.add(mapped);
    }
    var indices = new ArrayList<Integer>(original.indices().size());
    for (int index : original.indices()) {
      // Bounds are checked before oldToNew.get so that a bad index reports this message.
      require(index >= 0 && index < vertices, "original corner outside slot domain");
      indices.add(oldToNew.get(index));
    }
    return new Plan(
        original,
        new ArtMeshGeometry(defaultPosition, derivedUv, indices),
        defaultLocal,
        oldToNew,
        representatives);
  }

  private static void require(boolean condition, String message) {
    if (!condition) {
      throw new IllegalArgumentException(message);
    }
  }
}
