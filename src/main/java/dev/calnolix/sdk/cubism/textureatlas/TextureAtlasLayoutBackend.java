/*
 * Enumerates the texture atlas layout backend kinds, including an AUTO choice.
 */
package dev.calnolix.sdk.cubism.textureatlas;

import dev.calnolix.sdk.CubismEditor;

@CubismEditor
public enum TextureAtlasLayoutBackend {
    AUTO,
    MAXRECTS_RECTANGLE,
    DALSOO_POLYGON,
    HOST_NATIVE
}
