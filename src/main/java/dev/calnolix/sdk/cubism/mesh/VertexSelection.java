/*
 * Holds the selected vertex indices of the edited mesh; each index is non-negative and unique.
 */
package dev.calnolix.sdk.cubism.mesh;

import dev.calnolix.sdk.CubismEditor;

import java.util.List;

/**
 * Selected vertices of the edited mesh, by index.
 *
 * @param indices selected vertex indices, each once
 */
@CubismEditor(from = "5.0.00")
public record VertexSelection(List<Integer> indices) {
  /** Copies the indices and rejects a negative or repeated index. */
  public VertexSelection {
    indices = List.copyOf(indices);
    // The negative check runs first, so [-1, -1] reports the negative index rather than the
    // repeat.
    if (indices.stream().anyMatch(index -> index < 0)) {
      throw new IllegalArgumentException("vertex index must not be negative");
    }
    // Duplicates shrink the distinct count: [0, 2, 2] gives 2 against a size of 3, so it throws.
    if (indices.stream().distinct().count() != indices.size()) {
      throw new IllegalArgumentException("vertex indices must not repeat");
    }
  }
}
