package dev.calnolix.sdk.cubism.mesh;

import dev.calnolix.sdk.CubismEditor;

/** Selection update requested by a mesh tool. */
@CubismEditor
public enum SelectionMode {
  REPLACE,
  /**
   * MeshTool.strokeSelectionMode returns this by default for every modifier combination.
   */
  ADD,
  REMOVE,
  TOGGLE
}
