/*
 * Read-only canvas width, height, origin and pixels-per-unit scale of one owned Core model
 * instance.
 */
package dev.calnolix.sdk.cubism.core;

import dev.calnolix.sdk.CubismEditor;

/** Canvas of a Core model instance. */
@CubismEditor
public interface OwnedCanvasInfo {

    float widthPixels();

    float heightPixels();

    float originXPixels();

    float originYPixels();

    float pixelsPerUnit();
}
