/*
 * Plans a mesh for one ARGB image: plan crops the raster, resolves the parameters against its
 * silhouette span, segments it once and keeps one nesting level of labels, then runs planOnce for
 * each fallback in ladder order. Each attempt extracts region boundaries, builds the domain
 * outline, adds noded paths and interior sites to a SiteGraph, turns the domain rings into
 * vertex-index loops, optionally merges sites, audits the rings and triangulates in UV space. The
 * result is wrapped in a Candidate and checked for triangle count, coverage and overlap. The first
 * attempt that passes becomes the plan. The thread's interrupt flag is checked between stages.
 */
package dev.calnolix.plugin.turbomesh.domain.regions;

import dev.calnolix.plugin.turbomesh.domain.ConstraintDelaunay;
import dev.calnolix.plugin.turbomesh.domain.regions.RegionPlacementPlan.Fallback;
import dev.calnolix.plugin.turbomesh.domain.regions.SiteGraph.Snapshot;
import dev.calnolix.sdk.cubism.model.Point2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CancellationException;

/**
 * Plans a triangle mesh for one ARGB texture: the texture is segmented into regions, region
 * boundaries and interior sites are placed, and the sites are triangulated with constrained
 * Delaunay. Each attempt is checked for coverage and triangle overlap; on failure the retry
 * ladder disables vertex merging, then simplification as well.
 */
public final class RegionPlacementPlanner {

    /** Raster pixels per UV unit, used to convert between site and triangulation coordinates. */
    static final double PIXELS_PER_UV = 1024.0;

    /** The smallest accepted ratio of mesh area to domain ring area. */
    static final double MIN_COVERAGE_RATIO = 0.97;

    /** The largest accepted share of covered pixels that are covered by overlapping triangles. */
    static final double MAX_TRIANGLE_OVERLAP_RATIO = 0.01;

    /** The rejection-string marker the overlap branch carries. */
    static final String OVERLAP_REJECTION = "triangles overlap";

    /**
     * Used only to print the overlap ratio as a percentage, e.g. 0.015 is shown as 1.5%.
     */
    private static final double PERCENT_SCALE = 100.0;

    /**
     * Order matters: each step relaxes one more stage, so the merged and simplified mesh is
     * preferred whenever it passes.
     */
    private static final List<Fallback> RETRY_LADDER = List.of(
            Fallback.NONE, Fallback.MERGE_DISABLED, Fallback.SIMPLIFICATION_DISABLED);

    private RegionPlacementPlanner() {
    }

    /**
     * Plans a mesh for the ARGB image, trying each fallback in turn; throws when every attempt
     * misses the mesh contract.
     */
    public static RegionPlacementPlan plan(int[] argb, int width, int height, RegionPlacementParams params) {
        // Runs before any raster work, so an out-of-range parameter throws
        // IllegalArgumentException without cropping or segmenting.
        params.validate();
        RegionRaster raster = RegionRaster.cropped(argb, width, height);
        // resolve itself throws when the cropped silhouette span is not positive and finite.
        RegionPlacementParams.Resolved resolved = params.resolve(raster.silhouetteSpan());
        // A null contrast uses the image-derived autoContrast instead of the DEFAULT_CONTRAST that
        // resolve filled in; resolved.contrast() is used only when the caller set a value.
        double contrast = params.contrast() == null ? raster.autoContrast() : resolved.contrast();
        checkInterrupted();

        TextureRegionSegmenter.Levels levels =
                TextureRegionSegmenter.segment(raster, resolved.minRegionRatio(), contrast);
        // Segmentation and level choice happen once, so every fallback reuses the same labels and
        // differs only in merging and simplification.
        int[] labels = levels.level(resolved.level());
        checkInterrupted();

        // Reasons are kept in ladder order, so the final exception reads like "NONE: ...;
        // MERGE_DISABLED: ...; SIMPLIFICATION_DISABLED: ...".
        List<String> rejections = new ArrayList<>(RETRY_LADDER.size());
        for (Fallback fallback : RETRY_LADDER) {
            Attempt attempt = planOnce(raster, resolved, labels, fallback);
            checkInterrupted();
            if (attempt.failure() == null) {
                // Returns on the first passing attempt, so later fallbacks are never run.
                return attempt.candidate().toPlan(labels, raster, fallback);
            }
            rejections.add(fallback + ": " + attempt.failure());
        }
        throw new IllegalStateException(
                "every planning attempt missed the mesh contract: " + String.join("; ", rejections));
    }

    private static Attempt planOnce(
            RegionRaster raster, RegionPlacementParams.Resolved resolved, int[] labels, Fallback fallback) {
        // NONE merges and simplifies, MERGE_DISABLED only simplifies, and SIMPLIFICATION_DISABLED
        // does neither; a tolerance of 0.0 stands for no simplification.
        boolean mergeEnabled = fallback == Fallback.NONE;
        boolean simplifyEnabled = fallback != Fallback.SIMPLIFICATION_DISABLED;
        double tolerance = simplifyEnabled ? resolved.simplifyTolerance() : 0.0;

        List<BoundaryPath> borders = SharedBoundaryPaths.extract(labels,
                raster.width(), raster.height(), tolerance, resolved.minSpacing(), resolved.maxSpacing());
        PolygonShape domain = DomainOutline.of(borders);
        // This throws instead of returning a failed Attempt, so it ends the whole ladder and no
        // later fallback is tried.
        if (domain == null) {
            throw new IllegalArgumentException("silhouette outline does not close, so no domain exists");
        }
        checkInterrupted();

        SiteGraph graph = new SiteGraph();
        for (BoundaryPath path : PolylineNoder.node(borders)) {
            graph.addPath(path.line(), path.role());
        }
        // All noded boundary paths are added and sealed before any interior site is filled in.
        graph.sealBoundary();
        RegionInteriorFill.fill(graph, labels, raster.width(), raster.height(),
                domain, resolved.maxSpacing(), resolved.minSpacing());
        // Returns null when any outline edge cannot be followed along graph edges; that becomes a
        // rejection, so the next fallback is still tried.
        List<int[]> domainLoops = domainRings(domain, graph);
        if (domainLoops == null) {
            return new Attempt(null, "a domain ring edge has no matching mesh edge chain");
        }
        // Counted after the interior fill but before merging; this becomes vertexCountBeforeMerge
        // in the plan.
        int beforeMerge = graph.siteCount();
        Snapshot filled = graph.snapshot().withRings(domainLoops);
        checkInterrupted();

        // Rings are read back from the resulting snapshot rather than reusing domainLoops, so they
        // index the same sites that get triangulated.
        Snapshot merged = mergeEnabled ? SiteMerger.merge(filled, resolved.minSpacing()) : filled;
        List<int[]> rings = merged.rings();
        DomainRingAudit.Verdict verdict = DomainRingAudit.check(merged, rings, domain.area());
        if (verdict != DomainRingAudit.Verdict.PASSED) {
            return new Attempt(null, "domain rings failed the audit with " + verdict);
        }
        checkInterrupted();

        // Triangulation runs on UV coordinates; Candidate.of scales the result back to raster
        // pixels before measuring.
        ConstraintDelaunay.Result mesh = triangulate(merged, rings);
        Candidate candidate = Candidate.of(mesh, merged, rings, constraints(merged), beforeMerge,
                ShapeFamily.NONE);
        if (candidate.triangleCount() == 0) {
            return new Attempt(null, "triangulation returned no triangle");
        }
        // Example: a ring area of 10000 px² and a mesh area of 9650 px² gives coverage 0.965,
        // which is below 0.97 and rejected.
        if (candidate.coverage() < MIN_COVERAGE_RATIO) {
            return new Attempt(null, String.format(
                    "triangles cover %.3f of the domain (%.1f of %.1f px^2) with %d unreferenced vertices",
                    candidate.coverage(), candidate.meshArea(), candidate.ringArea(),
                    candidate.droppedVertices()));
        }
        // Measured on the cropped raster grid with the pixel-space vertices, not the UV points.
        double overlap = PixelCoverage.overlapRatio(
                candidate.rasterVertices(), candidate.triangles(), raster.width(), raster.height());
        // Example: an overlap ratio of 0.015 exceeds 0.01 and is reported as "triangles overlap on
        // 1.5% of the covered pixels".
        if (overlap > MAX_TRIANGLE_OVERLAP_RATIO) {
            return new Attempt(null, String.format("%s on %.1f%% of the covered pixels",
                    OVERLAP_REJECTION, PERCENT_SCALE * overlap));
        }
        return new Attempt(candidate, null);
    }

    /**
     * Divides each site by PIXELS_PER_UV, so pixel 512 becomes 0.5 UV, and the float cast rounds
     * it. Every snapshot edge becomes a constraint edge, and the rings bound the triangulated
     * area.
     */
    private static ConstraintDelaunay.Result triangulate(Snapshot merged, List<int[]> rings) {
        List<Point2> points = new ArrayList<>(merged.siteCount());
        for (int i = 0; i < merged.siteCount(); i++) {
            points.add(new Point2(
                    (float) (merged.x(i) / PIXELS_PER_UV),
                    (float) (merged.y(i) / PIXELS_PER_UV)));
        }
        List<int[]> edges = new ArrayList<>(merged.edgeCount());
        for (int e = 0; e < merged.edgeCount(); e++) {
            edges.add(new int[]{merged.edgeA()[e], merged.edgeB()[e]});
        }
        return ConstraintDelaunay.triangulate(points, edges, null, rings);
    }

    /**
     * Each outline vertex is mapped to a graph site, and consecutive anchors are joined by walking
     * collinear graph edges. The result is one site loop per outline ring, or null as soon as any
     * pair cannot be joined.
     */
    private static List<int[]> domainRings(PolygonShape domain, SiteGraph graph) {
        List<int[]> rings = new ArrayList<>(domain.rings().size());
        for (Polyline ring : domain.rings()) {
            int[] anchors = new int[ring.size()];
            for (int i = 0; i < ring.size(); i++) {
                anchors[i] = graph.site(ring.x(i), ring.y(i));
            }
            List<Integer> loop = new ArrayList<>(anchors.length * 2);
            for (int i = 0; i < anchors.length; i++) {
                // The modulo wraps the last anchor back to the first, closing the ring. Each chain
                // appends its start but not its end, so every anchor appears once.
                if (!appendEdgeChain(graph, anchors[i], anchors[(i + 1) % anchors.length], loop)) {
                    return null;
                }
            }
            // toPacked drops a closing index that repeats the first one.
            rings.add(toPacked(loop));
        }
        return rings;
    }

    /**
     * Appends the edge walk from site {@code from} towards site {@code to}: {@code from} and every
     * site in between, but not {@code to}; {@code false} when no on-line edge chain connects them.
     */
    private static boolean appendEdgeChain(SiteGraph graph, int from, int to, List<Integer> out) {
        // The direction stays fixed from the start anchor to the target, so each step is judged
        // against the whole outline edge, not against the current site.
        double targetX = graph.x(to);
        double targetY = graph.y(to);
        double directionX = targetX - graph.x(from);
        double directionY = targetY - graph.y(from);
        double span = Math.hypot(directionX, directionY);

        int current = from;
        out.add(current);
        // bounds the walk by the site count
        int guard = graph.siteCount();
        // The walk stops on reaching the target, when no neighbour qualifies, or when the guard
        // runs out; in the last case current differs from to and false is returned.
        while (current != to && guard-- > 0) {
            int next = nextAlong(graph, current, to, directionX, directionY, span);
            if (next < 0) {
                return false;
            }
            current = next;
            if (current != to) {
                out.add(current);
            }
        }
        return current == to;
    }

    /**
     * Picks the neighbour of current that moves furthest along the from-to direction while staying
     * on that line, or returns -1 when none does.
     */
    private static int nextAlong(
            SiteGraph graph, int current, int to, double directionX, double directionY, double span) {
        int best = -1;
        double bestProgress = 0.0;
        for (int neighbour : graph.neighbours(current)) {
            // A neighbour that is the target is taken at once, ahead of the line and overshoot
            // tests.
            if (neighbour == to) {
                return to;
            }
            double progress = PixelGeometry.projection(
                    graph.x(current), graph.y(current),
                    graph.x(current) + directionX, graph.y(current) + directionY,
                    graph.x(neighbour), graph.y(neighbour));
            double offLine = PixelGeometry.lineDistance(
                    graph.x(current), graph.y(current),
                    graph.x(current) + directionX, graph.y(current) + directionY,
                    graph.x(neighbour), graph.y(neighbour));
            // only neighbours on the line that move forward without overshooting qualify
            if (offLine > 1e-7 || progress <= 0.0 || progress * span >= span) {
                continue;
            }
            // The comparison is strict and starts at zero, so the furthest qualifying neighbour
            // wins and ties keep the first one seen.
            if (progress > bestProgress) {
                bestProgress = progress;
                best = neighbour;
            }
        }
        return best;
    }

    /**
     * Strips a repeated closing index; e.g. [4, 7, 9, 4] becomes [4, 7, 9].
     */
    private static int[] toPacked(List<Integer> loop) {
        int size = loop.size();
        if (size > 1 && loop.get(0).equals(loop.get(size - 1))) {
            size--;
        }
        int[] packed = new int[size];
        for (int i = 0; i < size; i++) {
            packed[i] = loop.get(i);
        }
        return packed;
    }

    /**
     * Keeps snapshot edge order, and the indices refer to snapshot sites; Candidate.of later
     * renumbers them if vertices are dropped.
     */
    private static List<RegionPlacementPlan.Constraint> constraints(Snapshot merged) {
        List<RegionPlacementPlan.Constraint> constraints = new ArrayList<>(merged.edgeCount());
        for (int e = 0; e < merged.edgeCount(); e++) {
            constraints.add(new RegionPlacementPlan.Constraint(
                    merged.edgeA()[e], merged.edgeB()[e], merged.edgeRoles()[e]));
        }
        return constraints;
    }

    /**
     * isInterrupted leaves the flag set, so callers further up still see the interrupt after the
     * CancellationException.
     */
    private static void checkInterrupted() {
        if (Thread.currentThread().isInterrupted()) {
            throw new CancellationException("texture region planning was interrupted");
        }
    }

    /**
     * Each return in planOnce sets exactly one of the two fields; plan treats a null failure as
     * success.
     */
    private record Attempt(Candidate candidate, String failure) {
    }

    /**
     * One fallback attempt's measured mesh in raster pixels, remapped so every vertex
     * is referenced by a triangle.
     */
    private record Candidate(
            List<Point2> rasterVertices,
            int[] triangles,
            List<RegionPlacementPlan.Constraint> constraints,
            List<int[]> rings,
            double meshArea,
            double ringArea,
            int droppedVertices,
            int vertexCountBeforeMerge,
            ShapeFamily shapeFamily) {

        /**
         * Converts the triangulator output into pixel space and drops vertices that no triangle
         * uses. Triangles, constraints and rings are renumbered to match. The ring area comes from
         * the snapshot and the rings as they were before the remap.
         */
        static Candidate of(
                ConstraintDelaunay.Result mesh, Snapshot merged, List<int[]> rings,
                List<RegionPlacementPlan.Constraint> constraints,
                int vertexCountBeforeMerge, ShapeFamily shapeFamily) {
            int[] raw = RegionArrays.toIntArray(mesh.triangleIndices());
            List<Point2> points = mesh.points();
            // When the remap is null, every point is referenced, and the lists and arrays are
            // reused as they are.
            int[] remap = usedRemap(raw, points.size());
            List<Point2> kept = remap == null ? points : compactPoints(points, remap);
            int[] triangles = remap == null ? raw : remapTriangles(raw, remap);
            int dropped = points.size() - kept.size();

            List<Point2> raster = rasterPoints(kept);
            return new Candidate(
                    raster,
                    triangles,
                    remap == null ? constraints : remapConstraints(constraints, remap),
                    remap == null ? rings : remapRings(rings, remap),
                    meshArea(raster, triangles),
                    DomainRingAudit.enclosedArea(merged, rings),
                    dropped,
                    vertexCountBeforeMerge,
                    shapeFamily
            );
        }

        int triangleCount() {
            return triangles.length / 3;
        }

        /**
         * A non-positive ring area yields coverage 0, so the attempt fails the coverage check
         * instead of dividing by zero.
         */
        double coverage() {
            return ringArea <= 0 ? 0.0 : meshArea / ringArea;
        }

        RegionPlacementPlan toPlan(
                int[] labels,
                RegionRaster raster,
                Fallback fallback
        ) {
            // Adds the crop origin so the plan's vertices are in full-image pixels; e.g. origin
            // (40, 12) turns (5, 3) into (45, 15).
            List<Point2> vertices = new ArrayList<>(rasterVertices.size());
            for (Point2 vertex : rasterVertices) {
                vertices.add(new Point2(
                        vertex.x() + raster.originX(),
                        vertex.y() + raster.originY()));
            }
            // IoU is measured with the vertices before the origin shift, matching the cropped
            // mask's coordinates.
            return new RegionPlacementPlan(
                    vertices,
                    triangles,
                    constraints,
                    rings,
                    new RegionPlacementPlan.RegionGrid(labels, raster.width(), raster.height(),
                            raster.originX(), raster.originY()),
                    vertexCountBeforeMerge,
                    vertices.size(),
                    PixelCoverage.triangleIou(rasterVertices, triangles,
                            raster.mask(), raster.width(), raster.height()),
                    shapeFamily,
                    fallback
            );
        }

        /** {@code null} when every vertex is referenced, else old to new index ({@code -1} dropped). */
        private static int[] usedRemap(int[] triangles, int vertexCount) {
            // Example: with 5 vertices and triangles that use 0, 1, 3 and 4, the remap is [0, 1,
            // -1, 2, 3].
            boolean[] used = new boolean[vertexCount];
            int referenced = 0;
            for (int index : triangles) {
                if (!used[index]) {
                    used[index] = true;
                    referenced++;
                }
            }
            if (referenced == vertexCount) {
                return null;
            }
            int[] remap = new int[vertexCount];
            Arrays.fill(remap, -1);
            int next = 0;
            for (int i = 0; i < vertexCount; i++) {
                if (used[i]) {
                    remap[i] = next++;
                }
            }
            return remap;
        }

        private static List<Point2> compactPoints(List<Point2> points, int[] remap) {
            List<Point2> kept = new ArrayList<>(points.size());
            for (int i = 0; i < points.size(); i++) {
                if (remap[i] >= 0) {
                    kept.add(points.get(i));
                }
            }
            return List.copyOf(kept);
        }

        /**
         * Every triangle index was marked as used while building the remap, so no entry here maps
         * to -1.
         */
        private static int[] remapTriangles(int[] triangles, int[] remap) {
            int[] out = new int[triangles.length];
            for (int i = 0; i < triangles.length; i++) {
                out[i] = remap[triangles[i]];
            }
            return out;
        }

        /**
         * A constraint loses its place when either endpoint was dropped; the rest keep their role
         * under the new indices.
         */
        private static List<RegionPlacementPlan.Constraint> remapConstraints(
                List<RegionPlacementPlan.Constraint> constraints, int[] remap) {
            List<RegionPlacementPlan.Constraint> out = new ArrayList<>(constraints.size());
            for (RegionPlacementPlan.Constraint constraint : constraints) {
                int a = remap[constraint.a()];
                int b = remap[constraint.b()];
                if (a >= 0 && b >= 0) {
                    out.add(new RegionPlacementPlan.Constraint(a, b, constraint.role()));
                }
            }
            return List.copyOf(out);
        }

        /**
         * Dropped vertices are skipped, and a ring with fewer than 3 vertices left is discarded
         * entirely.
         */
        private static List<int[]> remapRings(List<int[]> rings, int[] remap) {
            List<int[]> out = new ArrayList<>(rings.size());
            for (int[] ring : rings) {
                List<Integer> kept = new ArrayList<>(ring.length);
                for (int vertex : ring) {
                    if (remap[vertex] >= 0) {
                        kept.add(remap[vertex]);
                    }
                }
                if (kept.size() >= 3) {
                    int[] packed = new int[kept.size()];
                    for (int i = 0; i < packed.length; i++) {
                        packed[i] = kept.get(i);
                    }
                    out.add(packed);
                }
            }
            return List.copyOf(out);
        }

        /**
         * Reverses the division in triangulate by multiplying by PIXELS_PER_UV; the float cast can
         * leave small rounding drift.
         */
        private static List<Point2> rasterPoints(List<Point2> uvPoints) {
            List<Point2> points = new ArrayList<>(uvPoints.size());
            for (Point2 uv : uvPoints) {
                points.add(new Point2(
                        (float) (uv.x() * PIXELS_PER_UV),
                        (float) (uv.y() * PIXELS_PER_UV)));
            }
            return List.copyOf(points);
        }

        /**
         * Adds half the absolute cross product for each triangle; e.g. (0,0), (4,0), (0,3) adds 6.
         * Winding does not matter, and overlapping triangles are counted twice, so coverage can
         * exceed 1.
         */
        private static double meshArea(List<Point2> points, int[] triangles) {
            double area = 0.0;
            for (int t = 0; t + 2 < triangles.length; t += 3) {
                Point2 a = points.get(triangles[t]);
                Point2 b = points.get(triangles[t + 1]);
                Point2 c = points.get(triangles[t + 2]);
                area += Math.abs((b.x() - a.x()) * (c.y() - a.y())
                        - (c.x() - a.x()) * (b.y() - a.y())) / 2.0;
            }
            return area;
        }
    }
}
