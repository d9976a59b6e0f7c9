/*
 * Holds one layout result as a pose rather than a box: the page point where the item origin lands,
 * plus angle and uniform scale. Position and angle may be any finite double, negatives included.
 * Only the scale must be above zero.
 */
package dev.calnolix.sdk.cubism.textureatlas;

import dev.calnolix.sdk.CubismEditor;

import java.util.Objects;

/**
 * Where a polygon layout put one item: the page position of the item's own origin after turning
 * and scaling it about that origin.
 *
 * @param textureId id of the placed texture
 * @param x page x of the item origin
 * @param y page y of the item origin
 * @param angleDeg rotation in degrees
 * @param scale uniform scale
 */
@CubismEditor
public record TextureAtlasPolygonPlacement(String textureId, double x, double y, double angleDeg, double scale) {
    /** Rejects a null id, non-finite values and a scale that is not positive. */
    public TextureAtlasPolygonPlacement {
        Objects.requireNonNull(textureId, "textureId");
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(angleDeg)) {
            throw new IllegalArgumentException("placement must be finite");
        }
        // isFinite also rules out NaN, which would otherwise pass the scale <= 0 test unnoticed.
        if (!Double.isFinite(scale) || scale <= 0) {
            throw new IllegalArgumentException("placement scale must be finite and positive");
        }
    }
}
