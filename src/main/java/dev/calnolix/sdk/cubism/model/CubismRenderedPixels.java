/*
 * Holds one native render as row-major ARGB integers with its width and height. It is validated so
 * that every (x, y) in range maps to exactly one array slot.
 */
package dev.calnolix.sdk.cubism.model;

import dev.calnolix.sdk.CubismEditor;

import java.util.Objects;

/**
 * ARGB pixels of one native model render. Pixel (x, y) is {@code argb[y * width + x]}.
 *
 * @param width width in pixels
 * @param height height in pixels
 * @param argb row-major ARGB pixels, exactly {@code width * height} of them
 */
@CubismEditor(from = "5.0.00")
public record CubismRenderedPixels(int width, int height, int[] argb) {
    /** Rejects an empty extent and a raster whose length is not exactly width times height. */
    public CubismRenderedPixels {
        // The extent is checked before the array, so a zero width fails even when argb is null.
        if (width < 1 || height < 1) {
            throw new IllegalArgumentException("rendered extent must be positive");
        }
        Objects.requireNonNull(argb, "argb");
        // Widening to long keeps the product from wrapping. For example, 50000 by 50000 is 2.5
        // billion, which is past int range and would otherwise be compared as a wrapped value.
        if (argb.length != (long) width * height) {
            throw new IllegalArgumentException("rendered pixel count differs from its dimensions");
        }
    }

    /** Returns the ARGB value of pixel (x, y). */
    public int argbAt(int x, int y) {
        if (x < 0 || x >= width || y < 0 || y >= height) {
            throw new IndexOutOfBoundsException("pixel (" + x + ", " + y + ") outside " + width + "x" + height);
        }
        // This cannot overflow, since width*height equals the array length. With width 4, pixel
        // (1, 2) reads index 9.
        return argb[y * width + x];
    }
}
