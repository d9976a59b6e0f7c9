/*
 * Pairs the items of the current page with its constraints as one immutable layout input.
 */
package dev.calnolix.sdk.cubism.textureatlas;

import dev.calnolix.sdk.CubismEditor;

import java.util.List;
import java.util.Objects;

/**
 * The current page as a polygon layout input.
 *
 * @param items items of the page
 * @param constraints page limits
 */
@CubismEditor
public record TextureAtlasPolygonLayoutSnapshot(List<TextureAtlasPolygonItem> items, TextureAtlasPolygonConstraints constraints) {
    public TextureAtlasPolygonLayoutSnapshot {
        // List.copyOf fails on a null list or a null item, and it detaches the record from later
        // changes to the caller's list.
        items = List.copyOf(items);
        Objects.requireNonNull(constraints, "constraints");
    }
}
