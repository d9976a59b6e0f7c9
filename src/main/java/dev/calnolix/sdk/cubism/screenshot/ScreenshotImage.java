/*
 * Holds one captured PNG with its pixel size, cloning the bytes on the way in and on the way out
 * so no caller can change the stored image.
 */
package dev.calnolix.sdk.cubism.screenshot;

import dev.calnolix.sdk.CubismEditor;

import java.util.Objects;

/**
 * One captured image as PNG bytes.
 *
 * @param width image width in pixels
 * @param height image height in pixels
 * @param png encoded image
 */
@CubismEditor(from = "5.0.00")
public record ScreenshotImage(int width, int height, byte[] png) {
    /** Rejects a non-positive size and empty bytes; the bytes are copied in and out. */
    public ScreenshotImage {
        if (width < 1 || height < 1) {
            throw new IllegalArgumentException("width and height must be positive");
        }
        // Cloning before the length check means the array that gets validated is the one that is
        // stored.
        png = Objects.requireNonNull(png, "png").clone();
        if (png.length == 0) {
            throw new IllegalArgumentException("png must not be empty");
        }
    }

    @Override
    public byte[] png() {
        return png.clone();
    }
}
