/*
 * Tries three simplification strengths and keeps the candidate with the lowest estimated storage,
 * breaking ties by triangle count and then by geometry error. A fixed 5-pixel budget is split
 * between keyform interpolation error and simplification error. Each candidate must also pass
 * per-mesh, total-slot and repeated-slot limits, and optionally the native source-winding plan.
 * Storage is estimated from keyform and slot counts.
 */
package dev.calnolix.plugin.modelimport3d;

import java.util.List;

/** Chooses the cheapest simplification and vertex plan that fits the combined error and storage budgets. */
final class SurfaceImportCostPlan {
  /**
   * Shared by the interpolation error, the 0.01 margin and the simplification error.
   */
  static final double TOTAL_ERROR_PIXELS = 5D;

  private SurfaceImportCostPlan() {
  }

  record Candidate(
      SurfaceSimplifier.Result simplified,
      SurfaceVertexPlan.Plan geometry,
      double interpolationAllowance,
      long forms,
      long cacheSlots,
      long storageBytes) {
  }

  static Candidate choose(
      List<GlbSurfaceReader.Surface> source,
      SurfaceImport.Request request,
      int maximumPartitions) {
    return choose(source, request, maximumPartitions, 0);
  }

  /** Chooses a plan whose meshes also fit the native source-winding plan within the given mesh budget. */
  static Candidate chooseEditable(
      List<GlbSurfaceReader.Surface> source,
      SurfaceImport.Request request,
      int maximumPartitions,
      int maximumEditableMeshes) {
    // Allowed range is 1 to 1001; the private choose treats 0 as skipping the winding pass.
    if (maximumEditableMeshes < 1 || maximumEditableMeshes > 1001) {
      throw new IllegalArgumentException("native editable partition budget");
    }
    return choose(source, request, maximumPartitions, maximumEditableMeshes);
  }

  private static Candidate choose(
      List<GlbSurfaceReader.Surface> source,
      SurfaceImport.Request request,
      int maximumPartitions,
      int maximumEditableMeshes) {
    // Only full-circle rotation on all three axes is accepted: roll must be present and both
    // limits must be exactly 180.
    if (request.roll().isEmpty() || request.yawLimit() != 180D || request.pitchLimit() != 180D) {
      throw new IllegalArgumentException("optimized direct projection requires XYZ full circle");
    }
    if (source.stream().anyMatch(GlbSurfaceReader.Surface::doubleSided)) {
      throw new IllegalArgumentException("optimized direct projection requires source front-face culling");
    }
    // Largest scaled distance from the pivot to any vertex. For example, vertex (3, 4, 0) with the
    // pivot at the origin and scale 2 gives 10.
    double radius = 0D;
    SurfaceProjection.Camera camera = request.camera();
    SurfaceProjection.Vertex pivot = camera.pivot();
    for (GlbSurfaceReader.Surface surface : source) {
      for (SurfaceProjection.Vertex vertex : surface.positions()) {
        radius = Math.max(radius,
            camera.scale()
                * Math.sqrt(
                    Math.pow(vertex.x() - pivot.x(), 2)
                        + Math.pow(vertex.y() - pivot.y(), 2)
                        + Math.pow(vertex.z() - pivot.z(), 2)));
      }
    }

    int constructionPartitions = SurfaceVertexAuthoring.INTERPOLATION.insertPointCount();
    double interpolationError =
        2D * SurfaceVertexAuthoring.chordError(radius, constructionPartitions);
    // Example: an interpolation error of 1.2 leaves 5 - (1.2 + 0.01) = 3.79 pixels for
    // simplification.
    double source3D = TOTAL_ERROR_PIXELS - (interpolationError + 0.01D);
    if (source3D < 0D) {
      throw new IllegalArgumentException("source interpolation exceeds combined error budget");
    }

    Candidate best = null;
    IllegalArgumentException editableFailure = null;
    // Each pass allows the full, half or quarter simplification budget.
    double[] weights = {1D, 0.5D, 0.25D};
    for (double weight : weights) {
      SurfaceSimplifier.Result simplified =
          SurfaceSimplifier.simplifySurface(
              source,
              camera.scale(),
              source3D * weight,
              0.5D);
      SurfaceVertexPlan.Plan geometry =
          SurfaceVertexPlan.compile(simplified.surfaces(), maximumPartitions);
      // A winding rejection skips this weight. The last rejection becomes the cause if no weight
      // fits.
      if (maximumEditableMeshes > 0) {
        try {
          SurfaceNativeSourceWindingPlan.Plan winding =
              SurfaceNativeSourceWindingPlan.compile(geometry, maximumEditableMeshes);
          geometry = new SurfaceVertexPlan.Plan(
              winding.sources(),
              winding.groups().stream().map(SurfaceNativeSourceWindingPlan.Group::mesh).toList(),
              winding.repeatedSlots());
        } catch (IllegalArgumentException rejected) {
          editableFailure = rejected;
          continue;
        }
      }
      // The allowance is based on the error the simplifier actually reached, not on the budget it
      // was given, so a finer simplification leaves more room for interpolation.
      double interpolationAllowance =
          TOTAL_ERROR_PIXELS - simplified.maximumGeometryErrorPixels();
      long forms = 0L;
      long slots = 0L;
      boolean retained = true;
      for (SurfaceVertexPlan.Mesh mesh : geometry.meshes()) {
        SurfaceVertexAuthoring.Sampling density = SurfaceVertexAuthoring.sampling(
            SurfaceVertexAuthoring.projectedRadius(mesh, camera),
            interpolationAllowance);
        // addExact and multiplyExact throw ArithmeticException on overflow instead of wrapping.
        forms = Math.addExact(forms, density.grid());
        slots = Math.addExact(
            slots, Math.multiplyExact(density.grid(), mesh.positions().size()));
        // Per-mesh limits: grid times vertex count at most 32,000,000, and 80 times vertex count
        // at most 2,000,000.
        if (density.grid() * mesh.positions().size() > 32_000_000L
            || 80L * mesh.positions().size() > 2_000_000L) {
          retained = false;
        }
      }
      // Total limits: all slots at most 64,000,000, and 81 times the repeated slots within the
      // smaller of 6,000,000 and the request's vertex budget.
      if (!retained
          || slots > 64_000_000L
          || geometry.repeatedSlots() * 81L
              > Math.min(6_000_000L, request.maxProjectedVertices())) {
        continue;
      }
      // Example: 1,000 slots and 10 forms give 8 × 1000 + 80 × 10 = 8,800 bytes.
      long storage = Math.addExact(
          Math.multiplyExact(8L, slots), Math.multiplyExact(80L, forms));
      Candidate candidate =
          new Candidate(simplified, geometry, interpolationAllowance, forms, slots, storage);
      // A strict less-than keeps the earlier, larger weight when two candidates compare equal.
      if (best == null || compare(candidate, best) < 0) {
        best = candidate;
      }
    }
    if (best == null) {
      throw new IllegalArgumentException("combined import storage budget exceeded", editableFailure);
    }
    return best;
  }

  /**
   * Orders by storage bytes, then output triangles, then maximum geometry error, each ascending.
   */
  static int compare(Candidate left, Candidate right) {
    int storage = Long.compare(left.storageBytes(), right.storageBytes());
    if (storage != 0) {
      return storage;
    }
    int triangles =
        Integer.compare(left.simplified().outputTriangles(), right.simplified().outputTriangles());
    if (triangles != 0) {
      return triangles;
    }
    return Double.compare(
        left.simplified().maximumGeometryErrorPixels(),
        right.simplified().maximumGeometryErrorPixels());
  }
}
