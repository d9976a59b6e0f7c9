package dev.calnolix.plugin.turbomesh.domain;

import dev.calnolix.plugin.turbomesh.domain.constraints.MeshConstraintBuilder;
import dev.calnolix.plugin.turbomesh.domain.features.FeatureField;
import dev.calnolix.plugin.turbomesh.domain.features.FeatureOptions;
import dev.calnolix.plugin.turbomesh.domain.features.GeometryFeatureField;
import dev.calnolix.plugin.turbomesh.domain.features.MeshFeatureAnalyzer;
import dev.calnolix.plugin.turbomesh.domain.sampler.AdaptiveInteriorSampler;
import dev.calnolix.sdk.cubism.model.ArtMeshGeometry;
import dev.calnolix.sdk.cubism.model.Point2;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** End-to-end TurboMesh pipeline run against the source ArtMesh's own data. */
public final class TurboMeshPlanner {

    /**
     * Points closer than this share one site. It is also the cell size of the dedup grid.
     */
    private static final double DEDUP_EPS = 1.0e-6;
    /** Band (UV) for "this vertex is on the ring" tests in the containment split. */
    private static final double ON_EDGE_EPS = 1.0e-6;

    /** Build/inspect summary. {@link #presetName} is {@code "LEGACY"} in the 5-arg form. */
    public record Stats(int regionCount, int boundaryPoints, int interiorPoints,
                        int separatorEdges, int triangleCount, String presetName) {
        /** 5-arg form with preset name {@code "LEGACY"}. */
        public Stats(int regionCount, int boundaryPoints, int interiorPoints,
                     int separatorEdges, int triangleCount) {
            // The 5-arg form labels the preset "LEGACY".
            this(regionCount, boundaryPoints, interiorPoints, separatorEdges,
                    triangleCount, "LEGACY");
        }
    }

    /** A planned result: the final mesh geometry plus summary stats. */
    public record PlacementPlan(ArtMeshGeometry geometry, Stats stats) {}

    /** Domain-classified planner failure. */
    public static final class PlacementException extends Exception {
        public PlacementException(String message) {
            super(message);
        }
    }

    /**
     * Static entry points only; no instances.
     */
    private TurboMeshPlanner() {
    }

    /**
     * Convenience entry point: rasterizes the source {@link DomainMask} internally
     * from the source UVs and triangles. Features OFF (legacy).
     * @throws PlacementException if the source mesh has no boundary ring or its
     *         UV bounds are degenerate (zero-size)
     */
    public static PlacementPlan plan(ArtMeshGeometry source, PlacementSettings settings)
            throws PlacementException {
        return plan(source, settings, FeatureOptions.disabled());
    }

    /**
     * As {@link #plan(ArtMeshGeometry, PlacementSettings)}, plus feature-adaptive
     * interior fill when {@code options} is enabled. Disabled options reproduce legacy exactly.
     * @throws PlacementException if the source mesh has no boundary ring or its UV bounds are degenerate
     */
    public static PlacementPlan plan(ArtMeshGeometry source, PlacementSettings settings,
                                      FeatureOptions options)
            throws PlacementException {
        // Checked before rasterizing, so a ringless mesh reports the ring error rather than a
        // raster error.
        if (MeshTopology.boundaryLoops(source.triangleIndices()).isEmpty()) {
            throw new PlacementException("source mesh has no boundary ring to preserve");
        }
        DomainMask mask;
        try {
            mask = DomainMask.rasterize(source.uvs(), source.triangleIndices(),
                    settings.rasterMaxDim());
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException from rasterize is reported as degenerate UV bounds.
            throw new PlacementException("source mesh uv bounds are degenerate");
        }
        return plan(source, mask, settings, options);
    }

    /**
     * Entry point with an already rasterized {@link DomainMask}. Features OFF (legacy).
     * @throws PlacementException if the source mesh has no boundary ring
     */
    public static PlacementPlan plan(ArtMeshGeometry source, DomainMask mask, PlacementSettings settings)
            throws PlacementException {
        return plan(source, mask, settings, FeatureOptions.disabled());
    }

    /**
     * As {@link #plan(ArtMeshGeometry, DomainMask, PlacementSettings)}, plus
     * feature-adaptive interior fill when {@code options} is enabled.
     * @throws PlacementException if the source mesh has no boundary ring
     */
    public static PlacementPlan plan(ArtMeshGeometry source, DomainMask mask, PlacementSettings settings,
                                      FeatureOptions options)
            throws PlacementException {
        List<Point2> sourceUvs = source.uvs();
        List<int[]> loops = MeshTopology.boundaryLoops(source.triangleIndices());
        if (loops.isEmpty()) {
            throw new PlacementException("source mesh has no boundary ring to preserve");
        }

        RegionSegmenter.Segmentation segmentation = RegionSegmenter.segment(mask, settings);
        // Interior separators follow the texture's own edges by default; the system
        // property turboMesh.textureEdges=false turns this off.
        boolean textured = mask.hasTextureChannels()
                && !"false".equals(System.getProperty("turboMesh.textureEdges", "true"));
        // Extraction is null whenever textured is false; the flatRegions call below runs only when
        // textured.
        TextureEdges.Extraction extraction = textured ? TextureEdges.extractWithMask(mask, settings) : null;

        // Closed boundary rings as UV point lists.
        List<List<Point2>> rings = new ArrayList<>();
        for (int[] loop : loops) {
            List<Point2> ring = new ArrayList<>(loop.length);
            for (int idx : loop) {
                ring.add(sourceUvs.get(idx));
            }
            // Loops with fewer than 3 points bound no area and are skipped; line 126 fails if none
            // remain.
            if (ring.size() >= 3) {
                rings.add(ring);
            }
        }
        if (rings.isEmpty()) {
            throw new PlacementException("no usable boundary ring");
        }

        boolean features = options.enabled();
        MeshFeatureAnalyzer.Analysis analysis = features
                ? MeshFeatureAnalyzer.analyze(mask, rings, options) : null;

        // Protected (corner) flags per original boundary vertex per ring. A protected
        // vertex survives simplification + resampling.
        List<java.util.BitSet> protectedRings = new ArrayList<>();
        if (features) {
            // One BitSet per ring, so c.ring() indexes directly. With features off the list stays
            // empty and protectedVertices is null.
            for (int r = 0; r < rings.size(); r++) protectedRings.add(new java.util.BitSet());
            for (List<MeshFeatureAnalyzer.Corner> ringCorners : analysis.corners()) {
                for (MeshFeatureAnalyzer.Corner c : ringCorners) {
                    protectedRings.get(c.ring()).set(c.vertex());
                }
            }
        }

        // All lists below share one site index space. constraints and ringEdges store pairs of
        // site indices, and domainRings stores each ring's site indices in order.
        List<Point2> sites = new ArrayList<>();
        List<int[]> constraints = new ArrayList<>();
        List<int[]> ringEdges = new ArrayList<>();
        List<int[]> domainRings = new ArrayList<>();
        List<List<Point2>> sampledPolys = new ArrayList<>();
        List<BoundarySampler.SampledRing> sampledRings = new ArrayList<>();
        Map<Long, Integer> dedup = new HashMap<>();
        int boundaryCount = 0;
        int interiorCount = 0;

        for (int r = 0; r < rings.size(); r++) {
            List<Point2> ringForSampling = rings.get(r);
            java.util.BitSet protectedVertices = features ? protectedRings.get(r) : null;
            if (features) {
                // Features ON: simplify while PRESERVING detected corners. After
                // simplify, remap the protected flags onto the SIMPLIFIED vertex
                // indices (originalIndices maps simplifiedIndex -> originalIndex).
                BoundarySampler.Simplified coarse =
                        BoundarySampler.simplify(rings.get(r), settings.sagittaUv() * 3.0, protectedRings.get(r));
                ringForSampling = coarse.points();
                java.util.BitSet mapped = new java.util.BitSet();
                // originalIndices[i] is the ring vertex kept as simplified vertex i. For example,
                // [0, 3, 7] with original vertex 3 protected sets simplified bit 1.
                for (int i = 0; i < coarse.originalIndices().length; i++) {
                    if (protectedRings.get(r).get(coarse.originalIndices()[i])) mapped.set(i);
                }
                protectedVertices = mapped;
            }
            BoundarySampler.SampledRing sampled = BoundarySampler.resample(
                    ringForSampling,
                    settings.maxBoundarySpacingUv(),
                    settings,
                    mask,
                    protectedVertices);
            sampledRings.add(sampled);
            List<Integer> ringIdx = new ArrayList<>(sampled.ring().size());
            for (Point2 p : sampled.ring()) {
                ringIdx.add(siteIndex(sites, dedup, p));
            }
            sampledPolys.add(sampled.ring());
            // Handed to triangulation as the boundary loops to preserve.
            domainRings.add(ringIdx.stream().mapToInt(Integer::intValue).toArray());
            for (int i = 0; i < ringIdx.size(); i++) {
                int a = ringIdx.get(i);
                // The modulo wraps the last sample back to the first, closing the ring.
                int b = ringIdx.get((i + 1) % ringIdx.size());
                // Two consecutive samples that dedup to one site would make a zero-length edge.
                if (a != b) {
                    constraints.add(new int[]{a, b});
                    ringEdges.add(new int[]{a, b});
                }
            }
            // Counts sampled ring points before dedup, so points shared between rings count once
            // per ring.
            boundaryCount += sampled.ring().size();
        }

        // Classify rings as outer (nested inside an even number of others) vs holes
        // (odd).
        List<List<Point2>> outerRings = new ArrayList<>();
        List<List<Point2>> holeRings = new ArrayList<>();
        for (int i = 0; i < sampledPolys.size(); i++) {
            int depth = 0;
            for (int j = 0; j < sampledPolys.size(); j++) {
                // Depth counts the other rings that hold ring i. An outer ring has depth 0, a hole
                // inside it has depth 1, and an island inside that hole has depth 2, so it counts
                // as outer again.
                if (i != j && ringHoldsRing(sampledPolys.get(j), sampledPolys.get(i))) depth++;
            }
            (depth % 2 == 0 ? outerRings : holeRings).add(sampledPolys.get(i));
        }

        // Interior anchors from boundary sampling: kept only inside the domain and at
        // least minSpacingUv away from every ring.
        double margin = settings.minSpacingUv();
        for (BoundarySampler.SampledRing sampled : sampledRings) {
            for (Point2 anchor : sampled.interiorAnchors()) {
                if (!insideDomain(outerRings, holeRings, anchor.x(), anchor.y())) {
                    continue;
                }
                if (distToRings(sampledPolys, anchor.x(), anchor.y()) < margin) {
                    nearestSite(sites, anchor, margin);
                    continue;
                }
                // siteIndex may return an existing site, so only growth of the list counts as
                // interior.
                int before = sites.size();
                siteIndex(sites, dedup, anchor);
                interiorCount += sites.size() - before;
            }
        }

        // Without features, interior separators become constraint edges: the
        // texture's edge chains when textured, otherwise the region-segmenter polylines.
        int separatorEdgeCount = 0;
        if (!features) {
            if (textured && extraction != null) {
                separatorEdgeCount += emitEdgeChains(extraction.chains(), sites, dedup, constraints,
                        sampledPolys, outerRings, holeRings, settings);
            } else {
                for (List<Point2> polyline : segmentation.separators()) {
                    if (polyline.size() < 2) {
                        continue;
                    }
                    for (List<Point2> piece : clipToDomain(polyline, sampledPolys, outerRings, holeRings)) {
                        // prev resets per piece so separate clipped pieces are never joined by a
                        // constraint.
                        int prev = -1;
                        for (int i = 0; i < piece.size(); i++) {
                            Point2 p = piece.get(i);
                            int idx;
                            if (i == 0 || i == piece.size() - 1) {
                                // Endpoints snap to the nearest site within four times
                                // the minimum spacing so the separator closes against it.
                                int snap = nearestSite(sites, p, settings.minSpacingUv() * 4.0);
                                idx = snap >= 0 ? snap : siteIndex(sites, dedup, p);
                            } else {
                                // No site is added for this vertex and prev is left as it was, so
                                // the next kept vertex is joined directly to the last kept one.
                                if (distToRings(sampledPolys, p.x(), p.y()) < margin) continue; // kept as a gap
                                idx = siteIndex(sites, dedup, p);
                            }
                            // Snapping or dedup can map neighbouring vertices to one site; a
                            // zero-length constraint is skipped.
                            if (prev >= 0 && idx != prev) {
                                constraints.add(new int[]{prev, idx});
                                separatorEdgeCount++;
                            }
                            prev = idx;
                        }
                    }
                }
            }
        }

        // Textured: fill only the flat regions away from texture edges; otherwise the
        // segmenter's regions.
        List<RegionSegmenter.Region> fillRegions = textured
                ? flatRegions(mask, extraction.featureCells(), settings)
                : segmentation.regions();
        // Features ON: the feature-adaptive interior fill REPLACES the per-region
        // fill with points that follow detected features. Features OFF keeps the
        // legacy per-region fill untouched.
        if (features) {
            List<MeshFeatureAnalyzer.Corner> allCorners = new ArrayList<>();
            for (List<MeshFeatureAnalyzer.Corner> ringCorners : analysis.corners()) {
                allCorners.addAll(ringCorners);
            }
            MeshConstraintBuilder.MeshConstraints meshConstraints =
                    MeshConstraintBuilder.build(sampledPolys, allCorners);
            FeatureField field = new GeometryFeatureField(analysis, meshConstraints.hardEdges());
            // Clamped so a boundary that already exceeds maxPoints gives a zero budget instead of
            // a negative one.
            int budget = Math.max(0, settings.maxPoints() - sites.size());
            int before = sites.size();
            for (Point2 p : AdaptiveInteriorSampler.sample(mask, fillRegions, field, settings, options, budget)) {
                if (insideDomain(outerRings, holeRings, p.x(), p.y())
                        && !(distToRings(sampledPolys, p.x(), p.y()) < margin)
                        && nearestSite(sites, p, margin) < 0) {
                    siteIndex(sites, dedup, p);
                }
            }
            interiorCount += sites.size() - before;
            // Drop new interior sites that lie within mergeTol of an already kept site.
            int preInterior = before;
            // For example, minSpacingUv 0.01 and sagittaUv 0.008 give mergeTol = max(0.01, 0.016)
            // = 0.016.
            double mergeTol = Math.max(settings.minSpacingUv(),
                    settings.sagittaUv() * 2.0);
            // The first preInterior sites are copied in their original order, so every index held
            // by constraints, ringEdges and domainRings still points at the same point after the
            // rebuild.
            List<Point2> merged = new ArrayList<>(preInterior);
            for (int i = 0; i < preInterior; i++) {
                merged.add(sites.get(i));
            }
            // Greedy merge in insertion order: an earlier new site wins over a later one within
            // mergeTol of it, and sites from before the fill are never dropped.
            for (int i = preInterior; i < sites.size(); i++) {
                Point2 p = sites.get(i);
                if (nearestSite(merged, p, mergeTol) < 0) {
                    merged.add(p);
                }
            }
            // Sites removed by the merge were counted as interior a few lines above, so they are
            // subtracted again here.
            interiorCount -= (sites.size() - merged.size());
            sites.clear();
            sites.addAll(merged);
        } else {
            for (RegionSegmenter.Region region : fillRegions) {
                int before = sites.size();
                for (Point2 p : InteriorSampler.sample(mask, region, settings.interiorSpacingUv(), settings)) {
                    if (insideDomain(outerRings, holeRings, p.x(), p.y())
                            && !(distToRings(sampledPolys, p.x(), p.y()) < margin)
                            && nearestSite(sites, p, margin) < 0) {
                        siteIndex(sites, dedup, p);
                    }
                }
                interiorCount += sites.size() - before;
            }
        }

        // Checked after every fill, before triangulation.
        if (sites.size() < 3) {
            throw new PlacementException("placement produced fewer than 3 points");
        }
        if (sites.size() > settings.maxPoints()) {
            throw new PlacementException(
                    "placement exceeded the point cap: " + sites.size());
        }

        // Triangulate the UNION of the source domain and every ring's interior.
        DomainMask domain = mask;
        // Each original ring is unioned in so ring interiors count as domain even where the raster
        // missed cells.
        for (List<Point2> ring : rings) {
            domain = domain.unionRing(ring);
        }
        ConstraintDelaunay.Result tri = ConstraintDelaunay.triangulate(
                sites, constraints, domain, domainRings);
        if (tri.triangleIndices().isEmpty()) {
            throw new PlacementException("triangulation produced no triangles");
        }
        // Fails when triangulation lost any sampled boundary edge.
        requireClosedRings(tri.triangleIndices(), ringEdges, tri.points());

        // Output positions are interpolated from the source mesh by UV, so every new vertex lands
        // on the source surface.
        UvToPosition map = UvToPosition.of(sourceUvs, source.positions(), source.triangleIndices());
        List<Point2> positions = new ArrayList<>(tri.points().size());
        for (Point2 uv : tri.points()) {
            positions.add(map.map(uv.x(), uv.y()));
        }

        ArtMeshGeometry geometry = new ArtMeshGeometry(
                positions,
                List.copyOf(tri.points()),
                tri.triangleIndices());
        return new PlacementPlan(
                geometry,
                new Stats(
                        segmentation.regions().size(),
                        boundaryCount,
                        interiorCount,
                        separatorEdgeCount,
                        tri.triangleIndices().size() / 3,
                        options.preset().name()));
    }

    /**
     * Checks that every sampled ring edge is still present in the triangulation,
     * possibly subdivided by points lying along it; throws otherwise.
     */
    private static void requireClosedRings(List<Integer> triangleIndices, List<int[]> ringEdges,
                                           List<Point2> points) throws PlacementException {
        if (ringEdges.isEmpty()) {
            return;
        }
        Map<Integer, List<Integer>> adjacency = new HashMap<>();
        // A trailing incomplete triple of indices is ignored.
        for (int i = 0; i + 2 < triangleIndices.size(); i += 3) {
            for (int e = 0; e < 3; e++) {
                int a = triangleIndices.get(i + e);
                int b = triangleIndices.get(i + (e + 1) % 3);
                adjacency.computeIfAbsent(a, k -> new ArrayList<>()).add(b);
                adjacency.computeIfAbsent(b, k -> new ArrayList<>()).add(a);
            }
        }
        // A ring edge may be split by points lying on it, so a direct (a,b) edge
        // need not exist; walk the chain of mesh edges along it instead.
        for (int[] edge : ringEdges) {
            if (!subdividedEdgeExists(adjacency, points, edge[0], edge[1])) {
                throw new PlacementException("boundary ring is not closed: missing edge "
                        + edge[0] + "-" + edge[1]);
            }
        }
    }

    /**
     * Can b be reached from a through mesh edges while only visiting vertices
     * that lie along the segment a→b (within a small tolerance)?
     */
    private static boolean subdividedEdgeExists(Map<Integer, List<Integer>> adjacency,
                                                List<Point2> points, int a, int b) {
        Point2 pa = points.get(a);
        Point2 pb = points.get(b);
        double abx = pb.x() - pa.x();
        double aby = pb.y() - pa.y();
        double lenSq = abx * abx + aby * aby;
        // Tolerance scales with the segment length, with an absolute floor. For example, a
        // length-0.5 segment allows 5e-5 of perpendicular offset.
        double tol = Math.max(1.0e-6, Math.sqrt(lenSq) * 1.0e-4);
        Set<Integer> visited = new HashSet<>();
        ArrayDeque<Integer> stack = new ArrayDeque<>();
        stack.push(a);
        while (!stack.isEmpty()) {
            int node = stack.pop();
            // b is tested before the visited check and the on-segment filter, so reaching b always
            // succeeds.
            if (node == b) {
                return true;
            }
            if (!visited.add(node)) {
                continue;
            }
            Point2 pn = points.get(node);
            // A zero-length edge projects every node to t = 0.
            double t = lenSq == 0.0 ? 0.0
                    : ((pn.x() - pa.x()) * abx + (pn.y() - pa.y()) * aby) / lenSq;
            double perp = Math.abs((pn.x() - pa.x()) * aby - (pn.y() - pa.y()) * abx)
                    / Math.sqrt(lenSq);
            // Only vertices projecting within [-1e-4, 1.0001] of the segment and within tol of its
            // line are expanded, so the walk cannot detour around the edge through the interior.
            if (t < -1.0e-4 || t > 1.0001 || perp > tol) {
                continue;
            }
            for (int next : adjacency.getOrDefault(node, List.of())) {
                if (!visited.contains(next)) {
                    stack.push(next);
                }
            }
        }
        return false;
    }

    /**
     * Emits edge chains as domain-clipped polylines, endpoints snapped onto nearby
     * sites so each chain closes against what it meets. Returns the constraint-edge count.
     */
    private static int emitEdgeChains(List<TextureEdges.EdgeChain> chains,
                                      List<Point2> sites, Map<Long, Integer> dedup,
                                      List<int[]> constraints,
                                      List<List<Point2>> sampledPolys,
                                      List<List<Point2>> outerRings, List<List<Point2>> holeRings,
                                      PlacementSettings settings) {
        double snapRadius = settings.minSpacingUv() * 4.0;
        double margin = settings.minSpacingUv();
        // Open chain ends snap to a site within snapRadius; failing that, they are
        // projected onto the nearest segment of another chain within snapRadius.
        List<List<Point2>> polys = new ArrayList<>(chains.size());
        for (TextureEdges.EdgeChain ch : chains) {
            polys.add(new ArrayList<>(ch.points()));
        }
        for (int ci = 0; ci < chains.size(); ci++) {
            // Closed chains have no free ends, so they are never snapped.
            if (chains.get(ci).closed()) continue;
            List<Point2> poly = polys.get(ci);
            for (int e = 0; e < 2 && poly.size() >= 2; e++) {
                int vi = e == 0 ? 0 : poly.size() - 1;
                Point2 p = poly.get(vi);
                int snap = nearestSite(sites, p, snapRadius);
                if (snap >= 0) {
                    // The endpoint is replaced by the site's own point, so siteIndex later
                    // resolves it to that site through an exact key hit.
                    poly.set(vi, sites.get(snap));
                    continue;
                }
                // polys already carries snaps and cut points made for earlier chains, so results
                // depend on chain order.
                double[] hit = nearestChainSegment(polys, ci, p);
                // hit layout is {chain, segment, projX, distance, projY}, so the distance is slot
                // 3.
                if (hit != null && hit[3] < snapRadius) {
                    int tci = (int) hit[0];
                    int si = (int) hit[1];
                    List<Point2> tgt = polys.get(tci);
                    // The projection's coordinates sit in slots 2 and 4.
                    Point2 proj = new Point2((float) hit[2], (float) hit[4]);
                    // Reuse a target vertex the projection already sits on;
                    // otherwise insert the projection into the target chain.
                    if (distTo(proj, tgt.get(si)) < 1.0e-6) {
                        proj = tgt.get(si);
                    } else if (si + 1 < tgt.size()
                            && distTo(proj, tgt.get(si + 1)) < 1.0e-6) {
                        proj = tgt.get(si + 1);
                    } else {
                        // Inserting after segment si keeps the target polyline in order. It also
                        // shifts that chain's later indices, which is harmless because each lookup
                        // recomputes its segment.
                        tgt.add(si + 1, proj); // cut point
                    }
                    poly.set(vi, proj);
                }
            }
        }
        int emitted = 0;
        for (int ci = 0; ci < polys.size(); ci++) {
            List<Point2> poly = polys.get(ci);
            if (poly.size() < 2) continue;
            List<Point2> emitList = new ArrayList<>(poly);
            if (chains.get(ci).closed()) {
                // A closed chain repeats its first point so the closing segment is emitted too.
                emitList.add(poly.get(0));
            }
            for (List<Point2> piece : clipToDomain(emitList, sampledPolys, outerRings, holeRings)) {
                int prev = -1;
                for (int i = 0; i < piece.size(); i++) {
                    Point2 p = piece.get(i);
                    int idx;
                    if (i == 0 || i == piece.size() - 1) {
                        // Piece endpoints snap to a site within snapRadius.
                        int snap = nearestSite(sites, p, snapRadius);
                        idx = snap >= 0 ? snap : siteIndex(sites, dedup, p);
                    } else {
                        // Interior chain vertices reuse a site within margin.
                        int near = nearestSite(sites, p, margin);
                        idx = near >= 0 ? near : siteIndex(sites, dedup, p);
                    }
                    if (prev >= 0 && idx != prev) {
                        constraints.add(new int[]{prev, idx});
                        emitted++;
                    }
                    prev = idx;
                }
            }
        }
        return emitted;
    }

    /** {polyIdx, segIdx, projX, dist, projY} of the nearest chain segment in any OTHER chain. */
    private static double[] nearestChainSegment(List<List<Point2>> polys, int exclude, Point2 p) {
        double[] best = null;
        for (int ci = 0; ci < polys.size(); ci++) {
            if (ci == exclude) continue;
            List<Point2> poly = polys.get(ci);
            for (int i = 0; i + 1 < poly.size(); i++) {
                Point2 a = poly.get(i);
                Point2 b = poly.get(i + 1);
                double ex = b.x() - a.x();
                double ey = b.y() - a.y();
                double len2 = ex * ex + ey * ey;
                // A degenerate segment projects to its start point instead of dividing by zero.
                double t = len2 < 1.0e-24 ? 0.0
                        : ((p.x() - a.x()) * ex + (p.y() - a.y()) * ey) / len2;
                // Clamping keeps the projection on the segment rather than on its infinite line.
                t = Math.max(0.0, Math.min(1.0, t));
                double px = a.x() + t * ex;
                double py = a.y() + t * ey;
                double d = Math.hypot(p.x() - px, p.y() - py);
                if (best == null || d < best[3]) {
                    best = new double[]{ci, i, px, d, py};
                }
            }
        }
        return best;
    }

    /** Solid cells away from feature cells, cut into connected flat fill regions. */
    private static List<RegionSegmenter.Region> flatRegions(
            DomainMask mask, boolean[] featureCells, PlacementSettings settings) {
        int w = mask.width();
        int h = mask.height();
        int n = w * h;
        // Grow the feature cells by the interior margin (at least one cell).
        int rad = Math.max(1, (int) Math.ceil(settings.interiorMarginUv() / mask.cellUv()));
        boolean[] near = featureCells.clone();
        for (int pass = 0; pass < rad; pass++) {
            // Growth writes into a copy, so each pass widens the feature band by exactly one cell
            // (4-neighbour).
            boolean[] next = near.clone();
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int c = y * w + x;
                    if (!near[c]) continue;
                    if (x > 0) next[c - 1] = true;
                    if (x + 1 < w) next[c + 1] = true;
                    if (y > 0) next[c - w] = true;
                    if (y + 1 < h) next[c + w] = true;
                }
            }
            System.arraycopy(next, 0, near, 0, n);
        }
        boolean[] flat = new boolean[n];
        for (int i = 0; i < n; i++) flat[i] = mask.solidCell(i) && !near[i];

        List<RegionSegmenter.Region> regions = new ArrayList<>();
        boolean[] seen = new boolean[n];
        int id = 0;
        for (int c = 0; c < n; c++) {
            if (!flat[c] || seen[c]) continue;
            List<Integer> cells = new ArrayList<>();
            ArrayDeque<Integer> q = new ArrayDeque<>();
            q.add(c);
            // Cells are marked seen when queued, so no cell enters a region twice.
            seen[c] = true;
            int minX = Integer.MAX_VALUE, maxX = 0, minY = Integer.MAX_VALUE, maxY = 0;
            while (!q.isEmpty()) {
                int cur = q.poll();
                cells.add(cur);
                int x = cur % w;
                int y = cur / w;
                minX = Math.min(minX, x);
                maxX = Math.max(maxX, x);
                minY = Math.min(minY, y);
                maxY = Math.max(maxY, y);
                // Regions are 4-connected; diagonal contact does not join two regions.
                if (x > 0 && flat[cur - 1] && !seen[cur - 1]) { seen[cur - 1] = true; q.add(cur - 1); }
                if (x + 1 < w && flat[cur + 1] && !seen[cur + 1]) { seen[cur + 1] = true; q.add(cur + 1); }
                if (y > 0 && flat[cur - w] && !seen[cur - w]) { seen[cur - w] = true; q.add(cur - w); }
                if (y + 1 < h && flat[cur + w] && !seen[cur + w]) { seen[cur + w] = true; q.add(cur + w); }
            }
            int[] cellArr = cells.stream().mapToInt(Integer::intValue).toArray();
            regions.add(new RegionSegmenter.Region(id++, cellArr, minX, minY, maxX, maxY));
        }
        return regions;
    }

    private static double distTo(Point2 a, Point2 b) {
        return Math.hypot(a.x() - b.x(), a.y() - b.y());
    }

    /**
     * Splits a polyline at every crossing with any ring (outer boundary or hole)
     * and keeps the pieces whose midpoints lie inside the domain.
     */
    private static List<List<Point2>> clipToDomain(List<Point2> polyline,
                                                   List<List<Point2>> allRings,
                                                   List<List<Point2>> outerRings,
                                                   List<List<Point2>> holeRings) {
        List<List<Point2>> pieces = new ArrayList<>();
        List<Point2> cur = null;
        for (int i = 0; i + 1 < polyline.size(); i++) {
            Point2 p = polyline.get(i);
            Point2 q = polyline.get(i + 1);
            // Cut the segment at every crossing it has with any ring.
            List<Double> cuts = new ArrayList<>();
            for (List<Point2> ring : allRings) {
                for (int e = 0; e < ring.size(); e++) {
                    Point2 x = ring.get(e);
                    Point2 y = ring.get((e + 1) % ring.size());
                    double t = segmentCrossParam(p, q, x, y);
                    // Strict bounds drop crossings exactly at either segment end, so no
                    // zero-length sub-segment is produced.
                    if (t > 0.0 && t < 1.0) {
                        cuts.add(t);
                    }
                }
            }
            cuts.sort(Double::compareTo);
            List<Double> bounds = new ArrayList<>();
            bounds.add(0.0);
            bounds.addAll(cuts);
            bounds.add(1.0);
            for (int k = 0; k + 1 < bounds.size(); k++) {
                double s = bounds.get(k);
                double e = bounds.get(k + 1);
                // A sub-segment between consecutive cuts crosses no ring, so its midpoint decides
                // for the whole span.
                double mid = (s + e) / 2.0;
                double mu = p.x() + mid * (q.x() - p.x());
                double mv = p.y() + mid * (q.y() - p.y());
                if (insideDomain(outerRings, holeRings, mu, mv)) {
                    if (cur == null) {
                        cur = new ArrayList<>();
                    }
                    // Uncut ends reuse the input points exactly instead of recomputing them in
                    // float.
                    Point2 start = s == 0.0 ? p : at(p, q, s);
                    Point2 end = e == 1.0 ? q : at(p, q, e);
                    // Consecutive kept sub-segments share an endpoint; it is added once.
                    if (cur.isEmpty() || !samePoint(cur.get(cur.size() - 1), start)) {
                        cur.add(start);
                    }
                    cur.add(end);
                } else if (cur != null) {
                    if (cur.size() >= 2) {
                        pieces.add(cur);
                    }
                    cur = null;
                }
            }
        }
        if (cur != null && cur.size() >= 2) {
            pieces.add(cur);
        }
        return pieces;
    }

    /**
     * Values are narrowed to float because Point2 is built from floats.
     */
    private static Point2 at(Point2 p, Point2 q, double t) {
        return new Point2((float) (p.x() + t * (q.x() - p.x())),
                (float) (p.y() + t * (q.y() - p.y())));
    }

    private static boolean samePoint(Point2 a, Point2 b) {
        return Math.hypot(a.x() - b.x(), a.y() - b.y()) < DEDUP_EPS;
    }

    /** Parameter t on segment p-q where it properly crosses segment x-y, or -1. */
    private static double segmentCrossParam(Point2 p, Point2 q, Point2 x, Point2 y) {
        double o1 = (q.x() - p.x()) * (x.y() - p.y()) - (q.y() - p.y()) * (x.x() - p.x());
        double o2 = (q.x() - p.x()) * (y.y() - p.y()) - (q.y() - p.y()) * (y.x() - p.x());
        double o3 = (y.x() - x.x()) * (p.y() - x.y()) - (y.y() - x.y()) * (p.x() - x.x());
        double o4 = (y.x() - x.x()) * (q.y() - x.y()) - (y.y() - x.y()) * (q.x() - x.x());
        // Touching, endpoint-on-segment and collinear cases give a product of zero and are not
        // treated as crossings.
        if (o1 * o2 >= 0.0 || o3 * o4 >= 0.0) {
            return -1.0;
        }
        double ex = y.x() - x.x();
        double ey = y.y() - x.y();
        double denom = (q.x() - p.x()) * ey - (q.y() - p.y()) * ex;
        // Near-parallel segments are rejected before the division.
        if (Math.abs(denom) < 1.0e-20) {
            return -1.0;
        }
        return ((x.x() - p.x()) * ey - (x.y() - p.y()) * ex) / denom;
    }

    /** True when (u,v) is in or on some outer ring and not strictly inside any hole. */
    private static boolean insideDomain(List<List<Point2>> outerRings, List<List<Point2>> holeRings,
                                        double u, double v) {
        // ON an outer ring boundary counts as inside.
        boolean in = false;
        for (List<Point2> ring : outerRings) {
            if (pointInOrOnRing(ring, u, v)) {
                in = true;
                break;
            }
        }
        if (!in) {
            return false;
        }
        for (List<Point2> ring : holeRings) {
            // Strictly INSIDE a hole is outside the domain; ON a hole boundary
            // is still inside.
            if (RingContainment.pointInRing(ring, u, v)
                    && distToRing(ring, u, v) > ON_EDGE_EPS) {
                return false;
            }
        }
        return true;
    }

    /** Shortest distance from (u,v) to any of the given rings. */
    private static double distToRings(List<List<Point2>> rings, double u, double v) {
        double best = Double.MAX_VALUE;
        for (List<Point2> ring : rings) {
            best = Math.min(best, distToRing(ring, u, v));
        }
        return best;
    }

    private static double distToRing(List<Point2> ring, double u, double v) {
        double best = Double.MAX_VALUE;
        for (int i = 0; i < ring.size(); i++) {
            Point2 a = ring.get(i);
            Point2 b = ring.get((i + 1) % ring.size());
            double ex = b.x() - a.x();
            double ey = b.y() - a.y();
            double lenSq = ex * ex + ey * ey;
            // A zero-length edge measures distance to its start point.
            double t = lenSq < 1.0e-24 ? 0.0
                    : Math.max(0.0, Math.min(1.0, ((u - a.x()) * ex + (v - a.y()) * ey) / lenSq));
            best = Math.min(best, Math.hypot(u - (a.x() + t * ex), v - (a.y() + t * ey)));
        }
        return best;
    }

    private static boolean pointInOrOnRing(List<Point2> ring, double u, double v) {
        return RingContainment.pointInRing(ring, u, v) || distToRing(ring, u, v) <= ON_EDGE_EPS;
    }

    /** True when the midpoint of {@code inner}'s first edge lies inside or on {@code ring}. */
    private static boolean ringHoldsRing(List<Point2> ring, List<Point2> inner) {
        Point2 a = inner.get(0);
        // 1 % size is 0 for a one-point ring, so the "edge" collapses to that point instead of
        // indexing past the end.
        Point2 b = inner.get(1 % inner.size());
        return pointInOrOnRing(ring, (a.x() + b.x()) / 2.0, (a.y() + b.y()) / 2.0);
    }

    private static int siteIndex(List<Point2> sites, Map<Long, Integer> dedup, Point2 p) {
        // Site keys bucket a point into a DEDUP_EPS grid cell. For example, (0.5, 0.25) gives cell
        // (500000, 250000) and key 500000 * 1000003 + 250000 = 500001750000. An exact key hit
        // returns that site directly.
        long key = dedupKey(p);
        Integer hit = dedup.get(key);
        if (hit != null) {
            return hit;
        }
        long bx = (long) Math.floor(p.x() / DEDUP_EPS);
        long by = (long) Math.floor(p.y() / DEDUP_EPS);
        // A point within DEDUP_EPS of a site can fall in a neighbouring cell, so the 3x3 block of
        // cells around it is scanned before a new site is added.
        for (long dx = -1; dx <= 1; dx++) {
            for (long dy = -1; dy <= 1; dy++) {
                Integer idx = dedup.get((bx + dx) * 1_000_003L + (by + dy));
                if (idx != null) {
                    Point2 q = sites.get(idx);
                    if (Math.hypot(q.x() - p.x(), q.y() - p.y()) < DEDUP_EPS) {
                        return idx;
                    }
                }
            }
        }
        // A new site takes the next list index. Indices already handed out never change, which is
        // what keeps the constraint pairs and domainRings valid.
        dedup.put(key, sites.size());
        sites.add(p);
        return sites.size() - 1;
    }

    private static long dedupKey(Point2 p) {
        return (long) Math.floor(p.x() / DEDUP_EPS) * 1_000_003L
                + (long) Math.floor(p.y() / DEDUP_EPS);
    }

    private static int nearestSite(List<Point2> sites, Point2 p, double maxDist) {
        int best = -1;
        double bestD = maxDist;
        for (int i = 0; i < sites.size(); i++) {
            Point2 q = sites.get(i);
            double d = Math.hypot(q.x() - p.x(), q.y() - p.y());
            // Strict comparison means a site exactly at maxDist is not a match. Ties keep the
            // lower index, and -1 means none.
            if (d < bestD) {
                bestD = d;
                best = i;
            }
        }
        return best;
    }

}
