package dev.calnolix.sdk.cubism.mesh;

import dev.calnolix.sdk.CubismEditor;

/** Topology usage carried by a model mesh edge. */
@CubismEditor
public enum MeshEdgeKind {
  BORDER,
  INNER,
  /**
   * Used by MeshEdgeRef when it is built with a null kind.
   */
  UNKNOWN
}
