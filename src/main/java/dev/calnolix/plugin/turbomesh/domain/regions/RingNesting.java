/*
 * Tests whether a point lies inside a ring with the even-odd crossing rule, and gives each ring in
 * a list a depth: how many other rings contain a probe point placed 0.25 px inside its longest
 * edge. probe uses the sign of signedArea to choose the inward side of that edge, so the depth
 * works for rings of either winding. Each ring is a pair of parallel x and y arrays whose last
 * vertex joins back to the first.
 */
package dev.calnolix.plugin.turbomesh.domain.regions;

import java.util.List;

/**
 * Even-odd containment tests for closed rings.
 */
final class RingNesting {

    /* Offset of a probe point from its edge midpoint towards the ring's interior. */
    static final double PROBE_STEP_PX = 0.25;

    /**
     * An edge must be longer than this to carry a probe; a ring with no such edge gets no probe
     * and keeps depth 0.
     */
    private static final double MIN_PROBE_EDGE_PX = 1e-9;

    private RingNesting() {
    }

    /**
     * Casts a ray towards +x and flips on each edge whose ends straddle py; the straddle test
     * means the ys differ, so the division cannot be by zero. A point exactly on an edge may land
     * on either side.
     */
    static boolean contains(final double[] xs, final double[] ys, final double px, final double py) {
        boolean inside = false;
        for (int i = 0, j = xs.length - 1; i < xs.length; j = i++) {
            if ((ys[i] > py) != (ys[j] > py)) {
                // x where the edge crosses the horizontal line y = py.
                final double crossX = xs[j] + (py - ys[j]) * (xs[i] - xs[j]) / (ys[i] - ys[j]);
                if (px < crossX) {
                    inside = !inside;
                }
            }
        }
        return inside;
    }

    /** Containment depth of every ring: the number of other rings that contain its probe point. */
    static int[] depths(final List<double[][]> rings) {
        // Every ring is tested against every other ring, so the cost grows with the square of the
        // ring count times the vertex count.
        final int[] depths = new int[rings.size()];
        final double[][] probes = new double[rings.size()][];
        for (int i = 0; i < rings.size(); i++) {
            probes[i] = probe(rings.get(i)[0], rings.get(i)[1]);
        }
        for (int i = 0; i < rings.size(); i++) {
            final double[] point = probes[i];
            if (point == null) {
                continue;
            }
            for (int j = 0; j < rings.size(); j++) {
                if (i != j && contains(rings.get(j)[0], rings.get(j)[1], point[0], point[1])) {
                    depths[i]++;
                }
            }
        }
        return depths;
    }

    /** Point just inside a ring's longest edge, or null when no edge is longer than the minimum. */
    static double[] probe(final double[] xs, final double[] ys) {
        // The strict comparison keeps the first of several equally long edges.
        int best = -1;
        double bestLength = MIN_PROBE_EDGE_PX;
        for (int i = 0; i < xs.length; i++) {
            final int next = (i + 1) % xs.length;
            final double length = Math.hypot(xs[next] - xs[i], ys[next] - ys[i]);
            if (length > bestLength) {
                bestLength = length;
                best = i;
            }
        }
        if (best < 0) {
            return null;
        }
        final int next = (best + 1) % xs.length;
        final double directionX = (xs[next] - xs[best]) / bestLength;
        final double directionY = (ys[next] - ys[best]) / bestLength;
        // Offsets the edge midpoint along the normal (-dirY, dirX) for positive area and the
        // opposite normal otherwise; for the square (0,0),(10,0),(10,10),(0,10) the area is +100,
        // edge 0 is chosen and the probe is (5, 0.25), inside.
        final double winding = signedArea(xs, ys) < 0.0 ? -1.0 : 1.0;
        return new double[] {
                0.5 * (xs[best] + xs[next]) - winding * PROBE_STEP_PX * directionY,
                0.5 * (ys[best] + ys[next]) + winding * PROBE_STEP_PX * directionX
        };
    }

    /**
     * Shoelace formula; the sign tells the winding direction.
     */
    static double signedArea(final double[] xs, final double[] ys) {
        double sum = 0.0;
        for (int i = 0; i < xs.length; i++) {
            final int next = (i + 1) % xs.length;
            sum += xs[i] * ys[next] - xs[next] * ys[i];
        }
        return 0.5 * sum;
    }
}
