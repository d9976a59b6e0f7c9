package dev.calnolix.sdk.cubism.model;

import dev.calnolix.sdk.CubismEditor;

/**
 * Profile of the model document's canvas settings.
 */
@CubismEditor
public interface ModelProfile {
    /** Pixels per model unit. */
    float pixelsPerUnit();

    /** Canvas origin X in document pixels. */
    float originXPixels();

    /** Canvas origin Y in document pixels. */
    float originYPixels();
}
