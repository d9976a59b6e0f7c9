/*
 * Refines a triangulated art mesh by inserting points into large or badly shaped triangles,
 * working in UV space and carrying each new point into position space with the same barycentric
 * weights. Triangles are rebuilt as oriented records and indexed by undirected edge key, and
 * source edges used by a single triangle are locked. Candidates are split at their circumcenter or
 * centroid, and the three new triangles are then improved by Lawson edge flips. Active triangles
 * are packed into a new geometry, and each added vertex gets a weight record that lets other
 * vertex sets be extended the same way.
 */
package dev.calnolix.plugin.turbomesh.domain.refine;

import dev.calnolix.sdk.cubism.model.ArtMeshGeometry;
import dev.calnolix.sdk.cubism.model.Point2;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class IncrementalMeshRefiner {

    /**
     * Tuning for one refine call; the compact constructor rejects a non-positive areaFraction or
     * minSpacingUv, a maxAspectRatio of 1 or less, and a maxAddedPoints below 1.
     */
    public record RefinementOptions(
        double areaFraction,
        double maxAspectRatio,
        double minSpacingUv,
        int maxAddedPoints
    ) {
        
        public RefinementOptions {
            if (!(areaFraction > 0.0 && maxAspectRatio > 1.0)) {
                throw new IllegalArgumentException("areaFraction and maxAspectRatio must be positive and > 1");
            }
            if (!(minSpacingUv > 0.0 && maxAddedPoints >= 1)) {
                throw new IllegalArgumentException("minSpacingUv must be positive and maxAddedPoints >= 1");
            }
        }

        public static RefinementOptions defaults() {
            return new RefinementOptions(0.9, 1.8, 0.005, 80);
        }
    }

    /**
     * Describes one added vertex as a weighted blend of three source vertices; the weights come
     * from the refine step and add up to 1.
     */
    public record BarycentricWeight(
        int vertexA,
        int vertexB,
        int vertexC,
        double weightA,
        double weightB,
        double weightC
    ) {
        /**
         * Blends the three indexed points into a new point; the list must hold at least
         * max(vertexA, vertexB, vertexC) + 1 entries.
         */
        public Point2 interpolate(List<Point2> positions) {
            Point2 pa = positions.get(vertexA);
            Point2 pb = positions.get(vertexB);
            Point2 pc = positions.get(vertexC);
            double x = weightA * pa.x() + weightB * pb.y() + weightC * pc.x();
            double y = weightA * pa.y() + weightB * pb.y() + weightC * pc.y();
            return new Point2(
                (float) (weightA * pa.x() + weightB * pb.x() + weightC * pc.x()),
                (float) (weightA * pa.y() + weightB * pb.y() + weightC * pc.y())
            );
        }
    }

    /**
     * The weight at index i belongs to vertex originalVertexCount + i in geometry.
     */
    public record RefinementResult(
        ArtMeshGeometry geometry,
        List<BarycentricWeight> newVertexWeights,
        int originalVertexCount,
        int addedPoints,
        int addedTriangles
    ) {}

    /**
     * Tolerance for orientation, determinant and convexity tests, so that near-zero values count
     * as degenerate.
     */
    private static final double EPS = 1e-9;
    /**
     * Caps how many stack entries one lawsonFlip call pops, whether or not each one leads to a
     * flip.
     */
    private static final int MAX_FLIP_DEPTH = 32;

    private IncrementalMeshRefiner() {}

    /**
     * A null or empty targetTriangles means every source triangle may be refined; otherwise only
     * the listed source indices are considered.
     */
    public static RefinementResult refine(
        ArtMeshGeometry source,
        Set<Integer> targetTriangles,
        RefinementOptions options
    ) {
        Objects.requireNonNull(source, "source");
        Objects.requireNonNull(options, "options");

        // Mutable copies, because new vertices are appended to both lists.
        List<Point2> uvs = new ArrayList<>(source.uvs());
        List<Point2> positions = new ArrayList<>(source.positions());
        List<Integer> srcIndices = source.triangleIndices();
        int numSrcTriangles = srcIndices.size() / 3;
        int origVertexCount = uvs.size();

        // Nothing to refine, so the source geometry is returned unchanged with no weights.
        if (numSrcTriangles == 0 || origVertexCount < 3) {
            return new RefinementResult(source, List.of(), origVertexCount, 0, 0);
        }

        // 1. Build adjacency for edge flipping & lock boundary edges
        List<Triangle> triangles = new ArrayList<>();
        // Key: long edge representation (low << 32 | high), Value: List of triangle indices
        Map<Long, List<Integer>> edgeToTris = new HashMap<>();
        
        // Each Triangle's id equals its index in triangles, and later lookups through edgeToTris
        // depend on this.
        for (int t = 0; t < numSrcTriangles; t++) {
            int a = srcIndices.get(t * 3);
            int b = srcIndices.get(t * 3 + 1);
            int c = srcIndices.get(t * 3 + 2);
            Triangle tri = new Triangle(t, a, b, c, uvs);
            triangles.add(tri);
            
            linkEdge(edgeToTris, a, b, t);
            linkEdge(edgeToTris, b, c, t);
            linkEdge(edgeToTris, c, a, t);
        }

        // Edges with only 1 triangle are boundary edges -> Locked
        Set<Long> lockedEdges = new HashSet<>();
        // Only source edges can be locked; edges created later by splits or flips never are.
        for (Map.Entry<Long, List<Integer>> entry : edgeToTris.entrySet()) {
            if (entry.getValue().size() == 1) {
                lockedEdges.add(entry.getKey());
            }
        }

        // 2. Calculate Metrics for sorting
        double totalArea = 0.0;
        int targetCount = 0;
        for (int t = 0; t < numSrcTriangles; t++) {
            if (targetTriangles == null || targetTriangles.isEmpty() || targetTriangles.contains(t)) {
                totalArea += triangles.get(t).area;
                targetCount++;
            }
        }
        // Example: targets with total area 0.05 over 5 triangles give avgArea 0.01, and with
        // areaFraction 0.9 the threshold is 0.009.
        double avgArea = targetCount > 0 ? totalArea / targetCount : 0.0;
        double areaThreshold = avgArea * options.areaFraction();

        List<Candidate> candidates = new ArrayList<>();
        for (int t = 0; t < numSrcTriangles; t++) {
            if (targetTriangles != null && !targetTriangles.isEmpty() && !targetTriangles.contains(t)) {
                continue;
            }
            Triangle tri = triangles.get(t);
            // Degenerate triangles are skipped, since neither a circumcenter nor a split would be
            // meaningful.
            if (tri.area <= 1e-12) {
                continue;
            }
            boolean large = tri.area >= areaThreshold;
            boolean distorted = tri.aspectRatio >= options.maxAspectRatio();
            if (large || distorted) {
                candidates.add(new Candidate(t, tri.area, tri.aspectRatio));
            }
        }
        // Largest area first, so the maxAddedPoints budget goes to the biggest triangles.
        candidates.sort((c1, c2) -> Double.compare(c2.area, c1.area));

        // 3. Main Refinement Loop & Incremental Delaunay
        List<BarycentricWeight> weights = new ArrayList<>();
        double minSpacingSq = options.minSpacingUv() * options.minSpacingUv();
        int added = 0;

        // Candidates only name source triangles, so children made in this run are never split
        // again during the same call.
        for (Candidate cand : candidates) {
            if (added >= options.maxAddedPoints()) {
                break;
            }

            Triangle tri = triangles.get(cand.triangleIndex);
            // A source triangle can already be gone because a flip started by an earlier insertion
            // replaced it.
            if (!tri.active) {
                continue; // Already split during this run
            }

            Point2 pa = uvs.get(tri.a);
            Point2 pb = uvs.get(tri.b);
            Point2 pc = uvs.get(tri.c);

            // Suggest Circumcenter coordinates in UV
            double[] uvP = circumcenter(pa, pb, pc);
            double[] bary = (uvP != null) ? barycentric(pa, pb, pc, uvP[0], uvP[1]) : null;
            
            // If circumcenter falls outside or weights are too small, fallback to centroid
            if (bary == null || bary[0] < 0.1 || bary[1] < 0.1 || bary[2] < 0.1) {
                uvP = new double[] { (pa.x() + pb.x() + pc.x()) / 3.0, (pa.y() + pb.y() + pc.y()) / 3.0 };
                bary = new double[] { 1.0 / 3.0, 1.0 / 3.0, 1.0 / 3.0 };
            }

            Point2 newUv = new Point2((float) uvP[0], (float) uvP[1]);
            // Checks the spacing against every vertex, including the ones added earlier in this
            // run; a rejected point does not count against maxAddedPoints.
            boolean tooClose = false;
            for (Point2 existing : uvs) {
                double dx = existing.x() - newUv.x();
                double dy = existing.y() - newUv.y();
                if (dx * dx + dy * dy < minSpacingSq) {
                    tooClose = true;
                    break;
                }
            }
            if (tooClose) {
                continue;
            }

            // Interpolate position using barycentric weights
            Point2 posA = positions.get(tri.a);
            Point2 posB = positions.get(tri.b);
            Point2 posC = positions.get(tri.c);
            Point2 newPos = new Point2(
                (float) (bary[0] * posA.x() + bary[1] * posB.x() + bary[2] * posC.x()),
                (float) (bary[0] * posA.y() + bary[1] * posB.y() + bary[2] * posC.y())
            );

            int newIdx = uvs.size();
            uvs.add(newUv);
            positions.add(newPos);
            // An active source triangle still holds source vertex indices, so each weight refers
            // only to vertices below origVertexCount.
            weights.add(new BarycentricWeight(tri.a, tri.b, tri.c, bary[0], bary[1], bary[2]));
            added++;

            // Delete original triangle
            tri.active = false;
            unlinkTriangleEdges(edgeToTris, tri);

            // Create 3 child triangles
            int t1 = triangles.size();
            Triangle tri1 = new Triangle(t1, tri.a, tri.b, newIdx, uvs);
            triangles.add(tri1);
            linkTriangleEdges(edgeToTris, tri1);

            int t2 = triangles.size();
            Triangle tri2 = new Triangle(t2, tri.b, tri.c, newIdx, uvs);
            triangles.add(tri2);
            linkTriangleEdges(edgeToTris, tri2);

            int t3 = triangles.size();
            Triangle tri3 = new Triangle(t3, tri.c, tri.a, newIdx, uvs);
            triangles.add(tri3);
            linkTriangleEdges(edgeToTris, tri3);

            // Perform Lawson flipping on outer edges
            lawsonFlip(triangles, edgeToTris, lockedEdges, uvs, tri.a, tri.b, newIdx);
            lawsonFlip(triangles, edgeToTris, lockedEdges, uvs, tri.b, tri.c, newIdx);
            lawsonFlip(triangles, edgeToTris, lockedEdges, uvs, tri.c, tri.a, newIdx);
        }

        // 4. Pack active triangles back into flat index array
        List<Integer> outIndices = new ArrayList<>();
        for (Triangle tri : triangles) {
            if (tri.active) {
                outIndices.add(tri.a);
                outIndices.add(tri.b);
                outIndices.add(tri.c);
            }
        }

        ArtMeshGeometry refined = new ArtMeshGeometry(positions, uvs, outIndices);
        // A split is net +2 triangles and a flip is net 0, so this comes to 2 × added.
        int addedTriangles = (outIndices.size() - srcIndices.size()) / 3;
        return new RefinementResult(refined, weights, origVertexCount, added, addedTriangles);
    }

    /**
     * Restores the Delaunay condition around the inserted point p, starting from edge ab opposite
     * p, by flipping ab to pd whenever the neighbour vertex d lies inside the circumcircle of a,
     * b, p.
     */
    private static void lawsonFlip(
        List<Triangle> triangles,
        Map<Long, List<Integer>> edgeToTris,
        Set<Long> lockedEdges,
        List<Point2> uvs,
        int a,
        int b,
        int p
    ) {
        Deque<FlipEdge> stack = new ArrayDeque<>();
        stack.push(new FlipEdge(a, b, p));

        int depth = 0;
        while (!stack.isEmpty() && depth++ < MAX_FLIP_DEPTH) {
            FlipEdge fe = stack.pop();
            long key = edgeKey(fe.a, fe.b);
            if (lockedEdges.contains(key)) {
                continue;
            }

            List<Integer> inc = edgeToTris.get(key);
            // Only an edge shared by exactly two triangles can be flipped.
            if (inc == null || inc.size() != 2) {
                continue;
            }

            Triangle t1 = triangles.get(inc.get(0));
            Triangle t2 = triangles.get(inc.get(1));
            if (!t1.active || !t2.active) {
                continue;
            }

            int d = t1.oppositeVertex(fe.a, fe.b);
            if (d == fe.p) {
                d = t2.oppositeVertex(fe.a, fe.b);
            } else {
                d = t1.oppositeVertex(fe.a, fe.b);
            }
            if (d < 0 || d == fe.p) {
                continue;
            }

            Point2 pa = uvs.get(fe.a);
            Point2 pb = uvs.get(fe.b);
            Point2 pp = uvs.get(fe.p);
            Point2 pd = uvs.get(d);

            // Check quadrilateral convexity
            if (!isStrictlyConvex(pa, pp, pb, pd)) {
                continue;
            }

            // Check if d is inside the circumcircle of a, b, p
            if (inCircumcircle(pa, pb, pp, pd)) {
                // Flip edge ab to pd
                t1.active = false;
                t2.active = false;
                unlinkTriangleEdges(edgeToTris, t1);
                unlinkTriangleEdges(edgeToTris, t2);

                int nt1 = triangles.size();
                // The two new triangles share the diagonal from d to p, and the edge from a to b
                // no longer exists.
                Triangle newT1 = new Triangle(nt1, fe.a, d, fe.p, uvs);
                triangles.add(newT1);
                linkTriangleEdges(edgeToTris, newT1);

                int nt2 = triangles.size();
                Triangle newT2 = new Triangle(nt2, fe.b, fe.p, d, uvs);
                triangles.add(newT2);
                linkTriangleEdges(edgeToTris, newT2);

                // Push newly formed edges to stack to continue flipping
                stack.push(new FlipEdge(fe.a, d, fe.p));
                stack.push(new FlipEdge(d, fe.b, fe.p));
            }
        }
    }

    /**
     * An edge a–b to test, together with the inserted vertex p opposite it.
     */
    private record FlipEdge(int a, int b, int p) {}

    /**
     * True when all four corner turns share a sign beyond EPS, so collinear corners count as not
     * convex in either winding.
     */
    private static boolean isStrictlyConvex(Point2 a, Point2 b, Point2 c, Point2 d) {
        // Polygon abcd convexity test via cross product of each corner
        double cp1 = cross(a, b, c);
        double cp2 = cross(b, c, d);
        double cp3 = cross(c, d, a);
        double cp4 = cross(d, a, b);
        return (cp1 > EPS && cp2 > EPS && cp3 > EPS && cp4 > EPS) ||
               (cp1 < -EPS && cp2 < -EPS && cp3 < -EPS && cp4 < -EPS);
    }

    /**
     * Twice the signed area of triangle o, a, b: positive for a counter-clockwise turn.
     */
    private static double cross(Point2 o, Point2 a, Point2 b) {
        return (double) (a.x() - o.x()) * (b.y() - o.y()) - (double) (a.y() - o.y()) * (b.x() - o.x());
    }

    /**
     * Standard incircle determinant with d translated to the origin; after reordering abc
     * counter-clockwise, det > EPS means d lies strictly inside the circle.
     */
    private static boolean inCircumcircle(Point2 a, Point2 b, Point2 c, Point2 d) {
        // Normalize orientation of abc to CCW
        Point2 v1 = a, v2 = b, v3 = c;
        if (cross(v1, v2, v3) < 0) {
            v2 = c;
            v3 = b;
        }
        double adx = v1.x() - d.x();
        double ady = v1.y() - d.y();
        double bdx = v2.x() - d.x();
        double bdy = v2.y() - d.y();
        double cdx = v3.x() - d.x();
        double cdy = v3.y() - d.y();

        double det = (adx * adx + ady * ady) * (bdx * cdy - cdx * bdy) -
                     (bdx * bdx + bdy * bdy) * (adx * cdy - cdx * ady) +
                     (cdx * cdx + cdy * cdy) * (adx * bdy - bdx * ady);
        return det > EPS;
    }

    /**
     * Returns null when the three points are nearly collinear (the doubled signed area is below
     * EPS), since no finite circumcenter exists then.
     */
    private static double[] circumcenter(Point2 a, Point2 b, Point2 c) {
        double d = 2.0 * (a.x() * (b.y() - c.y()) + b.x() * (c.y() - a.y()) + c.x() * (a.y() - b.y()));
        if (Math.abs(d) < EPS) {
            return null;
        }
        double aSq = (double) a.x() * a.x() + (double) a.y() * a.y();
        double bSq = (double) b.x() * b.x() + (double) b.y() * b.y();
        double cSq = (double) c.x() * c.x() + (double) c.y() * c.y();
        double ux = (aSq * (b.y() - c.y()) + bSq * (c.y() - a.y()) + cSq * (a.y() - b.y())) / d;
        double uy = (aSq * (c.x() - b.x()) + bSq * (a.x() - c.x()) + cSq * (b.x() - a.x())) / d;
        return new double[] { ux, uy };
    }

    /**
     * Weights for a, b, c in that order; near-degenerate triangles get equal thirds, and points
     * outside the triangle give a negative weight.
     */
    private static double[] barycentric(Point2 a, Point2 b, Point2 c, double px, double py) {
        double det = (double) (b.y() - c.y()) * (a.x() - c.x()) + (double) (c.x() - b.x()) * (a.y() - c.y());
        if (Math.abs(det) < EPS) {
            return new double[] { 1.0 / 3.0, 1.0 / 3.0, 1.0 / 3.0 };
        }
        double l1 = ((double) (b.y() - c.y()) * (px - c.x()) + (double) (c.x() - b.x()) * (py - c.y())) / det;
        double l2 = ((double) (c.y() - a.y()) * (px - c.x()) + (double) (a.x() - c.x()) * (py - c.y())) / det;
        double l3 = 1.0 - l1 - l2;
        return new double[] { l1, l2, l3 };
    }

    /**
     * Undirected key: edge (7, 3) and edge (3, 7) both give (3 << 32) | 7.
     */
    private static long edgeKey(int a, int b) {
        int lo = Math.min(a, b);
        int hi = Math.max(a, b);
        return (((long) lo) << 32) | (hi & 0xFFFFFFFFL);
    }

    private static void linkEdge(Map<Long, List<Integer>> edgeToTris, int a, int b, int triIdx) {
        edgeToTris.computeIfAbsent(edgeKey(a, b), k -> new ArrayList<>(2)).add(triIdx);
    }

    /**
     * Removes the key once its list is empty, so a missing key means no live triangle uses that
     * edge.
     */
    private static void unlinkEdge(Map<Long, List<Integer>> edgeToTris, int a, int b, int triIdx) {
        List<Integer> list = edgeToTris.get(edgeKey(a, b));
        if (list != null) {
            list.remove(Integer.valueOf(triIdx));
            if (list.isEmpty()) {
                edgeToTris.remove(edgeKey(a, b));
            }
        }
    }

    private static void linkTriangleEdges(Map<Long, List<Integer>> edgeToTris, Triangle tri) {
        linkEdge(edgeToTris, tri.a, tri.b, tri.id);
        linkEdge(edgeToTris, tri.b, tri.c, tri.id);
        linkEdge(edgeToTris, tri.c, tri.a, tri.id);
    }

    private static void unlinkTriangleEdges(Map<Long, List<Integer>> edgeToTris, Triangle tri) {
        unlinkEdge(edgeToTris, tri.a, tri.b, tri.id);
        unlinkEdge(edgeToTris, tri.b, tri.c, tri.id);
        unlinkEdge(edgeToTris, tri.c, tri.a, tri.id);
    }

    /**
     * The constructor reorders the vertices to a non-negative cross product and caches the area
     * and aspect ratio from the UVs at creation time.
     */
    private static final class Triangle {
        final int id;
        final int a;
        final int b;
        final int c;
        final double area;
        final double aspectRatio;
        boolean active = true;

        Triangle(int id, int a, int b, int c, List<Point2> uvs) {
            this.id = id;
            
            // Keep orientation counter-clockwise if area < 0 by swapping
            Point2 pa = uvs.get(a);
            Point2 pb = uvs.get(b);
            Point2 pc = uvs.get(c);
            double cp = cross(pa, pb, pc);
            if (cp < 0) {
                this.a = a;
                this.b = c;
                this.c = b;
            } else {
                this.a = a;
                this.b = b;
                this.c = c;
            }
            this.area = Math.abs(cp) * 0.5;

            // Compute aspect ratio as Circumradius / shortest edge length
            Point2 v1 = uvs.get(this.a);
            Point2 v2 = uvs.get(this.b);
            Point2 v3 = uvs.get(this.c);
            double l1 = Math.hypot(v2.x() - v1.x(), v2.y() - v1.y());
            double l2 = Math.hypot(v3.x() - v2.x(), v3.y() - v2.y());
            double l3 = Math.hypot(v1.x() - v3.x(), v1.y() - v3.y());
            
            // Both floors avoid division by zero for collapsed edges or zero area.
            double minL = Math.max(1e-9, Math.min(l1, Math.min(l2, l3)));
            double circumR = (l1 * l2 * l3) / Math.max(1e-9, 4.0 * area);
            // Circumradius over shortest edge: equilateral side 1 gives 0.577, and the right
            // isosceles triangle with legs 1 gives R = √2/2 ≈ 0.707 over 1 = 0.707.
            this.aspectRatio = circumR / minL;
        }

        /**
         * Returns -1 when u–v is not an edge of this triangle.
         */
        int oppositeVertex(int u, int v) {
            if ((u == a && v == b) || (u == b && v == a)) return c;
            if ((u == b && v == c) || (u == c && v == b)) return a;
            if ((u == c && v == a) || (u == a && v == c)) return b;
            return -1;
        }
    }

    /**
     * Snapshot of a source triangle's metrics, used to order splitting by area.
     */
    private static final class Candidate {
        final int triangleIndex;
        final double area;
        final double aspectRatio;

        Candidate(int triangleIndex, double area, double aspectRatio) {
            this.triangleIndex = triangleIndex;
            this.area = area;
            this.aspectRatio = aspectRatio;
        }
    }
}
