/*
 * Validated request naming an ArtMesh, its model and model generation, and the texture target to
 * replace. The target is either a model image or a texture atlas region, chosen by the kind. The
 * compact constructor rejects null references, blank ids and non-positive generations. It then
 * requires that exactly the optional id matching the kind is present and the other is empty.
 */
package dev.calnolix.sdk.cubism.model;

import dev.calnolix.sdk.CubismEditor;
import dev.calnolix.sdk.cubism.id.ArtMeshId;
import dev.calnolix.sdk.cubism.id.ModelId;
import dev.calnolix.sdk.cubism.id.ModelImageId;
import dev.calnolix.sdk.cubism.id.TextureAtlasId;

import java.util.Objects;
import java.util.Optional;

/**
 * ArtMesh texture replacement input identifying the target model image or texture atlas region.
 */
@CubismEditor(from = "5.0.00")
public record ArtMeshTextureInput(
        ArtMeshId artMeshId,
        ModelId modelId,
        long modelGeneration,
        ArtMeshTextureInput.Kind kind,
        Optional<ModelImageId> modelImageId,
        Optional<TextureAtlasId> textureAtlasId
) {
    /** Existing texture target kind. */
    public enum Kind {
        /**
         * Selects which of the two optional ids must be filled.
         */
        MODEL_IMAGE,
        TEXTURE_ATLAS_REGION
    }

    /**
     * Creates and validates the input.
     *
     * @throws IllegalArgumentException when identities are blank, generation
     *     is not positive, or the target identity does not match its kind
     */
    public ArtMeshTextureInput {
        artMeshId = Objects.requireNonNull(artMeshId, "artMeshId");
        // Blankness is judged on the id's value() text.
        if (artMeshId.value().isBlank()) throw new IllegalArgumentException("artMeshId must not be blank");
        modelId = Objects.requireNonNull(modelId, "modelId");
        if (modelId.value().isBlank()) throw new IllegalArgumentException("modelId must not be blank");
        // Zero and negatives throw; 1 is the smallest accepted generation.
        if (modelGeneration <= 0) throw new IllegalArgumentException("modelGeneration must be positive");
        kind = Objects.requireNonNull(kind, "kind");
        modelImageId = Objects.requireNonNull(modelImageId, "modelImageId");
        textureAtlasId = Objects.requireNonNull(textureAtlasId, "textureAtlasId");
        // The switch covers both constants, so every accepted input has exactly one target id
        // present. For example, MODEL_IMAGE with both ids present throws, and so does
        // TEXTURE_ATLAS_REGION with only a model image id.
        switch (kind) {
            case MODEL_IMAGE -> {
                if (modelImageId.isEmpty() || textureAtlasId.isPresent()) {
                    throw new IllegalArgumentException("MODEL_IMAGE input requires a model image id and no atlas id");
                }
            }
            case TEXTURE_ATLAS_REGION -> {
                if (textureAtlasId.isEmpty() || modelImageId.isPresent()) {
                    throw new IllegalArgumentException("TEXTURE_ATLAS_REGION input requires a texture atlas id and no model image id");
                }
            }
        }
    }
}
