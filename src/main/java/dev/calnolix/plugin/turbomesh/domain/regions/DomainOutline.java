package dev.calnolix.plugin.turbomesh.domain.regions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The outline of a region, built by welding outline fragments into one shared node set and
 * walking the resulting edges into closed loops.
 *
 * <p>Two points weld into one node when they lie within {@link #NODE_TOLERANCE} of each other on
 * both axes.
 */
final class DomainOutline {
    /** Per-axis distance within which two points weld into one node. */
    static final double NODE_TOLERANCE = 1.0e-6;

    /**
     * Static helpers only; never instantiated.
     */
    private DomainOutline() {
    }

    /**
     * The welded outline of every outline fragment, loops ordered largest area first. {@code null}
     * when there are no edges or the fragments never close into a loop.
     */
    static PolygonShape of(final List<BoundaryPath> borders) {
        final Nodes nodes = new Nodes();
        final List<int[]> edges = new ArrayList<>();
        final Set<Long> seen = new HashSet<>();
        for (final BoundaryPath path : borders) {
            if (!path.isOutline()) {
                continue;
            }
            final Polyline line = path.line();
            for (int i = 0; i < line.segmentCount(); i++) {
                final int next = line.nextIndex(i);
                final int a = nodes.node(line.x(i), line.y(i));
                final int b = nodes.node(line.x(next), line.y(next));
                // Both ends welded into the same node, so the segment collapses and is skipped.
                if (a == b) {
                    continue;
                }
                // The key is the unordered node pair, so a segment and its reverse count once and
                // the first direction seen is kept. For example, (5,2) and (2,5) both key to 2L <<
                // 32 | 5.
                final int low = Math.min(a, b);
                final int high = Math.max(a, b);
                if (seen.add(((long) low << 32) | (high & 0xffffffffL))) {
                    edges.add(new int[]{a, b});
                }
            }
        }
        if (edges.isEmpty()) {
            return null;
        }
        final List<Polyline> loops = new ArrayList<>();
        for (final int[] ring : chainedLoops(edges, nodes.xs(), nodes.ys())) {
            loops.add(nodes.polyline(ring));
        }
        if (loops.isEmpty()) {
            return null;
        }
        // Sorts by absolute area, so winding does not affect the order.
        loops.sort((first, second) -> Double.compare(Math.abs(second.signedArea()), Math.abs(first.signedArea())));
        return new PolygonShape(loops);
    }

    /** The closed chains of the edge set with at least three nodes, each without its repeated closing node. */
    private static List<int[]> chainedLoops(final List<int[]> edges, final double[] nodeXs, final double[] nodeYs) {
        final List<int[]> loops = new ArrayList<>();
        for (final int[] chain : DirectedBoundary.chains(edges, node -> nodeXs[node], node -> nodeYs[node])) {
            // A closed chain repeats its origin at the end. A length above 3 therefore means at
            // least three nodes remain, e.g. [0,1,2,0] gives [0,1,2].
            if (chain.length > 3 && chain[0] == chain[chain.length - 1]) {
                loops.add(Arrays.copyOf(chain, chain.length - 1));
            }
        }
        return loops;
    }

    /** The welded node table, the buckets tolerant welding searches and each node's coordinates. */
    private static final class Nodes {
        /**
         * Quantised cell key to the nodes stored in that cell.
         */
        private final Map<Long, List<Integer>> buckets = new HashMap<>();
        private int size;
        private double[] xs = new double[128];
        private double[] ys = new double[128];

        /**
         * The node welded onto {@code (x, y)}: an existing one inside {@link #NODE_TOLERANCE}, or
         * a new one.
         */
        int node(final double x, final double y) {
            // Cells are NODE_TOLERANCE wide. A stored node within tolerance of (x, y) differs by
            // at most one cell on each axis, so the 3x3 block below finds it.
            final long qx = Math.round(x / NODE_TOLERANCE);
            final long qy = Math.round(y / NODE_TOLERANCE);
            for (long dx = -1; dx <= 1; dx++) {
                for (long dy = -1; dy <= 1; dy++) {
                    final List<Integer> bucket = buckets.get(RegionArrays.cellKey(qx + dx, qy + dy));
                    if (bucket == null) {
                        continue;
                    }
                    for (final int candidate : bucket) {
                        // The first match wins. A node keeps the coordinates of the point that
                        // created it, so welding is not transitive across chains of nearby points.
                        if (Math.abs(xs[candidate] - x) <= NODE_TOLERANCE
                                && Math.abs(ys[candidate] - y) <= NODE_TOLERANCE) {
                            return candidate;
                        }
                    }
                }
            }
            // Doubles capacity, so both arrays always stay the same length.
            if (size == xs.length) {
                xs = Arrays.copyOf(xs, size * 2);
                ys = Arrays.copyOf(ys, size * 2);
            }
            xs[size] = x;
            ys[size] = y;
            // A new node is filed only under its own cell; the neighbour search covers the rest.
            buckets.computeIfAbsent(RegionArrays.cellKey(qx, qy), ignored -> new ArrayList<>()).add(size);
            return size++;
        }

        /** The ring walking the listed nodes as a closed polyline. */
        Polyline polyline(final int[] ring) {
            final double[] ringXs = new double[ring.length];
            final double[] ringYs = new double[ring.length];
            for (int i = 0; i < ring.length; i++) {
                ringXs[i] = xs[ring[i]];
                ringYs[i] = ys[ring[i]];
            }
            return new Polyline(ringXs, ringYs, true);
        }

        /**
         * Trimmed copy, so callers index only live nodes.
         */
        double[] xs() {
            return Arrays.copyOf(xs, size);
        }

        double[] ys() {
            return Arrays.copyOf(ys, size);
        }
    }
}
