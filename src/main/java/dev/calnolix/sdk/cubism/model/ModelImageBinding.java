package dev.calnolix.sdk.cubism.model;

import dev.calnolix.sdk.CubismEditor;
import dev.calnolix.sdk.cubism.id.ArtMeshId;
import dev.calnolix.sdk.cubism.id.ModelId;
import dev.calnolix.sdk.cubism.id.ModelImageId;
import dev.calnolix.sdk.cubism.id.RawImageId;

import java.util.Objects;
import java.util.Optional;

/**
 * model image の binding。
 *
 * @param scope scope(前後の空白は除去される)
 * @param modelId binding 取得時の model id
 * @param modelGeneration binding 取得時の model generation
 * @param rawImageId raw image identity
 * @param modelImageId model image identity
 * @param artMeshId binding 先の art mesh identity
 */
@CubismEditor(from = "5.0.00")
public record ModelImageBinding(
        String scope,
        ModelId modelId,
        long modelGeneration,
        RawImageId rawImageId,
        ModelImageId modelImageId,
        Optional<ArtMeshId> artMeshId
) {
    public ModelImageBinding {
        // The scope is stripped before it is checked. For example, "  a  " is stored as "a", a
        // whitespace-only scope fails as blank, and the 256 limit applies to the stripped length.
        scope = Objects.requireNonNull(scope, "scope").strip();
        if (scope.isEmpty()) {
            throw new IllegalArgumentException("scope must not be blank");
        }
        if (scope.length() > 256) {
            throw new IllegalArgumentException("scope must not exceed 256 characters");
        }
        modelId = Objects.requireNonNull(modelId, "modelId");
        // Zero is rejected along with negatives, so valid generations start at 1.
        if (modelGeneration <= 0) {
            throw new IllegalArgumentException("modelGeneration must be positive");
        }
        rawImageId = Objects.requireNonNull(rawImageId, "rawImageId");
        modelImageId = Objects.requireNonNull(modelImageId, "modelImageId");
        // The Optional itself must be non-null; an unbound image uses Optional.empty().
        artMeshId = Objects.requireNonNull(artMeshId, "artMeshId");
    }

    /**
     * This is true only when an art mesh id is present.
     */
    public boolean bound() {
        return artMeshId.isPresent();
    }
}
