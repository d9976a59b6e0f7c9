/*
 * Extends the layout planner with polygon planning from a snapshot, taking a parallel flag.
 */
package dev.calnolix.sdk.cubism.textureatlas;

import dev.calnolix.sdk.CubismEditor;

@CubismEditor
public interface TextureAtlasPolygonLayoutPlanner extends TextureAtlasLayoutPlanner {

    TextureAtlasPolygonPlan planPolygon(TextureAtlasPolygonLayoutSnapshot snapshot, boolean parallel);
}
