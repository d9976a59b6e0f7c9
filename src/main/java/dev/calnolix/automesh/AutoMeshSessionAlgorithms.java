/*
 * Session-side algorithm selection that AutoMeshSelectionState reads and writes by algorithm id.
 */
package dev.calnolix.automesh;

import dev.calnolix.sdk.cubism.mesh.automesh.AutoMeshAlgorithm;

import java.util.Optional;

public interface AutoMeshSessionAlgorithms {
    Optional<String> selectedAlgorithmId();

    Optional<AutoMeshAlgorithm> find(String algorithmId);

    void select(String algorithmId);
}
