/*
 * Maps a UV coordinate to a mesh position by finding an index triangle whose UV corners contain
 * the point and blending that triangle's three positions with barycentric weights. Points inside
 * no triangle go through an affine transform fitted once in of by least squares over all UV and
 * position pairs, or scaled from bounding boxes when that fit fails. The lists are stored as
 * given, and indices must address both uvs and positions.
 */
package dev.calnolix.plugin.turbomesh.domain;

import static java.lang.Math.abs;
import static java.lang.Math.max;
import static java.lang.Math.min;

import dev.calnolix.sdk.cubism.model.Point2;

import java.util.List;

public final class UvToPosition {
  private final List<Point2> uvs;
  private final List<Point2> positions;
  private final List<Integer> indices;
  private final UvAffine affine;

  private UvToPosition(
      List<Point2> uvs, List<Point2> positions, List<Integer> indices, UvAffine affine) {
    this.uvs = uvs;
    this.positions = positions;
    this.indices = indices;
    this.affine = affine;
  }

  /**
   * Builds a mapping that interpolates barycentrically over the mesh's own triangulation and falls
   * back to a least-squares affine fit for points outside every triangle.
   */
  public static UvToPosition of(List<Point2> uvs, List<Point2> positions, List<Integer> indices) {
    return new UvToPosition(uvs, positions, indices, UvAffine.fit(uvs, positions));
  }

  /**
   * Tests triangles in index order and returns on the first that contains (u, v), so where UV
   * triangles overlap the earlier one wins; fewer than three leftover indices are skipped.
   * Example: corners (0,0), (1,0), (0,1) and point (0.25, 0.25) give det 1 and weights 0.5, 0.25,
   * 0.25.
   */
  public Point2 map(double u, double v) {
    int tri = 0;
    while (tri + 2 < indices.size()) {
      var a = uvs.get(indices.get(tri));
      var b = uvs.get(indices.get(tri + 1));
      var c = uvs.get(indices.get(tri + 2));
      // Bounding-box rejection with 1e-6 slack skips the division for clearly distant triangles.
      if (!(u < min(a.x(), min(b.x(), c.x())) - 1e-6
          || u > max(a.x(), max(b.x(), c.x())) + 1e-6
          || v < min(a.y(), min(b.y(), c.y())) - 1e-6
          || v > max(a.y(), max(b.y(), c.y())) + 1e-6)) {
        var det = (b.y() - c.y()) * (a.x() - c.x()) + (c.x() - b.x()) * (a.y() - c.y());
        // A near-zero det means collinear or coincident UV corners, so the triangle is skipped
        // instead of being divided by.
        if (abs(det) >= 1e-12) {
          var w0 = ((b.y() - c.y()) * (u - c.x()) + (c.x() - b.x()) * (v - c.y())) / det;
          var w1 = ((c.y() - a.y()) * (u - c.x()) + (a.x() - c.x()) * (v - c.y())) / det;
          var w2 = 1 - w0 - w1;
          // The -1e-4 tolerance accepts points lying on or just past an edge despite rounding.
          if (w0 >= -1e-4 && w1 >= -1e-4 && w2 >= -1e-4) {
            var pa = positions.get(indices.get(tri));
            var pb = positions.get(indices.get(tri + 1));
            var pc = positions.get(indices.get(tri + 2));
            return new Point2(
                (float) (w0 * pa.x() + w1 * pb.x() + w2 * pc.x()),
                (float) (w0 * pa.y() + w1 * pb.y() + w2 * pc.y()));
          }
        }
      }
      tri += 3;
    }
    return affine.map(u, v);
  }

  public static final class UvAffine {
    private final double a, b, tx;
    private final double c, d, ty;

    private UvAffine(double a, double b, double tx, double c, double d, double ty) {
      this.a = a;
      this.b = b;
      this.tx = tx;
      this.c = c;
      this.d = d;
      this.ty = ty;
    }

    /**
     * Solves the least-squares normal equations once for the x row and once for the y row, sharing
     * the sums of u², uv, v², u, v and the count. Fewer than three pairs, unequal list sizes or a
     * singular system, such as all UVs on one line, use boundsFallback.
     */
    static UvAffine fit(List<Point2> uv, List<Point2> pos) {
      if (uv.size() < 3 || uv.size() != pos.size()) {
        return boundsFallback(uv, pos);
      }
      double su = 0, sv = 0, suu = 0, suv = 0, svv = 0;
      double sx = 0, sy = 0, sux = 0, svx = 0, suy = 0, svy = 0;
      for (var i = 0; i < uv.size(); i++) {
        double u = uv.get(i).x(), v = uv.get(i).y();
        double x = pos.get(i).x(), y = pos.get(i).y();
        su += u;
        sv += v;
        suu += u * u;
        suv += u * v;
        svv += v * v;
        sx += x;
        sy += y;
        sux += u * x;
        svx += v * x;
        suy += u * y;
        svy += v * y;
      }
      double n = uv.size();
      var m = new double[][] {{suu, suv, su, sux}, {suv, svv, sv, svx}, {su, sv, n, sx}};
      var xRow = solve3x3(m);
      var m2 = new double[][] {{suu, suv, su, suy}, {suv, svv, sv, svy}, {su, sv, n, sy}};
      var yRow = solve3x3(m2);
      if (xRow == null || yRow == null) {
        return boundsFallback(uv, pos);
      }
      return new UvAffine(
          xRow[0], xRow[1], xRow[2],
          yRow[0], yRow[1], yRow[2]);
    }

    /**
     * Scales each axis on its own so the UV bounding box lands on the position bounding box.
     * Example: u from 0 to 1 and x from -2 to 2 give a = 4, tx = -2, so u = 0.5 maps to 0. A UV
     * span of 1e-9 or less gives scale 0; empty input gives the identity.
     */
    private static UvAffine boundsFallback(List<Point2> uv, List<Point2> pos) {
      if (uv.isEmpty() || pos.isEmpty()) {
        return new UvAffine(1, 0, 0, 0, 1, 0);
      }
      double minU = Double.MAX_VALUE,
          maxU = -Double.MAX_VALUE,
          minV = Double.MAX_VALUE,
          maxV = -Double.MAX_VALUE;
      double minX = Double.MAX_VALUE,
          maxX = -Double.MAX_VALUE,
          minY = Double.MAX_VALUE,
          maxY = -Double.MAX_VALUE;
      for (var i = 0; i < uv.size(); i++) {
        minU = min(minU, uv.get(i).x());
        maxU = max(maxU, uv.get(i).x());
        minV = min(minV, uv.get(i).y());
        maxV = max(maxV, uv.get(i).y());
      }
      for (var i = 0; i < pos.size(); i++) {
        minX = min(minX, pos.get(i).x());
        maxX = max(maxX, pos.get(i).x());
        minY = min(minY, pos.get(i).y());
        maxY = max(maxY, pos.get(i).y());
      }
      double su = maxU - minU, sv = maxV - minV;
      double a = su > 1e-9 ? (maxX - minX) / su : 0;
      double d = sv > 1e-9 ? (maxY - minY) / sv : 0;
      return new UvAffine(a, 0, minX - a * minU, 0, d, minY - d * minV);
    }

    public Point2 map(double u, double v) {
      return new Point2((float) (a * u + b * v + tx), (float) (c * u + d * v + ty));
    }

    /**
     * Gaussian elimination with partial pivoting then back substitution; it swaps and overwrites
     * rows of m in place and returns null when a pivot falls below 1e-14.
     */
    private static double[] solve3x3(double[][] m) {
      for (var col = 0; col < 3; col++) {
        var pivot = col;
        for (var r = col + 1; r < 3; r++) {
          if (abs(m[r][col]) > abs(m[pivot][col])) {
            pivot = r;
          }
        }
        if (abs(m[pivot][col]) < 1e-14) {
          return null;
        }
        var tmp = m[pivot];
        m[pivot] = m[col];
        m[col] = tmp;
        for (var r = col + 1; r < 3; r++) {
          double f = m[r][col] / m[col][col];
          for (var k = col; k < 4; k++) {
            m[r][k] -= f * m[col][k];
          }
        }
      }
      var out = new double[3];
      for (var r = 2; r >= 0; r--) {
        double acc = m[r][3];
        for (var k = r + 1; k < 3; k++) {
          acc -= m[r][k] * out[k];
        }
        out[r] = acc / m[r][r];
      }
      return out;
    }
  }
}
