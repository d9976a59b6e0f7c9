/*
 * Holds an immutable ARGB raster: the compact constructor checks the size, copies the array and
 * checks the pixel count, and the accessor hands out a fresh copy on every call.
 */
package dev.calnolix.sdk.ui.resource;

/**
 * A plugin-drawn image as row-major ARGB pixels.
 *
 * @param width  width in pixels
 * @param height height in pixels
 * @param argb   {@code width * height} pixels, row by row
 */
public record UiRasterImage(int width, int height, int[] argb) {
    public UiRasterImage {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("image size must be positive");
        }
        // The pixel array is copied so the image cannot change after construction.
        argb = argb.clone();
        // The count must match exactly, so a 2 by 3 image needs 6 pixels and an array of 5 or 7 is
        // rejected.
        if (argb.length != width * height) {
            throw new IllegalArgumentException("argb must hold width * height pixels");
        }
    }

    /** @return a copy of the pixels */
    @Override
    public int[] argb() {
        // Cloned on every call, so a caller may change the returned array without changing the
        // image.
        return argb.clone();
    }
}
