/*
 * Bundles the page size, edge margin, rotation mode, backend, quality and scale request that one
 * polygon layout run works within. The constructor rejects impossible values up front.
 * automaticScale reads the scale field as a mode switch: 0 means the planner searches, and any
 * positive value is fixed.
 */
package dev.calnolix.sdk.cubism.textureatlas;

import dev.calnolix.sdk.CubismEditor;

import java.util.Objects;

/**
 * Limits of one polygon page layout.
 *
 * @param pageWidth page width in pixels
 * @param pageHeight page height in pixels
 * @param margin free pixels along the page edges
 * @param rotationMode which turns the layout may use
 * @param requestedScale scale for every participating item; 0 asks the planner to find the largest
 *     scale that fits
 * @param backend preferred layout backend
 * @param quality speed and density trade-off
 */
@CubismEditor
public record TextureAtlasPolygonConstraints(
        int pageWidth,
        int pageHeight,
        int margin,
        TextureAtlasRotationMode rotationMode,
        double requestedScale,
        TextureAtlasLayoutBackend backend,
        TextureAtlasLayoutQuality quality) {
    /** Rejects an empty page, a negative margin and a scale that is negative or not finite. */
    public TextureAtlasPolygonConstraints {
        if (pageWidth < 1 || pageHeight < 1) {
            throw new IllegalArgumentException("page size must be positive");
        }
        if (margin < 0) {
            throw new IllegalArgumentException("margin must not be negative");
        }
        // isFinite is tested first so that NaN is rejected; NaN fails every comparison and would
        // slip past the < 0 test. A value of 0 passes because it selects automatic scale.
        if (!Double.isFinite(requestedScale) || requestedScale < 0) {
            throw new IllegalArgumentException("requested scale must be finite and not negative");
        }
        Objects.requireNonNull(rotationMode, "rotationMode");
        Objects.requireNonNull(backend, "backend");
        Objects.requireNonNull(quality, "quality");
    }

    /** Returns whether the planner chooses the scale, which a requested scale of 0 asks for. */
    public boolean automaticScale() {
        // The comparison is exact, so a tiny positive value such as 1e-9 counts as a requested
        // scale, not an automatic one.
        return requestedScale == 0.0;
    }
}
