package dev.calnolix.sdk.cubism.mesh;

import dev.calnolix.sdk.CubismEditor;
import dev.calnolix.sdk.cubism.model.Point2;
import dev.calnolix.sdk.plugin.Registration;

import java.util.List;
import java.util.function.Consumer;

/** Canvas geometry preview and commit for one mesh tool gesture. */
@CubismEditor(from = "5.0.00")
public interface MeshCanvasSession extends AutoCloseable {
  /** Selected ArtMesh anchor for the mesh-edit overlay. */
  Point2 anchor();

  /** Observes anchor changes. */
  Registration observeAnchorMoved(Consumer<Point2> listener);

  /** Replaces the temporary preview without mutating the model. */
  void showPreview(List<Point2> points, int[] indices);

  /** Clears the temporary preview without mutating the model. */
  void clearPreview();

  /** Commits the geometry to the model and returns the editor ids of the points. */
  List<Integer> commit(List<Point2> points, int[] indices);

  /** Releases the canvas session without closing the owning tool context. */
  void deactivate();

  /**
   * Narrowed to no checked exception, so a session in try-with-resources needs no catch clause;
   * deactivate() remains the call that leaves the tool context open.
   */
  @Override
  void close();
}
