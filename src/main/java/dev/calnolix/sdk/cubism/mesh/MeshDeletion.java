/*
 * Lists the mesh points and edges that a pending host deletion will remove.
 */
package dev.calnolix.sdk.cubism.mesh;

import dev.calnolix.sdk.CubismEditor;

import java.util.List;

/**
 * Points and edges the host is about to delete from a mesh.
 *
 * @param points points being deleted
 * @param edges edges being deleted
 */
@CubismEditor(from = "5.0.00")
public record MeshDeletion(List<MeshPointRef> points, List<MeshEdgeRef> edges) {
  /**
   * Both lists are copied immutably, so a null list or element throws.
   */
  public MeshDeletion {
    points = List.copyOf(points);
    edges = List.copyOf(edges);
  }
}
