/*
 * Proves that a list of triangle surfaces bounds one convex solid, using exact BigDecimal
 * arithmetic on the double coordinates. verify merges equal positions across surfaces into shared
 * geometric vertices and rewrites every triangle in those shared indices. It then tests each
 * triangle plane against every vertex, pairs up edges, and walks triangle adjacency to confirm one
 * connected piece. Any failed condition throws IllegalArgumentException naming it; success returns
 * counts and six times the enclosed volume.
 */
package dev.calnolix.plugin.modelimport3d;

import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Checks with exact arithmetic that the surfaces form one closed, consistently wound convex solid.
 */
final class ClosedConvexSurfaceProof {
    private ClosedConvexSurfaceProof() {
    }

    /**
     * sixVolume is six times the enclosed volume, with trailing zeros stripped so that equal
     * values share one scale.
     */
    record Proof(int sourceSlots, int geometricVertices, int triangles, int edges, BigDecimal sixVolume) {
    }

    /**
     * Key for merging vertices. Record equality compares double components with Double.compare,
     * which tells -0.0 from 0.0.
     */
    private record Position(double x, double y, double z) {
        Position(SurfaceProjection.Vertex vertex) {
            this(zero(vertex.x()), zero(vertex.y()), zero(vertex.z()));
        }

        // Folds -0.0 into 0.0 so both map to the same identity.
        private static double zero(double value) {
            return value == 0.0 ? 0.0 : value;
        }
    }

    /**
     * new BigDecimal(double) keeps the binary value exactly, so differences, cross products and
     * dot products carry no rounding and the sign tests below are exact.
     */
    private record Exact(BigDecimal x, BigDecimal y, BigDecimal z) {
        Exact(Position value) {
            this(new BigDecimal(value.x()), new BigDecimal(value.y()), new BigDecimal(value.z()));
        }

        Exact minus(Exact right) {
            return new Exact(x.subtract(right.x), y.subtract(right.y), z.subtract(right.z));
        }

        Exact cross(Exact right) {
            return new Exact(
                y.multiply(right.z).subtract(z.multiply(right.y)),
                z.multiply(right.x).subtract(x.multiply(right.z)),
                x.multiply(right.y).subtract(y.multiply(right.x)));
        }

        BigDecimal dot(Exact right) {
            return x.multiply(right.x).add(y.multiply(right.y)).add(z.multiply(right.z));
        }

        boolean zero() {
            return x.signum() == 0 && y.signum() == 0 && z.signum() == 0;
        }
    }

    /**
     * Undirected edge key with low <= high, so both directions of a seam land in the same entry.
     */
    private record Edge(int low, int high) {
    }

    /**
     * One directed traversal of an edge, from to to, in the order the triangle lists its corners.
     */
    private record Use(int triangle, int from, int to) {
    }

    static Proof verify(List<GlbSurfaceReader.Surface> surfaces) {
        require(!surfaces.isEmpty(), "empty solid");
        long slots = surfaces.stream().mapToLong(surface -> surface.positions().size()).sum();
        long indices = surfaces.stream().mapToLong(surface -> surface.indices().size()).sum();
        // Caps the input at 256 triangles. With at most 256 distinct vertices checked below, the
        // triangle-by-vertex convexity loop is bounded to 65,536 exact tests.
        require(slots <= 1024 && indices <= 768, "convex proof budget exceeded");
        var identities = new LinkedHashMap<Position, Integer>();
        var triangles = new ArrayList<int[]>();
        for (var surface : surfaces) {
            require(!surface.reflected(), "reflected winding requires explicit conversion");
            require(surface.baseColor().size() == 4 && surface.baseColor().get(3) == 1.0d,
                "opaque material required");
            require(!surface.indices().isEmpty() && surface.indices().size() % 3 == 0,
                "triangle indices required");
            var local = new ArrayList<Integer>();
            for (var vertex : surface.positions()) {
                require(Double.isFinite(vertex.x()) && Double.isFinite(vertex.y()) && Double.isFinite(vertex.z()), "nonfinite vertex");
                // Maps each surface-local slot to a global identity numbered in first-seen order.
                // Slots with identical coordinates share one number across all surfaces, which
                // lets edges match across surface seams.
                local.add(identities.computeIfAbsent(new Position(vertex), ignored -> identities.size()));
            }
            for (int index = 0; index < surface.indices().size(); index += 3) {
                var triangle = new int[3];
                for (int vertex = 0; vertex < 3; vertex++) {
                    int absolute = surface.indices().get(index + vertex);
                    require(absolute >= 0 && absolute < local.size(), "vertex index outside surface");
                    triangle[vertex] = local.get(absolute);
                }
                triangles.add(triangle);
            }
        }
        // Four is the fewest vertices that can span a volume.
        require(identities.size() >= 4 && identities.size() <= 256, "geometric vertex budget/dimension");
        var vertices = identities.keySet().stream().map(Exact::new).toList();
        var edges = new HashMap<Edge, List<Use>>();
        BigDecimal volume = BigDecimal.ZERO;
        for (int triangleIndex = 0; triangleIndex < triangles.size(); triangleIndex++) {
            var triangle = triangles.get(triangleIndex);
            var a = vertices.get(triangle[0]);
            var b = vertices.get(triangle[1]);
            var c = vertices.get(triangle[2]);
            // With corners counter-clockwise as seen from outside, this normal points outward.
            // Every vertex must then lie on or behind the plane, and at least one must lie
            // strictly behind, or else all vertices are coplanar.
            var normal = b.minus(a).cross(c.minus(a));
            require(!normal.zero(), "degenerate triangle");
            boolean strict = false;
            for (var vertex : vertices) {
                int side = normal.dot(vertex.minus(a)).signum();
                require(side <= 0, "nonconvex or inward-facing triangle");
                strict |= side < 0;
            }
            require(strict, "flat solid");
            // Adds six times the signed volume of the tetrahedron with apex at vertex 0; faces
            // touching vertex 0 add zero. For corners (0,0,0),(1,0,0),(0,1,0),(0,0,1), only face
            // (1,0,0),(0,1,0),(0,0,1) contributes, giving 1, six times the volume 1/6.
            volume = volume.add(a.minus(vertices.get(0)).dot(
                b.minus(vertices.get(0)).cross(c.minus(vertices.get(0)))));
            for (int edge = 0; edge < 3; edge++) {
                int from = triangle[edge];
                int to = triangle[(edge + 1) % 3];
                var uses = edges.computeIfAbsent(new Edge(Math.min(from, to), Math.max(from, to)), ignored -> new ArrayList<>());
                uses.add(new Use(triangleIndex, from, to));
                // A third use of one edge fails at once rather than after all triangles are
                // processed.
                require(uses.size() <= 2, "nonmanifold geometric edge");
            }
        }
        var neighbors = new ArrayList<List<Integer>>();
        for (int index = 0; index < triangles.size(); index++) {
            neighbors.add(new ArrayList<>());
        }
        for (var uses : edges.values()) {
            // Every edge needs exactly two uses running in opposite directions, which is what
            // neighbouring faces with one shared winding produce; a single use means a hole.
            require(uses.size() == 2, "open or nonmatching geometric seam");
            var a = uses.get(0);
            var b = uses.get(1);
            require(a.from() == b.to() && a.to() == b.from(), "inconsistent winding");
            neighbors.get(a.triangle()).add(b.triangle());
            neighbors.get(b.triangle()).add(a.triangle());
        }
        var visited = new boolean[triangles.size()];
        var queue = new ArrayDeque<Integer>();
        // Triangle 0 exists because every surface requires indices. A triangle can be queued more
        // than once, so visited is checked on removal.
        queue.add(0);
        int count = 0;
        while (!queue.isEmpty()) {
            int current = queue.remove();
            if (visited[current]) {
                continue;
            }
            visited[current] = true;
            count++;
            queue.addAll(neighbors.get(current));
        }
        require(count == triangles.size() && volume.signum() > 0, "disconnected or zero-volume solid");
        // The cast of slots is exact because slots was capped at 1024.
        return new Proof((int) slots, vertices.size(), triangles.size(), edges.size(), volume.stripTrailingZeros());
    }

    private static void require(boolean value, String message) {
        if (!value) {
            throw new IllegalArgumentException(message);
        }
    }
}
