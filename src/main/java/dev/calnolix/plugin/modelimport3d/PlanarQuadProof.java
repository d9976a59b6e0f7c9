/*
 * Checks that a single opaque, single-sided, non-reflected primitive is exactly one flat, convex
 * quadrilateral made of two triangles, using exact BigDecimal coordinates. Source vertices are
 * merged by exact coordinate into four corners. Each triangle's normal must be nonzero, point the
 * same way as the other's, and lie at right angles to every corner offset. Triangle edges are
 * grouped by undirected key, so that one interior edge is used twice in opposite directions. The
 * four boundary edges must form a single directed cycle, with the other corners strictly on its
 * inner side.
 */
package dev.calnolix.plugin.modelimport3d;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

final class PlanarQuadProof {
    private PlanarQuadProof() {
    }

    /**
     * Apart from the source slot count, the fields are fixed at four corners, two triangles and
     * four boundary edges once the checks pass.
     */
    record Proof(int sourceSlots, int geometricVertices, int triangles, int boundaryEdges) {
    }

    private record V(BigDecimal x, BigDecimal y, BigDecimal z) {
        V(SurfaceProjection.Vertex vertex) {
            // The caller checks the coordinates for finiteness first, since new BigDecimal rejects
            // NaN and infinities.
            this(new BigDecimal(vertex.x()), new BigDecimal(vertex.y()), new BigDecimal(vertex.z()));
        }

        V minus(V other) {
            return new V(x.subtract(other.x), y.subtract(other.y), z.subtract(other.z));
        }

        V cross(V other) {
            return new V(y.multiply(other.z).subtract(z.multiply(other.y)),
                    z.multiply(other.x).subtract(x.multiply(other.z)),
                    x.multiply(other.y).subtract(y.multiply(other.x)));
        }

        BigDecimal dot(V other) {
            return x.multiply(other.x).add(y.multiply(other.y)).add(z.multiply(other.z));
        }

        /**
         * Uses signum, so a zero component is detected whatever its BigDecimal scale.
         */
        boolean zero() {
            return x.signum() == 0 && y.signum() == 0 && z.signum() == 0;
        }
    }

    /**
     * An undirected edge key with the smaller corner index first, so both traversal directions
     * land on the same key.
     */
    private record Edge(int low, int high) {
    }

    /**
     * A directed use of an edge, from corner to corner, in triangle winding order.
     */
    private record Use(int from, int to) {
    }

    static Proof verify(List<GlbSurfaceReader.Surface> surfaces) {
        require(surfaces.size() == 1, "one plane primitive required");
        var surface = surfaces.get(0);
        require(!surface.reflected() && !surface.doubleSided(), "single-sided nonreflected plane required");
        require(surface.baseColor().size() == 4 && surface.baseColor().get(3) == 1.0d, "opaque plane required");
        // Four to six source slots allow corners to be duplicated across the two triangles, but
        // the index list must hold exactly two triangles.
        require(surface.positions().size() >= 4 && surface.positions().size() <= 6
                        && surface.indices().size() == 6,
                "two-triangle quad budget");

        var positionMap = new LinkedHashMap<V, Integer>();
        // Maps each source slot to a corner index handed out in first-seen order; slots holding A,
        // B, A, C and D map to 0, 1, 0, 2 and 3.
        var sourceToPosition = new ArrayList<Integer>();
        for (var position : surface.positions()) {
            require(Double.isFinite(position.x()) && Double.isFinite(position.y()) && Double.isFinite(position.z()),
                    "finite plane coordinates");
            var exact = new V(position);
            // normalized scales let equal coordinates map to the same corner key
            sourceToPosition.add(positionMap.computeIfAbsent(
                    new V(exact.x.stripTrailingZeros(), exact.y.stripTrailingZeros(), exact.z.stripTrailingZeros()),
                    ignored -> positionMap.size()
            ));
        }
        require(positionMap.size() == 4, "four geometric corners required");
        // LinkedHashMap keeps insertion order, so the list index of each corner matches the index
        // stored in sourceToPosition.
        var positions = List.copyOf(positionMap.keySet());
        var edges = new HashMap<Edge, List<Use>>();
        var usedSources = new HashSet<Integer>();
        V normal = null;
        for (var triangle = 0; triangle < 2; triangle++) {
            var vertices = new int[3];
            for (var slot = 0; slot < 3; slot++) {
                var source = surface.indices().get(3 * triangle + slot);
                require(source >= 0 && source < sourceToPosition.size(), "plane source index");
                usedSources.add(source);
                vertices[slot] = sourceToPosition.get(source);
            }
            var origin = positions.get(vertices[0]);
            // The cross product of the two edge vectors from the first vertex gives the triangle's
            // normal, with its direction set by the winding.
            var candidate = positions.get(vertices[1]).minus(origin)
                    .cross(positions.get(vertices[2]).minus(origin));
            require(!candidate.zero(), "degenerate plane triangle");
            if (normal == null) {
                normal = candidate;
            } else {
                // The normals must be parallel and share a direction, so both triangles wind the
                // same way.
                require(normal.cross(candidate).zero() && normal.dot(candidate).signum() > 0,
                        "plane normals differ");
            }
            // All four corners, not just the triangle's own, must lie in this triangle's plane.
            for (var position : positions) {
                require(candidate.dot(position.minus(origin)).signum() == 0, "nonplanar quad");
            }
            for (var edge = 0; edge < 3; edge++) {
                var from = vertices[edge];
                var to = vertices[(edge + 1) % 3];
                var key = new Edge(Math.min(from, to), Math.max(from, to));
                edges.computeIfAbsent(key, ignored -> new ArrayList<>()).add(new Use(from, to));
            }
        }
        // Every source slot must be referenced by some index; an unreferenced slot fails here.
        require(usedSources.size() == surface.positions().size(), "unused source slots");

        var sharedEdges = 0;
        var boundaryEdges = 0;
        var next = new HashMap<Integer, Integer>();
        var incoming = new HashSet<Integer>();
        for (var uses : edges.values()) {
            require(uses.size() <= 2, "nonmanifold plane edge");
            if (uses.size() == 2) {
                var first = uses.get(0);
                var second = uses.get(1);
                // The two triangles must traverse the shared edge in opposite directions, as
                // consistent winding requires.
                require(first.from == second.to && first.to == second.from,
                        "shared edge winding");
                sharedEdges++;
                continue;
            }
            var boundary = uses.get(0);
            boundaryEdges++;
            // Each boundary corner may start only one boundary edge and end only one, so the
            // boundary cannot branch.
            require(next.put(boundary.from, boundary.to) == null && incoming.add(boundary.to),
                    "branched boundary");
            var base = positions.get(boundary.from);
            var edge = positions.get(boundary.to).minus(base);
            for (var vertex = 0; vertex < 4; vertex++) {
                if (vertex != boundary.from && vertex != boundary.to) {
                    // The two corners off this edge must lie strictly to the left of it relative
                    // to the normal, which rules out concave, folded or self-overlapping outlines.
                    require(normal.dot(edge.cross(positions.get(vertex).minus(base))).signum() > 0,
                            "concave or overlapping plane");
                }
            }
        }
        require(sharedEdges == 1 && boundaryEdges == 4 && next.size() == 4 && incoming.size() == 4,
                "quad topology");
        // Starting at corner 0, the walk follows next four times; a revisit means a shorter loop,
        // and not ending at 0 means the boundary does not close.
        var current = 0;
        var visited = new HashSet<Integer>();
        for (var edge = 0; edge < 4; edge++) {
            require(visited.add(current), "disconnected boundary");
            current = next.get(current);
        }
        require(current == 0, "open boundary");
        return new Proof(surface.positions().size(), 4, 2, 4);
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }
}
