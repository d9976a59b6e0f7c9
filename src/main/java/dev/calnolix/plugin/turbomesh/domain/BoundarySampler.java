package dev.calnolix.plugin.turbomesh.domain;

import dev.calnolix.sdk.cubism.model.Point2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;

/**
 * Resamples, simplifies and smooths closed region boundaries. Sampled vertices remember the
 * source segment and position along it, and sharp turns emit interior anchor points.
 */
public final class BoundarySampler {

    /**
     * Smooths a ring with Laplacian averaging: each free vertex moves toward the average of its
     * neighbors by {@code alpha} per iteration. {@code locked} vertices (a null set means all
     * vertices are free) stay put, so anchors survive as kinks while the arcs between them
     * relax into a softer curve. Rings with fewer than four points are returned unchanged.
     */
    public static List<Point2> smoothRing(final List<Point2> ring, final BitSet locked,
            final int iterations, final double alpha) {
        final int n = ring.size();
        // The input list itself is returned here, not a copy.
        if (n < 4 || iterations <= 0) {
            return ring;
        }
        // Every vertex in an iteration reads positions from the previous iteration only, so the
        // result does not depend on visiting order.
        List<Point2> current = new ArrayList<>(ring);
        for (int iter = 0; iter < iterations; iter++) {
            final List<Point2> next = new ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                if (locked != null && locked.get(i)) {
                    next.add(current.get(i));
                    continue;
                }
                final Point2 prev = current.get((i - 1 + n) % n);
                final Point2 cur = current.get(i);
                final Point2 nxt = current.get((i + 1) % n);
                final double avgX = (prev.x() + nxt.x()) * 0.5;
                final double avgY = (prev.y() + nxt.y()) * 0.5;
                // For example, alpha = 0.35, x = 0 and a neighbor average of 10 give x = 3.5.
                final double sx = cur.x() + alpha * (avgX - cur.x());
                final double sy = cur.y() + alpha * (avgY - cur.y());
                next.add(new Point2((float) sx, (float) sy));
            }
            current = next;
        }
        return current;
    }

    /**
     * Douglas–Peucker simplification that KEEPS every anchor ({@code locked} vertex) and
     * simplifies the free arcs between consecutive anchors independently. Tolerance is in
     * the same unit as {@code ring} coordinates. A fallback anchor pair keeps the ring
     * well-defined when fewer than two anchors are locked. The simplified ring is then
     * lightly smoothed with its anchors held in place.
     */
    public static Simplified simplify(final List<Point2> ring, final double epsilon,
            final BitSet locked) {
        final int n = ring.size();
        // Small rings or a non-positive tolerance return a copy with identity indices.
        if (n < 5 || epsilon <= 0.0) {
            final int[] identity = new int[n];
            for (int i = 0; i < n; i++) {
                identity[i] = i;
            }
            return new Simplified(new ArrayList<>(ring), identity);
        }
        // Locked indices, sorted. With a single lock, add the opposite vertex; without any locks,
        // seed two virtual anchors at the first/half vertices so DP has something to bracket.
        final List<Integer> anchors = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // locked is read without a null check here, so unlike smoothRing a null set is not
            // accepted.
            if (locked.get(i)) {
                anchors.add(i);
            }
        }
        if (anchors.size() == 1) {
            // This adds the vertex halfway round from the single lock. For example, with n = 10
            // and lock 7, it adds (7 + 5) % 10 = 2. n >= 5 here, so the two anchors always differ.
            anchors.add((anchors.get(0) + n / 2) % n);
        } else if (anchors.isEmpty()) {
            anchors.add(0);
            anchors.add(n / 2);
        }
        // Sorting makes each pair a forward walk around the ring. The last pair (largest to
        // smallest) wraps past index 0 and closes the ring.
        Collections.sort(anchors);

        final List<Point2> out = new ArrayList<>();
        final List<Integer> outIdx = new ArrayList<>();
        for (int a = 0; a < anchors.size(); a++) {
            final int from = anchors.get(a);
            final int to = anchors.get((a + 1) % anchors.size());
            out.add(ring.get(from));
            outIdx.add(from);
            // DP between from..to (exclusive both ends, wrap-around aware)
            for (final Integer v : douglasPeucker(ring, from, to, epsilon)) {
                out.add(ring.get(v));
                outIdx.add(v);
            }
        }
        // Laplacian smooth: anchors of the coarse (DP) polygon stay as kinks, arc points relax.
        final BitSet lockedInCoarse = new BitSet();
        for (int i = 0; i < outIdx.size(); i++) {
            if (locked.get(outIdx.get(i))) {
                lockedInCoarse.set(i);
            }
        }
        // The anchor bits are taken from the caller's locked set, not from the anchor list.
        // Opposite-vertex or first/half anchors added above stay free here and may move during
        // smoothing.
        final List<Point2> smoothed = smoothRing(out, lockedInCoarse, 2, 0.35);
        // originalIndices runs parallel to points. Smoothed free points may no longer sit exactly
        // on ring.get(originalIndices[k]).
        return new Simplified(smoothed, outIdx.stream().mapToInt(Integer::intValue).toArray());
    }

    public record Simplified(List<Point2> points, int[] originalIndices) {}

    private static List<Integer> douglasPeucker(final List<Point2> ring, final int from,
            final int to, final double epsilon) {
        final int n = ring.size();
        final List<Integer> kept = new ArrayList<>();
        // This is the forward step count from 'from' to 'to' modulo n. For example, from = 8, to =
        // 2, n = 10 gives 4. A count below 2 means no vertex lies strictly between them.
        final int steps = ((to - from) % n + n) % n;
        if (steps < 2) {
            return kept;
        }
        // Pending intervals never overlap within from..to, so at most 'steps' of them exist at
        // once.
        final int[] stackFrom = new int[steps + 1];
        final int[] stackTo = new int[steps + 1];
        final boolean[] keep = new boolean[n];
        int top = 0;
        stackFrom[0] = from;
        stackTo[0] = to;
        while (top >= 0) {
            final int a = stackFrom[top];
            final int b = stackTo[top];
            top--;
            final int len = ((b - a) % n + n) % n;
            if (len < 2) {
                continue;
            }
            final Point2 pa = ring.get(a);
            final Point2 pb = ring.get(b);
            double worst = -1.0;
            int worstV = -1;
            for (int s = 1; s < len; s++) {
                final int v = (a + s) % n;
                final double d = distanceToSegment(ring.get(v), pa, pb);
                if (d > worst) {
                    worst = d;
                    worstV = v;
                }
            }
            if (worst > epsilon && worstV >= 0) {
                keep[worstV] = true;
                top++;
                stackFrom[top] = a;
                stackTo[top] = worstV;
                top++;
                stackFrom[top] = worstV;
                stackTo[top] = b;
            }
        }
        // Kept vertices are collected in forward ring order from 'from', whatever order the stack
        // split them in.
        for (int s = 1; s < steps; s++) {
            final int v = (from + s) % n;
            if (keep[v]) {
                kept.add(v);
            }
        }
        return kept;
    }

    /**
     * Resamples a ring: keeps turning vertices, then splits arcs longer than
     * {@code maxSpacingUv} and adds vertices where a chord deviates from the boundary by more
     * than the configured sagitta. Interior anchor points are emitted at sharp turns.
     */
    public static SampledRing resample(final List<Point2> ring, final double maxSpacingUv,
            final PlacementSettings settings, final DomainMask mask) {
        return resample(ring, maxSpacingUv, settings, mask, null);
    }

    /**
     * Variant where vertices flagged in {@code protectedVertices} are kept and treated as
     * turn-anchors (interior anchors emitted) regardless of their turn angle.
     *
     * @param maxSpacingUv    longest allowed arc length between consecutive kept samples
     * @return the sampled ring plus interior anchor points on turns
     */
    public static SampledRing resample(final List<Point2> ring, final double maxSpacingUv,
            final PlacementSettings settings, final DomainMask mask, final BitSet protectedVertices) {
        if (ring.size() < 3) {
            return new SampledRing(new ArrayList<>(ring), List.of());
        }
        final int n = ring.size();

        final double[] turn = new double[n];
        for (int i = 0; i < n; i++) {
            turn[i] = turnAngle(ring.get((i + n - 1) % n), ring.get(i), ring.get((i + 1) % n));
        }
        final boolean[] anchorAt = new boolean[n];
        for (int i = 0; i < n; i++) {
            anchorAt[i] = turn[i] >= settings.tipTurnRadians()
                    || (protectedVertices != null && protectedVertices.get(i));
        }

        final List<Point2> out = new ArrayList<>();
        final List<Integer> segOf = new ArrayList<>();
        final List<Double> tOf = new ArrayList<>();
        final List<Point2> anchors = new ArrayList<>();
        final double ringArea = signedArea(ring);

        for (int i = 0; i < n; i++) {
            // Each sample k lies on original segment segOf[k] (vertex segOf[k] to segOf[k]+1) at
            // fraction tOf[k]. A sample placed exactly on a vertex is stored with t = 0.0 on that
            // vertex's own segment.
            if (turn[i] > settings.collinearTurnRadians() || anchorAt[i]) {
                out.add(ring.get(i));
                segOf.add(i);
                tOf.add(0.0);
            }
            if (anchorAt[i]) {
                emitAnchor(anchors, ring, ringArea, i, settings, mask);
            }
        }
        // When too few vertices turn enough, the three sharpest ones are used instead. They are
        // sorted back into ring order so the triangle does not self-cross. n >= 3 is guaranteed
        // above.
        if (out.size() < 3) {
            out.clear();
            segOf.clear();
            tOf.clear();
            final int[] order = argsortDescending(turn);
            final int[] seeds = {order[0], order[1], order[2]};
            Arrays.sort(seeds);
            for (final int v : seeds) {
                out.add(ring.get(v));
                segOf.add(v);
                tOf.add(0.0);
            }
        }

        // Spacing runs before sagitta so that the sagitta pass measures deviation against the
        // already-split chords.
        enforceMaxSpacing(out, segOf, tOf, ring, maxSpacingUv);
        enforceSagitta(out, segOf, tOf, ring, settings.sagittaUv());
        return new SampledRing(out, anchors);
    }

    private static void enforceMaxSpacing(final List<Point2> sampled, final List<Integer> segOf,
            final List<Double> tOf, final List<Point2> original, final double maxSpacing) {
        final int n = original.size();
        double perimeter = 0.0;
        for (int s = 0; s < n; s++) {
            perimeter += segLength(original, s, n);
        }
        int guard = n + 64;
        if (maxSpacing > 0.0) {
            guard += (int) Math.min(Integer.MAX_VALUE - guard, Math.ceil(2.0 * perimeter / maxSpacing));
        }
        // The guard caps insertions at n + 64 plus twice the perimeter over maxSpacing. Each pass
        // inserts one sample into the longest arc above maxSpacing, and the loop stops early once
        // no arc exceeds it.
        while (guard-- > 0) {
            int worstChord = -1;
            double worstArc = maxSpacing;
            for (int i = 0; i < sampled.size(); i++) {
                final int j = (i + 1) % sampled.size();
                final double arc = arcLength(original, sampled, segOf, tOf, i, j, n);
                if (arc > worstArc) {
                    worstArc = arc;
                    worstChord = i;
                }
            }
            if (worstChord < 0) {
                return;
            }
            insertAtArcMidpoint(sampled, segOf, tOf, original, worstChord, (worstChord + 1) % sampled.size(), n);
        }
    }

    private static double arcLength(final List<Point2> original, final List<Point2> sampled,
            final List<Integer> segOf, final List<Double> tOf, final int i, final int j, final int n) {
        final int e1 = segOf.get(i);
        final int e2 = segOf.get(j);
        final double t1 = tOf.get(i);
        final double t2 = tOf.get(j);
        // Same segment and forward order means a partial-segment arc. When t1 > t2 on the same
        // segment, the arc instead wraps the whole ring.
        if (e1 == e2 && t1 <= t2) {
            return segLength(original, e1, n) * (t2 - t1);
        }
        // This is the tail of e1, plus every full segment between, plus the head of e2. For
        // example, with all segments 2 long, e1 = 2, t1 = 0.5, e2 = 4, t2 = 0.25: 1 + 2 + 0.5 =
        // 3.5.
        double arc = segLength(original, e1, n) * (1.0 - t1) + segLength(original, e2, n) * t2;
        for (int s = (e1 + 1) % n; s != e2; s = (s + 1) % n) {
            arc += segLength(original, s, n);
        }
        return arc;
    }

    private static double segLength(final List<Point2> ring, final int segment, final int n) {
        final Point2 a = ring.get(segment);
        final Point2 b = ring.get((segment + 1) % n);
        return Math.hypot(b.x() - a.x(), b.y() - a.y());
    }

    private static void insertAtArcMidpoint(final List<Point2> sampled, final List<Integer> segOf,
            final List<Double> tOf, final List<Point2> original, final int i, final int j, final int n) {
        final int e1 = segOf.get(i);
        final int e2 = segOf.get(j);
        final double t1 = tOf.get(i);
        final double t2 = tOf.get(j);

        // range of original vertices strictly between the two samples
        final int firstVertex = t1 > 0.999_999_999 ? (e1 + 2) % n : (e1 + 1) % n;
        final int stopVertex = t2 < 1e-9 ? e2 : (e2 + 1) % n;
        if (firstVertex == stopVertex) {
            // no vertex in between: split the edge analytically at the arc midpoint
            final double l1 = segLength(original, e1, n);
            final int seg;
            final double t;
            if (e1 == e2 && t1 <= t2) {
                seg = e1;
                t = (t1 + t2) * 0.5;
            } else {
                final double tailLen = l1 * (1.0 - t1);
                final double half = (tailLen + segLength(original, e2, n) * t2) * 0.5;
                if (half <= tailLen) {
                    seg = e1;
                    // A zero-length segment cannot be parametrised, so the split snaps to its end.
                    t = l1 < 1e-12 ? 1.0 : t1 + half / l1;
                } else {
                    seg = e2;
                    final double l2 = segLength(original, e2, n);
                    t = l2 < 1e-12 ? 0.0 : (half - tailLen) / l2;
                }
            }
            // A split landing on an end of the segment is snapped to that vertex with t = 0.0,
            // keeping the vertex-sample convention used by the range checks.
            if (t > 0.999_999_999) {
                final int v = (seg + 1) % n;
                sampled.add(i + 1, original.get(v));
                segOf.add(i + 1, v);
                tOf.add(i + 1, 0.0);
            } else if (t < 1e-9) {
                sampled.add(i + 1, original.get(seg));
                segOf.add(i + 1, seg);
                tOf.add(i + 1, 0.0);
            } else {
                final Point2 a = original.get(seg);
                final Point2 b = original.get((seg + 1) % n);
                sampled.add(i + 1, new Point2(
                        (float) (a.x() + (b.x() - a.x()) * t),
                        (float) (a.y() + (b.y() - a.y()) * t)));
                segOf.add(i + 1, seg);
                tOf.add(i + 1, t);
            }
            return;
        }
        // walk the in-between vertices until the accumulated arc reaches half the chord's arc,
        // never going past the last in-between vertex
        final int lastInterior = (stopVertex - 1 + n) % n;
        final double half = arcLength(original, sampled, segOf, tOf, i, j, n) * 0.5;
        double acc = segLength(original, e1, n) * (1.0 - t1);
        // This adds segment e1+1 when the sample at t close to 1 made the range start at e1+2.
        for (int s = (e1 + 1) % n; s != firstVertex; s = (s + 1) % n) {
            acc += segLength(original, s, n);
        }
        int v = firstVertex;
        // The sample inserted here is an original vertex: the first one at or past half the arc,
        // or the last in-between vertex if the walk runs out. The split is therefore only
        // approximately at the midpoint.
        while (v != lastInterior && acc < half) {
            acc += segLength(original, v, n);
            v = (v + 1) % n;
        }
        sampled.add(i + 1, original.get(v));
        segOf.add(i + 1, v);
        tOf.add(i + 1, 0.0);
    }

    /**
     * Sagitta pass: repeatedly inserts the original vertex that deviates most from its chord
     * between consecutive samples, until no chord deviates by more than {@code sagitta} or the
     * iteration guard runs out.
     */
    private static void enforceSagitta(final List<Point2> sampled, final List<Integer> segOf,
            final List<Double> tOf, final List<Point2> original, final double sagitta) {
        if (sampled.size() < 3) {
            return;
        }
        final int n = original.size();
        // Each pass inserts the single worst original vertex, compared strictly against sagitta.
        // The guard caps the number of passes at 2n + 8.
        int guard = n * 2 + 8;
        while (guard-- > 0) {
            int worstVertex = -1;
            int worstChord = -1;
            double worstDev = sagitta;
            for (int i = 0; i < sampled.size(); i++) {
                final int j = (i + 1) % sampled.size();
                final Point2 a = sampled.get(i);
                final Point2 b = sampled.get(j);
                final int e1 = segOf.get(i);
                final int e2 = segOf.get(j);
                final int start = tOf.get(i) > 0.999_999_999 ? (e1 + 2) % n : (e1 + 1) % n;
                final int stop = tOf.get(j) < 1e-9 ? e2 : (e2 + 1) % n;
                // Only original vertices strictly between the two samples are tested, using the
                // same end rules as insertAtArcMidpoint.
                for (int v = start; v != stop; v = (v + 1) % n) {
                    final double d = distanceToSegment(original.get(v), a, b);
                    if (d > worstDev) {
                        worstDev = d;
                        worstVertex = v;
                        worstChord = i;
                    }
                }
            }
            if (worstVertex < 0) {
                return;
            }
            sampled.add(worstChord + 1, original.get(worstVertex));
            segOf.add(worstChord + 1, worstVertex);
            tOf.add(worstChord + 1, 0.0);
        }
    }

    private static double distanceToSegment(final Point2 p, final Point2 a, final Point2 b) {
        final double abx = b.x() - a.x();
        final double aby = b.y() - a.y();
        final double len2 = abx * abx + aby * aby;
        if (len2 < 1e-18) {
            return Math.hypot(p.x() - a.x(), p.y() - a.y());
        }
        double t = ((p.x() - a.x()) * abx + (p.y() - a.y()) * aby) / len2;
        t = Math.max(0.0, Math.min(1.0, t));
        return Math.hypot(p.x() - (a.x() + t * abx), p.y() - (a.y() + t * aby));
    }

    static double turnAngle(final Point2 prev, final Point2 cur, final Point2 next) {
        final double ux = cur.x() - prev.x();
        final double uy = cur.y() - prev.y();
        final double vx = next.x() - cur.x();
        final double vy = next.y() - cur.y();
        final double lu = Math.hypot(ux, uy);
        final double lv = Math.hypot(vx, vy);
        // A zero-length edge (duplicate point) yields 0, so it never counts as a turn or an
        // anchor.
        if (lu < 1e-12 || lv < 1e-12) {
            return 0.0;
        }
        // The clamp keeps rounding just past ±1 from making acos return NaN. The result is
        // unsigned, in [0, π].
        final double cos = (ux * vx + uy * vy) / (lu * lv);
        return Math.acos(Math.max(-1.0, Math.min(1.0, cos)));
    }

    private static double signedArea(final List<Point2> ring) {
        final int n = ring.size();
        double area = 0.0;
        for (int i = 0; i < n; i++) {
            final Point2 a = ring.get(i);
            final Point2 b = ring.get((i + 1) % n);
            // Shoelace sum. The unit square (0,0),(1,0),(1,1),(0,1) gives 2, so the area is 1; the
            // sign flips with winding.
            area += a.x() * b.y() - b.x() * a.y();
        }
        return area * 0.5;
    }

    private static void emitAnchor(final List<Point2> anchors, final List<Point2> ring,
            final double ringArea, final int index, final PlacementSettings settings, final DomainMask mask) {
        final int n = ring.size();
        final Point2 prev = ring.get((index + n - 1) % n);
        final Point2 cur = ring.get(index);
        final Point2 next = ring.get((index + 1) % n);
        final double ux = cur.x() - prev.x();
        final double uy = cur.y() - prev.y();
        final double vx = next.x() - cur.x();
        final double vy = next.y() - cur.y();
        final double lu = Math.hypot(ux, uy);
        final double lv = Math.hypot(vx, vy);
        if (lu < 1e-12 || lv < 1e-12) {
            return;
        }
        final double uxn = ux / lu;
        final double uyn = uy / lu;
        final double vxn = vx / lv;
        final double vyn = vy / lv;
        // The difference of the unit directions points into the angle at cur. For example, u =
        // (1,0) and v = (0,1) give (-1,1)/√2.
        double bx = vxn - uxn;
        double by = vyn - uyn;
        final double lb = Math.hypot(bx, by);
        if (lb < 1e-9) {
            return;
        } // straight: no anchor
        bx /= lb;
        by /= lb;
        // Disambiguate the bisector's sign by querying the mask at cur ± probe, doubling the
        // probe distance up to three times. The turn-sign heuristic is the fallback when no
        // mask is available or both probes agree.
        double dir = 0.0;
        if (mask != null) {
            double probe = Math.max(settings.interiorMarginUv(), mask.cellUv());
            // Probes are tried at p, 2p and 4p. Only a probe where exactly one side is solid fixes
            // the direction.
            for (int attempt = 0; attempt < 3 && dir == 0.0; attempt++) {
                final boolean plusSolid = mask.solidAtUv(cur.x() + bx * probe, cur.y() + by * probe);
                final boolean minusSolid = mask.solidAtUv(cur.x() - bx * probe, cur.y() - by * probe);
                if (plusSolid != minusSolid) {
                    dir = plusSolid ? 1.0 : -1.0;
                }
                probe *= 2.0;
            }
        }
        if (dir == 0.0) {
            final double turnCross = uxn * vyn - uyn * vxn;
            // If the turn's cross product has the same sign as the ring's area, the bisector
            // already points inward.
            dir = (turnCross * ringArea > 0) ? 1.0 : -1.0; // turn agrees with ring winding -> inward
        }
        bx *= dir;
        by *= dir;
        // the anchor and the midpoint toward it must both lie on solid mask; halve the offset
        // up to four times before giving up
        double offset = settings.interiorMarginUv();
        // Offsets tried are margin, margin/2, margin/4 and margin/8. If none passes, no anchor is
        // emitted. Without a mask, the full margin is always used.
        for (int attempt = 0; attempt < 4; attempt++) {
            final double x = cur.x() + bx * offset;
            final double y = cur.y() + by * offset;
            final double midX = cur.x() + bx * offset * 0.5;
            final double midY = cur.y() + by * offset * 0.5;
            if (mask == null || (mask.solidAtUv(x, y) && mask.solidAtUv(midX, midY))) {
                anchors.add(new Point2((float) x, (float) y));
                return;
            }
            offset *= 0.5;
        }
    }

    private static int[] argsortDescending(final double[] values) {
        final Integer[] order = new Integer[values.length];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        // Arrays.sort on objects is stable, so equal turn angles keep the lower index first.
        Arrays.sort(order, (a, b) -> Double.compare(values[b], values[a]));
        final int[] out = new int[order.length];
        for (int i = 0; i < order.length; i++) {
            out[i] = order[i];
        }
        return out;
    }

    public record SampledRing(List<Point2> ring, List<Point2> interiorAnchors) {}

    private BoundarySampler() {}
}
