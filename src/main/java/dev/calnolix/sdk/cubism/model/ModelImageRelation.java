/*
 * Immutable record that ties one model image to its current and linked raw images, the art meshes
 * that use it, and its raw-layer inputs grouped per raw image. The constructor copies every
 * collection, so a relation taken from a snapshot never changes after it is built.
 */
package dev.calnolix.sdk.cubism.model;

import dev.calnolix.sdk.CubismEditor;
import dev.calnolix.sdk.cubism.id.ArtMeshId;
import dev.calnolix.sdk.cubism.id.ModelImageId;
import dev.calnolix.sdk.cubism.id.RawImageId;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * A model image and what it is made from and used by.
 *
 * @param id model image id
 * @param modelImage the model image
 * @param currentRawImageId raw image the model image shows now
 * @param linkedRawImageIds raw images linked as candidate sources
 * @param usingArtMeshIds art meshes with an input on this model image, active or not
 * @param inputsByRawImage ordered raw-layer inputs, per raw image
 */
@CubismEditor(from = "5.0.00")
public record ModelImageRelation(
        ModelImageId id,
        ModelImageEntry modelImage,
        Optional<RawImageId> currentRawImageId,
        List<RawImageId> linkedRawImageIds,
        List<ArtMeshId> usingArtMeshIds,
        Map<RawImageId, List<RawLayerBinding>> inputsByRawImage) {
    /** Copies the collections; the map keeps its iteration order. */
    public ModelImageRelation {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(modelImage, "modelImage");
        // An absent current raw image is Optional.empty(), never null.
        Objects.requireNonNull(currentRawImageId, "currentRawImageId");
        linkedRawImageIds = List.copyOf(linkedRawImageIds);
        usingArtMeshIds = List.copyOf(usingArtMeshIds);
        // LinkedHashMap keeps the source map's iteration order, which Map.copyOf does not promise.
        // For example, inputs for raw images A then B stay A then B.
        final Map<RawImageId, List<RawLayerBinding>> inputs = new LinkedHashMap<>();
        // Each key is null-checked with its own message and each binding list is copied, so a null
        // key, null list or null binding fails here.
        inputsByRawImage.forEach((raw, bindings) -> inputs.put(Objects.requireNonNull(raw, "raw image"),
                List.copyOf(bindings)));
        // The wrapper blocks writes through the accessor, and the inner map is reachable only
        // through this record.
        inputsByRawImage = java.util.Collections.unmodifiableMap(inputs);
    }
}
