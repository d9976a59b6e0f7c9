package dev.calnolix.sdk.cubism.textureatlas;

import dev.calnolix.sdk.CubismEditor;

import java.util.List;
import java.util.Objects;

/**
 * @param imageCount the count of the atlas's images
 * @param pageCount  页数
 * @param sizeDistribution 按宽高分组的尺寸分布
 */
@CubismEditor
public record TextureAtlasSummary(int imageCount, int pageCount,
    List<TextureAtlasSizeBucket> sizeDistribution) {

    public TextureAtlasSummary{
        // Zero is allowed for both counts, which covers an empty atlas.
        if(imageCount< 0||pageCount< 0){
            throw new IllegalArgumentException("Counts must not be negative.");
        }
        // A null list throws; the copy is immutable, rejects null elements and is unaffected by
        // later caller edits.
        sizeDistribution=List.copyOf(Objects.requireNonNull(sizeDistribution,"sizeDistribution"));
    }
}
