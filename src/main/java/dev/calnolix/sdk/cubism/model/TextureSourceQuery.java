/*
 * Names the art meshes and model images whose texture sources a read should return. Both are held
 * as unmodifiable sets, copied when the query is built.
 */
package dev.calnolix.sdk.cubism.model;

import dev.calnolix.sdk.CubismEditor;
import dev.calnolix.sdk.cubism.id.ArtMeshId;
import dev.calnolix.sdk.cubism.id.ModelImageId;

import java.util.Set;

/**
 * Which texture sources to read: those of the named art meshes and model images.
 *
 * @param artMeshes art meshes whose texture inputs are read
 * @param modelImages model images whose current sources are read
 */
@CubismEditor(from = "5.0.00")
public record TextureSourceQuery(Set<ArtMeshId> artMeshes, Set<ModelImageId> modelImages) {
    public TextureSourceQuery {
        // Set.copyOf throws on a null set or a null id and drops duplicates, so later changes to
        // the caller's sets never reach the query.
        artMeshes = Set.copyOf(artMeshes);
        modelImages = Set.copyOf(modelImages);
    }
}
