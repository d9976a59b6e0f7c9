/*
 * Captures the open atlas as the input to a layout: where it belongs, the target to pass back to
 * apply, its limits, its items and its current layout. Every field must be non-null.
 */
package dev.calnolix.sdk.cubism.textureatlas;

import dev.calnolix.sdk.CubismEditor;

import java.util.List;
import java.util.Objects;

/**
 * The open atlas as a layout input.
 *
 * @param documentId document the atlas belongs to
 * @param modelId model the atlas belongs to
 * @param atlasId editor id of the atlas
 * @param target handle to pass back to {@link TextureAtlasLayoutService#apply}
 * @param constraints layout limits of the atlas
 * @param items textures of the atlas
 * @param currentPlan the layout as it is now
 */
@CubismEditor
public record TextureAtlasLayoutSnapshot(
        String documentId,
        String modelId,
        String atlasId,
        TextureAtlasLayoutTarget target,
        TextureAtlasLayoutConstraints constraints,
        List<TextureAtlasLayoutItem> items,
        TextureAtlasLayoutPlan currentPlan) {
    public TextureAtlasLayoutSnapshot {
        Objects.requireNonNull(documentId, "documentId");
        Objects.requireNonNull(modelId, "modelId");
        Objects.requireNonNull(atlasId, "atlasId");
        Objects.requireNonNull(target, "target");
        Objects.requireNonNull(constraints, "constraints");
        // Copies the items into an unmodifiable list; a null list or a null item throws
        // NullPointerException.
        items = List.copyOf(items);
        Objects.requireNonNull(currentPlan, "currentPlan");
    }
}
