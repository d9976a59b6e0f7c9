package dev.calnolix.sdk.cubism.model;

import dev.calnolix.sdk.CubismEditor;
import dev.calnolix.sdk.cubism.id.ModelImageId;

import java.util.Objects;

/**
 * ModelImage の texture page 上の配置。
 *
 * @param modelImageId 対象ModelImage
 * @param pageIndex 配置先0-origin texture page index
 * @param x page左端からのpixel単位rectangle origin
 * @param y page上端からのpixel単位rectangle origin
 * @param width pixel単位rectangle width
 * @param height pixel単位rectangle height
 */
@CubismEditor(from = "5.0.00")
public record ModelImagePlacement(
        ModelImageId modelImageId,
        int pageIndex,
        int x,
        int y,
        int width,
        int height
) {
    /**
     * The canonical constructor is written out, so every field must be assigned below; leaving one
     * out fails to compile.
     */
    public ModelImagePlacement(
            ModelImageId modelImageId,
            int pageIndex,
            int x,
            int y,
            int width,
            int height
    ) {
        this.modelImageId = Objects.requireNonNull(modelImageId, "modelImageId");
        if (pageIndex < 0) {
            throw new IllegalArgumentException("pageIndex must not be negative: " + pageIndex);
        }
        // Zero is allowed and means the page's left or top edge; only negative values are
        // rejected.
        if (x < 0 || y < 0) {
            throw new IllegalArgumentException(
                    "placement coordinates must not be negative: x=" + x + ", y=" + y
            );
        }
        // A rectangle of zero width or height is rejected.
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException(
                    "placement dimensions must be positive: width=" + width + ", height=" + height
            );
        }
        this.pageIndex = pageIndex;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

}
