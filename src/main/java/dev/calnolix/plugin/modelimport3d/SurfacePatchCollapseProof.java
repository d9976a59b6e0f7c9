/*
 * Builds an orthonormal frame from the area-weighted normal of the first triangulation and
 * projects every slot either triangulation uses into planar coordinates, height and UV. compare
 * then rejects the pair on any failed precondition, clips every old triangle against every new
 * one, and sums the overlap areas to confirm coverage. At each overlap vertex it compares both
 * interpolants. Every rejection comes back as an empty Optional rather than an exception.
 */
package dev.calnolix.plugin.modelimport3d;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

/**
 * Bounds the height and UV difference between two triangulations of the same source patch,
 * measured in the patch's average plane. It succeeds only when both triangulations are
 * non-degenerate in that plane, well conditioned, cover the same area and share the same boundary
 * edges.
 */
final class SurfacePatchCollapseProof {
  /**
   * Maximum height gap in source units and maximum UV distance, each widened by a numerical
   * margin.
   */
  record Bound(double geometry, double uv) {}

  /**
   * A point in the projection frame: x and y in the plane, height along the normal, plus its UV.
   */
  private record V(double x, double y, double height, double u, double v) {}

  private record T(V a, V b, V c) {}

  /**
   * Faces are slot triples into source.positions and, when present, source.textureUvs; a surface
   * without UVs compares all UVs as zero.
   */
  static Optional<Bound> compare(
      GlbSurfaceReader.Surface source, List<int[]> before, List<int[]> after) {
    if (before.isEmpty() || after.isEmpty()) return Optional.empty();
    // Summing unnormalized cross products weights each face's normal by twice its area, so
    // opposite-facing faces cancel, and a fully cancelled sum fails unit.
    var normal = new double[3];
    for (var face : before) {
      var a = source.positions().get(face[0]);
      var b = source.positions().get(face[1]);
      var c = source.positions().get(face[2]);
      var ux = b.x() - a.x();
      var uy = b.y() - a.y();
      var uz = b.z() - a.z();
      var vx = c.x() - a.x();
      var vy = c.y() - a.y();
      var vz = c.z() - a.z();
      normal[0] += uy * vz - uz * vy;
      normal[1] += uz * vx - ux * vz;
      normal[2] += ux * vy - uy * vx;
    }
    if (!unit(normal)) return Optional.empty();
    // The seed axis is the one where the normal is smallest, which keeps the seed far from
    // parallel to the normal. For normal (0,0,1) the seed is (1,0,0), horizontal is (0,-1,0) and
    // vertical is (1,0,0).
    var helper = 0;
    for (var axis = 1; axis < 3; axis++)
      if (Math.abs(normal[axis]) < Math.abs(normal[helper])) helper = axis;
    var seed = new double[3];
    seed[helper] = 1.0;
    var horizontal = cross(seed, normal);
    if (!unit(horizontal)) return Optional.empty();
    // The cross product of two orthogonal unit vectors is itself of unit length, so vertical needs
    // no normalization.
    var vertical = cross(normal, horizontal);
    var origin = source.positions().get(before.get(0)[0]);
    var points = new HashMap<Integer, V>();
    // Both patches share one point map, so a slot used by both projects to the same point.
    for (var patch : List.of(before, after)) {
      for (var face : patch) {
        for (var slot : face) {
          points.computeIfAbsent(
              slot,
              key -> {
                var p = source.positions().get(key);
                var delta = new double[] {p.x() - origin.x(), p.y() - origin.y(), p.z() - origin.z()};
                var uv =
                    source.textureUvs().isEmpty() ? null : source.textureUvs().get(key);
                return new V(
                    dot(delta, horizontal),
                    dot(delta, vertical),
                    dot(delta, normal),
                    uv == null ? 0 : uv.x(),
                    uv == null ? 0 : uv.y());
              });
        }
      }
    }
    var extent = 0.0;
    for (var p : points.values()) extent = Math.max(extent, Math.max(Math.abs(p.x()), Math.abs(p.y())));
    if (!(extent > 0.0) || !Double.isFinite(extent)) return Optional.empty();
    // The area tolerance scales with the square of the patch size; an extent of 10 gives 1e-10.
    var areaEpsilon = extent * extent * 1.0e-12;
    // triangles returns null for any face whose signed area is at or below the tolerance, so faces
    // that are clockwise in this frame are rejected as well as slivers.
    var old = triangles(before, points, areaEpsilon);
    var next = triangles(after, points, areaEpsilon);
    if (old == null || next == null) return Optional.empty();
    var minArea = Double.POSITIVE_INFINITY;
    for (var patch : List.of(old, next)) for (var t : patch) minArea = Math.min(minArea, area(t));
    // Ratio of the squared extent to the smallest triangle area; above 1e6 the pair is rejected
    // because the interpolation weights are too ill-conditioned to bound.
    var condition = extent * extent / minArea;
    if (!Double.isFinite(condition) || condition > 1.0e6) return Optional.empty();
    // Relative error allowance of 1024 machine epsilons, grown by the condition ratio.
    var numericalMargin = 1024.0 * Math.ulp(1.0) * Math.max(1.0, condition);
    var oldArea = old.stream().mapToDouble(SurfacePatchCollapseProof::area).sum();
    var newArea = next.stream().mapToDouble(SurfacePatchCollapseProof::area).sum();
    if (Math.abs(oldArea - newArea) > areaEpsilon * 16.0) return Optional.empty();
    // Boundary edge counts must match key for key, so both triangulations use the same outline
    // edges.
    if (!boundary(before).equals(boundary(after))) return Optional.empty();
    var geometry = 0.0;
    var uv = 0.0;
    var overlap = 0.0;
    // Each old triangle is clipped by all three edges of each new triangle; the loop stops early
    // once the polygon empties.
    for (var a : old)
      for (var b : next) {
        var polygon = new ArrayList<V>(List.of(a.a(), a.b(), a.c()));
        var clip = new V[] {b.a(), b.b(), b.c()};
        for (var edge = 0; edge < 3 && !polygon.isEmpty(); edge++)
          polygon = clip(polygon, clip[edge], clip[(edge + 1) % 3]);
        // Fewer than three vertices means the triangles only touch or miss, so the pair adds
        // neither area nor samples.
        if (polygon.size() < 3) continue;
        var covered = 0.0;
        // Fan sum from the first vertex, which is valid because clipping a triangle by a triangle
        // leaves a convex polygon.
        for (var i = 1; i < polygon.size() - 1; i++)
          covered += Math.abs(side(polygon.get(0), polygon.get(i), polygon.get(i + 1))) / 2.0;
        overlap += covered;
        // Both interpolants are affine over the convex overlap, so their difference peaks at a
        // vertex, and checking the vertices bounds the whole overlap.
        for (var p : polygon) {
          var ao = interpolate(a, p);
          var bn = interpolate(b, p);
          geometry = Math.max(geometry, Math.abs(ao.height() - bn.height()));
          uv = Math.max(uv, Math.hypot(ao.u() - bn.u(), ao.v() - bn.v()));
        }
      }
    // The overlaps must add back up to the old area, which shows the new triangles cover every
    // part of the old patch.
    if (!Double.isFinite(geometry) || !Double.isFinite(uv) || Math.abs(overlap - oldArea) > areaEpsilon * 32.0)
      return Optional.empty();
    // Only the geometry margin is multiplied by extent, because heights are in source units while
    // UV differences are not scaled.
    return Optional.of(new Bound(geometry + extent * numericalMargin, uv + numericalMargin));
  }

  private static List<T> triangles(
      List<int[]> faces, Map<Integer, V> points, double epsilon) {
    var result = new ArrayList<T>();
    for (var face : faces) {
      var t = new T(points.get(face[0]), points.get(face[1]), points.get(face[2]));
      if (area(t) <= epsilon) return null;
      result.add(t);
    }
    return result;
  }

  /**
   * Counts each undirected edge under a key with the smaller slot in the high 32 bits; (7,3)
   * becomes 3<<32|7. Edges seen exactly twice are dropped, so the result holds edges used once or
   * three or more times.
   */
  private static Map<Long, Integer> boundary(List<int[]> faces) {
    var edges = new TreeMap<Long, Integer>();
    for (var f : faces)
      for (var c = 0; c < 3; c++) {
        var a = f[c];
        var b = f[(c + 1) % 3];
        var key = ((long) Math.min(a, b) << 32) | (Math.max(a, b) & 0xffff_ffffL);
        edges.merge(key, 1, Integer::sum);
      }
    edges.entrySet().removeIf(e -> e.getValue() == 2);
    return edges;
  }

  /**
   * One Sutherland–Hodgman step keeps vertices with side at or above zero, that is, left of a→b,
   * the inside of a counterclockwise clip triangle. It inserts a crossing point wherever
   * consecutive vertices change side.
   */
  private static ArrayList<V> clip(List<V> polygon, V a, V b) {
    var out = new ArrayList<V>();
    var previous = polygon.get(polygon.size() - 1);
    var last = side(a, b, previous);
    for (var current : polygon) {
      var value = side(a, b, current);
      if ((last >= 0) != (value >= 0)) {
        // Fraction along previous→current where side reaches zero; last 2 and value -1 give t =
        // 2/3.
        var t = last / (last - value);
        out.add(
            new V(
                previous.x() + t * (current.x() - previous.x()),
                previous.y() + t * (current.y() - previous.y()),
                0,
                0,
                0));
      }
      if (value >= 0) out.add(current);
      previous = current;
      last = value;
    }
    return out;
  }

  /**
   * Barycentric weights from sub-triangle areas over the full area; at p equal to t.a, w0 is 1 and
   * w1 is 0. The third weight is the remainder, so the three always sum to one.
   */
  private static V interpolate(T t, V p) {
    var area = area(t);
    var w0 = side(t.b(), t.c(), p) / (2 * area);
    var w1 = side(t.c(), t.a(), p) / (2 * area);
    var w2 = 1.0 - w0 - w1;
    return new V(
        p.x(),
        p.y(),
        w0 * t.a().height() + w1 * t.b().height() + w2 * t.c().height(),
        w0 * t.a().u() + w1 * t.b().u() + w2 * t.c().u(),
        w0 * t.a().v() + w1 * t.b().v() + w2 * t.c().v());
  }

  private static double area(T t) {
    return side(t.a(), t.b(), t.c()) / 2.0;
  }

  private static double side(V a, V b, V p) {
    return (b.x() - a.x()) * (p.y() - a.y()) - (b.y() - a.y()) * (p.x() - a.x());
  }

  /**
   * Normalizes v in place, using hypot to avoid overflow in the squares; it returns false and
   * leaves v untouched when the length is zero, infinite or NaN.
   */
  private static boolean unit(double[] v) {
    var n = Math.hypot(Math.hypot(v[0], v[1]), v[2]);
    if (!(n > 0) || !Double.isFinite(n)) return false;
    for (var i = 0; i < 3; i++) v[i] /= n;
    return true;
  }

  private static double[] cross(double[] a, double[] b) {
    return new double[] {
      a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]
    };
  }

  private static double dot(double[] a, double[] b) {
    return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
  }
}
