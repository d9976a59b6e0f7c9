/*
 * Turns each closed surface made of paired triangles into rectangular charts and gives every quad
 * corner a chart parameter. For each surface, discoverSurface joins slots that share a position,
 * builds the quads and their oriented edges, and sorts vertices into regular ones (four
 * neighbours) and extraordinary ones. It then traces cuts straight through regular vertices,
 * starting from every extraordinary one. Quads joined across uncut edges are flood-filled onto an
 * integer grid, and each connected set must fill a whole rectangle, which is split into tiles of
 * at most maxSide cells. The charts list is shared, so tile indices keep counting up across all
 * surfaces, and attribution gets two triangle records per quad in face order.
 */
package dev.calnolix.plugin.modelimport3d;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

/**
 * Discovers rectangular quad charts on closed quad source surfaces.
 *
 * <p>Cuts are traced from every extraordinary vertex along regular edge lines; the remaining
 * edges are transported into integer grid coordinates, rejecting folds, periodic conflicts and
 * overlapping source vertices.</p>
 */
final class SurfaceQuadChartDiscovery {
    private SurfaceQuadChartDiscovery() {
    }

    /**
     * One tile: the index of its source surface, its size in cells and its quad count, which the
     * tiling always sets to width times height.
     */
    record Chart(int surface, int width, int height, int quads) {
    }

    /**
     * Triangle attribution in surface order with two entries per quad, plus the tiles those
     * entries point to.
     */
    record Result(List<SurfaceWarpChartPlan.ChartTriangle> attribution, List<Chart> charts) {
        /**
         * List.copyOf makes both lists immutable copies and rejects null elements.
         */
        Result {
            attribution = List.copyOf(attribution);
            charts = List.copyOf(charts);
        }
    }

    /**
     * Key for an undirected edge; of stores the smaller index first, so both directions of one
     * edge map to the same key.
     */
    private record Edge(int a, int b) {
        static Edge of(int a, int b) {
            return new Edge(Math.min(a, b), Math.max(a, b));
        }
    }

    /**
     * A directed edge from→to in the corner order of one quad; each undirected edge must end up
     * with exactly two of these.
     */
    private record Link(int face, int from, int to) {
    }

    /**
     * A step into a neighbour quad: face is the neighbour, and from/to is that neighbour's own
     * directed copy of the shared edge.
     */
    private record Step(int face, int from, int to) {
    }

    /**
     * Position on a straight walk: the walk reached current coming from previous.
     */
    private record State(int previous, int current) {
    }

    /**
     * Integer lattice point used while laying quads onto the chart grid.
     */
    private record Grid(int x, int y) {
        Grid add(Grid other) {
            return new Grid(x + other.x, y + other.y);
        }

        Grid subtract(Grid other) {
            return new Grid(x - other.x, y - other.y);
        }
    }

    /**
     * Square tiling: each tile side is min(maxSide, width, height) of its component, so tiles are
     * square except for the leftover tiles at the right and top.
     */
    static Result discover(List<GlbSurfaceReader.Surface> sources, int maxSide) {
        return discover(sources, maxSide, false);
    }

    /** Like {@link #discover}, but tiles each chart with independent width and height limits. */
    static Result discoverRectangular(List<GlbSurfaceReader.Surface> sources, int maxSide) {
        return discover(sources, maxSide, true);
    }

    /**
     * Checks the input bounds, then handles each surface in order, appending to shared output
     * lists so that chart indices keep increasing from one surface to the next.
     */
    private static Result discover(List<GlbSurfaceReader.Surface> sources, int maxSide, boolean rectangular) {
        Objects.requireNonNull(sources);
        require(!sources.isEmpty() && sources.size() <= 1024 && maxSide >= 1
            && maxSide <= 32, "bounded source/chart tile inputs");
        // Running totals; because the budget check is inside the loop, it fails on the first
        // source that pushes either total over its cap, before any topology is built.
        long slots = 0;
        long triangles = 0;
        for (GlbSurfaceReader.Surface source : sources) {
            slots += source.positions().size();
            triangles += source.indices().size() / 3;
            // Every six indices form one quad as two triangles, and every position slot needs a
            // matching UV slot.
            require(!source.positions().isEmpty()
                && source.positions().size() == source.textureUvs().size()
                && !source.indices().isEmpty() && source.indices().size() % 6 == 0,
                    "complete source quad triangle pairs required");
            require(slots <= 100_000 && triangles <= 200_000,
                    "source chart discovery budget before topology allocation");
        }

        ArrayList<Chart> charts = new ArrayList<>();
        ArrayList<SurfaceWarpChartPlan.ChartTriangle> attribution = new ArrayList<>();
        for (int s = 0; s < sources.size(); s++) {
            discoverSurface(sources.get(s), s, maxSide, rectangular, charts, attribution);
        }
        return new Result(attribution, charts);
    }

    private static void discoverSurface(GlbSurfaceReader.Surface source, int surface,
                                        int maxSide, boolean rectangular, ArrayList<Chart> charts,
                                        ArrayList<SurfaceWarpChartPlan.ChartTriangle> attribution) {
        // Joins slots with identical coordinates into one topology vertex; ids are handed out
        // densely in first-seen order, so they run from 0 to topology.size()-1.
        HashMap<SurfaceProjection.Vertex, Integer> topology = new HashMap<>();
        int[] slotTopology = new int[source.positions().size()];
        for (int i = 0; i < slotTopology.length; i++) {
            SurfaceProjection.Vertex p = source.positions().get(i);
            require(Double.isFinite(p.x()) && Double.isFinite(p.y()) && Double.isFinite(p.z()),
                    "finite world positions required");
            // Record equality distinguishes -0.0 from 0.0; normalize so both map to one vertex.
            SurfaceProjection.Vertex key = new SurfaceProjection.Vertex(
                    p.x() == 0.0 ? 0.0 : p.x(), p.y() == 0.0 ? 0.0 : p.y(), p.z() == 0.0 ? 0.0 : p.z());
            slotTopology[i] = topology.computeIfAbsent(key, ignored -> topology.size());
        }

        int count = source.indices().size() / 6;
        int[][] quads = new int[count][4];
        HashMap<Edge, ArrayList<Link>> links = new HashMap<>();
        ArrayList<Set<Integer>> neighbors = new ArrayList<>();
        // For each vertex v, fans maps every neighbour n to the neighbours that share a quad
        // corner at v with n; in a closed disk fan each n has exactly two.
        ArrayList<Map<Integer, Set<Integer>>> fans = new ArrayList<>();
        // Counts the quad corners at each vertex, to compare with the number of distinct fan
        // neighbours.
        int[] incident = new int[topology.size()];
        for (int i = 0; i < topology.size(); i++) {
            neighbors.add(new TreeSet<>());
            fans.add(new HashMap<>());
        }
        for (int f = 0; f < count; f++) {
            int[] ix = new int[6];
            for (int c = 0; c < 6; c++) {
                ix[c] = source.indices().get(f * 6 + c);
                require(ix[c] >= 0 && ix[c] < slotTopology.length,
                        "source index outside slot domain");
            }
            // The triangles must be (a,b,c) and (a,c,d), which share the 0-2 diagonal, so the quad
            // is a,b,c,d with d taken from index 5.
            require(ix[0] == ix[3] && ix[2] == ix[4],
                    "source triangles must retain quad 0-2 diagonal");
            int[] q = quads[f];
            for (int c = 0; c < 4; c++) {
                // c==3 reads index 5: for indices [0,1,2,0,2,7] the quad is slots 0,1,2,7, then
                // mapped to their welded ids.
                q[c] = slotTopology[ix[c == 3 ? 5 : c]];
            }
            require(Arrays.stream(q).distinct().count() == 4, "collapsed source quad");
            for (int c = 0; c < 4; c++) {
                int v = q[c];
                int previous = q[(c + 3) % 4];
                int next = q[(c + 1) % 4];
                incident[v]++;
                // Records the outgoing edge of this corner; a third use of any undirected edge
                // fails at once.
                ArrayList<Link> entries = links.computeIfAbsent(Edge.of(v, next), ignored -> new ArrayList<>());
                entries.add(new Link(f, v, next));
                require(entries.size() <= 2, "nonmanifold source edge");
                neighbors.get(v).add(previous);
                neighbors.get(v).add(next);
                fans.get(v).computeIfAbsent(previous, ignored -> new HashSet<>()).add(next);
                fans.get(v).computeIfAbsent(next, ignored -> new HashSet<>()).add(previous);
            }
        }
        // Each edge must be shared by exactly two quads that run along it in opposite directions,
        // which makes the surface closed and consistently oriented.
        for (ArrayList<Link> entries : links.values()) {
            require(entries.size() == 2 && entries.get(0).from() == entries.get(1).to()
                    && entries.get(0).to() == entries.get(1).from(),
                    "closed oriented two-manifold edge required");
        }

        HashMap<State, Integer> opposite = new HashMap<>();
        ArrayList<Integer> extraordinary = new ArrayList<>();
        for (int v = 0; v < topology.size(); v++) {
            Map<Integer, Set<Integer>> fan = fans.get(v);
            // In one closed fan, the number of corners equals the number of distinct neighbours
            // and each neighbour touches two corners; fewer distinct neighbours than corners means
            // some neighbour is reached twice.
            require(!fan.isEmpty() && fan.size() == incident[v]
                    && fan.values().stream().allMatch(s -> s.size() == 2), "ambiguous source vertex fan");
            // Breadth-first walk over the neighbour-to-neighbour links of the fan; they must form
            // one connected ring, otherwise two separate fans were joined at the same position.
            HashSet<Integer> seen = new HashSet<>();
            ArrayDeque<Integer> todo = new ArrayDeque<>();
            todo.add(fan.keySet().iterator().next());
            while (!todo.isEmpty()) {
                int n = todo.remove();
                if (seen.add(n)) {
                    todo.addAll(fan.get(n));
                }
            }
            require(seen.size() == fan.size(), "coincident disconnected source vertex fans unsupported");

            // Any valence other than four makes the vertex extraordinary, and it gets no
            // straight-through continuation.
            if (neighbors.get(v).size() != 4) {
                extraordinary.add(v);
                continue;
            }
            // For a regular ring a,b,c,d around v, arriving from a removes a's fan partners b and
            // d and a itself, leaving c as the straight continuation; opposite stores (a,v)→c.
            for (int incoming : neighbors.get(v)) {
                HashSet<Integer> remaining = new HashSet<>(neighbors.get(v));
                remaining.removeAll(fan.get(incoming));
                remaining.remove(incoming);
                require(remaining.size() == 1, "regular quad fan has no unique opposite edge");
                opposite.put(new State(incoming, v), remaining.iterator().next());
            }
        }

        // With no extraordinary vertex there is nowhere to start a cut, so a fully regular surface
        // is rejected.
        require(!extraordinary.isEmpty(), "closed fully regular periodic surfaces need explicit cuts");
        HashSet<Edge> cuts = new HashSet<>();
        // Each trace leaves an extraordinary vertex along one edge and keeps going straight
        // through regular vertices until it reaches another extraordinary vertex; every edge
        // walked becomes a cut.
        for (int start : extraordinary) {
            for (int first : neighbors.get(start)) {
                // A first edge that is already cut was covered by a trace arriving from its other
                // end, which walks the same line in reverse.
                if (cuts.contains(Edge.of(start, first))) {
                    continue;
                }
                int previous = start;
                int current = first;
                HashSet<State> walked = new HashSet<>();
                for (;;) {
                    State state = new State(previous, current);
                    // Coming back to a directed walk position means the line loops through regular
                    // vertices forever.
                    require(walked.add(state), "singularity trace entered periodic regular loop");
                    cuts.add(Edge.of(previous, current));
                    if (neighbors.get(current).size() != 4) {
                        break;
                    }
                    int next = opposite.get(state);
                    previous = current;
                    current = next;
                }
            }
        }

        // Quads are linked only across uncut edges, so the cuts become chart boundaries.
        ArrayList<ArrayList<Step>> adjacency = new ArrayList<>();
        for (int f = 0; f < count; f++) {
            adjacency.add(new ArrayList<>());
        }
        for (Map.Entry<Edge, ArrayList<Link>> entry : links.entrySet()) {
            if (!cuts.contains(entry.getKey())) {
                Link a = entry.getValue().get(0);
                Link b = entry.getValue().get(1);
                adjacency.get(a.face()).add(new Step(b.face(), b.from(), b.to()));
                adjacency.get(b.face()).add(new Step(a.face(), a.from(), a.to()));
            }
        }
        // Sorting by neighbour face makes the traversal order, and so the grid placement,
        // independent of HashMap iteration order.
        for (ArrayList<Step> steps : adjacency) {
            steps.sort(Comparator.comparingInt(Step::face));
        }

        // visited covers all components of this surface; chartIds and parameters are filled per
        // quad by the tiling below.
        boolean[] visited = new boolean[count];
        int[] chartIds = new int[count];
        Arrays.fill(chartIds, -1);
        SurfaceWarpChartPlan.Parameter[][] parameters = new SurfaceWarpChartPlan.Parameter[count][4];
        for (int first = 0; first < count; first++) {
            if (visited[first]) {
                continue;
            }
            // Each component starts fresh: its first unvisited quad is placed as the unit square
            // with corners counter-clockwise, so the inside of every quad lies to the left of its
            // own directed edges.
            HashMap<Integer, Grid> assigned = new HashMap<>();
            Grid[] initial = {new Grid(0, 0), new Grid(1, 0), new Grid(1, 1), new Grid(0, 1)};
            for (int c = 0; c < 4; c++) {
                assigned.put(quads[first][c], initial[c]);
            }
            ArrayList<Integer> component = new ArrayList<>();
            ArrayDeque<Integer> todo = new ArrayDeque<>();
            todo.add(first);
            visited[first] = true;
            while (!todo.isEmpty()) {
                int f = todo.remove();
                component.add(f);
                for (Step step : adjacency.get(f)) {
                    // Both endpoints are already placed because they are corners of the dequeued
                    // quad f.
                    Grid pu = assigned.get(step.from());
                    Grid pv = assigned.get(step.to());
                    Grid delta = pv.subtract(pu);
                    require(Math.abs(delta.x()) + Math.abs(delta.y()) == 1,
                            "transported edge is not a unit grid step");
                    // left turns delta 90° counter-clockwise, pointing into the neighbour.
                    // Example: the first quad A,B,C,D sits at (0,0),(1,0),(1,1),(0,1); its
                    // neighbour across B→C holds C→B, so pu=(1,1), pv=(1,0), delta=(0,-1),
                    // left=(1,0), and the neighbour's corners become (1,1),(1,0),(2,0),(2,1).
                    Grid left = new Grid(-delta.y(), delta.x());
                    int[] q = quads[step.face()];
                    int index;
                    // Finds the neighbour's corner that starts the shared edge; the check below
                    // then requires the next corner to be its end.
                    for (index = 0; index < 4 && q[index] != step.from(); index++) {
                    }
                    require(index < 4 && q[(index + 1) % 4] == step.to(),
                            "source winding differs across chart transport");
                    Grid[] points = {pu, pv, pv.add(left), pu.add(left)};
                    for (int c = 0; c < 4; c++) {
                        // A vertex that is already placed must land on the same point; this also
                        // rechecks edges back into visited quads, so a twist, or a loop that
                        // closes around the surface, fails here.
                        Grid old = assigned.putIfAbsent(q[(index + c) % 4], points[c]);
                        require(old == null || old.equals(points[c]),
                                "nonrectangular/periodic chart transport conflict");
                    }
                    if (!visited[step.face()]) {
                        visited[step.face()] = true;
                        todo.add(step.face());
                    }
                }
            }
            // Distinct source vertices must not share a grid point.
            require(new HashSet<>(assigned.values()).size() == assigned.size(),
                    "chart overlaps distinct source vertices");

            int minX = Integer.MAX_VALUE;
            int minY = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE;
            int maxY = Integer.MIN_VALUE;
            for (Grid p : assigned.values()) {
                minX = Math.min(minX, p.x());
                minY = Math.min(minY, p.y());
                maxX = Math.max(maxX, p.x());
                maxY = Math.max(maxY, p.y());
            }
            int width = maxX - minX;
            int height = maxY - minY;
            // A w×h rectangle has w·h cells and (w+1)(h+1) corners, and requiring both counts
            // rules out holes and extra vertices; for example, a 3×2 component needs 6 quads and
            // 12 vertices.
            require(width > 0 && height > 0 && (long) width * height == component.size()
                    && (long) (width + 1) * (height + 1) == assigned.size(),
                    "chart component is not a full rectangular source grid");
            // Maps the lower-left corner of each quad, shifted so the bounding box starts at 0,0,
            // to that quad's face.
            HashMap<Grid, Integer> cells = new HashMap<>();
            for (int f : component) {
                int lx = Integer.MAX_VALUE;
                int ly = Integer.MAX_VALUE;
                int hx = Integer.MIN_VALUE;
                int hy = Integer.MIN_VALUE;
                for (int v : quads[f]) {
                    Grid p = assigned.get(v);
                    lx = Math.min(lx, p.x());
                    ly = Math.min(ly, p.y());
                    hx = Math.max(hx, p.x());
                    hy = Math.max(hy, p.y());
                }
                // Each quad must cover exactly one unit cell, and no two quads may share one.
                require(hx - lx == 1 && hy - ly == 1 && cells.put(new Grid(lx - minX, ly - minY), f) == null,
                        "duplicate/non-unit source chart cell");
            }

            // Larger components are split into tiles of at most maxSide cells per side;
            // parameters are renormalized per tile.
            int shortSide = Math.min(maxSide, Math.min(width, height));
            // Example: width 10, height 3 and maxSide 4 give square 3×3 tiles starting at x
            // 0,3,6,9, the last one 1 wide; rectangular mode gives 4×3 tiles at 0,4,8, the last
            // one 2 wide.
            int tileWidth = rectangular ? Math.min(maxSide, width) : shortSide;
            int tileHeight = rectangular ? Math.min(maxSide, height) : shortSide;
            for (int by = 0; by < height; by += tileHeight) {
                for (int bx = 0; bx < width; bx += tileWidth) {
                    int w = Math.min(tileWidth, width - bx);
                    int h = Math.min(tileHeight, height - by);
                    int chart = charts.size();
                    // The cap counts tiles across all surfaces, because charts is shared.
                    require(chart < 1024, "discovered chart budget");
                    charts.add(new Chart(surface, w, h, w * h));
                    for (int y = by; y < by + h; y++) {
                        for (int x = bx; x < bx + w; x++) {
                            Integer f = cells.get(new Grid(x, y));
                            require(f != null, "missing rectangular chart cell");
                            chartIds[f] = chart;
                            for (int c = 0; c < 4; c++) {
                                Grid p = assigned.get(quads[f][c]);
                                // Grid points are shifted to the tile origin and divided by the
                                // tile size, so each tile maps to 0..1 in both directions; a
                                // vertex on a shared tile edge gets 1 in one tile and 0 in the
                                // next.
                                parameters[f][c] = new SurfaceWarpChartPlan.Parameter(
                                        (p.x() - minX - bx) / (double) w, (p.y() - minY - by) / (double) h);
                            }
                        }
                    }
                }
            }
        }

        // Triangle f*2 uses corners 0,1,2 and triangle f*2+1 uses corners 0,2,3, matching the
        // source triangles checked above.
        for (int f = 0; f < count; f++) {
            require(chartIds[f] >= 0, "incomplete original face attribution");
            SurfaceWarpChartPlan.Parameter[] p = parameters[f];
            attribution.add(new SurfaceWarpChartPlan.ChartTriangle(
                    new SurfaceWarpChartPlan.Triangle(surface, f * 2), chartIds[f],
                    List.of(p[0], p[1], p[2])));
            attribution.add(new SurfaceWarpChartPlan.ChartTriangle(
                    new SurfaceWarpChartPlan.Triangle(surface, f * 2 + 1), chartIds[f],
                    List.of(p[0], p[2], p[3])));
        }
    }

    /**
     * Every validation failure is raised as an IllegalArgumentException carrying the message.
     */
    private static void require(boolean ok, String message) {
        if (!ok) {
            throw new IllegalArgumentException(message);
        }
    }
}
