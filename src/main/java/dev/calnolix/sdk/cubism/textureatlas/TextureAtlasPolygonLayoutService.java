/*
 * Lets planners ask whether polygon layout of the current atlas page is offered. unavailable()
 * returns a shared enum singleton whose check answers false, for hosts without the feature.
 */
package dev.calnolix.sdk.cubism.textureatlas;

import dev.calnolix.sdk.CubismEditor;

/** Polygon layouts of the current atlas page, for planners that pack outlines. */
@CubismEditor
public interface TextureAtlasPolygonLayoutService {

    /** Missing or unauthorized services must return false. */
    default boolean isAvailable() {
        return true;
    }

    static TextureAtlasPolygonLayoutService unavailable() {
        return Unavailable.INSTANCE;
    }

    enum Unavailable implements TextureAtlasPolygonLayoutService {
        INSTANCE;

        @Override
        public boolean isAvailable() {
            return false;
        }
    }
}
