/*
 * Converts an auto-mesh layout into positions for an existing ArtMesh. It builds an
 * AutoMeshUvMapping from the mesh's UVs, positions and triangle indices, then maps every layout UV
 * through it and rejects non-finite results. It also derives the layout's undirected edges, each
 * listed once. Accessors return copies, so an instance never changes after of returns.
 */
package dev.calnolix.adapter.cubism.mesh;

import dev.calnolix.automesh.AutoMeshWriteLayout;
import dev.calnolix.sdk.cubism.model.Point2;

import java.util.ArrayList;
import java.util.List;

/** Finite UV-layout coordinates translated into an existing ArtMesh domain. */
final class AutoMeshCanvasPoints {
    private static final int TRIANGLE_VERTICES = 3;
    /**
     * Interleaved x,y, one pair per layout UV in layout order; 4 UVs give 8 floats.
     */
    private final float[] pointsXY;
    /**
     * Flat vertex-index pairs, one per undirected edge, in the order the edges are first met.
     */
    private final int[] edgePairs;

    private AutoMeshCanvasPoints(float[] pointsXY, int[] edgePairs) {
        this.pointsXY = pointsXY;
        this.edgePairs = edgePairs;
    }

    static AutoMeshCanvasPoints of(
            AutoMeshWriteLayout layout,
            float[] sourceUvs,
            float[] sourcePositions,
            int[] sourceIndices) {
        AutoMeshUvMapping mapping = AutoMeshUvMapping.of(
                points(sourceUvs),
                points(sourcePositions),
                boxed(sourceIndices));
        List<Point2> uvs = layout.geometry().uvs();
        float[] points = new float[uvs.size() * 2];
        for (int index = 0; index < uvs.size(); index++) {
            Point2 mapped = mapping.map(
                    uvs.get(index).x(),
                    uvs.get(index).y());
            // NaN or infinite results come from mapping through a degenerate source. They are
            // rejected here instead of being written into the mesh.
            if (!Float.isFinite(mapped.x()) || !Float.isFinite(mapped.y())) {
                throw new IllegalArgumentException("the layout resolves to a non-finite mesh point");
            }
            points[index * 2] = mapped.x();
            points[index * 2 + 1] = mapped.y();
        }
        return new AutoMeshCanvasPoints(
                points,
                uniqueEdges(layout.geometry().triangleIndices(), uvs.size()));
    }

    float[] pointsXY() {
        return pointsXY.clone();
    }

    int[] edgePairs() {
        return edgePairs.clone();
    }

    private static List<Point2> points(float[] values) {
        // Requires an even length and at least 3 pairs. A length of 6 passes; a length of 4 or 7
        // throws.
        if (values == null || (values.length & 1) != 0 || values.length < 6) {
            throw new IllegalArgumentException("the ArtMesh carries no usable coordinate pairs");
        }
        List<Point2> points = new ArrayList<>(values.length / 2);
        for (int index = 0; index + 1 < values.length; index += 2) {
            points.add(new Point2(values[index], values[index + 1]));
        }
        return points;
    }

    private static List<Integer> boxed(int[] values) {
        // Requires at least 3 indices, but does not range-check the values here.
        if (values == null || values.length < 3) {
            throw new IllegalArgumentException("the ArtMesh carries no triangles");
        }
        List<Integer> boxed = new ArrayList<>(values.length);
        for (int value : values) {
            boxed.add(value);
        }
        return boxed;
    }

    private static int[] uniqueEdges(List<Integer> triangleIndices, int vertexCount) {
        List<int[]> edges = new ArrayList<>();
        // A trailing group shorter than 3 is ignored, so 7 indices give 2 triangles.
        for (int block = 0; block + TRIANGLE_VERTICES <= triangleIndices.size(); block += TRIANGLE_VERTICES) {
            for (int side = 0; side < TRIANGLE_VERTICES; side++) {
                int first = triangleIndices.get(block + side);
                int second = triangleIndices.get(block + (side + 1) % TRIANGLE_VERTICES);
                requireVertex(first, vertexCount);
                requireVertex(second, vertexCount);
                // Repeated-vertex sides are skipped, and contains matches an edge in either
                // direction. Triangles (0,1,2),(2,1,3) give [0,1, 1,2, 2,0, 1,3, 3,2]; side 2-1 is
                // dropped as a repeat of 1-2.
                if (first == second || contains(edges, first, second)) {
                    continue;
                }
                edges.add(new int[] {first, second});
            }
        }
        int[] pairs = new int[edges.size() * 2];
        for (int index = 0; index < edges.size(); index++) {
            pairs[index * 2] = edges.get(index)[0];
            pairs[index * 2 + 1] = edges.get(index)[1];
        }
        return pairs;
    }

    /**
     * Linear scan, so building the edge list is quadratic in the number of edges.
     */
    private static boolean contains(List<int[]> edges, int first, int second) {
        for (int[] edge : edges) {
            if (edge[0] == first && edge[1] == second || edge[0] == second && edge[1] == first) {
                return true;
            }
        }
        return false;
    }

    /**
     * Valid indices are 0 to vertexCount - 1.
     */
    private static void requireVertex(int index, int vertexCount) {
        if (index < 0 || index >= vertexCount) {
            throw new IllegalArgumentException("the layout names a triangle vertex outside its point range");
        }
    }
}
