/*
 * Splits each mesh of a vertex plan into editable groups by the winding of its triangles in UV
 * space. compile checks that each mesh's corner lists line up and sorts every face by the sign of
 * its UV area. Faces with a nonzero area go to separateAliasedCorners, which cuts them into runs
 * where no surface-and-UV key is used by two different slots. Each zero-area face becomes its own
 * one-triangle mesh. Both paths build their meshes through submesh or triangle, and compile counts
 * every emitted corner against the mesh and corner budgets.
 */
package dev.calnolix.plugin.modelimport3d;

import dev.calnolix.sdk.cubism.model.Point2;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

/** Source partitions, corners, and plane intent split before any derived geometry or topology. */
final class SurfaceNativeSourceWindingPlan {
  private SurfaceNativeSourceWindingPlan() {}

  /**
   * Winding class of a face in UV space: positive signed area, negative signed area, or exactly
   * zero, where the UV triangle gives no plane to map into.
   */
  enum Plane {
    ORIGINAL_IMAGE,
    REFLECTED_IMAGE,
    NEEDS_DERIVED_PLANE
  }

  /**
   * One emitted mesh, tagged with the index of the input mesh it came from and the winding class
   * shared by all its faces.
   */
  record Group(int originalPartition, Plane plane, SurfaceVertexPlan.Mesh mesh) {}

  /**
   * repeatedSlots is the total corner count over all groups, so a vertex shared by faces that end
   * up in different groups is counted once per group.
   */
  record Plan(List<GlbSurfaceReader.Surface> sources, List<Group> groups, long repeatedSlots) {
    Plan {
      sources = List.copyOf(sources);
      groups = List.copyOf(groups);
    }

    boolean requiresDerivedPlanes() {
      return groups.stream().anyMatch(group -> group.plane() == Plane.NEEDS_DERIVED_PLANE);
    }
  }

  /**
   * Throws IllegalArgumentException in these cases: maximumMeshes is outside 1 to 1001, a mesh's
   * lists disagree, or a UV area is not finite. It also throws as soon as the running group count
   * passes maximumMeshes or the corner count passes 100000.
   */
  static Plan compile(SurfaceVertexPlan.Plan original, int maximumMeshes) {
    Objects.requireNonNull(original);
    if (maximumMeshes < 1 || maximumMeshes > 1001) {
      throw new IllegalArgumentException("native editable partition budget");
    }
    var result = new ArrayList<Group>();
    long corners = 0;
    for (var partition = 0; partition < original.meshes().size(); partition++) {
      var mesh = original.meshes().get(partition);
      var faces = new EnumMap<Plane, List<Integer>>(Plane.class);
      for (var plane : Plane.values()) faces.put(plane, new ArrayList<>());
      // Every face needs three indices and every corner a UV and a slot, because later steps index
      // these lists in parallel by corner.
      if (mesh.indices().size() != mesh.triangles().size() * 3
          || mesh.positions().size() != mesh.uvs().size()
          || mesh.positions().size() != mesh.slots().size())
        throw new IllegalArgumentException("complete source corner/face provenance required");
      for (var face = 0; face < mesh.triangles().size(); face++) {
        var a = mesh.uvs().get(mesh.indices().get(face * 3));
        var b = mesh.uvs().get(mesh.indices().get(face * 3 + 1));
        var c = mesh.uvs().get(mesh.indices().get(face * 3 + 2));
        // Twice the signed UV area, computed in double from float coordinates; a=(0,0), b=(1,0),
        // c=(0,1) gives 1, and swapping b and c gives -1.
        var area = ((double) b.x() - a.x()) * ((double) c.y() - a.y())
            - ((double) b.y() - a.y()) * ((double) c.x() - a.x());
        if (!Double.isFinite(area))
          throw new IllegalArgumentException("finite source UV domain required");
        // Counterclockwise UV faces go to ORIGINAL_IMAGE, clockwise ones to REFLECTED_IMAGE, and
        // collinear or coincident UVs to NEEDS_DERIVED_PLANE.
        faces.get(area > 0.0
                ? Plane.ORIGINAL_IMAGE
                : area < 0.0 ? Plane.REFLECTED_IMAGE : Plane.NEEDS_DERIVED_PLANE)
            .add(face);
      }
      // Groups are emitted per mesh in enum order, so a mesh's original-winding groups come before
      // its reflected and degenerate ones.
      for (var plane : Plane.values()) {
        if (faces.get(plane).isEmpty()) continue;
        var selections = new ArrayList<SurfaceVertexPlan.Mesh>();
        // Degenerate faces are never merged, so each one becomes a separate group with three
        // corners of its own.
        if (plane == Plane.NEEDS_DERIVED_PLANE)
          for (var face : faces.get(plane)) selections.add(triangle(mesh, face));
        else selections.addAll(separateAliasedCorners(mesh, faces.get(plane)));
        for (var selected : selections) {
          corners += selected.positions().size();
          result.add(new Group(partition, plane, selected));
          // The check runs after each addition, so the group that first crosses a budget aborts
          // the whole compile and no partial plan is returned.
          if (result.size() > maximumMeshes
              || corners > 100000L)
            throw new IllegalArgumentException("editable source split exceeds mesh/corner budget");
        }
      }
    }
    return new Plan(original.sources(), result, corners);
  }

  /**
   * Lookup key for a corner: the source surface of its slot together with its UV.
   */
  private record SourceUv(int surface, Point2 uv) {}

  /**
   * Walks faces in the given order, keeping a current run and a map from key to slot. A face that
   * would reuse a key with a different slot closes the run as a submesh and starts a new run with
   * that face. Runs are greedy and contiguous, so a later face never goes back into an earlier
   * run.
   */
  private static List<SurfaceVertexPlan.Mesh> separateAliasedCorners(
      SurfaceVertexPlan.Mesh mesh, List<Integer> faces) {
    var result = new ArrayList<SurfaceVertexPlan.Mesh>();
    var selected = new ArrayList<Integer>();
    var points = new HashMap<SourceUv, Integer>();
    for (var face : faces) {
      var conflict = false;
      for (var c = 0; c < 3; c++) {
        int slot = mesh.indices().get(face * 3 + c);
        var uv = mesh.uvs().get(slot);
        var key = new SourceUv(mesh.slots().get(slot).surface(), new Point2(signed(uv.x()), signed(uv.y())));
        var previous = points.get(key);
        // Only a different slot counts as a conflict; reaching the same slot again through a
        // shared vertex is allowed.
        if (previous != null && previous != slot) conflict = true;
      }
      // A conflict needs a nonempty map, and the map is only filled after a face has been added,
      // so the run flushed here is never empty.
      if (conflict) {
        result.add(submesh(mesh, selected));
        selected.clear();
        points.clear();
      }
      selected.add(face);
      for (var c = 0; c < 3; c++) {
        var slot = mesh.indices().get(face * 3 + c);
        var uv = mesh.uvs().get(slot);
        points.put(
            new SourceUv(mesh.slots().get(slot).surface(), new Point2(signed(uv.x()), signed(uv.y()))),
            slot);
      }
    }
    if (!selected.isEmpty()) result.add(submesh(mesh, selected));
    return result;
  }

  /**
   * Copies the face's three corners into a fresh mesh with indices 0, 1, 2, so corners shared with
   * neighbouring faces are duplicated.
   */
  private static SurfaceVertexPlan.Mesh triangle(
      SurfaceVertexPlan.Mesh source, int face) {
    var positions = new ArrayList<SurfaceProjection.Vertex>();
    var uvs = new ArrayList<Point2>();
    var slots = new ArrayList<SurfaceVertexPlan.Slot>();
    for (var c = 0; c < 3; c++) {
      var slot = source.indices().get(face * 3 + c);
      positions.add(source.positions().get(slot));
      uvs.add(source.uvs().get(slot));
      slots.add(source.slots().get(slot));
    }
    return new SurfaceVertexPlan.Mesh(
        positions,
        uvs,
        slots,
        List.of(0, 1, 2),
        List.of(source.triangles().get(face)));
  }

  /**
   * Builds a compact mesh from the chosen faces. Old corner indices are renumbered in first-seen
   * order, and triangle identities are kept in face order.
   */
  private static SurfaceVertexPlan.Mesh submesh(
      SurfaceVertexPlan.Mesh original,
      List<Integer> faces) {
    var remap = new LinkedHashMap<Integer, Integer>();
    var indices = new ArrayList<Integer>();
    var identities = new ArrayList<SurfaceVertexPlan.Triangle>();
    for (var face : faces) {
      identities.add(original.triangles().get(face));
      for (var c = 0; c < 3; c++) {
        var old = original.indices().get(face * 3 + c);
        // The lambda reads the map size before insertion, so each new old index gets the next free
        // number; faces (5,7,9) and (7,9,2) become indices 0,1,2,1,2,3.
        indices.add(remap.computeIfAbsent(old, ignored -> remap.size()));
      }
    }
    var positions = new ArrayList<SurfaceProjection.Vertex>();
    var uvs = new ArrayList<Point2>();
    var slots = new ArrayList<SurfaceVertexPlan.Slot>();
    // LinkedHashMap iterates in insertion order, so the attribute lists line up with the new
    // numbering.
    for (var old : remap.keySet()) {
      positions.add(original.positions().get(old));
      uvs.add(original.uvs().get(old));
      slots.add(original.slots().get(old));
    }
    return new SurfaceVertexPlan.Mesh(positions, uvs, slots, indices, identities);
  }

  /**
   * Turns negative zero into positive zero, since value == 0.0F holds for both, so the two zeros
   * produce the same key; every other value passes through unchanged.
   */
  private static float signed(float value) {
    return value == 0.0F ? 0.0F : value;
  }
}
