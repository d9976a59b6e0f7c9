/*
 * Finds every pixel edge of a label grid that separates two different labels, and groups those
 * edges under a key packed from the ordered label pair. DirectedBoundary chains each group into
 * paths over corner nodes, and CurvatureBoundarySampler resamples each path. Cells outside the
 * grid count as label 0, so the image border yields paths against label 0. Corners are numbered y
 * * (width + 1) + x on a grid of (width + 1) by (height + 1) nodes, and the TreeMap visits label
 * pairs in ascending order, so the output order is fixed.
 */
package dev.calnolix.plugin.turbomesh.domain.regions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Sampled boundary paths between each pair of differing labels, with label 0 standing for the outside.
 */
final class SharedBoundaryPaths {

    private SharedBoundaryPaths() {
    }

    /**
     * Sampled lines with fewer than 2 points or zero length are dropped; tolerance, minSpacing and
     * spacing go straight to the sampler.
     */
    static List<BoundaryPath> extract(final int[] labels, final int width, final int height,
                                      final double tolerance, final double minSpacing, final double spacing) {
        final Map<Long, List<int[]>> groups = new TreeMap<>();
        collectHorizontal(labels, width, height, groups);
        collectVertical(labels, width, height, groups);
        final List<BoundaryPath> paths = new ArrayList<>();
        for (final Map.Entry<Long, List<int[]>> group : groups.entrySet()) {
            // The upper 32 bits of the key hold the lower label and the lower 32 bits the higher
            // label.
            final int labelA = (int) (group.getKey() >>> 32);
            final int labelB = (int) (long) group.getKey();
            for (final int[] chain : DirectedBoundary.chains(group.getValue(), node -> node % (width + 1),
                    node -> node / (width + 1))) {
                final Polyline line = CurvatureBoundarySampler.sample(
                        toPolyline(chain, width + 1), tolerance, minSpacing, spacing);
                if (line.size() >= 2 && line.length() > 0.0) {
                    paths.add(new BoundaryPath(labelA, labelB, line));
                }
            }
        }
        return paths;
    }

    private static void collectHorizontal(final int[] labels, final int width, final int height,
                                          final Map<Long, List<int[]>> groups) {
        // y runs up to height itself so the edges along the bottom border are visited; the edge
        // between rows y - 1 and y joins corners (x, y) and (x + 1, y).
        for (int y = 0; y <= height; y++) {
            for (int x = 0; x < width; x++) {
                final int above = y > 0 ? labels[(y - 1) * width + x] : 0;
                final int below = y < height ? labels[y * width + x] : 0;
                if (above != below) {
                    add(groups, above, below, false,
                            y * (width + 1) + x, y * (width + 1) + x + 1);
                }
            }
        }
    }

    private static void collectVertical(final int[] labels, final int width, final int height,
                                        final Map<Long, List<int[]>> groups) {
        // x runs up to width itself so the right border is covered; the edge between columns x - 1
        // and x joins corners (x, y) and (x, y + 1).
        for (int x = 0; x <= width; x++) {
            for (int y = 0; y < height; y++) {
                final int left = x > 0 ? labels[y * width + x - 1] : 0;
                final int right = x < width ? labels[y * width + x] : 0;
                if (left != right) {
                    add(groups, left, right, true,
                            y * (width + 1) + x, (y + 1) * (width + 1) + x);
                }
            }
        }
    }

    /**
     * Orients each segment so that, with y pointing down, the lower label lies to the right of
     * travel: a vertical edge with the low label on the left runs downward, and a horizontal edge
     * with the low label below runs rightward. All segments of one pair therefore run the same
     * way.
     */
    private static void add(final Map<Long, List<int[]>> groups, final int first, final int second,
                            final boolean firstIsLeft, final int from, final int to) {
        final int low = Math.min(first, second);
        final int high = Math.max(first, second);
        final boolean lowIsLeft = firstIsLeft == (first == low);
        final int[] segment = lowIsLeft ? new int[] {from, to} : new int[] {to, from};
        // The higher label is masked to 32 bits so that its sign bits do not overwrite the lower
        // label.
        groups.computeIfAbsent((long) low << 32 | (high & 0xffffffffL), ignored -> new ArrayList<>()).add(segment);
    }

    /**
     * Corner (cx, cy) maps to (cx - 0.5, cy - 0.5), so pixel centres sit on integer coordinates. A
     * chain longer than 2 nodes whose first and last nodes match becomes a closed polyline.
     */
    private static Polyline toPolyline(final int[] chain, final int cornerWidth) {
        final double[] xs = new double[chain.length];
        final double[] ys = new double[chain.length];
        for (int i = 0; i < chain.length; i++) {
            xs[i] = chain[i] % cornerWidth - 0.5;
            ys[i] = chain[i] / cornerWidth - 0.5;
        }
        final boolean closed = chain.length > 2 && chain[0] == chain[chain.length - 1];
        return closed ? Polyline.closedFromRepeated(xs, ys) : new Polyline(xs, ys, false);
    }
}
