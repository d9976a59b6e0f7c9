/*
 * Describes one texture to place: its id, its pixel size and, when known, the drawn outline inside
 * that rectangle.
 */
package dev.calnolix.sdk.cubism.textureatlas;

import dev.calnolix.sdk.CubismEditor;

import java.util.Objects;

/**
 * One texture to place in the atlas.
 *
 * @param textureId id of the texture
 * @param width width in pixels
 * @param height height in pixels
 * @param outline drawn outline inside the rectangle; null when only the rectangle is known
 */
@CubismEditor
public record TextureAtlasLayoutItem(String textureId, int width, int height, TextureAtlasOutline outline) {
    /** Rejects a blank id and an empty size. */
    public TextureAtlasLayoutItem {
        if (Objects.requireNonNull(textureId, "textureId").isBlank()) {
            throw new IllegalArgumentException("texture id must not be blank");
        }
        // Zero-size textures are rejected, so every item covers at least one pixel.
        if (width < 1 || height < 1) {
            throw new IllegalArgumentException("item size must be positive");
        }
    }

    /** An item known only by its rectangle. */
    public TextureAtlasLayoutItem(String textureId, int width, int height) {
        // Passes a null outline, meaning only the rectangle is known.
        this(textureId, width, height, null);
    }
}
