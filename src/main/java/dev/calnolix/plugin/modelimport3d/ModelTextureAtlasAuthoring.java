/*
 * Applies a planned texture atlas layout to a model and then checks that each listed mesh is bound
 * to the atlas page holding its image. The planner's placements, keyed by source texture id, are
 * translated through `bindingsBySourceId` into model-image placements and sent as one append plan.
 * The returned page ids are then matched to placements by page index. The checks run only after
 * `appendTextureAtlasPages` has returned.
 */
package dev.calnolix.plugin.modelimport3d;

import dev.calnolix.sdk.cubism.id.ArtMeshId;
import dev.calnolix.sdk.cubism.id.ModelImageId;
import dev.calnolix.sdk.cubism.id.TextureAtlasId;
import dev.calnolix.sdk.cubism.model.ArtMeshTextureInput;
import dev.calnolix.sdk.cubism.model.AtlasPageAppendPlan;
import dev.calnolix.sdk.cubism.model.CubismModel;
import dev.calnolix.sdk.cubism.model.ModelImageBinding;
import dev.calnolix.sdk.cubism.model.ModelImagePlacement;
import dev.calnolix.sdk.cubism.model.ModelTextures;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasPlacement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

final class ModelTextureAtlasAuthoring {
    private ModelTextureAtlasAuthoring() {
    }

    /**
     * `List.copyOf` gives the result its own unmodifiable list and rejects a null list or null
     * elements.
     */
    record Result(List<TextureAtlasId> createdAtlasIds, AtlasPageAppendPlan appliedPlan) {
        Result {
            createdAtlasIds = List.copyOf(createdAtlasIds);
        }
    }

    /**
     * `meshIds` are the meshes to verify, and `meshImageBindings` supplies the model image each of
     * those meshes should show.
     */
    static Result apply(
            CubismModel model,
            List<ArtMeshId> meshIds,
            Map<String, ModelImageBinding> bindingsBySourceId,
            Map<ArtMeshId, ModelImageBinding> meshImageBindings,
            ModelTextureAtlasPlanner.PlannedAtlas plan) {
        Objects.requireNonNull(model, "model");
        Objects.requireNonNull(meshIds, "meshIds");
        Objects.requireNonNull(bindingsBySourceId, "bindingsBySourceId");
        Objects.requireNonNull(meshImageBindings, "meshImageBindings");
        Objects.requireNonNull(plan, "plan");
        ModelTextures textures = model.textures();
        // Support is checked before any placement is translated, so an unsupported environment
        // fails with the localized message and nothing is appended.
        if (!textures.supportsAppendTextureAtlasPages()) {
            throw new ModelImportPlugin.LocalizedIllegalStateException(
                    "error.texture-atlas-unavailable",
                    "\u5f53\u524d\u73af\u5883\u4e0d\u652f\u6301\u7eb9\u7406\u56fe\u96c6\u529f\u80fd\u3002");
        }

        ArrayList<ModelImagePlacement> placements = new ArrayList<>();
        // Every placement must resolve to a binding. Only the texture id is swapped for the model
        // image id; the page index, position and size carry over unchanged.
        for (TextureAtlasPlacement p : plan.placements()) {
            ModelImageBinding binding = bindingsBySourceId.get(p.textureId());
            if (binding == null) {
                throw new IllegalStateException(
                        "Placement references unmapped source texture: " + p.textureId());
            }
            placements.add(new ModelImagePlacement(
                    binding.modelImageId(), p.pageIndex(), p.x(), p.y(),
                    p.width(), p.height()));
        }
        AtlasPageAppendPlan appendPlan = new AtlasPageAppendPlan(
                plan.pageWidth(), plan.pageHeight(), plan.pageCount(),
                plan.pageNames(), placements);
        List<TextureAtlasId> createdIds;
        try {
            createdIds = textures.appendTextureAtlasPages(appendPlan);
        } catch (Exception failure) {
            throw new ModelImportPlugin.LocalizedIllegalStateException(
                    "error.atlas-layout-failed",
                    failure,
                    "\u7eb9\u7406\u56fe\u96c6\u5e03\u5c40\u5e94\u7528\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u6587\u4ef6\u6216\u91cd\u8bd5\u3002");
        }
        // The returned list is indexed by `pageIndex` below, so it must hold exactly one id per
        // planned page. In the message, a null list is reported as a count of 0.
        if (createdIds == null || createdIds.size() != plan.pageCount()) {
            throw new IllegalStateException(
                    "Created atlas count ("
                            + (createdIds == null ? 0 : createdIds.size())
                            + ") does not match planned page count ("
                            + plan.pageCount() + ")");
        }

        // Maps each image to the created id at its page index; for example, a placement on page 1
        // maps to `createdIds.get(1)`. If one image is placed more than once, `put` keeps the last
        // placement.
        HashMap<ModelImageId, TextureAtlasId> imageToExpectedPageId = new HashMap<>();
        for (ModelImagePlacement p : appendPlan.placements()) {
            imageToExpectedPageId.put(p.modelImageId(), createdIds.get(p.pageIndex()));
        }

        // Each mesh must already have a texture input of atlas-region kind after the append;
        // otherwise the method throws.
        for (ArtMeshId meshId : meshIds) {
            ArtMeshTextureInput input = textures.textureInput(meshId)
                    .orElseThrow(() -> new IllegalStateException(
                            "Mesh lacks texture input after atlas append: " + meshId));
            if (input.kind() != ArtMeshTextureInput.Kind.TEXTURE_ATLAS_REGION) {
                throw new IllegalStateException(
                        "Mesh " + meshId + " was not bound to TEXTURE_ATLAS_REGION, was: "
                                + input.kind());
            }

            ModelImageBinding binding = meshImageBindings.get(meshId);
            if (binding == null) {
                throw new IllegalStateException(
                        "Mesh lacks model image binding for page verification: " + meshId);
            }
            TextureAtlasId expectedAtlasId = imageToExpectedPageId.get(binding.modelImageId());
            if (expectedAtlasId == null) {
                throw new IllegalStateException(
                        "Model image lacks atlas page placement: " + binding.modelImageId());
            }
            // Comparing `Optional` values means an input with no atlas id also fails the check.
            if (!input.textureAtlasId().equals(Optional.of(expectedAtlasId))) {
                throw new IllegalStateException(
                        "Mesh " + meshId + " bound to wrong atlas page: expected "
                                + expectedAtlasId + " but was " + input.textureAtlasId());
            }
        }

        // The result returns the created page ids together with the exact plan that was applied.
        return new Result(createdIds, appendPlan);
    }
}
