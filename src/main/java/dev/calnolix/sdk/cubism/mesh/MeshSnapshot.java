/*
 * Holds the points and edges of one art mesh as read at one moment.
 */
package dev.calnolix.sdk.cubism.mesh;

import dev.calnolix.sdk.CubismEditor;
import dev.calnolix.sdk.cubism.id.ArtMeshId;

import java.util.List;
import java.util.Objects;

/**
 * Points and edges of one editable mesh.
 *
 * @param mesh the art mesh
 * @param points its points
 * @param edges its edges
 */
@CubismEditor(from = "5.0.00")
public record MeshSnapshot(ArtMeshId mesh, List<MeshPointRef> points, List<MeshEdgeRef> edges) {
  /**
   * The mesh must be non-null. Both lists become immutable copies, so later changes to the
   * caller's lists do not show here.
   */
  public MeshSnapshot {
    Objects.requireNonNull(mesh, "mesh");
    points = List.copyOf(points);
    edges = List.copyOf(edges);
  }
}
