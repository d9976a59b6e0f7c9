/*
 * Captures the current selection as an immutable list of art mesh ids, plus the active parameter
 * id if there is one.
 */
package dev.calnolix.sdk.cubism;

import dev.calnolix.sdk.CubismEditor;
import dev.calnolix.sdk.cubism.id.ArtMeshId;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * The editor's current selection.
 *
 * @param selectedArtMeshIds art meshes selected in the canvas or the model tree
 * @param activeParameterId id of the parameter selected in the parameter palette
 */
@CubismEditor
public record SelectionSnapshot(List<ArtMeshId> selectedArtMeshIds, Optional<String> activeParameterId) {
    public SelectionSnapshot {
        // List.copyOf makes the list immutable and throws on a null list or null entries.
        selectedArtMeshIds = List.copyOf(selectedArtMeshIds);
        Objects.requireNonNull(activeParameterId, "activeParameterId");
    }
}
