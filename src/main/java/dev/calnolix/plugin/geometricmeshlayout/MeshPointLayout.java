package dev.calnolix.plugin.geometricmeshlayout;

import dev.calnolix.sdk.cubism.model.Point2;

import java.util.List;
import java.util.Objects;

/** Immutable point and edge plan for the Cubism canvas session. */
record MeshPointLayout(List<Point2> points, int[] edgePairs) {
  MeshPointLayout {
    // The points are copied, so later changes to the caller's list do not reach the layout.
    points = List.copyOf(Objects.requireNonNull(points, "points"));
    Objects.requireNonNull(edgePairs, "edgePairs");
    if ((edgePairs.length & 1) != 0) {
      throw new IllegalArgumentException("edge pairs must have even length");
    }
    // Validated on a copy, so the caller cannot change indices after the check. Each vertex index
    // must be in 0 to size - 1.
    int[] edges = edgePairs.clone();
    for (int vertex : edges) {
      if (vertex < 0 || vertex >= points.size()) {
        throw new IllegalArgumentException("edge pair names a vertex outside the layout");
      }
    }
    edgePairs = edges;
  }

  /** Returns the number of vertices in the layout. */
  int vertexCount() {
    return points.size();
  }

  /** Returns the number of adjacent index pairs in {@link #edgePairs()}. */
  int edgeCount() {
    return edgePairs.length / 2;
  }

  @Override
  public int[] edgePairs() {
    return edgePairs.clone();
  }
}
