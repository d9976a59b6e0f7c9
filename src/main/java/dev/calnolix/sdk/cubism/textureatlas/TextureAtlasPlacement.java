/*
 * Records the integer box one item takes on a 0-based atlas page. The constructor guarantees a
 * non-blank id, a non-negative page and corner, and a box at least one pixel each way. Width and
 * height are stored as placed, so a rotated 10×30 item is recorded as 30×10.
 */
package dev.calnolix.sdk.cubism.textureatlas;

import dev.calnolix.sdk.CubismEditor;

import java.util.Objects;

/**
 * Axis-aligned box an item occupies on one page.
 *
 * @param textureId id of the placed texture
 * @param pageIndex 0-based page
 * @param x left edge in page pixels
 * @param y top edge in page pixels
 * @param width box width, after rotation
 * @param height box height, after rotation
 * @param rotated whether the item is turned a quarter turn, which swaps its width and height
 */
@CubismEditor
public record TextureAtlasPlacement(
        String textureId, int pageIndex, int x, int y, int width, int height, boolean rotated) {
    /** Rejects a blank id, a negative page or position and an empty box. */
    public TextureAtlasPlacement {
        if (Objects.requireNonNull(textureId, "textureId").isBlank()) {
            throw new IllegalArgumentException("texture id must not be blank");
        }
        // Only lower bounds are checked here. Nothing ties the box to a page size, so x + width
        // may exceed the page width.
        if (pageIndex < 0 || x < 0 || y < 0) {
            throw new IllegalArgumentException("placement page and position must not be negative");
        }
        if (width < 1 || height < 1) {
            throw new IllegalArgumentException("placement size must be positive");
        }
    }
}
