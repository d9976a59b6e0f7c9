/*
 * Enumerates the texture atlas rotation modes: NONE, QUARTER and FREE.
 */
package dev.calnolix.sdk.cubism.textureatlas;

import dev.calnolix.sdk.CubismEditor;

@CubismEditor
public enum TextureAtlasRotationMode {
    NONE,
    QUARTER,
    FREE
}
