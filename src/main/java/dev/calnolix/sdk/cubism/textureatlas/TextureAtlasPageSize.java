/*
 * Holds a texture atlas page size, with each side validated to lie between 1 and 16384 pixels
 * inclusive, so 16384 passes and 0 or 16385 throws.
 */
package dev.calnolix.sdk.cubism.textureatlas;

import dev.calnolix.sdk.CubismEditor;

@CubismEditor
public record TextureAtlasPageSize(int width, int height) {

    public TextureAtlasPageSize{
        if(width< 1||height< 1|| width >16_384 || height >16_384) {
            throw new IllegalArgumentException("Atlas dimensions must be between 1 and 16384 pixels.");
        }
    }
}
