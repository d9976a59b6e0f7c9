/*
 * Enumerates the kinds of source for a texture atlas outline.
 */
package dev.calnolix.sdk.cubism.textureatlas;

import dev.calnolix.sdk.CubismEditor;

@CubismEditor
public enum TextureAtlasOutlineSource {
    DRAW_DATA_SHAPES,
    BOUNDS_FALLBACK,
    EXPLICIT
}
