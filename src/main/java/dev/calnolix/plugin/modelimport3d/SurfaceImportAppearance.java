/*
 * Binds a material image to each patch that SurfaceImport created, pairing created patches with
 * plan entries by index. A first pass checks that every pair matches and has no image yet, so the
 * pairs are checked before any image is bound. A second pass binds the images and shares one model
 * image per material. A third pass reads each binding back and checks the baked geometry again.
 */
package dev.calnolix.plugin.modelimport3d;

import dev.calnolix.sdk.cubism.id.ArtMeshId;
import dev.calnolix.sdk.cubism.model.ArtMeshTextureInput;
import dev.calnolix.sdk.cubism.model.CubismModel;
import dev.calnolix.sdk.cubism.model.ModelImageBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;

/** Binds each created patch to its planned material image, verifying geometry before and after binding. */
final class SurfaceImportAppearance {
    private SurfaceImportAppearance() {
    }

    record BoundMaterial(ArtMeshId meshId, int sourceSurface, int sourceMaterial, int argb, ModelImageBinding binding) {
    }

    static List<BoundMaterial> bind(CubismModel model, SurfaceImportGeometry.Created geometry, SurfaceBaseColorPlan.Plan plan) {
        // Counts must be equal, and there must be at least one patch.
        if (geometry.patches().size() != plan.patches().size() || geometry.patches().isEmpty()) {
            throw new IllegalArgumentException("material/created patch count differs");
        }
        HashSet<ArtMeshId> meshIds = new HashSet<>();
        for (int sourceIndex = 0; sourceIndex < geometry.patches().size(); sourceIndex++) {
            SurfaceImportGeometry.BoundPatch patch = geometry.patches().get(sourceIndex);
            SurfaceBaseColorPlan.PatchMaterial material = plan.patches().get(sourceIndex);
            // Each pair must share its source, use a mesh ID not seen before, and refer to a
            // material listed in the plan.
            if (!patch.source().equals(material.source()) || !meshIds.add(patch.meshId()) || !plan.materials().contains(material.material())) {
                throw new IllegalArgumentException("material/source correspondence differs");
            }
            patch.bake().verify(model.drawables().find(patch.meshId()));
            if (model.textures().textureInput(patch.meshId()).isPresent()) {
                throw new IllegalArgumentException("material target already has an image input");
            }
        }

        // Patches sharing a material reuse the first registered model image.
        HashMap<SurfaceBaseColorPlan.Material, ModelImageBinding> bindingsByMaterial = new HashMap<>();
        ArrayList<BoundMaterial> result = new ArrayList<>();
        for (int sourceIndex = 0; sourceIndex < geometry.patches().size(); sourceIndex++) {
            SurfaceImportGeometry.BoundPatch patch = geometry.patches().get(sourceIndex);
            SurfaceBaseColorPlan.PatchMaterial material = plan.patches().get(sourceIndex);
            ModelImageBinding existing = bindingsByMaterial.get(material.material());
            ModelImageBinding binding = existing == null ? model.textures().registerImageAndBind(material.material().newGrant(), patch.meshId()) : model.textures().bindModelImage(existing.modelImageId(), patch.meshId());
            if (binding == null || !binding.artMeshId().equals(Optional.of(patch.meshId()))) {
                throw new IllegalStateException("material binding returned another target");
            }
            // A shared binding must report the same image, raw image, model and generation as the
            // first binding.
            if (existing != null && (!binding.modelImageId().equals(existing.modelImageId()) || !binding.rawImageId().equals(existing.rawImageId()) || !binding.modelId().equals(existing.modelId()) || binding.modelGeneration() != existing.modelGeneration())) {
                throw new IllegalStateException("shared material identity changed");
            }
            // putIfAbsent keeps the first binding, which the later shares are compared against.
            bindingsByMaterial.putIfAbsent(material.material(), binding);
            result.add(new BoundMaterial(patch.meshId(), material.surfaceIndex(), material.sourceMaterial(), material.material().argb(), binding));
        }

        // Reads every input back to confirm a MODEL_IMAGE input with the recorded IDs and
        // generation, then checks that binding left the baked geometry unchanged.
        for (int sourceIndex = 0; sourceIndex < result.size(); sourceIndex++) {
            BoundMaterial expected = result.get(sourceIndex);
            ArtMeshTextureInput observed = model.textures().textureInput(expected.meshId()).orElseThrow();
            if (observed.kind() != ArtMeshTextureInput.Kind.MODEL_IMAGE || !observed.artMeshId().equals(expected.meshId()) || !observed.modelImageId().equals(Optional.of(expected.binding().modelImageId())) || !observed.modelId().equals(expected.binding().modelId()) || observed.modelGeneration() != expected.binding().modelGeneration()) {
                throw new IllegalStateException("material binding observation differs");
            }
            geometry.patches().get(sourceIndex).bake().verify(model.drawables().find(expected.meshId()));
        }
        // The returned list cannot be modified.
        return List.copyOf(result);
    }
}
