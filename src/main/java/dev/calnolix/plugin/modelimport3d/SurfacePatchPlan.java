/*
 * Groups a surface's triangles into patches joined across shared edges whose two triangles wind
 * consistently and lie in one plane, then re-indexes each patch locally. plan records each
 * undirected edge with the triangles that use it and merges neighbours through a union-find array
 * whose root is always the smallest triangle index in its set. It then builds one Patch per root
 * in order of first triangle, gathering positions and UVs by source vertex.
 */
package dev.calnolix.plugin.modelimport3d;

import dev.calnolix.sdk.cubism.model.Point2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/** Connected source-plane patches from the original mesh topology and planar source positions. */
final class SurfacePatchPlan {
  private SurfacePatchPlan() {}

  /**
   * sourceVertices maps each local vertex number to its source vertex, indices refer to those
   * local numbers, and sourceTriangles lists source triangle indices in ascending order.
   */
  record Patch(
      int node,
      int mesh,
      int primitive,
      List<Integer> sourceVertices,
      List<Integer> sourceTriangles,
      List<SurfaceProjection.Vertex> positions,
      List<Point2> textureUvs,
      List<Integer> indices) {
    Patch {
      sourceVertices = List.copyOf(sourceVertices);
      sourceTriangles = List.copyOf(sourceTriangles);
      positions = List.copyOf(positions);
      textureUvs = List.copyOf(textureUvs);
      indices = List.copyOf(indices);
    }
  }

  private record Edge(int triangle, int from, int to) {}

  static List<Patch> plan(GlbSurfaceReader.Surface surface) {
    // Trailing indices that do not fill a whole triangle are dropped by the integer division.
    var count = surface.indices().size() / 3;
    var parent = new int[count];
    for (var i = 0; i < count; i++) parent[i] = i;
    var edges = new HashMap<Long, List<Edge>>();
    for (var triangle = 0; triangle < count; triangle++)
      for (var edge = 0; edge < 3; edge++) {
        var from = surface.indices().get(triangle * 3 + edge);
        var to = surface.indices().get(triangle * 3 + (edge + 1) % 3);
        // Undirected edge key with the smaller vertex in the high 32 bits, so both directions of
        // an edge land in the same list.
        var identity = ((long) Math.min(from, to) << 32) | Math.max(from, to);
        var incident = edges.computeIfAbsent(identity, ignored -> new ArrayList<>());
        incident.add(new Edge(triangle, from, to));
        // A third triangle on one edge aborts planning, so the union step only ever sees edges
        // with one or two triangles.
        if (incident.size() > 2)
          throw new IllegalArgumentException(
              "non-manifold source edge requires explicit splitting");
      }
    for (var incident : edges.values()) {
      if (incident.size() != 2) continue;
      var a = incident.get(0);
      var b = incident.get(1);
      // Merges only when the neighbours traverse the edge in opposite directions, as consistently
      // oriented faces do. An edge walked the same way twice, or a bend out of plane, keeps the
      // triangles in separate patches.
      if (a.from() == b.to()
          && a.to() == b.from()
          && coplanar(surface, a.triangle(), b.triangle())) {
        var ra = root(parent, a.triangle());
        var rb = root(parent, b.triangle());
        // Attaching the larger root under the smaller keeps each set's root at its lowest triangle
        // index.
        parent[Math.max(ra, rb)] = Math.min(ra, rb);
      }
    }
    // Triangles are visited in ascending order, so patches come out ordered by their lowest
    // triangle and each patch lists its triangles in ascending order.
    var groups = new LinkedHashMap<Integer, List<Integer>>();
    for (var triangle = 0; triangle < count; triangle++)
      groups.computeIfAbsent(root(parent, triangle), ignored -> new ArrayList<>()).add(triangle);
    var result = new ArrayList<Patch>();
    for (var triangles : groups.values()) {
      var local = new LinkedHashMap<Integer, Integer>();
      var indices = new ArrayList<Integer>();
      for (var triangle : triangles)
        for (var corner = 0; corner < 3; corner++) {
          var vertex = surface.indices().get(triangle * 3 + corner);
          // Local numbers follow first appearance in corner order; corners (4,9,2) and (9,4,6)
          // become 0,1,2,1,0,3.
          indices.add(local.computeIfAbsent(vertex, ignored -> local.size()));
        }
      var sourceVertices = List.copyOf(local.keySet());
      result.add(
          new Patch(
              surface.node(),
              surface.mesh(),
              surface.primitive(),
              sourceVertices,
              triangles,
              sourceVertices.stream().map(surface.positions()::get).toList(),
              sourceVertices.stream().map(surface.textureUvs()::get).toList(),
              indices));
    }
    return List.copyOf(result);
  }

  /**
   * Path halving links each visited node to its grandparent, which shortens later searches without
   * changing any root.
   */
  private static int root(int[] parent, int at) {
    while (parent[at] != at) {
      parent[at] = parent[parent[at]];
      at = parent[at];
    }
    return at;
  }

  /**
   * Accepts when the unit normals differ by less than about 1.4e-6 radians, that is, a cosine of
   * at least 1 - 1e-12. Every vertex of b must also lie within the tolerance of a's plane. A
   * zero-area or non-finite triangle makes normal throw, which aborts the whole plan instead of
   * returning false.
   */
  private static boolean coplanar(GlbSurfaceReader.Surface source, int a, int b) {
    var pa = triangle(source, a);
    var pb = triangle(source, b);
    var na = normal(pa);
    var nb = normal(pb);
    if (dot(na, nb) < 0.999999999999) return false;
    // Starting the scale at 1 keeps the distance tolerance at no less than 64 ulps of 1, even for
    // triangles near the origin.
    var scale = 1.0;
    for (var p : pa)
      scale = Math.max(scale, Math.max(Math.abs(p.x()), Math.max(Math.abs(p.y()), Math.abs(p.z()))));
    for (var p : pb)
      scale = Math.max(scale, Math.max(Math.abs(p.x()), Math.max(Math.abs(p.y()), Math.abs(p.z()))));
    var tolerance = 64.0 * Math.ulp(scale);
    for (var p : pb)
      if (Math.abs(
              na[0] * (p.x() - pa.get(0).x())
                  + na[1] * (p.y() - pa.get(0).y())
                  + na[2] * (p.z() - pa.get(0).z()))
          > tolerance) return false;
    return true;
  }

  private static List<SurfaceProjection.Vertex> triangle(
      GlbSurfaceReader.Surface source, int triangle) {
    return List.of(
        source.positions().get(source.indices().get(triangle * 3)),
        source.positions().get(source.indices().get(triangle * 3 + 1)),
        source.positions().get(source.indices().get(triangle * 3 + 2)));
  }

  private static double[] normal(List<SurfaceProjection.Vertex> p) {
    var ax = p.get(1).x() - p.get(0).x();
    var ay = p.get(1).y() - p.get(0).y();
    var az = p.get(1).z() - p.get(0).z();
    var bx = p.get(2).x() - p.get(0).x();
    var by = p.get(2).y() - p.get(0).y();
    var bz = p.get(2).z() - p.get(0).z();
    var n = new double[] {ay * bz - az * by, az * bx - ax * bz, ax * by - ay * bx};
    var length = Math.hypot(Math.hypot(n[0], n[1]), n[2]);
    if (!Double.isFinite(length) || length == 0.0) throw new IllegalArgumentException("invalid source plane");
    for (var i = 0; i < 3; i++) n[i] /= length;
    return n;
  }

  private static double dot(double[] a, double[] b) {
    return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
  }
}
