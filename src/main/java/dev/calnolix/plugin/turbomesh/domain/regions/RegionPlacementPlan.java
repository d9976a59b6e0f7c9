package dev.calnolix.plugin.turbomesh.domain.regions;

import dev.calnolix.sdk.cubism.model.Point2;

import java.util.ArrayList;
import java.util.List;

/**
 * A planned mesh: vertices in raster pixels, triangles, barrier edges, domain rings, the label
 * grid it was planned for, and measurements of the result.
 *
 * <p>Every planned vertex is referenced by at least one triangle.
 *
 * @param vertices                vertices in raster pixel coordinates
 * @param triangleIndices         triangles as 3 vertex indices each
 * @param constraints             the site-graph barrier edges
 * @param domainRings             each domain ring as a loop of vertex indices
 * @param regions                 the region label grid, same raster as the mask
 * @param vertexCountBeforeMerge  sites before vertex merging
 * @param vertexCountAfterMerge   {@code vertices.size()}
 * @param triangleIou             intersection over union of the mesh against the mask
 * @param shapeFamily             the shape family of the plan
 * @param fallback                the retry that met the mesh contract
 */
public record RegionPlacementPlan(
        List<Point2> vertices,
        int[] triangleIndices,
        List<Constraint> constraints,
        List<int[]> domainRings,
        RegionGrid regions,
        int vertexCountBeforeMerge,
        int vertexCountAfterMerge,
        double triangleIou,
        ShapeFamily shapeFamily,
        Fallback fallback
) {

    /** Which retry met the mesh contract. */
    public enum Fallback {
        NONE,
        /** Vertex merging was disabled. */
        MERGE_DISABLED,
        /** Simplification was disabled too. */
        SIMPLIFICATION_DISABLED
    }

    /**
     * Copies every input so later changes to the caller's lists or arrays cannot reach the record.
     * List.copyOf also rejects null elements.
     */
    public RegionPlacementPlan {
        vertices = List.copyOf(vertices);
        triangleIndices = triangleIndices.clone();
        constraints = List.copyOf(constraints);
        List<int[]> rings = new ArrayList<>(domainRings.size());
        for (int[] ring : domainRings) {
            rings.add(ring.clone());
        }
        domainRings = List.copyOf(rings);
    }

    /** The triangle-index array as a defensive copy. */
    @Override
    public int[] triangleIndices() {
        // Arrays are mutable, so the accessor hands out a copy rather than the stored array.
        return triangleIndices.clone();
    }

    /** Every domain ring as a vertex-index loop; defensively copied. */
    @Override
    public List<int[]> domainRings() {
        // Both the list and each ring array are copied, so callers may modify the result freely.
        List<int[]> copy = new ArrayList<>(domainRings.size());
        for (int[] ring : domainRings) {
            copy.add(ring.clone());
        }
        return copy;
    }

    public int triangleCount() {
        // Integer division, so a trailing partial triple is not counted.
        return triangleIndices.length / 3;
    }

    /** A barrier edge between two vertices and its role. */
    public record Constraint(int a, int b, ConstraintRole role) {
    }

    /**
     * The region field on the mask raster: one integer label per pixel, positive labels for
     * regions, over the crop whose origin is {@code (originX, originY)}.
     */
    public record RegionGrid(int[] labels, int width, int height, int originX, int originY) {

        public RegionGrid {
            // The grid must be dense, one row-major label per cell: a 4 x 3 grid holds exactly 12
            // labels.
            if (labels.length != width * height) {
                throw new IllegalArgumentException(
                        "labels must hold " + (width * height) + " cells but held " + labels.length);
            }
            labels = labels.clone();
        }

        public int[] labels() {
            return labels.clone();
        }

        /** The label containing a raster point, or {@code 0} off the grid. */
        public int labelAt(double x, double y) {
            // Math.floor before the cast maps -0.5 to column -1, which is off the grid. A bare
            // cast would truncate it to 0 and land in the first column.
            int column = (int) Math.floor(x) - originX;
            int row = (int) Math.floor(y) - originY;
            if (column < 0 || row < 0 || column >= width || row >= height) {
                return 0;
            }
            return labels[row * width + column];
        }

        /** The number of distinct positive region labels present. */
        public int regionCount() {
            // The table is sized by the largest label. Only positive labels are counted, each
            // once; zero and negative cells are ignored.
            boolean[] seen = new boolean[maxLabel() + 1];
            int count = 0;
            for (int label : labels) {
                if (label > 0 && !seen[label]) {
                    seen[label] = true;
                    count++;
                }
            }
            return count;
        }

        private int maxLabel() {
            return RegionArrays.maxLabel(labels);
        }
    }
}
