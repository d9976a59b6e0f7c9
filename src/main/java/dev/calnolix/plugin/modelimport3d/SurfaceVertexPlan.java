/*
 * Splits a list of source surfaces into at most maximumMeshes triangle meshes and records, for
 * every output vertex and triangle, which source slot or triangle it came from. compile validates
 * the input and computes a six-value feature per triangle: its normalized centroid and half its
 * unit normal. It then finds the connected face groups of each surface through shared-edge
 * adjacency. Next it keeps splitting the highest-scoring group in two by growing regions over that
 * adjacency. Finally it rebuilds each group as a compact mesh with its own slot numbering.
 */
package dev.calnolix.plugin.modelimport3d;

import dev.calnolix.sdk.cubism.model.Point2;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.TreeSet;

/** Partitions source surfaces into meshes, duplicating slots that are shared between partitions. */
final class SurfaceVertexPlan {
    private SurfaceVertexPlan() {}

    /**
     * Identifies one source vertex by surface index and its index into that surface's positions
     * and texture UVs.
     */
    record Slot(int surface, int sourceSlot) {}

    /**
     * Identifies one source triangle by surface index and triangle number, where triangle t uses
     * indices 3t to 3t+2 of the surface.
     */
    record Triangle(int surface, int sourceTriangle) {}

    /**
     * positions, uvs and slots are parallel lists indexed by local slot. indices holds three local
     * slot numbers per triangle, and triangles gives the source of each index triple in the same
     * order.
     */
    record Mesh(
            List<SurfaceProjection.Vertex> positions,
            List<Point2> uvs,
            List<Slot> slots,
            List<Integer> indices,
            List<Triangle> triangles) {
        /**
         * List.copyOf makes the stored lists unmodifiable and rejects null elements.
         */
        Mesh {
            positions = List.copyOf(positions);
            uvs = List.copyOf(uvs);
            slots = List.copyOf(slots);
            indices = List.copyOf(indices);
            triangles = List.copyOf(triangles);
        }
    }

    /**
     * repeatedSlots receives the sum of every mesh's local slot count, so a source slot used by
     * two meshes is counted twice.
     */
    record Plan(
            List<GlbSurfaceReader.Surface> sources,
            List<Mesh> meshes,
            long repeatedSlots) {
        Plan {
            sources = List.copyOf(sources);
            meshes = List.copyOf(meshes);
        }
    }

    /**
     * feature holds the centroid scaled into the surface bounds (indices 0 to 2) and half the unit
     * normal (indices 3 to 5).
     */
    private record Face(int surface, int triangle, double[] feature) {}

    /**
     * dimension is the feature index with the widest spread among these faces, and score is that
     * spread times the square root of the face count; both come from leaf().
     */
    private record Leaf(List<Face> faces, int dimension, double score) {}

    /**
     * Queue entry for the two-region growth in splitConnected; side 0 grows from the low end and
     * side 1 from the high end.
     */
    private record Visit(int triangle, int side, double distance) {}

    static Plan compile(List<GlbSurfaceReader.Surface> input, int maximumMeshes) {
        // The input surface count must fit the budget because each surface yields at least one
        // leaf and leaves never merge.
        if (input.isEmpty()
                || input.size() > maximumMeshes
                || maximumMeshes < 1
                || maximumMeshes > 1001) {
            throw new IllegalArgumentException("source partition mesh budget");
        }
        List<GlbSurfaceReader.Surface> sources = List.copyOf(input);
        ArrayList<Leaf> leaves = new ArrayList<>();
        ArrayList<int[][]> graphs = new ArrayList<>();
        long faceCount = 0L;
        long slotCount = 0L;
        for (int surface = 0; surface < sources.size(); surface++) {
            GlbSurfaceReader.Surface source = sources.get(surface);
            // Both counters accumulate over all surfaces, so the 200000-face and 100000-slot caps
            // apply to the whole input, checked after each surface is added.
            slotCount += source.positions().size();
            faceCount += source.indices().size() / 3;
            if (source.positions().isEmpty()
                    || source.positions().size() != source.textureUvs().size()
                    || source.indices().isEmpty()
                    || source.indices().size() % 3 != 0
                    || faceCount > 200000L
                    || slotCount > 100000L) {
                throw new IllegalArgumentException("complete bounded source faces/slots required");
            }
            double[] low = {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY};
            double[] high = {Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
            for (SurfaceProjection.Vertex point : source.positions()) {
                double[] values = {point.x(), point.y(), point.z()};
                for (int axis = 0; axis < 3; axis++) {
                    low[axis] = Math.min(low[axis], values[axis]);
                    high[axis] = Math.max(high[axis], values[axis]);
                }
            }
            double extent = Math.max(high[0] - low[0], Math.max(high[1] - low[1], high[2] - low[2]));
            // Written as !(extent > 0) so that a NaN extent, caused by any NaN coordinate, is
            // rejected along with a flat point set.
            if (!(extent > 0)) throw new IllegalArgumentException("zero source extent");
            ArrayList<Face> faces = new ArrayList<>();
            BitSet referenced = new BitSet(source.positions().size());
            for (int triangle = 0; triangle < source.indices().size() / 3; triangle++) {
                SurfaceProjection.Vertex[] corners = new SurfaceProjection.Vertex[3];
                double[] feature = new double[6];
                for (int corner = 0; corner < 3; corner++) {
                    int slot = source.indices().get(3 * triangle + corner);
                    if (slot < 0 || slot >= source.positions().size()) {
                        throw new IllegalArgumentException("source index outside slots");
                    }
                    referenced.set(slot);
                    corners[corner] = source.positions().get(slot);
                    feature[0] += corners[corner].x() / 3.0;
                    feature[1] += corners[corner].y() / 3.0;
                    feature[2] += corners[corner].z() / 3.0;
                }
                for (int axis = 0; axis < 3; axis++) {
                    // Dividing by the single largest span keeps the proportions: each coordinate
                    // falls in [0,1], and only the longest axis reaches both ends.
                    feature[axis] = (feature[axis] - low[axis]) / extent;
                }
                double ax = corners[1].x() - corners[0].x();
                double ay = corners[1].y() - corners[0].y();
                double az = corners[1].z() - corners[0].z();
                double bx = corners[2].x() - corners[0].x();
                double by = corners[2].y() - corners[0].y();
                double bz = corners[2].z() - corners[0].z();
                // Cross product of two edge vectors; its direction follows the corner winding
                // order.
                double nx = ay * bz - az * by;
                double ny = az * bx - ax * bz;
                double nz = ax * by - ay * bx;
                double length = Math.sqrt(nx * nx + ny * ny + nz * nz);
                // A degenerate triangle has zero length here and keeps a zero normal part, so it
                // is grouped by position alone.
                if (length > 0) {
                    // Scaling by 0.5 bounds each normal component to [-0.5,0.5]. Two coincident
                    // faces with opposite normals are therefore 1.0 apart in feature space, the
                    // same as centroids at opposite ends of the longest axis.
                    feature[3] = 0.5 * nx / length;
                    feature[4] = 0.5 * ny / length;
                    feature[5] = 0.5 * nz / length;
                }
                faces.add(new Face(surface, triangle, feature));
            }
            // Any slot not named by an index would be lost, because meshes only copy slots that
            // their triangles reach.
            if (referenced.cardinality() != source.positions().size()) {
                throw new IllegalArgumentException("unused source slots need explicit preservation support");
            }
            int[][] adjacency = adjacency(source);
            graphs.add(adjacency);
            BitSet visited = new BitSet(faces.size());
            // Breadth-first search over the adjacency turns each connected group of faces into one
            // leaf, so a leaf never mixes surfaces.
            for (int faceIndex = 0; faceIndex < faces.size(); faceIndex++) {
                if (visited.get(faceIndex)) continue;
                ArrayList<Face> component = new ArrayList<>();
                ArrayDeque<Integer> pending = new ArrayDeque<>();
                pending.add(faceIndex);
                visited.set(faceIndex);
                while (!pending.isEmpty()) {
                    int active = pending.remove();
                    component.add(faces.get(active));
                    for (int neighbor : adjacency[active]) {
                        if (!visited.get(neighbor)) {
                            visited.set(neighbor);
                            pending.add(neighbor);
                        }
                    }
                }
                leaves.add(leaf(component));
            }
        }
        if (leaves.size() > maximumMeshes) {
            throw new IllegalArgumentException("connected source components exceed mesh budget");
        }
        // Greedy refinement: each pass removes one leaf and adds two, growing the count by one
        // until the budget is reached or no leaf has more than one face.
        while (leaves.size() < maximumMeshes) {
            int bestIndex = -1;
            double bestScore = -1.0;
            for (int index = 0; index < leaves.size(); index++) {
                Leaf leaf = leaves.get(index);
                // Single-face leaves cannot be split. When scores tie, the strict comparison keeps
                // the earliest leaf.
                if (leaf.faces().size() > 1 && leaf.score() > bestScore) {
                    bestIndex = index;
                    bestScore = leaf.score();
                }
            }
            if (bestIndex < 0) break;
            Leaf selected = leaves.remove(bestIndex);
            List<List<Face>> children = splitConnected(
                    selected, graphs.get(selected.faces().get(0).surface()));
            leaves.add(leaf(children.get(0)));
            leaves.add(leaf(children.get(1)));
        }
        // Orders meshes by surface, then by smallest source triangle, so the output order does not
        // depend on the split order.
        leaves.sort(Comparator.comparingInt((Leaf leaf) -> leaf.faces().get(0).surface())
                .thenComparingInt(leaf -> leaf.faces().stream()
                        .mapToInt(Face::triangle).min().orElseThrow()));
        ArrayList<Mesh> meshes = new ArrayList<>();
        long duplicates = 0L;
        for (Leaf leaf : leaves) {
            ArrayList<Face> faces = new ArrayList<>(leaf.faces());
            faces.sort(Comparator.comparingInt(Face::triangle));
            // Local slot numbers are assigned in first-use order while triangles are walked in
            // source order. A source slot reached by several meshes gets a separate entry in each.
            LinkedHashMap<Slot, Integer> slots = new LinkedHashMap<>();
            ArrayList<SurfaceProjection.Vertex> positions = new ArrayList<>();
            ArrayList<Point2> textureUvs = new ArrayList<>();
            ArrayList<Integer> indices = new ArrayList<>();
            ArrayList<Triangle> triangles = new ArrayList<>();
            for (Face face : faces) {
                GlbSurfaceReader.Surface source = sources.get(face.surface());
                triangles.add(new Triangle(face.surface(), face.triangle()));
                for (int corner = 0; corner < 3; corner++) {
                    Slot local = new Slot(face.surface(),
                            source.indices().get(3 * face.triangle() + corner));
                    Integer index = slots.get(local);
                    if (index == null) {
                        index = slots.size();
                        slots.put(local, index);
                        positions.add(source.positions().get(local.sourceSlot()));
                        textureUvs.add(source.textureUvs().get(local.sourceSlot()));
                    }
                    indices.add(index);
                }
            }
            // The 65535 limit applies to one mesh; the next check caps the total across all meshes
            // at 100000.
            if (slots.size() > 65535) {
                throw new IllegalArgumentException("partition exceeds native/aggregate source slot budget");
            }
            duplicates += slots.size();
            if (duplicates > 100000L) {
                throw new IllegalArgumentException("partition exceeds native/aggregate source slot budget");
            }
            meshes.add(new Mesh(positions, textureUvs, new ArrayList<>(slots.keySet()), indices, triangles));
        }
        return new Plan(sources, meshes, duplicates);
    }

    /**
     * Builds the face-neighbour lists of one surface: triangles are neighbours when they share an
     * edge between equal positions, even if the slots differ, for example at UV seams.
     */
    private static int[][] adjacency(GlbSurfaceReader.Surface source) {
        HashMap<SurfaceProjection.Vertex, Integer> canonical = new HashMap<>();
        int[] vertex = new int[source.positions().size()];
        for (int slot = 0; slot < vertex.length; slot++) {
            SurfaceProjection.Vertex original = source.positions().get(slot);
            // Normalizes -0.0 to 0.0 so equal positions share one key
            SurfaceProjection.Vertex key = new SurfaceProjection.Vertex(
                    original.x() == 0 ? 0 : original.x(),
                    original.y() == 0 ? 0 : original.y(),
                    original.z() == 0 ? 0 : original.z());
            // Ids are given in slot order, so equal positions share the id of their first slot.
            Integer id = canonical.get(key);
            if (id == null) {
                id = canonical.size();
                canonical.put(key, id);
            }
            vertex[slot] = id;
        }
        int triangles = source.indices().size() / 3;
        HashMap<Long, List<Integer>> edges = new HashMap<>();
        ArrayList<Set<Integer>> graph = new ArrayList<>();
        for (int triangle = 0; triangle < triangles; triangle++) graph.add(new TreeSet<>());
        for (int triangle = 0; triangle < triangles; triangle++) {
            // Makes a triangle that names the same edge twice register only once on that edge.
            HashSet<Long> local = new HashSet<>();
            for (int corner = 0; corner < 3; corner++) {
                int a = vertex[source.indices().get(triangle * 3 + corner)];
                int b = vertex[source.indices().get(triangle * 3 + (corner + 1) % 3)];
                if (a == b) continue;
                // Packs the smaller id into the high 32 bits and the larger into the low 32 bits,
                // so both windings give one key; ids 3 and 7 give (3 << 32) | 7.
                long edge = ((long) Math.min(a, b) << 32) | Integer.toUnsignedLong(Math.max(a, b));
                if (local.add(edge)) edges.computeIfAbsent(edge, ignored -> new ArrayList<>()).add(triangle);
            }
        }
        for (List<Integer> incident : edges.values()) {
            // Linking is quadratic in the number of triangles on an edge, so an edge touching more
            // than 32 triangles fails the whole surface.
            if (incident.size() > 32) throw new IllegalArgumentException("source non-manifold edge exceeds adjacency budget");
            for (int a : incident) for (int b : incident) if (a != b) {
                graph.get(a).add(b);
                graph.get(b).add(a);
            }
        }
        // The TreeSet lists give sorted, duplicate-free neighbour arrays indexed by triangle
        // number.
        return graph.stream().map(set -> set.stream().mapToInt(Integer::intValue).toArray())
                .toArray(int[][]::new);
    }

    /**
     * Splits a multi-face leaf in two by seeding the faces with the lowest and highest feature
     * value on the leaf's dimension. Both regions grow at once with Dijkstra's method over the
     * face graph, and each face joins the seed that is nearest in summed feature distance.
     */
    private static List<List<Face>> splitConnected(Leaf leaf, int[][] graph) {
        List<Face> faces = leaf.faces();
        int dimension = leaf.dimension();
        ArrayList<Face> ordered = new ArrayList<>(faces);
        ordered.sort(Comparator.comparingDouble((Face face) -> face.feature()[dimension])
                .thenComparingInt(Face::triangle));
        // Ties on the feature value are broken by triangle number, so the seeds are deterministic.
        // With more than one face they are two different triangles.
        int start = ordered.get(0).triangle();
        int opposite = ordered.get(ordered.size() - 1).triangle();
        // Faces outside this leaf stay null and are skipped, keeping growth inside the leaf even
        // though the graph covers the whole surface.
        Face[] byTriangle = new Face[graph.length];
        for (Face face : faces) byTriangle[face.triangle()] = face;
        double[] distance = new double[graph.length];
        java.util.Arrays.fill(distance, Double.POSITIVE_INFINITY);
        int[] owner = new int[graph.length];
        java.util.Arrays.fill(owner, -1);
        // Grows two regions from the extreme faces along the split dimension
        PriorityQueue<Visit> pending = new PriorityQueue<>(Comparator
                .comparingDouble(Visit::distance).thenComparingInt(Visit::side)
                .thenComparingInt(Visit::triangle));
        distance[start] = distance[opposite] = 0.0;
        owner[start] = 0;
        owner[opposite] = 1;
        pending.add(new Visit(start, 0, 0.0));
        pending.add(new Visit(opposite, 1, 0.0));
        while (!pending.isEmpty()) {
            Visit current = pending.remove();
            int triangle = current.triangle();
            // A queued entry is stale if a shorter distance, or an equal one from side 0, has
            // since been recorded; it is dropped instead of being expanded again.
            if (current.distance() != distance[triangle] || current.side() != owner[triangle]) continue;
            for (int next : graph[triangle]) {
                if (byTriangle[next] == null) continue;
                double cost = 0.0;
                for (int index = 0; index < 6; index++) {
                    double difference = byTriangle[triangle].feature()[index]
                            - byTriangle[next].feature()[index];
                    cost += difference * difference;
                }
                // The small positive step makes each move cost something even between faces with
                // identical features, so a seed at distance 0 can never be taken by the other
                // side.
                double candidate = current.distance() + Math.sqrt(cost) + 1e-8;
                // At equal distance side 0 wins, so the order of the outcome does not depend on
                // the queue.
                if (candidate < distance[next]
                        || (candidate == distance[next] && current.side() < owner[next])) {
                    distance[next] = candidate;
                    owner[next] = current.side();
                    pending.add(new Visit(next, current.side(), candidate));
                }
            }
        }
        ArrayList<Face> left = new ArrayList<>();
        ArrayList<Face> right = new ArrayList<>();
        for (Face face : faces) {
            // A face that neither region reached means the leaf was not connected within the
            // graph.
            if (owner[face.triangle()] < 0) throw new IllegalStateException("disconnected partition leaf");
            (owner[face.triangle()] == 0 ? left : right).add(face);
        }
        if (left.isEmpty() || right.isEmpty()) throw new IllegalStateException("empty connected partition");
        return List.of(left, right);
    }

    /**
     * Picks the feature dimension with the largest spread among the faces; ties keep the lower
     * index, so position is preferred over normal.
     */
    private static Leaf leaf(List<Face> faces) {
        double[] low = new double[6];
        double[] high = new double[6];
        java.util.Arrays.fill(low, Double.POSITIVE_INFINITY);
        java.util.Arrays.fill(high, Double.NEGATIVE_INFINITY);
        for (Face face : faces) {
            for (int index = 0; index < 6; index++) {
                low[index] = Math.min(low[index], face.feature()[index]);
                high[index] = Math.max(high[index], face.feature()[index]);
            }
        }
        int dimension = 0;
        for (int index = 1; index < 6; index++) {
            if (high[index] - low[index] > high[dimension] - low[dimension]) dimension = index;
        }
        // Weighting by the square root of the face count favours larger groups: 16 faces with
        // spread 0.5 score 2.0, which beats 4 faces with spread 0.9 scoring 1.8.
        return new Leaf(List.copyOf(faces), dimension,
                (high[dimension] - low[dimension]) * Math.sqrt(faces.size()));
    }
}
