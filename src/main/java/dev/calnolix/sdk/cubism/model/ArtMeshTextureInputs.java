/*
 * Lists every recorded texture input of one art mesh in editor order, with the optional index of
 * the input the mesh samples now.
 */
package dev.calnolix.sdk.cubism.model;

import dev.calnolix.sdk.CubismEditor;
import dev.calnolix.sdk.cubism.id.ArtMeshId;

import java.util.List;
import java.util.Objects;
import java.util.OptionalInt;

/**
 * All recorded texture inputs of one art mesh.
 *
 * @param id the art mesh
 * @param inputs recorded inputs, in the editor's order
 * @param currentInputIndex index of the input the mesh samples now
 */
@CubismEditor(from = "5.0.00")
public record ArtMeshTextureInputs(ArtMeshId id, List<TextureInputBinding> inputs, OptionalInt currentInputIndex) {
    /** Rejects a current index outside the inputs. */
    public ArtMeshTextureInputs {
        Objects.requireNonNull(id, "id");
        inputs = List.copyOf(inputs);
        Objects.requireNonNull(currentInputIndex, "currentInputIndex");
        // An empty index always passes, even when there are no inputs. A present index must lie in
        // 0 to size-1, so with three inputs 3 throws, and any present index throws when inputs is
        // empty.
        if (currentInputIndex.isPresent()
                && (currentInputIndex.getAsInt() < 0 || currentInputIndex.getAsInt() >= inputs.size())) {
            throw new IllegalArgumentException("current input index is outside the inputs");
        }
    }
}
