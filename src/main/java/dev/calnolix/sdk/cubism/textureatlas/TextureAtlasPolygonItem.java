/*
 * Describes one texture as a polygon layout sees it: pixel size, the outline to pack, its own
 * policy, the outline's source and, optionally, its present affine placement. The constructor
 * checks that the policy carries the same id and that the matrix is six finite values. The two
 * derived getters read rotation and uniform scale back from the matrix's first column.
 */
package dev.calnolix.sdk.cubism.textureatlas;

import dev.calnolix.sdk.CubismEditor;

import java.util.Objects;

/**
 * One item of a polygon layout.
 *
 * @param textureId id of the texture
 * @param width width in pixels
 * @param height height in pixels
 * @param outline shape the layout packs
 * @param policy what the layout may change
 * @param outlineSource where the outline came from
 * @param currentMatrix current placement as {@code java.awt.geom.AffineTransform}'s six values
 *     {@code [m00, m10, m01, m11, m02, m12]}; null when unknown
 * @param currentlyPlaced whether the item is on the page now
 */
@CubismEditor
public record TextureAtlasPolygonItem(
        String textureId,
        int width,
        int height,
        TextureAtlasOutline outline,
        TextureAtlasItemLayoutPolicy policy,
        TextureAtlasOutlineSource outlineSource,
        double[] currentMatrix,
        boolean currentlyPlaced) {
    /**
     * Rejects a blank id, an empty size, a policy for another item and a matrix that is not six
     * finite values. The matrix is copied in and out.
     */
    public TextureAtlasPolygonItem {
        if (Objects.requireNonNull(textureId, "textureId").isBlank()) {
            throw new IllegalArgumentException("texture id must not be blank");
        }
        if (width < 1 || height < 1) {
            throw new IllegalArgumentException("item size must be positive");
        }
        Objects.requireNonNull(outline, "outline");
        Objects.requireNonNull(outlineSource, "outlineSource");
        // Ties the policy to this item. A policy with textureId "b" on an item "a" fails, and the
        // message names "b".
        if (!Objects.requireNonNull(policy, "policy").textureId().equals(textureId)) {
            throw new IllegalArgumentException("layout policy belongs to " + policy.textureId());
        }
        if (currentMatrix != null) {
            if (currentMatrix.length != 6) {
                throw new IllegalArgumentException("placement matrix needs six values");
            }
            for (final double value : currentMatrix) {
                if (!Double.isFinite(value)) {
                    throw new IllegalArgumentException("placement matrix must be finite");
                }
            }
            // Reassigning the compact-constructor parameter stores the clone in the field, so
            // later edits to the caller's array cannot change this record.
            currentMatrix = currentMatrix.clone();
        }
    }

    /**
     * Without this override the generated accessor would hand out the internal array. Record
     * equals and hashCode still compare the stored arrays by identity, so two items built from
     * equal non-null matrices are not equal.
     */
    @Override
    public double[] currentMatrix() {
        return currentMatrix == null ? null : currentMatrix.clone();
    }

    /** Returns the current rotation in degrees, counter-clockwise in y-down page space; 0 without a matrix. */
    public double currentAngleDeg() {
        // atan2(m10, m00) gives the angle of the transformed x axis. The quarter-turn matrix [0,
        // 1, -1, 0, tx, ty] gives atan2(1, 0), which is 90. Results lie between -180 and 180.
        return currentMatrix == null ? 0.0 : Math.toDegrees(Math.atan2(currentMatrix[1], currentMatrix[0]));
    }

    /** Returns the current uniform scale, the length of the transformed x axis; 1 without a matrix. */
    public double currentScale() {
        // hypot(m00, m10) is the length of the x axis. For [2, 0, 0, 2, …] it is 2, and for the
        // quarter turn above it is 1. m01 and m11 are not read, so shear or non-uniform scale is
        // ignored.
        return currentMatrix == null ? 1.0 : Math.hypot(currentMatrix[0], currentMatrix[1]);
    }
}
