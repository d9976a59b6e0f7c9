/*
 * Enumerates three texture atlas layout quality levels: FAST, BALANCED and DENSE.
 */
package dev.calnolix.sdk.cubism.textureatlas;

import dev.calnolix.sdk.CubismEditor;

@CubismEditor
public enum TextureAtlasLayoutQuality {
    FAST,
    BALANCED,
    DENSE
}
