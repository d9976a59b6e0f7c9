/*
 * Resamples a boundary polyline so that point spacing shrinks where it bends and grows along
 * straight stretches. sample scores each vertex by its turn angle and keeps strong, separated
 * corners as fixed break points; for a closed loop it first rotates the start to the straightest
 * vertex. Each span between breaks is then faired with clamped Taubin smoothing, given a per-point
 * target spacing from curvature, and filled with points evenly spaced in the integral of
 * 1/spacing. Span ends keep their raw positions, so corners stay exact while interior points lie
 * on the faired curve.
 */
package dev.calnolix.plugin.turbomesh.domain.regions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

final class CurvatureBoundarySampler {
    /**
     * Arm lengths for turn angles; a vertex's score is its smaller turn over both arms, so it must
     * bend at both scales to count as a corner.
     */
    static final double[] CORNER_ARMS_PX = {4.0, 8.0};
    static final double CORNER_TURN_DEGREES = 38.0;
    static final double CORNER_SEPARATION_PX = 6.0;
    static final double CURVATURE_WINDOW_PX = 6.0;
    static final double FAIRING_CLAMP_PX = 0.8;
    static final double TAUBIN_LAMBDA = 0.5;
    static final double TAUBIN_PASSBAND = 0.1;
    static final int TAUBIN_ITERATIONS = 12;
    static final double MIN_CURVATURE = 1e-6;
    static final double CHORD_DEVIATION_WEIGHT = 8.0;
    static final double CURVE_MIN_RATIO = 0.3;
    /**
     * Largest growth of target spacing per pixel of arc.
     */
    static final double SPACING_LIPSCHITZ = 0.35;
    static final double END_GAP_RATIO = 0.5;
    static final double SHORT_LOOP_SPACING_RATIO = 1.0;

    private static final double MERGE_EPS_PX = 1e-9;
    private static final double COSINE_FLOOR = 1e-12;

    private CurvatureBoundarySampler() {
    }

    /**
     * Curvature-adaptive resampling of a boundary polyline.
     * Returns the raw polyline unchanged when it cannot be sampled.
     */
    static Polyline sample(Polyline raw, double tolerance, double minSpacing, double maxSpacing) {
        if (raw.size() < 2) {
            return raw;
        }
        // Closed loops no longer than one maximum spacing are kept as they are.
        if (raw.closed() && raw.size() > 2 && raw.length() <= SHORT_LOOP_SPACING_RATIO * maxSpacing) {
            return raw;
        }
        int n = raw.size();
        double[] rawX = new double[n];
        double[] rawY = new double[n];
        for (int i = 0; i < n; i++) {
            rawX[i] = raw.x(i);
            rawY[i] = raw.y(i);
        }

        // Two-point closed polylines are sampled as open lines but keep their closed flag.
        boolean loop = raw.closed() && n > 2;
        double[] scores = cornerScores(rawX, rawY, loop);
        // Starting the loop at its straightest vertex keeps the seam, which becomes a fixed span
        // end, off any corner.
        int seam = loop ? straightestIndex(scores) : 0;
        if (seam > 0) {
            rawX = rotated(rawX, seam);
            rawY = rotated(rawY, seam);
        }
        if (loop) {
            // Repeat the first point so the last span runs back to the seam.
            rawX = appended(rawX, rawX[0]);
            rawY = appended(rawY, rawY[0]);
        }
        int m = rawX.length;
        int end = m - 1;
        // scores is indexed by the unrotated points, so lockedIndices maps corners through the
        // seam.
        int[] keys = lockedIndices(scores, loop, seam, end);

        var sampled = new ArrayList<double[]>(m);
        int prev = 0;
        for (int key : keys) {
            if (key <= prev) {
                continue;
            }
            List<double[]> span = sampleSpan(rawX, rawY, prev, key, tolerance, minSpacing, maxSpacing);
            // Each span after the first begins on the previous span's last point, so that shared
            // key is not added twice.
            int from = sampled.isEmpty() ? 0 : 1;
            for (int i = from; i < span.size(); i++) {
                sampled.add(span.get(i));
            }
            prev = key;
        }
        // A closed loop must not carry a duplicate terminal point back onto the seam.
        int tail = sampled.size() - 1;
        if (loop && closes(sampled.get(0), sampled.get(tail))) {
            sampled.remove(tail);
        }

        double[] px = new double[sampled.size()];
        double[] py = new double[sampled.size()];
        for (int i = 0; i < sampled.size(); i++) {
            px[i] = sampled.get(i)[0];
            py[i] = sampled.get(i)[1];
        }
        // A loop that collapses to fewer than three points falls back to the raw polyline.
        if (loop && sampled.size() < 3) {
            return raw;
        }
        return new Polyline(px, py, raw.closed());
    }

    /**
     * Turn angle in degrees at each vertex, from the back and forward arm vectors; e.g. a
     * right-angled corner with arms (4,0) and (0,4) gives cosine 0 and 90 degrees. An arm that
     * cannot move, as at the ends of an open line, is skipped, and the score is 0 if neither arm
     * moves.
     */
    private static double[] cornerScores(double[] x, double[] y, boolean loop) {
        int n = x.length;
        double[] score = new double[n];
        for (int i = 0; i < n; i++) {
            double worst = Double.POSITIVE_INFINITY;
            for (double arm : CORNER_ARMS_PX) {
                int back = walk(x, y, i, -arm, loop);
                int forward = walk(x, y, i, arm, loop);
                if (back == i || forward == i) {
                    continue;
                }
                double ux = x[i] - x[back];
                double uy = y[i] - y[back];
                double vx = x[forward] - x[i];
                double vy = y[forward] - y[i];
                double denom = Math.max(COSINE_FLOOR, Math.hypot(ux, uy) * Math.hypot(vx, vy));
                double cosine = Math.max(-1.0, Math.min(1.0, (ux * vx + uy * vy) / denom));
                worst = Math.min(worst, Math.toDegrees(Math.acos(cosine)));
            }
            score[i] = worst == Double.POSITIVE_INFINITY ? 0.0 : worst;
        }
        return score;
    }

    /** Index reached after travelling |arc| along the polyline from {@code from}. */
    private static int walk(double[] x, double[] y, int from, double arcSigned, boolean loop) {
        // Steps vertex by vertex until the covered arc reaches the target, so it returns the first
        // vertex at or past it; open lines stop at their ends, and loops wrap around.
        int last = x.length;
        int step = arcSigned < 0 ? -1 : 1;
        double target = Math.abs(arcSigned);
        double covered = 0.0;
        int at = from;
        while (covered < target) {
            int next = at + step;
            if (next < 0 || next >= last) {
                if (!loop) {
                    return at;
                }
                next = (next + last) % last;
            }
            covered += Math.hypot(x[next] - x[at], y[next] - y[at]);
            at = next;
        }
        return at;
    }

    /**
     * The lowest score wins, and the earliest index wins on ties.
     */
    private static int straightestIndex(double[] scores) {
        int seam = 0;
        for (int i = 1; i < scores.length; i++) {
            if (scores[i] < scores[seam]) {
                seam = i;
            }
        }
        return seam;
    }

    /** Ascending span breaks: 0, the accepted interior corners, then end. */
    private static int[] lockedIndices(double[] scores, boolean loop, int seam, int end) {
        // Candidates are vertices turning at least CORNER_TURN_DEGREES.
        Integer[] candidates = new Integer[scores.length];
        int count = 0;
        for (int i = 0; i < scores.length; i++) {
            if (!(scores[i] < CORNER_TURN_DEGREES)) {
                candidates[count++] = i;
            }
        }
        Integer[] ranked = Arrays.copyOf(candidates, count);
        // Strongest turn first, and lower index first on equal scores.
        Arrays.sort(ranked, Comparator.<Integer> comparingDouble(i -> -scores[i]).thenComparingInt(i -> i));
        boolean[] taken = new boolean[scores.length];
        List<Integer> keys = new ArrayList<>(count + 2);
        // Separation is counted in vertex indices, here 6 either way, and the probe does not wrap
        // across a loop's ends.
        int reach = (int) Math.ceil(CORNER_SEPARATION_PX);
        for (Integer cand : ranked) {
            // Strongest first: a corner is accepted only if no accepted corner lies within reach.
            boolean free = true;
            for (int delta = -reach; delta <= reach && free; delta++) {
                int probe = cand + delta;
                if (delta != 0 && probe >= 0 && probe < scores.length) {
                    free = !taken[probe];
                }
            }
            if (free) {
                taken[cand] = true;
            }
        }
        int phase = loop ? seam : 0;
        for (int i = 0; i < taken.length; i++) {
            if (!taken[i]) {
                continue;
            }
            // Maps an unrotated index to its place after rotation; e.g. n = 10, seam = 7 and
            // corner 2 give ((2 - 7) % 10 + 10) % 10 = 5, and rotated[5] is raw[(5 + 7) % 10] =
            // raw[2].
            int key = loop ? ((i - phase) % scores.length + scores.length) % scores.length : i;
            // A corner at index 0 or at end is dropped, since both are already breaks.
            if (key > 0 && key < end) {
                keys.add(key);
            }
        }
        keys.sort(Integer::compare);
        int[] out = new int[keys.size() + 2];
        out[0] = 0;
        for (int i = 0; i < keys.size(); i++) {
            out[i + 1] = keys.get(i);
        }
        out[out.length - 1] = end;
        return out;
    }

    private static List<double[]> sampleSpan(double[] x, double[] y, int lo, int hi,
                                              double tolerance, double minSpacing, double maxSpacing) {
        int m = hi - lo + 1;
        // Faired copy of the span, kept within FAIRING_CLAMP_PX of the raw points.
        double[] curveX = Arrays.copyOfRange(x, lo, hi + 1);
        double[] curveY = Arrays.copyOfRange(y, lo, hi + 1);
        double[] lineX = curveX.clone();
        double[] lineY = curveY.clone();
        fair(curveX, curveY, lineX, lineY);

        List<double[]> out = new ArrayList<>(m);
        out.add(new double[]{x[lo], y[lo]});
        double[] partial = arcLengths(curveX, curveY);
        double span = partial[m - 1];
        // Since keys rise strictly, m is at least 2; a span with no arc length yields just its two
        // raw ends.
        if (m < 2 || span <= MERGE_EPS_PX) {
            out.add(new double[]{x[hi], y[hi]});
            return out;
        }

        // Points are placed evenly in the integral of 1/spacing along the arc.
        double[] raw = targetSpacings(curveX, curveY, partial, tolerance, minSpacing, maxSpacing);
        double[] rawIntegral = densityIntegral(raw, partial);
        double integral = rawIntegral[m - 1];
        // About one point per unit of integral; e.g. 3.4 gives 3 splits, so interior targets sit
        // at 1.13 and 2.27.
        int splits = Math.max(1, (int) Math.round(integral));

        var interior = new ArrayList<double[]>(splits);
        int segment = 0;
        for (int k = 1; k < splits; k++) {
            double target = integral * k / splits;
            // Targets rise with k, so the segment pointer only moves forward.
            while (segment < m - 2 && rawIntegral[segment + 1] < target) {
                segment++;
            }
            double width = rawIntegral[segment + 1] - rawIntegral[segment];
            double t = width <= MERGE_EPS_PX ? 0.0 : (target - rawIntegral[segment]) / width;
            // Position on the faired curve plus the interpolated target spacing there.
            interior.add(new double[]{
                curveX[segment] + t * (curveX[segment + 1] - curveX[segment]),
                curveY[segment] + t * (curveY[segment + 1] - curveY[segment]),
                raw[segment] + t * (raw[segment + 1] - raw[segment])});
        }

        // The third value of each interior point is its target spacing, which keepSpaced uses for
        // its gap test.
        out.addAll(keepSpaced(interior, out.get(0), x[hi], y[hi], raw[m - 1]));
        out.add(new double[]{x[hi], y[hi]});
        return out;
    }

    private static boolean closes(double[] a, double[] b) {
        return Math.abs(a[0] - b[0]) <= MERGE_EPS_PX && Math.abs(a[1] - b[1]) <= MERGE_EPS_PX;
    }

    /**
     * Drops points closer than END_GAP_RATIO of their spacing to the previous kept point,
     * then trims trailing points that sit too close to the end.
     */
    private static List<double[]> keepSpaced(List<double[]> interior, double[] start, double endX, double endY,
                                             double endSpacing) {
        // Gaps are measured from the span start or the last kept point, and the end check uses the
        // spacing at the span's last point; e.g. spacing 4 needs a gap of at least 2.
        var kept = new ArrayList<double[]>(interior.size());
        double refX = start[0];
        double refY = start[1];
        for (double[] point : interior) {
            double threshold = END_GAP_RATIO * point[2];
            if (Math.hypot(point[0] - refX, point[1] - refY) >= threshold) {
                kept.add(point);
                refX = point[0];
                refY = point[1];
            }
        }
        while (!kept.isEmpty()) {
            double[] last = kept.get(kept.size() - 1);
            if (Math.hypot(endX - last[0], endY - last[1]) >= END_GAP_RATIO * endSpacing) {
                break;
            }
            kept.remove(kept.size() - 1);
        }
        return kept;
    }

    /** Taubin lam/mu smoothing, kept within FAIRING_CLAMP_PX of the raw points. */
    private static void fair(double[] x, double[] y, double[] anchorX, double[] anchorY) {
        // With fewer than three points there is no interior point to move.
        if (x.length < 3) {
            return;
        }
        double lambda = TAUBIN_LAMBDA;
        // 1 / (TAUBIN_PASSBAND - 1 / TAUBIN_LAMBDA)
        double mu = -0.5263157894736842;
        // Each iteration shrinks with lambda, then inflates with the negative mu so the curve does
        // not shrink overall, clamping after each step; the end points are never moved.
        for (int iteration = 0; iteration < TAUBIN_ITERATIONS; iteration++) {
            laplacian(x, y, lambda);
            clamp(x, y, anchorX, anchorY);
            laplacian(x, y, mu);
            clamp(x, y, anchorX, anchorY);
        }
    }

    /**
     * Moves each interior point toward its neighbours' midpoint by factor; updates happen in
     * place, so a point sees its left neighbour's new position.
     */
    private static void laplacian(double[] x, double[] y, double factor) {
        for (int i = 1; i < x.length - 1; i++) {
            x[i] += factor * (0.5 * (x[i - 1] + x[i + 1]) - x[i]);
            y[i] += factor * (0.5 * (y[i - 1] + y[i + 1]) - y[i]);
        }
    }

    /**
     * Pulls a point lying more than FAIRING_CLAMP_PX from its raw anchor back onto the circle of
     * that radius around it, keeping its direction.
     */
    private static void clamp(double[] x, double[] y, double[] anchorX, double[] anchorY) {
        for (int i = 1; i < x.length - 1; i++) {
            double dx = x[i] - anchorX[i];
            double dy = y[i] - anchorY[i];
            double offset = Math.hypot(dx, dy);
            if (offset > FAIRING_CLAMP_PX) {
                double scale = FAIRING_CLAMP_PX / offset;
                x[i] = anchorX[i] + dx * scale;
                y[i] = anchorY[i] + dy * scale;
            }
        }
    }

    private static double[] arcLengths(double[] x, double[] y) {
        double[] s = new double[x.length];
        for (int i = 1; i < x.length; i++) {
            s[i] = s[i - 1] + Math.hypot(x[i] - x[i - 1], y[i] - y[i - 1]);
        }
        return s;
    }

    private static double[] targetSpacings(double[] x, double[] y, double[] arc, double tolerance,
                                           double minSpacing, double maxSpacing) {
        int m = x.length;
        // floor is 0.3 of the maximum spacing, raised to minSpacing and capped at maxSpacing.
        double floor = Math.min(maxSpacing, Math.max(minSpacing, CURVE_MIN_RATIO * maxSpacing));
        double[] spacing = new double[m];
        for (int i = 0; i < m; i++) {
            double curvature = Math.max(MIN_CURVATURE, curvature(x, y, i));
            // Chord length whose sag is about tolerance on a curve of this curvature; e.g.
            // tolerance 0.5 and curvature 0.1 (radius 10) give sqrt(40) ≈ 6.3. MIN_CURVATURE keeps
            // straight parts finite before the clamp to maxSpacing.
            double bounded = Math.sqrt(CHORD_DEVIATION_WEIGHT * tolerance / curvature);
            spacing[i] = Math.min(maxSpacing, Math.max(floor, bounded));
        }
        // Limit how fast the spacing may grow along the arc, forward and then backward.
        for (int i = 1; i < m; i++) {
            spacing[i] = Math.min(spacing[i], spacing[i - 1] + SPACING_LIPSCHITZ * (arc[i] - arc[i - 1]));
        }
        // The backward pass also reapplies the floor and the cap.
        for (int i = m - 2; i >= 0; i--) {
            spacing[i] = Math.min(spacing[i], spacing[i + 1] + SPACING_LIPSCHITZ * (arc[i + 1] - arc[i]));
            spacing[i] = Math.min(maxSpacing, Math.max(floor, spacing[i]));
        }
        return spacing;
    }

    /** Menger curvature from a CURVATURE_WINDOW_PX window; zero near span ends. */
    private static double curvature(double[] x, double[] y, int index) {
        // The walk leaves the index unmoved only at the span's first or last point.
        int back = walk(x, y, index, -CURVATURE_WINDOW_PX, false);
        int forward = walk(x, y, index, CURVATURE_WINDOW_PX, false);
        if (back == index || forward == index) {
            return 0.0;
        }
        double ax = x[index] - x[back];
        double ay = y[index] - y[back];
        double bx = x[forward] - x[index];
        double by = y[forward] - y[index];
        double cx = x[forward] - x[back];
        double cy = y[forward] - y[back];
        double denom = Math.hypot(ax, ay) * Math.hypot(bx, by) * Math.hypot(cx, cy);
        if (denom <= COSINE_FLOOR) {
            return 0.0;
        }
        // Twice the cross product over the product of the side lengths is the inverse
        // circumradius; e.g. (0,0), (1,1), (2,0) give 2 * 2 / (sqrt2 * sqrt2 * 2) = 1.
        return 2.0 * Math.abs(ax * by - ay * bx) / denom;
    }

    /** I(0)=0; I(i)-I(i-1)=0.5*(Delta s)*(1/rho(i-1)+1/rho(i)). */
    private static double[] densityIntegral(double[] spacing, double[] arc) {
        // The total approximates how many target spacings fit along the span; e.g. 10 px of arc at
        // spacing 5 at both ends adds 2.
        double[] integral = new double[spacing.length];
        for (int i = 1; i < spacing.length; i++) {
            double ds = arc[i] - arc[i - 1];
            integral[i] = integral[i - 1] + 0.5 * ds * (1.0 / spacing[i - 1] + 1.0 / spacing[i]);
        }
        return integral;
    }

    /**
     * Shifts left by seam, so values[seam] becomes index 0.
     */
    private static double[] rotated(double[] values, int seam) {
        double[] out = new double[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = values[(i + seam) % values.length];
        }
        return out;
    }

    private static double[] appended(double[] values, double extra) {
        double[] out = Arrays.copyOf(values, values.length + 1);
        out[values.length] = extra;
        return out;
    }
}
