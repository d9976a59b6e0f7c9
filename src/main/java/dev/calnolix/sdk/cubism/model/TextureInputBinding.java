/*
 * Immutable record of one art mesh texture input: what it samples, the model image id or atlas id
 * that applies, and whether its target resolved.
 */
package dev.calnolix.sdk.cubism.model;

import dev.calnolix.sdk.CubismEditor;
import dev.calnolix.sdk.cubism.id.ModelImageId;
import dev.calnolix.sdk.cubism.id.TextureAtlasId;

import java.util.Objects;
import java.util.Optional;

/**
 * One recorded texture input of an art mesh.
 *
 * @param kind what the input samples
 * @param modelImageId the model image, for model-image inputs
 * @param textureAtlasId the atlas, for atlas inputs
 * @param resolutionState whether the input's target could be resolved
 */
@CubismEditor(from = "5.0.00")
public record TextureInputBinding(
        Kind kind,
        Optional<ModelImageId> modelImageId,
        Optional<TextureAtlasId> textureAtlasId,
        ResolutionState resolutionState) {

    /**
     * The kind tells which optional id to read: MODEL_IMAGE goes with modelImageId, and ATLAS with
     * textureAtlasId.
     */
    public enum Kind {
        MODEL_IMAGE,
        ATLAS,
        UNKNOWN
    }

    public enum ResolutionState {
        RESOLVED,
        UNKNOWN,
        UNAVAILABLE
    }

    /**
     * Only nulls are rejected; the constructor does not check that the present id matches the
     * kind.
     */
    public TextureInputBinding {
        Objects.requireNonNull(kind, "kind");
        Objects.requireNonNull(modelImageId, "modelImageId");
        Objects.requireNonNull(textureAtlasId, "textureAtlasId");
        Objects.requireNonNull(resolutionState, "resolutionState");
    }
}
