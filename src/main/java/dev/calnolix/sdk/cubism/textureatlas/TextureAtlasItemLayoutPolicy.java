/*
 * Tells a layout how far it may change one item already placed in the atlas: whether the item
 * takes part at all, and which of its position, angle and scale stay fixed.
 */
package dev.calnolix.sdk.cubism.textureatlas;

import dev.calnolix.sdk.CubismEditor;

import java.util.Objects;

/**
 * How a layout may treat one already-present item.
 *
 * @param textureId id of the item the policy is for
 * @param participate whether the item is laid out at all; otherwise it stays where it is
 * @param preservePosition whether the item keeps its position
 * @param preserveAngle whether the item keeps its angle
 * @param preserveScale whether the item keeps its scale
 */
@CubismEditor
public record TextureAtlasItemLayoutPolicy(
        String textureId,
        boolean participate,
        boolean preservePosition,
        boolean preserveAngle,
        boolean preserveScale) {
    public TextureAtlasItemLayoutPolicy {
        Objects.requireNonNull(textureId, "textureId");
    }

    /** The policy of an item the layout may move, turn and scale freely. */
    public static TextureAtlasItemLayoutPolicy participating(String textureId) {
        // All three preserve flags are false, so the layout may change position, angle and scale.
        return new TextureAtlasItemLayoutPolicy(textureId, true, false, false, false);
    }
}
