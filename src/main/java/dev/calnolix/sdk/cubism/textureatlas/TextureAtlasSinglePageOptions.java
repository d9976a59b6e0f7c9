/*
 * Holds the requested scale for a single-page atlas.
 */
package dev.calnolix.sdk.cubism.textureatlas;

import dev.calnolix.sdk.CubismEditor;

/**
 * @param requestedScale 请求的缩放比例，须为有限非负数。
 */
@CubismEditor
public record TextureAtlasSinglePageOptions(double requestedScale) {

    public TextureAtlasSinglePageOptions{
        // NaN and both infinities fail isFinite. -0.0 passes because it is not less than 0.0.
        if(!Double.isFinite(requestedScale)||requestedScale< 0.0){
            throw new IllegalArgumentException("Requested scale must be finite and nonnegative.");
        }
    }
}
