/*
 * Immutable snapshot of the texture library as read at one history point. It is tagged with
 * binding, generation and revision, so callers can tell which state it reflects. Callers should
 * check available before treating empty lists as an empty library.
 */
package dev.calnolix.sdk.cubism.model;

import dev.calnolix.sdk.CubismEditor;
import dev.calnolix.sdk.cubism.id.ModelImageId;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * The model's texture library with every relation between raw images, model images, groups and
 * art mesh inputs, read at one history state.
 *
 * @param available whether the host could read the relations; the lists are empty otherwise
 * @param binding id of the document and history the snapshot was read in
 * @param generation history generation of the read
 * @param revision history revision of the read
 * @param rawImages raw images with their layer trees
 * @param modelImages model images and their sources
 * @param groups model image groups
 * @param artMeshInputs texture inputs of the art meshes
 */
@CubismEditor(from = "5.0.00")
public record TextureRelationsSnapshot(
        boolean available,
        String binding,
        long generation,
        long revision,
        List<RawImageDetails> rawImages,
        List<ModelImageRelation> modelImages,
        List<ModelImageGroupRelation> groups,
        List<ArtMeshTextureInputs> artMeshInputs) {
    /**
     * generation and revision are primitives with no checks; only binding and the lists must be
     * non-null.
     */
    public TextureRelationsSnapshot {
        Objects.requireNonNull(binding, "binding");
        // The copies make the snapshot independent of the lists it was built from, and nested
        // records freeze their own collections.
        rawImages = List.copyOf(rawImages);
        modelImages = List.copyOf(modelImages);
        groups = List.copyOf(groups);
        artMeshInputs = List.copyOf(artMeshInputs);
    }

    /**
     * Bean-style alias for the available component.
     */
    public boolean isAvailable() {
        return available;
    }

    /** Returns the relation of one model image; empty when the snapshot does not hold it. */
    public Optional<ModelImageRelation> modelImage(ModelImageId id) {
        // Scans the list in order, so if ids repeat, the first match wins.
        return modelImages.stream().filter(image -> image.id().equals(id)).findFirst();
    }
}
