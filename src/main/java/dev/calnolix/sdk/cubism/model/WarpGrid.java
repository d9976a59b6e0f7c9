/*
 * Holds a warp deformer grid as cell counts plus its corner points in row-major order, and checks
 * at construction that the point count matches the cell counts.
 */
package dev.calnolix.sdk.cubism.model;

import dev.calnolix.sdk.CubismEditor;

import java.util.List;

/**
 * Immutable warp deformer control grid: {@code rows x columns} cells whose
 * {@code (rows + 1) * (columns + 1)} control points are listed row by row.
 *
 * @param rows cell rows
 * @param columns cell columns
 * @param quadTransform whether cells interpolate as quads rather than triangle pairs
 * @param controlPoints control points, row-major
 */
@CubismEditor
public record WarpGrid(int rows, int columns, boolean quadTransform, List<Point2> controlPoints) {
    /**
     * Rejects a grid without cells and a point list that does not hold exactly one point per grid
     * corner: a 2x2 grid needs 9 points.
     */
    public WarpGrid {
        if (rows < 1 || columns < 1) {
            throw new IllegalArgumentException("Warp grid needs at least one cell: " + rows + "x" + columns);
        }
        // The list is copied before the size check, so the count comes from the stored list rather
        // than one the caller could still change.
        controlPoints = List.copyOf(controlPoints);
        // The product is widened to long so that large counts cannot overflow int; a 3x1 grid
        // needs 4 * 2 = 8 points.
        if (controlPoints.size() != (long) (rows + 1) * (columns + 1)) {
            throw new IllegalArgumentException("Warp grid " + rows + "x" + columns + " needs "
                    + (long) (rows + 1) * (columns + 1) + " points, got " + controlPoints.size());
        }
    }
}
