package dev.calnolix.plugin.turbomesh.domain.regions;

import dev.calnolix.sdk.cubism.model.Point2;

import java.util.List;

/**
 * Supersampled pixel coverage of triangles, compared against a pixel mask.
 *
 * <p>Each pixel is sampled on a fixed {@link #SAMPLES_PER_AXIS} by {@link #SAMPLES_PER_AXIS} grid.
 */
final class PixelCoverage {
    /**
     * 4 x 4 = 16 samples per pixel.
     */
    static final int SAMPLES_PER_AXIS = 4;

    private static final int SAMPLE_COUNT = SAMPLES_PER_AXIS * SAMPLES_PER_AXIS;

    /** Supersample count at which a pixel counts as covered: half of its supersamples. */
    private static final int COVERED_SAMPLE_COUNT = SAMPLE_COUNT / 2;

    /**
     * Static helpers only; never instantiated.
     */
    private PixelCoverage() {
    }

    /**
     * The intersection over union between the triangles' covered pixels and the mask; 0 when
     * neither has any pixel set.
     */
    static double triangleIou(final List<Point2> vertices, final int[] triangleIndices, final boolean[] mask,
                              final int width, final int height) {
        final boolean[] covered = coveredPixels(vertices, triangleIndices, width, height);
        long intersection = 0;
        long union = 0;
        for (int i = 0; i < covered.length; i++) {
            if (covered[i] && mask[i]) {
                intersection++;
            }
            if (covered[i] || mask[i]) {
                union++;
            }
        }
        // No pixel set on either side gives 0 rather than 0 / 0.
        return union == 0 ? 0.0 : (double) intersection / union;
    }

    /**
     * The pixels, in row-major order, at which the triangles together contain at least half of the
     * supersamples, triangle boundaries included.
     */
    static boolean[] coveredPixels(final List<Point2> vertices, final int[] triangleIndices, final int width,
                                   final int height) {
        final int[] coverage = rasterise(vertices, triangleIndices, width, height);
        final boolean[] covered = new boolean[coverage.length];
        for (int i = 0; i < coverage.length; i++) {
            // Coverage is summed across triangles with boundary samples included. A pixel split
            // between two triangles can reach 8 of 16, and a sample on a shared edge is counted by
            // both.
            covered[i] = coverage[i] >= COVERED_SAMPLE_COUNT;
        }
        return covered;
    }

    /**
     * Pixel claims beyond the first, over the number of pixels claimed at least once. A triangle
     * claims a pixel when more than half of its supersamples lie strictly inside the triangle.
     */
    static double overlapRatio(final List<Point2> vertices, final int[] triangleIndices,
                               final int width, final int height) {
        final int[] claims = claimedPixels(vertices, triangleIndices, width, height);
        long covered = 0;
        long overlapping = 0;
        for (final int claim : claims) {
            if (claim > 0) {
                covered++;
            }
            if (claim > 1) {
                overlapping += claim - 1L;
            }
        }
        // Example: 10 pixels claimed, two of them twice and one three times, gives overlapping 1 +
        // 1 + 2 = 4 and a ratio of 0.4.
        return covered == 0 ? 0.0 : (double) overlapping / covered;
    }

    private static int[] claimedPixels(final List<Point2> vertices, final int[] triangleIndices,
                                       final int width, final int height) {
        // Row-major, width * height cells, the same layout as the mask in triangleIou.
        final int[] claims = new int[width * height];
        final double[] xs = new double[3];
        final double[] ys = new double[3];
        // Only complete index triples are read; trailing indices are ignored.
        for (int t = 0; t + 2 < triangleIndices.length; t += 3) {
            for (int k = 0; k < 3; k++) {
                final Point2 vertex = vertices.get(triangleIndices[t + k]);
                xs[k] = vertex.x();
                ys[k] = vertex.y();
            }
            // Bounding box clamped to the image. A triangle wholly outside leaves min above max,
            // so the loops below do not run.
            final int minColumn = Math.max(0, (int) Math.floor(Math.min(xs[0], Math.min(xs[1], xs[2]))));
            final int maxColumn = Math.min(width - 1, (int) Math.ceil(Math.max(xs[0], Math.max(xs[1], xs[2]))));
            final int minRow = Math.max(0, (int) Math.floor(Math.min(ys[0], Math.min(ys[1], ys[2]))));
            final int maxRow = Math.min(height - 1, (int) Math.ceil(Math.max(ys[0], Math.max(ys[1], ys[2]))));
            for (int row = minRow; row <= maxRow; row++) {
                for (int column = minColumn; column <= maxColumn; column++) {
                    final int cell = row * width + column;
                    // Strictly more than 8 of 16 samples strictly inside. A pixel split evenly
                    // between two triangles is claimed by neither.
                    if (strictlyCoveredSamples(xs, ys, column, row) > COVERED_SAMPLE_COUNT) {
                        claims[cell]++;
                    }
                }
            }
        }
        return claims;
    }

    private static int[] rasterise(final List<Point2> vertices, final int[] triangleIndices,
                                   final int width, final int height) {
        final int[] coverage = new int[width * height];
        final double[] xs = new double[3];
        final double[] ys = new double[3];
        for (int t = 0; t + 2 < triangleIndices.length; t += 3) {
            for (int k = 0; k < 3; k++) {
                final Point2 vertex = vertices.get(triangleIndices[t + k]);
                xs[k] = vertex.x();
                ys[k] = vertex.y();
            }
            final int minColumn = Math.max(0, (int) Math.floor(Math.min(xs[0], Math.min(xs[1], xs[2]))));
            final int maxColumn = Math.min(width - 1, (int) Math.ceil(Math.max(xs[0], Math.max(xs[1], xs[2]))));
            final int minRow = Math.max(0, (int) Math.floor(Math.min(ys[0], Math.min(ys[1], ys[2]))));
            final int maxRow = Math.min(height - 1, (int) Math.ceil(Math.max(ys[0], Math.max(ys[1], ys[2]))));
            for (int row = minRow; row <= maxRow; row++) {
                for (int column = minColumn; column <= maxColumn; column++) {
                    coverage[row * width + column] += coveredSamples(xs, ys, column, row);
                }
            }
        }
        return coverage;
    }

    /** The supersamples of the pixel the triangle contains, edge ties included. */
    private static int coveredSamples(final double[] xs, final double[] ys, final int column, final int row) {
        int hits = 0;
        for (int sampleY = 0; sampleY < SAMPLES_PER_AXIS; sampleY++) {
            for (int sampleX = 0; sampleX < SAMPLES_PER_AXIS; sampleX++) {
                // Sample centres sit at 0.125, 0.375, 0.625 and 0.875 within the pixel on each
                // axis.
                final double x = column + (sampleX + 0.5) / SAMPLES_PER_AXIS;
                final double y = row + (sampleY + 0.5) / SAMPLES_PER_AXIS;
                if (contains(xs, ys, x, y)) {
                    hits++;
                }
            }
        }
        return hits;
    }

    /** Whether the point lies in the triangle, on its boundary included; winding does not matter. */
    private static boolean contains(final double[] xs, final double[] ys, final double x, final double y) {
        final double first = PixelGeometry.cross(xs[0], ys[0], xs[1], ys[1], x, y);
        final double second = PixelGeometry.cross(xs[1], ys[1], xs[2], ys[2], x, y);
        final double third = PixelGeometry.cross(xs[2], ys[2], xs[0], ys[0], x, y);
        final boolean negative = first < 0 || second < 0 || third < 0;
        final boolean positive = first > 0 || second > 0 || third > 0;
        // Inside unless the three edge tests disagree in sign. A zero, meaning a point on an edge
        // line, never disqualifies, so either winding works.
        return !(negative && positive);
    }

    /**
     * The supersamples of the pixel strictly inside the triangle, its boundary excluded; winding
     * does not matter.
     */
    private static int strictlyCoveredSamples(final double[] xs, final double[] ys, final int column, final int row) {
        int hits = 0;
        for (int sampleY = 0; sampleY < SAMPLES_PER_AXIS; sampleY++) {
            for (int sampleX = 0; sampleX < SAMPLES_PER_AXIS; sampleX++) {
                final double x = column + (sampleX + 0.5) / SAMPLES_PER_AXIS;
                final double y = row + (sampleY + 0.5) / SAMPLES_PER_AXIS;
                final double first = PixelGeometry.cross(xs[0], ys[0], xs[1], ys[1], x, y);
                final double second = PixelGeometry.cross(xs[1], ys[1], xs[2], ys[2], x, y);
                final double third = PixelGeometry.cross(xs[2], ys[2], xs[0], ys[0], x, y);
                // All three strictly positive or all strictly negative. A sample on a shared edge
                // is claimed by neither triangle, so shared edges add no overlap.
                final boolean inside = (first > 0 && second > 0 && third > 0)
                        || (first < 0 && second < 0 && third < 0);
                if (inside) {
                    hits++;
                }
            }
        }
        return hits;
    }
}
