/*
 * Carries the points and edges a participant adds to a pending host mesh edit. none() and
 * isEmpty() let a participant add nothing.
 */
package dev.calnolix.sdk.cubism.mesh;

import dev.calnolix.sdk.CubismEditor;

import java.util.List;

/**
 * Points and edges a participant adds to a pending host edit, for example the mirror
 * counterparts of deleted points.
 *
 * @param points points that join the edit
 * @param edges edges that join the edit
 */
@CubismEditor(from = "5.0.00")
public record MeshEditContribution(List<MeshPointRef> points, List<MeshEdgeRef> edges) {
  /**
   * Both lists are immutable copies, so a null list or element throws.
   */
  public MeshEditContribution {
    points = List.copyOf(points);
    edges = List.copyOf(edges);
  }

  /** A contribution that adds nothing. */
  public static MeshEditContribution none() {
    return new MeshEditContribution(List.of(), List.of());
  }

  /**
   * True only when both lists are empty, as with none().
   */
  public boolean isEmpty() {
    return points.isEmpty() && edges.isEmpty();
  }
}
