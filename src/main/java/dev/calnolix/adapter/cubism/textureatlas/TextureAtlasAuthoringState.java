/*
 * An immutable capture of the open atlas that also serves as the target a plan is applied against.
 * Records compare all components, so two captures are equal only when document, model, atlas,
 * revision, constraints, items and current plan all match, and that equality is what the service's
 * staleness check tests. snapshot wraps the capture for plugins while keeping it as the snapshot's
 * target.
 */
package dev.calnolix.adapter.cubism.textureatlas;

import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasLayoutConstraints;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasLayoutItem;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasLayoutPlan;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasLayoutSnapshot;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasLayoutTarget;

import java.util.List;
import java.util.Objects;

/**
 * One capture of the open texture atlas as the host holds it. It is also the target a plan is
 * applied against: a provider refuses a plan whose captured state is no longer the current one.
 *
 * @param documentId  the modeling document the atlas belongs to
 * @param modelId     the model the atlas belongs to
 * @param atlasId     the atlas
 * @param revision    the host's revision of the atlas when it was captured
 * @param constraints the atlas's page size and packing rules
 * @param items       the textures placed on the atlas
 * @param currentPlan where the textures are placed now
 */
public record TextureAtlasAuthoringState(
        String documentId,
        String modelId,
        String atlasId,
        long revision,
        TextureAtlasLayoutConstraints constraints,
        List<TextureAtlasLayoutItem> items,
        TextureAtlasLayoutPlan currentPlan) implements TextureAtlasLayoutTarget {
    /**
     * revision is a primitive and needs no check; every reference component must be non-null.
     */
    public TextureAtlasAuthoringState {
        Objects.requireNonNull(documentId, "documentId");
        Objects.requireNonNull(modelId, "modelId");
        Objects.requireNonNull(atlasId, "atlasId");
        Objects.requireNonNull(constraints, "constraints");
        // List.copyOf gives an unmodifiable list that is separate from the caller's and throws on
        // a null list or a null element, so items needs no separate null check.
        items = List.copyOf(items);
        Objects.requireNonNull(currentPlan, "currentPlan");
    }

    /** The snapshot plugins see; its target is this state. */
    public TextureAtlasLayoutSnapshot snapshot() {
        // Passes this as the snapshot's target, so a plan submitted with that target reaches apply
        // as this exact state.
        return new TextureAtlasLayoutSnapshot(documentId, modelId, atlasId, this, constraints, items, currentPlan);
    }
}
