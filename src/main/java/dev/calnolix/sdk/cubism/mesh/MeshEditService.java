/*
 * Reads a mesh's points and edges and edits them through point and edge references, with one call
 * per kind of edit. isAvailable lets callers test for the service before using it. unavailable()
 * returns the shared Unavailable singleton, whose read and edit calls all throw
 * UnsupportedOperationException.
 */
package dev.calnolix.sdk.cubism.mesh;

import dev.calnolix.sdk.CubismEditor;
import dev.calnolix.sdk.cubism.id.ArtMeshId;
import dev.calnolix.sdk.cubism.model.Point2;

import java.util.List;

/** Reads and edits the points and edges of a named art mesh. */
@CubismEditor(from = "5.0.00")
public interface MeshEditService {

  /** Returns the points and edges of the mesh. */
  MeshSnapshot snapshot(ArtMeshId mesh);

  /** Adds points and returns them with their new ids, in input order. */
  List<MeshPointRef> addPoints(ArtMeshId mesh, List<Point2> points);

  /** Deletes points with their incident edges. */
  void deletePoints(ArtMeshId mesh, List<MeshPointRef> points);

  /** Moves each point to the position its reference carries. */
  void movePoints(ArtMeshId mesh, List<MeshPointRef> points);

  /**
   * Adds the given edge references to the mesh in one call.
   */
  void addEdges(ArtMeshId mesh, List<MeshEdgeRef> edges);

  /**
   * Removes the given edge references from the mesh in one call.
   */
  void deleteEdges(ArtMeshId mesh, List<MeshEdgeRef> edges);

  /** Missing or unauthorized services must return false. */
  default boolean isAvailable() {
    return true;
  }

  /**
   * Always returns the same instance, so identity comparison against it works.
   */
  static MeshEditService unavailable() {
    return Unavailable.INSTANCE;
  }

  /** Shared unavailable service; every call except isAvailable throws. */
  enum Unavailable implements MeshEditService {
    /**
     * A single enum constant gives one shared, stateless instance.
     */
    INSTANCE;

    /**
     * Check this before any other call, since every other method of this enum throws.
     */
    @Override public boolean isAvailable() { return false; }

    @Override public MeshSnapshot snapshot(ArtMeshId mesh) { throw unavailable(); }

    @Override public List<MeshPointRef> addPoints(ArtMeshId mesh, List<Point2> points) { throw unavailable(); }

    @Override public void deletePoints(ArtMeshId mesh, List<MeshPointRef> points) { throw unavailable(); }

    @Override public void movePoints(ArtMeshId mesh, List<MeshPointRef> points) { throw unavailable(); }

    @Override public void addEdges(ArtMeshId mesh, List<MeshEdgeRef> edges) { throw unavailable(); }

    @Override public void deleteEdges(ArtMeshId mesh, List<MeshEdgeRef> edges) { throw unavailable(); }

    /**
     * Calls to unavailable() inside this enum resolve to this method, not to the interface's
     * factory. Each call builds a new exception, so its stack trace starts at the failing call.
     */
    private static UnsupportedOperationException unavailable() {
      return new UnsupportedOperationException("meshEdit service is not available");
    }
  }
}
