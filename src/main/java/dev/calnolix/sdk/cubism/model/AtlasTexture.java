/*
 * Reads one texture atlas page: its id, name, pixel width and height, a content version counter
 * and how many model images it holds.
 */
package dev.calnolix.sdk.cubism.model;

import dev.calnolix.sdk.CubismEditor;
import dev.calnolix.sdk.cubism.id.TextureAtlasId;

/** One texture atlas page of the model. */
@CubismEditor
public interface AtlasTexture {

    TextureAtlasId id();

    String name();

    int width();

    int height();

    /** Returns the editor's version counter of the atlas content. */
    int atlasVersion();

    /** Returns how many model images the atlas holds. */
    int modelImageCount();
}
