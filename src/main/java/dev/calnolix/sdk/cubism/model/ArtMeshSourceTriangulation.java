/*
 * Immutable positions plus a flat index list in which each consecutive triple is one triangle.
 */
package dev.calnolix.sdk.cubism.model;

import dev.calnolix.sdk.CubismEditor;

import java.util.List;

/** Immutable model-local source geometry with triangle indices into its positions. */
@CubismEditor(from = "5.0.00")
public record ArtMeshSourceTriangulation(List<Point2> positions, List<Integer> triangleIndices) {
    public ArtMeshSourceTriangulation {
        positions = List.copyOf(positions);
        triangleIndices = List.copyOf(triangleIndices);
        // Seven indices leave 7 % 3 = 1 and throw.
        if (triangleIndices.size() % 3 != 0) throw new IllegalArgumentException("Triangle indices must contain complete faces.");
        // Each index must lie in [0, positions.size()), so any index fails when positions is
        // empty.
        for (final var index : triangleIndices) if (index < 0 || index >= positions.size()) throw new IllegalArgumentException("Triangulated index is outside the point domain.");
    }
}
