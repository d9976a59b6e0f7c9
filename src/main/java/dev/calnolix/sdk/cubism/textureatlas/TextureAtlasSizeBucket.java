/*
 * Counts how many images share one width and height, rejecting non-positive sides.
 */
package dev.calnolix.sdk.cubism.textureatlas;

import dev.calnolix.sdk.CubismEditor;

/** 按宽高统计的图像数量分组。 */
@CubismEditor
public record TextureAtlasSizeBucket(int width, int height, int count) {

    public TextureAtlasSizeBucket{
        if(width< 1||height< 1){
            throw new IllegalArgumentException("Bucket dimensions must be positive.");
        }
        // A zero count is rejected, so sizes with no images are left out rather than stored as
        // zero.
        if(count< 1){
            throw new IllegalArgumentException("Bucket count must be positive.");
        }
    }
}
