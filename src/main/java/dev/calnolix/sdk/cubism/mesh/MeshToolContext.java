package dev.calnolix.sdk.cubism.mesh;

import dev.calnolix.sdk.CubismEditor;

/** Access to the editor for the active mesh tool. */
@CubismEditor(from = "5.0.00")
public interface MeshToolContext {
  MeshEditor editor();

  MeshBrush selectionBrush();

  /**
   * Default throws UnsupportedOperationException; hosts without canvas sessions keep it.
   */
  default MeshCanvasSession canvasSession() {
    throw new UnsupportedOperationException("mesh canvas sessions are not available");
  }
}
