/*
 * Lists the host's built-in mesh tools, with a trailing UNKNOWN constant that is distinct from
 * every named tool.
 */
package dev.calnolix.sdk.cubism.mesh;

import dev.calnolix.sdk.CubismEditor;

/** Active host mesh tool. */
@CubismEditor
public enum MeshEditTool {
  ARROW,
  POINT_ADD,
  POINT_REMOVE,
  ERASER,
  SUBDIVIDE_MESH,
  STROKE_MESH,
  RECT,
  LASSO,
  EDGE_CONNECT,
  EDGE_DELETE,
  EDGE_LOOP_ADD,
  EDGE_LOOP_MOVE,
  EDGE_LOOP_DELETE,
  UNKNOWN
}
