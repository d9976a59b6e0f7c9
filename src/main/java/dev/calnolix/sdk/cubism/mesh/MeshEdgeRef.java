/*
 * Validates an undirected edge and stores its endpoints in ascending order.
 */
package dev.calnolix.sdk.cubism.mesh;

import dev.calnolix.sdk.CubismEditor;

/** Undirected mesh edge; endpoint ids are stored in ascending order. */
@CubismEditor
public record MeshEdgeRef(int startPointId, int endPointId, MeshEdgeKind kind) {
  public MeshEdgeRef {
    if (startPointId < 0 || endPointId < 0) {
      throw new IllegalArgumentException("mesh edge endpoint ids must not be negative");
    }
    if (startPointId == endPointId) {
      throw new IllegalArgumentException("a mesh edge must join two distinct points");
    }
    // A null kind becomes UNKNOWN rather than failing.
    kind = kind == null ? MeshEdgeKind.UNKNOWN : kind;
    // The swap runs after validation, so (7, 3, INNER) is stored as (3, 7, INNER), and both
    // directions compare and hash as one edge.
    if (startPointId > endPointId) {
      final int swap = startPointId;
      startPointId = endPointId;
      endPointId = swap;
    }
  }
}
