package dev.calnolix.sdk.cubism.mesh;

import dev.calnolix.sdk.CubismEditor;
import dev.calnolix.sdk.cubism.model.Drawable;

/** Host-provided access to mesh vertex selections. */
@CubismEditor(from = "5.0.00")
public interface MeshEditor {
  /** Mesh drawable being edited. */
  Drawable mesh();

  /** Current vertex selection for the active mesh. */
  VertexSelection selection();

  /** Replace the vertex selection. */
  void select(VertexSelection selection);

  /** Apply the requested selection mode against the current selection. */
  void select(VertexSelection selection, SelectionMode mode);
}
