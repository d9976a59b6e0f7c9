package dev.calnolix.sdk.cubism.modeling;

import dev.calnolix.sdk.CubismEditor;

/** Controls to a modeling brush. */
@CubismEditor(from = "5.2.00")
public interface ModelingBrush extends AutoCloseable {

    /**
     * Inclusive bounds of the radius range documented on setRadiusPixels, 8 to 128 pixels.
     */
    int MIN_RADIUS_PIXELS = 8;
    int MAX_RADIUS_PIXELS = 128;

    /** @return The current modeling brush radius in pixels. */
    int radiusPixels();

    /** @param radiusPixels The modeling brush radius in pixels, from 8 to 128. */
    void setRadiusPixels(int radiusPixels);

    /** Stops listening to modeling brush changes. */
    @Override
    void close();
}
