/*
 * Holds an art mesh's vertex positions, one UV per vertex and the triangle indices. It is
 * validated as a consistent mesh when constructed.
 */
package dev.calnolix.sdk.cubism.model;

import dev.calnolix.sdk.CubismEditor;

import java.util.List;

/**
 * Immutable art mesh geometry: vertex positions, one UV per vertex, and triangle indices into the
 * vertex list.
 *
 * @param positions vertex positions
 * @param uvs texture coordinates, one per position
 * @param triangleIndices three indices per triangle
 */
@CubismEditor
public record ArtMeshGeometry(List<Point2> positions, List<Point2> uvs, List<Integer> triangleIndices) {
    /**
     * Copies all three lists (null lists or elements throw) and rejects a UV count that differs
     * from the position count, an incomplete triangle, or an index outside the vertex list.
     */
    public ArtMeshGeometry {
        // The lists are copied before any check, so every check runs on the exact lists the record
        // keeps.
        positions = List.copyOf(positions);
        uvs = List.copyOf(uvs);
        triangleIndices = List.copyOf(triangleIndices);
        // Three positions with two UVs throw, naming both counts.
        if (uvs.size() != positions.size()) {
            throw new IllegalArgumentException(
                    "UV count " + uvs.size() + " differs from position count " + positions.size());
        }
        // Empty lists pass, because 0 is divisible by 3. Seven indices leave a partial face and
        // throw.
        if (triangleIndices.size() % 3 != 0) {
            throw new IllegalArgumentException("Triangle indices must contain complete faces.");
        }
        // With four positions, indices 0 to 3 pass and 4 throws. Each index is unboxed here.
        for (final int index : triangleIndices) {
            if (index < 0 || index >= positions.size()) {
                throw new IllegalArgumentException("Triangle index " + index + " is outside the vertex list.");
            }
        }
    }
}
