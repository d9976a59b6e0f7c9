package dev.calnolix.plugin.turbomesh.domain.regions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Checks whether a domain's site rings are valid polygons: present, non-degenerate, simple, not
 * crossing each other, and enclosing an area that agrees with a reference area.
 *
 * <p>Read-only over the graph snapshot.
 */
final class DomainRingAudit {
    /**
     * Worst relative disagreement tolerated between the enclosed ring area and the reference area.
     */
    static final double AREA_TOLERANCE_RATIO = 0.02;

    /**
     * Fewer distinct sites than this cannot bound an area.
     */
    private static final int MIN_RING_VERTICES = 3;

    /**
     * Static helpers only; never instantiated.
     */
    private DomainRingAudit() {
    }

    enum Verdict {
        PASSED,
        EMPTY,
        DEGENERATE_RING,
        NON_SIMPLE_RING,
        CROSSING_RINGS,
        AREA_MISMATCH
    }

    /**
     * The verdict for the {@code rings}. {@code referenceArea} is the area the rings are expected to
     * enclose; a non-positive reference reads as an area mismatch.
     */
    static Verdict check(final SiteGraph.Snapshot snapshot, final List<int[]> rings, final double referenceArea) {
        // Checks run in a fixed order and the first failure decides the verdict. A ring that is
        // both degenerate and crossing reports DEGENERATE_RING.
        if (rings.isEmpty()) {
            return Verdict.EMPTY;
        }
        for (final int[] ring : rings) {
            // Counts distinct sites, so a ring that revisits a site needs three different sites.
            // Zero shoelace area also counts as degenerate.
            if (distinctVertices(ring) < MIN_RING_VERTICES || Math.abs(ringArea(snapshot, ring)) <= 0.0) {
                return Verdict.DEGENERATE_RING;
            }
        }
        for (final int[] ring : rings) {
            if (!isSimple(snapshot, ring)) {
                return Verdict.NON_SIMPLE_RING;
            }
        }
        // Each unordered pair of rings is tested once.
        for (int i = 0; i < rings.size(); i++) {
            for (int j = i + 1; j < rings.size(); j++) {
                if (crosses(snapshot, rings.get(i), rings.get(j))) {
                    return Verdict.CROSSING_RINGS;
                }
            }
        }
        // Area runs last because nesting depths only mean something once rings are simple and
        // disjoint.
        if (!agreesWithReference(snapshot, rings, referenceArea)) {
            return Verdict.AREA_MISMATCH;
        }
        return Verdict.PASSED;
    }

    /**
     * The area the rings enclose under even-odd nesting: rings at even depth add their area, rings
     * at odd depth subtract it.
     */
    static double enclosedArea(final SiteGraph.Snapshot snapshot, final List<int[]> rings) {
        final List<double[][]> coordinates = new ArrayList<>(rings.size());
        for (final int[] ring : rings) {
            final double[] xs = new double[ring.length];
            final double[] ys = new double[ring.length];
            for (int i = 0; i < ring.length; i++) {
                xs[i] = snapshot.xs()[ring[i]];
                ys[i] = snapshot.ys()[ring[i]];
            }
            coordinates.add(new double[][]{xs, ys});
        }
        final int[] depths = RingNesting.depths(coordinates);
        double total = 0.0;
        for (int i = 0; i < rings.size(); i++) {
            final double area = Math.abs(ringArea(snapshot, rings.get(i)));
            // Example: an outer ring of area 100 at depth 0 with a hole of area 20 at depth 1
            // gives 80.
            total += depths[i] % 2 == 0 ? area : -area;
        }
        return total;
    }

    /** The signed shoelace area of the ring, counter-clockwise positive. */
    static double ringArea(final SiteGraph.Snapshot snapshot, final int[] ring) {
        return ringArea(snapshot.xs(), snapshot.ys(), ring);
    }

    /** The signed shoelace area of the ring, counter-clockwise positive. */
    static double ringArea(final double[] xs, final double[] ys, final int[] ring) {
        double sum = 0.0;
        for (int i = 0; i < ring.length; i++) {
            // Wraps the last vertex back to the first; rings carry no repeated closing vertex.
            // Example: (0,0),(1,0),(1,1),(0,1) sums to 2, giving area 1.
            final int next = ring[(i + 1) % ring.length];
            sum += xs[ring[i]] * ys[next] - xs[next] * ys[ring[i]];
        }
        return sum * 0.5;
    }

    /**
     * Whether {@code candidate} — the rings about to supersede {@code before} after site
     * {@code mergedAway} was folded into {@code mergedInto} — is an acceptable rewrite, in shape
     * only.
     *
     * <p>The candidate must have no fewer rings than before. Every ring that walked
     * {@code mergedAway} must visit {@code mergedInto} at most once, and none of its edges touching
     * {@code mergedInto} may properly cross another edge of the ring.
     */
    static boolean acceptsRingRewrite(final double[] xs, final double[] ys, final List<int[]> before,
                                      final List<int[]> candidate, final int mergedAway, final int mergedInto) {
        // Losing a ring is rejected outright.
        if (candidate.size() < before.size()) {
            return false;
        }
        // Candidate rings pair with before rings by position. Only rings that walked mergedAway
        // are checked.
        for (int i = 0; i < before.size(); i++) {
            if (!touches(before.get(i), mergedAway)) {
                continue;
            }
            final int[] ring = candidate.get(i);
            // A second visit to mergedInto would pinch the ring at that site.
            if (occurrences(ring, mergedInto) > 1) {
                return false;
            }
            // Only edges at mergedInto are rechecked; the rest of the ring is not re-audited here.
            if (!staysSimpleAt(xs, ys, ring, mergedInto)) {
                return false;
            }
        }
        return true;
    }

    private static boolean touches(final int[] ring, final int site) {
        for (final int vertex : ring) {
            if (vertex == site) {
                return true;
            }
        }
        return false;
    }

    private static int occurrences(final int[] ring, final int site) {
        int count = 0;
        for (final int vertex : ring) {
            if (vertex == site) {
                count++;
            }
        }
        return count;
    }

    /**
     * Whether no edge of {@code ring} touching {@code moved} properly crosses a non-adjacent edge of
     * the ring that shares no vertex with it.
     */
    private static boolean staysSimpleAt(final double[] xs, final double[] ys, final int[] ring, final int moved) {
        final int size = ring.length;
        for (int i = 0; i < size; i++) {
            final int iNext = (i + 1) % size;
            if (ring[i] != moved && ring[iNext] != moved) {
                continue;
            }
            for (int j = 0; j < size; j++) {
                final int jNext = (j + 1) % size;
                // Skips the edge itself and the edges directly before and after it, which share an
                // endpoint with it.
                if (i == j || jNext == i || iNext == j) {
                    continue;
                }
                // shareVertex also skips edges meeting at a site the ring revisits at a
                // non-neighbouring position.
                if (!shareVertex(ring, i, iNext, ring, j, jNext)
                        && properlyCrosses(xs, ys, ring[i], ring[iNext], ring[j], ring[jNext])) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean agreesWithReference(final SiteGraph.Snapshot snapshot, final List<int[]> rings,
                                               final double referenceArea) {
        // Written as !(x > 0) so a NaN reference also fails.
        if (!(referenceArea > 0.0)) {
            return false;
        }
        // Relative deviation. For reference 100, enclosed 101.5 gives 0.015 and passes; 103 gives
        // 0.03 and fails.
        final double deviation = Math.abs(enclosedArea(snapshot, rings) - referenceArea) / referenceArea;
        return deviation <= AREA_TOLERANCE_RATIO;
    }

    private static int distinctVertices(final int[] ring) {
        final Set<Integer> distinct = new HashSet<>(ring.length * 2);
        for (final int vertex : ring) {
            distinct.add(vertex);
        }
        return distinct.size();
    }

    /** No two non-adjacent edges of the ring without a shared vertex properly cross. */
    private static boolean isSimple(final SiteGraph.Snapshot snapshot, final int[] ring) {
        return isSimple(snapshot.xs(), snapshot.ys(), ring);
    }

    /** No two non-adjacent edges of the ring without a shared vertex properly cross. */
    private static boolean isSimple(final double[] xs, final double[] ys, final int[] ring) {
        final int size = ring.length;
        for (int i = 0; i < size; i++) {
            final int iNext = (i + 1) % size;
            // j starts after i, so each edge pair is tested once.
            for (int j = i + 1; j < size; j++) {
                final int jNext = (j + 1) % size;
                if (shareVertex(ring, i, iNext, ring, j, jNext) || adjacent(i, j, size)) {
                    continue;
                }
                if (properlyCrosses(xs, ys, ring[i], ring[iNext], ring[j], ring[jNext])) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Some edge of {@code a} properly crosses some edge of {@code b} that shares no vertex with it. */
    private static boolean crosses(final SiteGraph.Snapshot snapshot, final int[] a, final int[] b) {
        for (int i = 0; i < a.length; i++) {
            final int iNext = (i + 1) % a.length;
            for (int j = 0; j < b.length; j++) {
                final int jNext = (j + 1) % b.length;
                // Rings sharing a site may meet there without counting as a crossing.
                if (shareVertex(a, i, iNext, b, j, jNext)) {
                    continue;
                }
                if (properlyCrosses(snapshot.xs(), snapshot.ys(), a[i], a[iNext], b[j], b[jNext])) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean properlyCrosses(final double[] xs, final double[] ys, final int a1, final int a2, final int b1, final int b2) {
        // Cheap bounding-box rejection before the orientation test.
        if (!boxesTouch(xs, ys, a1, a2, b1, b2)) {
            return false;
        }
        return PixelGeometry.properCrossing(xs[a1], ys[a1], xs[a2], ys[a2], xs[b1], ys[b1], xs[b2], ys[b2]);
    }

    private static boolean boxesTouch(final double[] xs, final double[] ys, final int a1, final int a2, final int b1, final int b2) {
        return Math.min(xs[a1], xs[a2]) <= Math.max(xs[b1], xs[b2])
                && Math.min(xs[b1], xs[b2]) <= Math.max(xs[a1], xs[a2])
                && Math.min(ys[a1], ys[a2]) <= Math.max(ys[b1], ys[b2])
                && Math.min(ys[b1], ys[b2]) <= Math.max(ys[a1], ys[a2]);
    }

    /** Edges {@code [first[i], first[i+1]]} and {@code [second[j], second[j+1]]} share a vertex. */
    private static boolean shareVertex(final int[] first, final int firstIndex, final int firstNext,
                                       final int[] second, final int secondIndex, final int secondNext) {
        final int[] firstEnds = {first[firstIndex], first[firstNext]};
        final int[] secondEnds = {second[secondIndex], second[secondNext]};
        for (final int one : firstEnds) {
            for (final int other : secondEnds) {
                if (one == other) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean adjacent(final int first, final int second, final int size) {
        final int gap = Math.abs(first - second);
        // A gap of size - 1 is the last edge against the first, which meet at the wrap-around
        // vertex.
        return gap <= 1 || gap == size - 1;
    }
}
