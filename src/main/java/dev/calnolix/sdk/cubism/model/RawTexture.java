/*
 * Read-only view of one texture image: its id, name and pixel size.
 */
package dev.calnolix.sdk.cubism.model;

import dev.calnolix.sdk.CubismEditor;
import dev.calnolix.sdk.cubism.id.RawImageId;

@CubismEditor
public interface RawTexture {

    RawImageId id();

    String name();

    int width();

    int height();
}
