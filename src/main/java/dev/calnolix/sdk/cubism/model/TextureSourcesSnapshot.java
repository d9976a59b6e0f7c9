/*
 * Holds the texture sources read at one history state: raw images, the current raw image of each
 * model image, and the inputs of each queried art mesh. Each snapshot is tagged with the binding,
 * generation and revision of its read. All lists are copied into unmodifiable form at
 * construction, so a snapshot cannot change after it is made.
 */
package dev.calnolix.sdk.cubism.model;

import dev.calnolix.sdk.CubismEditor;
import dev.calnolix.sdk.cubism.id.ModelImageId;
import dev.calnolix.sdk.cubism.id.RawImageId;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * The current texture sources of the queried art meshes and model images, read at one history
 * state.
 *
 * @param available whether the host could read the sources; the lists are empty otherwise
 * @param binding id of the document and history the snapshot was read in
 * @param generation history generation of the read
 * @param revision history revision of the read
 * @param rawImages raw images that are current sources
 * @param modelImages queried or referenced model images and their current sources
 * @param artMeshInputs texture inputs of the queried art meshes
 */
@CubismEditor(from = "5.0.00")
public record TextureSourcesSnapshot(
        boolean available,
        String binding,
        long generation,
        long revision,
        List<RawTexture> rawImages,
        List<ModelImageSource> modelImages,
        List<ArtMeshTextureInputs> artMeshInputs) {

    /**
     * The current source of one model image.
     *
     * @param id model image id
     * @param currentRawImageId raw image the model image shows now
     */
    public record ModelImageSource(ModelImageId id, Optional<RawImageId> currentRawImageId) {
        /**
         * Neither field may be null: a model image with no current raw image carries an empty
         * Optional instead.
         */
        public ModelImageSource {
            Objects.requireNonNull(id, "id");
            Objects.requireNonNull(currentRawImageId, "currentRawImageId");
        }
    }

    public TextureSourcesSnapshot {
        Objects.requireNonNull(binding, "binding");
        // List.copyOf throws on a null list or a null element and detaches the snapshot from the
        // caller's lists.
        rawImages = List.copyOf(rawImages);
        modelImages = List.copyOf(modelImages);
        artMeshInputs = List.copyOf(artMeshInputs);
    }

    /**
     * Returns the available component under an is-prefixed name.
     */
    public boolean isAvailable() {
        return available;
    }
}
