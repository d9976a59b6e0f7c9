/*
 * Maps a UV coordinate to a mesh position using a source mesh's UVs, positions and triangle
 * indices. Inside a source UV triangle it interpolates that triangle's positions barycentrically.
 * Elsewhere it uses an affine transform that is fitted once at construction by least squares over
 * all UV-position pairs. When that fit is impossible, it falls back to a per-axis bounding-box
 * scale. Inputs are copied at construction, and map reads only these copies and the precomputed
 * transform.
 */
package dev.calnolix.adapter.cubism.mesh;

import dev.calnolix.sdk.cubism.model.Point2;

import java.util.List;
import java.util.Objects;

/** Standalone UV-to-position transform independent of Cubism native arrays. */
final class AutoMeshUvMapping {
    /**
     * Widens each triangle's UV bounding box so points on its border still pass the cheap bounds
     * test despite rounding.
     */
    private static final double TRIANGLE_BOUNDS_SLACK = 1.0E-6D;
    /**
     * Triangles whose UV determinant has a magnitude below this are treated as degenerate and
     * skipped.
     */
    private static final double SINGULAR_TRIANGLE = 1.0E-12D;
    /**
     * Barycentric weights may be slightly negative, so a UV on a shared edge still counts as
     * inside.
     */
    private static final double EDGE_WEIGHT = -1.0E-4D;
    /**
     * Pivot magnitude below which the 3x3 least-squares system counts as singular.
     */
    private static final double SINGULAR_SYSTEM = 1.0E-14D;
    /**
     * UV spans at or below this count as collapsed and give a scale of 0 on that axis.
     */
    private static final double COLLAPSED_SPAN = 1.0E-9D;
    private static final int MINIMUM_FIT_CORRESPONDENCES = 3;
    private static final int TRIANGLE_VERTICES = 3;

    private final List<Point2> uvs;
    private final List<Point2> positions;
    private final List<Integer> indices;
    private final Affine affine;

    private AutoMeshUvMapping(
            List<Point2> uvs, List<Point2> positions, List<Integer> indices, Affine affine) {
        this.uvs = uvs;
        this.positions = positions;
        this.indices = indices;
        this.affine = affine;
    }

    static AutoMeshUvMapping of(
            List<Point2> uvs, List<Point2> positions, List<Integer> indices) {
        // List.copyOf rejects null elements. The uvs and positions lists may differ in size; fit
        // then uses the bounding-box fallback.
        List<Point2> checkedUvs = List.copyOf(Objects.requireNonNull(uvs, "uvs"));
        List<Point2> checkedPositions = List.copyOf(Objects.requireNonNull(positions, "positions"));
        List<Integer> checkedIndices = List.copyOf(Objects.requireNonNull(indices, "indices"));
        return new AutoMeshUvMapping(
                checkedUvs,
                checkedPositions,
                checkedIndices,
                Affine.fit(checkedUvs, checkedPositions));
    }

    /**
     * Triangles are tried in index order and the first match wins, so where UV triangles overlap,
     * the earliest one decides.
     */
    Point2 map(double u, double v) {
        // Barycentric interpolation inside the first source triangle that
        // contains the UV; the fitted affine transform otherwise.
        for (int block = 0;
                block + TRIANGLE_VERTICES <= indices.size();
                block += TRIANGLE_VERTICES) {
            Point2 first = uvs.get(indices.get(block));
            Point2 second = uvs.get(indices.get(block + 1));
            Point2 third = uvs.get(indices.get(block + 2));
            if (!insideBounds(u, v, first, second, third)) {
                continue;
            }
            // Twice the signed area of the UV triangle; the weight formulas below divide by it.
            double determinant =
                    (second.y() - third.y()) * (first.x() - third.x())
                            + (third.x() - second.x()) * (first.y() - third.y());
            if (Math.abs(determinant) < SINGULAR_TRIANGLE) {
                continue;
            }
            double firstWeight =
                    ((second.y() - third.y()) * (u - third.x())
                                    + (third.x() - second.x()) * (v - third.y()))
                            / determinant;
            double secondWeight =
                    ((third.y() - first.y()) * (u - third.x())
                                    + (first.x() - third.x()) * (v - third.y()))
                            / determinant;
            // The three weights sum to 1. For a triangle (0,0),(1,0),(0,1) and UV (0.25,0.25):
            // determinant 1, weights 0.5, 0.25 and 0.25, which rebuild (0.25,0.25).
            double thirdWeight = 1.0D - firstWeight - secondWeight;
            if (firstWeight < EDGE_WEIGHT || secondWeight < EDGE_WEIGHT || thirdWeight < EDGE_WEIGHT) {
                continue;
            }
            Point2 mapped0 = positions.get(indices.get(block));
            Point2 mapped1 = positions.get(indices.get(block + 1));
            Point2 mapped2 = positions.get(indices.get(block + 2));
            // The same weights are applied to the three source positions and the sums are narrowed
            // to float.
            return new Point2(
                    (float) (firstWeight * mapped0.x() + secondWeight * mapped1.x() + thirdWeight * mapped2.x()),
                    (float) (firstWeight * mapped0.y() + secondWeight * mapped1.y() + thirdWeight * mapped2.y()));
        }
        // Reached when no triangle contains the UV or every candidate was degenerate.
        return affine.map(u, v);
    }

    private static boolean insideBounds(
            double u, double v, Point2 first, Point2 second, Point2 third) {
        return u >= Math.min(first.x(), Math.min(second.x(), third.x())) - TRIANGLE_BOUNDS_SLACK
                && u <= Math.max(first.x(), Math.max(second.x(), third.x())) + TRIANGLE_BOUNDS_SLACK
                && v >= Math.min(first.y(), Math.min(second.y(), third.y())) - TRIANGLE_BOUNDS_SLACK
                && v <= Math.max(first.y(), Math.max(second.y(), third.y())) + TRIANGLE_BOUNDS_SLACK;
    }

    /**
     * Applies x = a*u + b*v + tx and y = c*u + d*v + ty.
     */
    private static final class Affine {
        private final double a;
        private final double b;
        private final double tx;
        private final double c;
        private final double d;
        private final double ty;

        private Affine(double a, double b, double tx, double c, double d, double ty) {
            this.a = a;
            this.b = b;
            this.tx = tx;
            this.c = c;
            this.d = d;
            this.ty = ty;
        }

        private static Affine fit(List<Point2> uvs, List<Point2> positions) {
            // Fewer than 3 pairs, or unequal list sizes, cannot drive the fit.
            if (uvs.size() < MINIMUM_FIT_CORRESPONDENCES || uvs.size() != positions.size()) {
                return boundsFallback(uvs, positions);
            }
            double sumU = 0;
            double sumV = 0;
            double sumUU = 0;
            double sumUV = 0;
            double sumVV = 0;
            double sumX = 0;
            double sumY = 0;
            double sumUX = 0;
            double sumVX = 0;
            double sumUY = 0;
            double sumVY = 0;
            for (int index = 0; index < uvs.size(); index++) {
                double u = uvs.get(index).x();
                double v = uvs.get(index).y();
                double x = positions.get(index).x();
                double y = positions.get(index).y();
                sumU += u;
                sumV += v;
                sumUU += u * u;
                sumUV += u * v;
                sumVV += v * v;
                sumX += x;
                sumY += y;
                sumUX += u * x;
                sumVX += v * x;
                sumUY += u * y;
                sumVY += v * y;
            }
            double count = uvs.size();
            // These are the normal equations for least squares. The unknowns are the coefficients
            // of u and v and the offset, and the last column is the right-hand side. The x and y
            // rows share the left-hand side.
            double[] xRow = solve(new double[][] {
                {sumUU, sumUV, sumU, sumUX},
                {sumUV, sumVV, sumV, sumVX},
                {sumU, sumV, count, sumX}
            });
            double[] yRow = solve(new double[][] {
                {sumUU, sumUV, sumU, sumUY},
                {sumUV, sumVV, sumV, sumVY},
                {sumU, sumV, count, sumY}
            });
            // A singular system, for example when every UV lies on one line, gives null.
            if (xRow == null || yRow == null) {
                return boundsFallback(uvs, positions);
            }
            return new Affine(xRow[0], xRow[1], xRow[2], yRow[0], yRow[1], yRow[2]);
        }

        private static Affine boundsFallback(List<Point2> uvs, List<Point2> positions) {
            // If either list is empty, the identity transform is returned.
            if (uvs.isEmpty() || positions.isEmpty()) {
                return new Affine(1.0D, 0.0D, 0.0D, 0.0D, 1.0D, 0.0D);
            }
            double minimumU = Double.MAX_VALUE;
            double maximumU = -Double.MAX_VALUE;
            double minimumV = Double.MAX_VALUE;
            double maximumV = -Double.MAX_VALUE;
            double minimumX = Double.MAX_VALUE;
            double maximumX = -Double.MAX_VALUE;
            double minimumY = Double.MAX_VALUE;
            double maximumY = -Double.MAX_VALUE;
            for (int index = 0; index < uvs.size(); index++) {
                minimumU = Math.min(minimumU, uvs.get(index).x());
                maximumU = Math.max(maximumU, uvs.get(index).x());
                minimumV = Math.min(minimumV, uvs.get(index).y());
                maximumV = Math.max(maximumV, uvs.get(index).y());
            }
            for (int index = 0; index < positions.size(); index++) {
                minimumX = Math.min(minimumX, positions.get(index).x());
                maximumX = Math.max(maximumX, positions.get(index).x());
                minimumY = Math.min(minimumY, positions.get(index).y());
                maximumY = Math.max(maximumY, positions.get(index).y());
            }
            double spanU = maximumU - minimumU;
            double spanV = maximumV - minimumV;
            // Example: u from 0 to 1 and x from 10 to 30 give a = 20 and tx = 10, so u = 0.5 maps
            // to 20. A collapsed span sends every u to minimumX.
            double a = spanU > COLLAPSED_SPAN ? (maximumX - minimumX) / spanU : 0.0D;
            double d = spanV > COLLAPSED_SPAN ? (maximumY - minimumY) / spanV : 0.0D;
            return new Affine(
                    a,
                    0.0D,
                    minimumX - a * minimumU,
                    0.0D,
                    d,
                    minimumY - d * minimumV);
        }

        private Point2 map(double u, double v) {
            return new Point2(
                    (float) (a * u + b * v + tx),
                    (float) (c * u + d * v + ty));
        }

        /**
         * Gaussian elimination with partial pivoting on a 3x4 augmented matrix, done in place.
         * Returns null when the best pivot in a column is below SINGULAR_SYSTEM.
         */
        private static double[] solve(double[][] matrix) {
            for (int column = 0; column < 3; column++) {
                int pivot = column;
                for (int row = column + 1; row < 3; row++) {
                    if (Math.abs(matrix[row][column]) > Math.abs(matrix[pivot][column])) {
                        pivot = row;
                    }
                }
                if (Math.abs(matrix[pivot][column]) < SINGULAR_SYSTEM) {
                    return null;
                }
                double[] swap = matrix[pivot];
                matrix[pivot] = matrix[column];
                matrix[column] = swap;
                for (int row = column + 1; row < 3; row++) {
                    double factor = matrix[row][column] / matrix[column][column];
                    for (int term = column; term < 4; term++) {
                        matrix[row][term] -= factor * matrix[column][term];
                    }
                }
            }
            double[] solved = new double[3];
            // Back substitution from the last row upward, using the already solved terms to the
            // right.
            for (int row = 2; row >= 0; row--) {
                double accumulator = matrix[row][3];
                for (int term = row + 1; term < 3; term++) {
                    accumulator -= matrix[row][term] * solved[term];
                }
                solved[row] = accumulator / matrix[row][row];
            }
            return solved;
        }
    }
}
