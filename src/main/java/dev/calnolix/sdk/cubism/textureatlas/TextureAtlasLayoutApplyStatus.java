/*
 * Lists the two outcomes of applying a texture atlas layout.
 */
package dev.calnolix.sdk.cubism.textureatlas;

import dev.calnolix.sdk.CubismEditor;

@CubismEditor
public enum TextureAtlasLayoutApplyStatus {
    APPLIED,
    NO_CHANGE
}
