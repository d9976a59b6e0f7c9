package dev.calnolix.plugin.turbomesh.domain;

import dev.calnolix.sdk.cubism.model.Point2;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

/**
 * Extracts edge chains from a texture mask for texture-fidelity meshing.
 *
 * <p>Two feature sources are combined:
 *
 * <ol>
 *   <li><b>Line art</b> &mdash; solid cells that are local luminance ridges (dark or
 *       bright) among the solid cells of their 5x5 neighbourhood.</li>
 *   <li><b>Colour boundaries</b> &mdash; pairs of adjacent solid cells separated by a
 *       luminance step or an RGB distance above the configured thresholds.</li>
 * </ol>
 *
 * <p>The union, restricted to cells whose 3x3 neighbourhood is fully solid, is thinned
 * to a one-cell-wide web and traced into open chains and closed loops. Chains shorter
 * than the minimum length are dropped; the rest are stitched across small gaps where
 * their end tangents line up, simplified, and resampled by arc length.
 */
public final class TextureEdges {

    /** One resampled edge chain, open or closed. */
    public record EdgeChain(List<Point2> points, boolean closed) {}

    /**
     * @param chains       the resampled edge chains
     * @param featureCells the thinned feature-cell raster ({@code width*height}) the
     *        chains were traced from
     */
    public record Extraction(List<EdgeChain> chains, boolean[] featureCells) {}

    private TextureEdges() {
    }

    /** True when the mask carries texture channels. */
    public static boolean supported(DomainMask mask) {
        return mask.hasTextureChannels();
    }

    /** Extracts the edge chains of the texture. */
    public static List<EdgeChain> extract(DomainMask mask, PlacementSettings s) {
        return extractWithMask(mask, s).chains();
    }

    /**
     * Like {@link #extract} but also returns the traced feature-cell raster.
     */
    public static Extraction extractWithMask(DomainMask mask, PlacementSettings s) {
        int w = mask.width(), h = mask.height(), n = w * h;
        boolean[] line = lineArtMask(mask, s);
        boolean[] bnd = boundaryMask(mask, s);
        // Line art takes precedence: clear colour-boundary samples in the 3x3
        // neighbourhood of every line-art cell.
        for (int i = 0; i < n; i++) {
            if (!line[i]) continue;
            int x = i % w, y = i / w;
            for (int dy = -1; dy <= 1; dy++) for (int dx = -1; dx <= 1; dx++) {
                int nx = x + dx, ny = y + dy;
                if (nx >= 0 && nx < w && ny >= 0 && ny < h) bnd[ny * w + nx] = false;
            }
        }
        // After the clearing above, boundary cells survive only at least two cells away from any
        // line-art cell.
        boolean[] feature = new boolean[n];
        for (int i = 0; i < n; i++) feature[i] = line[i] || bnd[i];
        // Drop feature cells whose 3x3 neighbourhood leaves the raster or touches a
        // non-solid cell.
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            int c = y * w + x;
            if (!feature[c]) continue;
            boolean opaque = true;
            // The break only leaves the dx loop; the opaque test in the dy condition ends the
            // outer loop. This also clears every feature cell on the raster border, which thin()
            // relies on because it never visits border rows or columns.
            for (int dy = -1; dy <= 1 && opaque; dy++) for (int dx = -1; dx <= 1; dx++) {
                int nx = x + dx, ny = y + dy;
                if (nx < 0 || nx >= w || ny < 0 || ny >= h
                        || !mask.solidCell(ny * w + nx)) { opaque = false; break; }
            }
            feature[c] = opaque;
        }
        // Thinning only clears cells, so every surviving cell still has a fully solid 3x3
        // neighbourhood. The thinned raster is what the Extraction returns.
        thin(feature, w, h);
        List<EdgeChain> chains = trace(feature, mask, s);
        return new Extraction(chains, feature);
    }

    // ------------------------------------------------------------------ masks

    private static boolean[] lineArtMask(DomainMask mask, PlacementSettings s) {
        int w = mask.width(), h = mask.height();
        boolean[] line = new boolean[w * h];
        float contrast = (float) s.edgeMinContrast();
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            int c = y * w + x;
            if (!mask.solidCell(c)) continue;
            float me = mask.luminanceAt(c);
            // Both extremes start at the cell's own value, so the range always includes it and is
            // zero when no solid neighbour exists.
            float hi = me, lo = me;
            for (int dy = -2; dy <= 2; dy++) for (int dx = -2; dx <= 2; dx++) {
                if (dx == 0 && dy == 0) continue;
                int nx = x + dx, ny = y + dy;
                if (nx < 0 || nx >= w || ny < 0 || ny >= h) continue;
                int nc = ny * w + nx;
                // Only solid neighbours contribute to the local luminance range.
                if (!mask.solidCell(nc)) continue;
                float nl = mask.luminanceAt(nc);
                hi = Math.max(hi, nl);
                lo = Math.min(lo, nl);
            }
            // A ridge cell must differ from the opposite extremum by at least the
            // minimum contrast and lie within 45% of the local range of its own extremum.
            boolean darkRidge = me <= hi - contrast
                    && me <= lo + (hi - lo) * 0.45F;
            boolean brightRidge = me >= lo + contrast
                    && me >= hi - (hi - lo) * 0.45F;
            // Example with lo 0.2, hi 0.8 and contrast 0.1: dark needs me <= 0.47 and bright needs
            // me >= 0.53, so mid-range cells are neither. A flat neighbourhood (hi == lo) passes
            // only when the contrast is zero or less, and then every such cell is marked.
            line[c] = darkRidge || brightRidge;
        }
        return line;
    }

    private static boolean[] boundaryMask(DomainMask mask, PlacementSettings s) {
        int w = mask.width(), h = mask.height();
        boolean[] bnd = new boolean[w * h];
        // The largest RGB distance is 255 * sqrt(3), about 441.7, so a setting above about 1.73
        // never triggers on colour alone.
        double colorThr = s.edgeColorDistance() * 255.0;
        // Luminance threshold is three quarters of the line-art contrast; the colour
        // threshold is an RGB distance in 0..255 units.
        float lumaThr = (float) (s.edgeMinContrast() * 0.75);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            int c = y * w + x;
            if (!mask.solidCell(c)) continue;
            // Only east and south neighbours are tested, so each adjacent pair is examined once.
            // Both cells of a contrasting pair are marked, giving a two-cell band that thinning
            // reduces.
            if (x + 1 < w && contrastAcross(mask, c, c + 1, colorThr, lumaThr)) {
                bnd[c + 1] = true; bnd[c] = true;
            }
            if (y + 1 < h && contrastAcross(mask, c, c + w, colorThr, lumaThr)) {
                bnd[c + w] = true; bnd[c] = true;
            }
        }
        return bnd;
    }

    private static boolean contrastAcross(
            DomainMask m, int a, int b, double colorThr, float lumaThr) {
        if (!m.solidCell(b)) return false;
        // Luminance short-circuits; the RGB distance only decides pairs of similar brightness.
        if (Math.abs(m.luminanceAt(a) - m.luminanceAt(b)) > lumaThr) return true;
        int ca = m.rgbAt(a), cb = m.rgbAt(b);
        int dr = ((ca >>> 16) & 0xFF) - ((cb >>> 16) & 0xFF);
        int dg = ((ca >>> 8) & 0xFF) - ((cb >>> 8) & 0xFF);
        int db = (ca & 0xFF) - (cb & 0xFF);
        return Math.sqrt(dr * dr + dg * dg + db * db) > colorThr;
    }

    // ---------------------------------------------------------------- thinning

    /** Zhang-Suen thinning to a one-cell web (in place). */
    private static void thin(boolean[] m, int w, int h) {
        boolean changed = true;
        // After 64 passes the loop stops even if cells would still be removed.
        int guard = 64;
        while (changed && guard-- > 0) {
            changed = false;
            for (int step = 0; step < 2; step++) {
                // Deletions are applied after the full scan so every test in a sub-step reads the
                // same snapshot and the result does not depend on scan order.
                List<Integer> kill = new ArrayList<>();
                // Skipping the border keeps the eight neighbour indexes inside the array.
                for (int y = 1; y + 1 < h; y++) for (int x = 1; x + 1 < w; x++) {
                    int c = y * w + x;
                    if (!m[c]) continue;
                    // p2..p9 clockwise starting north.
                    boolean p2 = m[c - w], p3 = m[c - w + 1], p4 = m[c + 1],
                            p5 = m[c + w + 1], p6 = m[c + w], p7 = m[c + w - 1],
                            p8 = m[c - 1], p9 = m[c - w - 1];
                    boolean[] p = {p2, p3, p4, p5, p6, p7, p8, p9};
                    int nb = 0, trans = 0;
                    for (int i = 0; i < 8; i++) {
                        if (p[i]) nb++;
                        if (!p[i] && p[(i + 1) % 8]) trans++;
                    }
                    // Two to six neighbours spares endpoints and interior cells. Exactly one
                    // off-to-on transition around the ring means removal cannot split the local
                    // web.
                    if (nb < 2 || nb > 6 || trans != 1) continue;
                    // Deletion needs both products zero. The two sub-steps erode opposite sides in
                    // turn, which keeps the skeleton centred.
                    boolean c1 = step == 0
                            ? (p2 && p4 && p6) || (p4 && p6 && p8)
                            : (p2 && p4 && p8) || (p2 && p6 && p8);
                    if (!c1) kill.add(c);
                }
                if (!kill.isEmpty()) { changed = true; for (int c : kill) m[c] = false; }
            }
        }
    }

    // ------------------------------------------------------------------ tracing

    /** Trace the thinned feature web into chains and loops of cell-steps. */
    private static List<EdgeChain> trace(boolean[] feature, DomainMask mask, PlacementSettings s) {
        int w = mask.width(), h = mask.height(), n = w * h;
        int[] deg = new int[n];
        // 8-adjacency of feature cells.
        List<List<Integer>> adj = new ArrayList<>(n);
        for (int i = 0; i < n; i++) adj.add(new ArrayList<>(3));
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            int c = y * w + x;
            if (!feature[c]) continue;
            for (int dy = -1; dy <= 1; dy++) for (int dx = -1; dx <= 1; dx++) {
                if (dx == 0 && dy == 0) continue;
                int nx = x + dx, ny = y + dy;
                if (nx < 0 || nx >= w || ny < 0 || ny >= h) continue;
                if (feature[ny * w + nx]) adj.get(c).add(ny * w + nx);
            }
            deg[c] = adj.get(c).size();
        }
        // Walk open chains from termini, then loops from cells with no walked edge yet.
        boolean[] visitedEdge = new boolean[n * 4];
        List<CellChain> raw = new ArrayList<>();
        for (int c = 0; c < n; c++) {
            // Chains start at endpoints and junctions. A junction emits one chain per unwalked
            // incident edge, and every chain includes the terminus it stops on.
            if (!feature[c] || deg[c] == 2) continue;
            for (int nb : adj.get(c)) {
                if (edgeSeen(visitedEdge, c, nb, w)) continue;
                List<Integer> cells = new ArrayList<>();
                cells.add(c);
                int prev = c, cur = nb;
                markEdge(visitedEdge, c, cur, w);
                cells.add(cur);
                while (deg[cur] == 2) {
                    int nxt = -1;
                    for (int k : adj.get(cur)) if (k != prev) { nxt = k; break; }
                    // A degree-2 cell always has a neighbour other than prev. The seen test ends a
                    // walk on an edge that was walked before.
                    if (nxt < 0 || edgeSeen(visitedEdge, cur, nxt, w)) break;
                    markEdge(visitedEdge, cur, nxt, w);
                    prev = cur;
                    cur = nxt;
                    cells.add(cur);
                }
                raw.add(new CellChain(cells, false));
            }
        }
        // The unwalked cells left here form components made only of degree-2 cells, that is, pure
        // cycles. A cell with any walked edge is skipped.
        for (int c = 0; c < n; c++) {
            if (!feature[c]) continue;
            boolean visited = false;
            for (int nb : adj.get(c)) if (edgeSeen(visitedEdge, c, nb, w)) { visited = true; break; }
            if (visited) continue;
            List<Integer> cells = new ArrayList<>();
            cells.add(c);
            int prev = -1, cur = c;
            while (true) {
                int nxt = -1;
                for (int k : adj.get(cur)) {
                    if (k != prev && !edgeSeen(visitedEdge, cur, k, w)) { nxt = k; break; }
                }
                // On a cycle the walk comes back to c and appends it again before both of c's
                // edges are seen, so the cell list starts and ends on the same cell.
                if (nxt < 0) break;
                markEdge(visitedEdge, cur, nxt, w);
                prev = cur;
                cur = nxt;
                cells.add(cur);
            }
            // An isolated feature cell gives a one-cell list and is dropped here.
            if (cells.size() >= 3) raw.add(new CellChain(cells, true));
        }

        // Drop chains shorter than the minimum UV length, stitch the rest, then
        // simplify and resample them.
        double minLen = s.edgeMinLengthUv();
        List<CellChain> keptCells = new ArrayList<>();
        for (CellChain ch : raw) {
            double len = 0;
            for (int i = 0; i + 1 < ch.cells().size(); i++) {
                double[] a = mask.cellCenterUv(ch.cells().get(i));
                double[] b = mask.cellCenterUv(ch.cells().get(i + 1));
                len += Math.hypot(b[0] - a[0], b[1] - a[1]);
            }
            if (len >= minLen) keptCells.add(ch);
        }
        List<EdgeChain> kept = new ArrayList<>();
        // Stitching runs on raw cell chains, so end tangents are single cell steps.
        for (CellChain ch : stitch(keptCells, mask, s.edgeStitchCells())) {
            kept.add(chainOf(ch.cells(), mask, ch.closed()));
        }
        List<EdgeChain> out = new ArrayList<>();
        for (EdgeChain ch : kept) {
            List<Point2> simplified = douglasPeucker(ch.points(), s.edgeDpToleranceUv(), ch.closed());
            List<Point2> resampled = resampleChain(simplified, ch.closed(), s);
            // A ring simplified down to its pivot alone, or an open chain reduced to one point, is
            // discarded here.
            if (resampled.size() >= (ch.closed() ? 3 : 2)) out.add(new EdgeChain(resampled, ch.closed()));
        }
        return out;
    }

    private static boolean edgeSeen(boolean[] seen, int a, int b, int w) {
        return seen[pairIndex(a, b, w)];
    }

    private static void markEdge(boolean[] seen, int a, int b, int w) {
        seen[pairIndex(a, b, w)] = true;
    }

    /** Index of the edge between two 8-adjacent cells: lower cell * 4 + direction. */
    private static int pairIndex(int a, int b, int w) {
        int lo = Math.min(a, b);
        int delta = Math.abs(a - b);
        // Forward directions are +1 (east), w-1 (south-west), w (south), and anything else, which
        // for 8-adjacent cells is w+1 (south-east). Example with w = 10: cells 10 and 21 give 10*4
        // + 3 = 43. A width below 3 would make w-1 collide with 1, but such rasters hold no
        // feature cells because no cell has an in-raster 3x3 neighbourhood.
        int dir = delta == 1 ? 0 : delta == w - 1 ? 1 : delta == w ? 2 : 3;
        return lo * 4 + dir;
    }

    // ---------------------------------------------------------------- building

    private static EdgeChain chainOf(List<Integer> cells, DomainMask mask, boolean closed) {
        List<Point2> pts = new ArrayList<>(cells.size());
        for (int c : cells) {
            double[] uv = mask.cellCenterUv(c);
            pts.add(new Point2((float) uv[0], (float) uv[1]));
        }
        return new EdgeChain(pts, closed);
    }

    private record CellChain(List<Integer> cells, boolean closed) {}

    private static List<CellChain> stitch(List<CellChain> chains, DomainMask mask, int radiusCells) {
        // A radius of zero or less turns stitching off.
        if (radiusCells <= 0 || chains.size() < 2) return chains;
        double rUv = radiusCells * mask.cellUv();
        List<CellChain> work = new ArrayList<>(chains);
        List<List<Point2>> uv = new ArrayList<>(chains.size());
        for (CellChain ch : chains) {
            List<Point2> pts = new ArrayList<>(ch.cells().size());
            for (int c : ch.cells()) {
                double[] p = mask.cellCenterUv(c);
                pts.add(new Point2((float) p[0], (float) p[1]));
            }
            uv.add(pts);
        }
        // Each merge removes one chain, so at most size-1 merges can occur.
        int guard = work.size() * 2;
        while (guard-- > 0) {
            double best = rUv;
            int bi = -1, bj = -1, bEnd = -1;
            for (int i = 0; i < work.size(); i++) {
                // Only open chains take part, and every merge yields an open chain.
                if (work.get(i).closed()) continue;
                for (int j = i + 1; j < work.size(); j++) {
                    if (work.get(j).closed()) continue;
                    // Try all four end pairings of the two chains.
                    for (int end = 0; end < 4; end++) {
                        // bit 2 clear: join at a's last point; bit 1 set: join at b's last point
                        boolean aEnd = (end & 2) == 0;
                        boolean bUsesEnd = (end & 1) != 0;
                        List<Point2> pa = uv.get(i), pb = uv.get(j);
                        if (pa.size() < 2 || pb.size() < 2) continue;
                        Point2 ea = aEnd ? pa.get(pa.size() - 1) : pa.get(0);
                        Point2 eb = bUsesEnd ? pb.get(pb.size() - 1) : pb.get(0);
                        double dx = eb.x() - ea.x(), dy = eb.y() - ea.y();
                        double d = Math.hypot(dx, dy);
                        // Coincident ends are skipped because the gap direction would be
                        // undefined. The closest qualifying pair over all chains and pairings
                        // wins.
                        if (d >= best || d < 1e-9) continue;
                        // The outward tangents at both ends must be roughly opposed and
                        // each must point across the gap toward the other end.
                        Point2 ta = aEnd ? sub(ea, pa.get(pa.size() - 2)) : sub(ea, pa.get(1));
                        Point2 tb = bUsesEnd ? sub(eb, pb.get(pb.size() - 2)) : sub(eb, pb.get(1));
                        // Tangents are single cell steps, so with square cells each one is one of
                        // eight directions. The -0.55 limit (about 123 degrees) accepts only ends
                        // that are anti-parallel or 135 degrees apart. The 0.5 limits keep each
                        // tangent within 60 degrees of the gap.
                        if (dot(ta, tb) > -0.55) continue;
                        if (dot(ta, dx, dy) <= 0.5) continue;
                        if (dot(tb, -dx, -dy) <= 0.5) continue;
                        best = d;
                        bi = i;
                        bj = j;
                        bEnd = end;
                    }
                }
            }
            if (bi < 0) break;
            CellChain a = work.get(bi), b = work.get(bj);
            boolean useAEnd = (bEnd & 2) == 0;
            boolean useBEnd = (bEnd & 1) != 0;
            List<Integer> left = new ArrayList<>(a.cells());
            // left is oriented so its joining end is last, and right so its joining end is first,
            // which keeps the cell sequence continuous across the gap.
            if (!useAEnd) Collections.reverse(left);
            List<Integer> right = new ArrayList<>(b.cells());
            if (useBEnd) Collections.reverse(right);
            left.addAll(right);
            // bj is always greater than bi, so removing bj first keeps index bi valid.
            work.remove(bj);
            uv.remove(bj);
            work.remove(bi);
            uv.remove(bi);
            List<Point2> pts = new ArrayList<>(left.size());
            for (int c : left) {
                double[] p = mask.cellCenterUv(c);
                pts.add(new Point2((float) p[0], (float) p[1]));
            }
            // The merged chain goes to the end of the list and may be joined again on a later
            // pass.
            work.add(new CellChain(left, false));
            uv.add(pts);
        }
        return work;
    }

    private static Point2 sub(Point2 a, Point2 b) {
        return new Point2(a.x() - b.x(), a.y() - b.y());
    }

    /** Cosine of the angle between two vectors. */
    private static double dot(Point2 a, Point2 b) {
        return dot(a, b.x(), b.y());
    }

    /** Cosine of the angle between the stored tangent and a (direction) vector. */
    private static double dot(Point2 t, double dx, double dy) {
        double lt = Math.hypot(t.x(), t.y());
        double lc = Math.hypot(dx, dy);
        // Zero-length vectors yield 0, which fails every stitch test.
        if (lt < 1e-12 || lc < 1e-12) return 0.0;
        return (t.x() * dx + t.y() * dy) / (lt * lc);
    }

    /** Ramer-Douglas-Peucker; a closed ring is first rotated to start at its pivot. */
    public static List<Point2> douglasPeucker(List<Point2> pts, double tol, boolean closed) {
        if (pts.size() <= 2) return new ArrayList<>(pts);
        List<Point2> work = new ArrayList<>(pts);
        if (closed) {
            // Split the ring at the vertex farthest from the first one.
            double best = -1; int pivot = 0;
            for (int i = 1; i < pts.size(); i++) {
                double d = Math.hypot(pts.get(i).x() - pts.get(0).x(),
                        pts.get(i).y() - pts.get(0).y());
                if (d > best) { best = d; pivot = i; }
            }
            work.clear();
            // i runs to size inclusive, so the pivot appears at both ends and the ring becomes an
            // open run. The copy at the end is removed before returning.
            for (int i = 0; i <= pts.size(); i++) work.add(pts.get((pivot + i) % pts.size()));
        }
        boolean[] keep = new boolean[work.size()];
        keep[0] = true;
        keep[work.size() - 1] = true;
        Deque<int[]> stack = new ArrayDeque<>();
        // The first span of a closed ring has equal ends, so distToSeg falls back to point
        // distance and the point farthest from the pivot is kept first. The explicit stack avoids
        // recursion depth on long chains.
        stack.push(new int[]{0, work.size() - 1});
        while (!stack.isEmpty()) {
            int[] span = stack.pop();
            Point2 a = work.get(span[0]), b = work.get(span[1]);
            double worst = -1; int wi = -1;
            for (int i = span[0] + 1; i < span[1]; i++) {
                double d = distToSeg(work.get(i), a, b);
                if (d > worst) { worst = d; wi = i; }
            }
            if (worst > tol && wi > 0) {
                keep[wi] = true;
                stack.push(new int[]{span[0], wi});
                stack.push(new int[]{wi, span[1]});
            }
        }
        List<Point2> out = new ArrayList<>();
        for (int i = 0; i < work.size(); i++) if (keep[i]) out.add(work.get(i));
        if (closed && out.size() > 1) out.remove(out.size() - 1);
        return out;
    }

    /** Subdivide each segment to at most the max spacing, skipping points closer than the min spacing. */
    private static List<Point2> resampleChain(List<Point2> pts, boolean closed, PlacementSettings s) {
        double maxGap = s.maxBoundarySpacingUv();
        double minGap = s.minSpacingUv();
        List<Point2> out = new ArrayList<>();
        int segments = closed ? pts.size() : pts.size() - 1;
        for (int i = 0; i < segments; i++) {
            Point2 a = pts.get(i), b = pts.get((i + 1) % pts.size());
            if (out.isEmpty()) out.add(a);
            double len = Math.hypot(b.x() - a.x(), b.y() - a.y());
            // Example: a 0.05 segment with maxGap 0.02 splits into 3 parts of about 0.0167.
            int parts = Math.max(1, (int) Math.ceil(len / maxGap));
            for (int k = 1; k <= parts; k++) {
                double t = (double) k / parts;
                // Open chains end exactly on b to avoid rounding. The last point of a segment is
                // always kept, and only interior points nearer than minGap are skipped.
                Point2 p = (k == parts && !closed) ? b
                        : new Point2((float) (a.x() + t * (b.x() - a.x())),
                                (float) (a.y() + t * (b.y() - a.y())));
                Point2 last = out.get(out.size() - 1);
                if (Math.hypot(p.x() - last.x(), p.y() - last.y()) < minGap && k < parts) continue;
                out.add(p);
            }
        }
        // The last segment of a ring ends back at the first point, so this usually removes that
        // duplicate.
        if (closed && out.size() > 1) {
            // Drop the last point if it lies closer than the min spacing to the first.
            Point2 first = out.get(0), last = out.get(out.size() - 1);
            if (Math.hypot(first.x() - last.x(), first.y() - last.y()) < minGap)
                out.remove(out.size() - 1);
        }
        return out;
    }

    private static double distToSeg(Point2 p, Point2 a, Point2 b) {
        double ex = b.x() - a.x(), ey = b.y() - a.y();
        double len2 = ex * ex + ey * ey;
        if (len2 < 1e-18) return Math.hypot(p.x() - a.x(), p.y() - a.y());
        double t = ((p.x() - a.x()) * ex + (p.y() - a.y()) * ey) / len2;
        // Clamping measures to the nearest endpoint when p projects outside the segment.
        t = Math.max(0, Math.min(1, t));
        return Math.hypot(p.x() - (a.x() + t * ex), p.y() - (a.y() + t * ey));
    }
}
