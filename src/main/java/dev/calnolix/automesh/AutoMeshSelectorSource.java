/*
 * Supplies the algorithm list and the shared selection state to the selector controller and host,
 * and by default hands placement of the current selection to AutoMeshLivePlacement.
 */
package dev.calnolix.automesh;

import dev.calnolix.sdk.cubism.mesh.automesh.AutoMeshAlgorithm;

import java.util.List;
import java.util.function.Consumer;

public interface AutoMeshSelectorSource {

    List<AutoMeshAlgorithm> algorithms();

    AutoMeshSelectionState selection();

    default void placeCurrentSelection(final Object container, final Consumer<String> diagnostics) {
        AutoMeshLivePlacement.place(container, diagnostics);
    }
}
