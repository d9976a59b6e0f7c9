/*
 * Builds the immutable plan for a surface import. A yaw/pitch key grid is sized from the vertices
 * of all surfaces, the joint keys are listed yaw-major, and each planned patch is projected at
 * every key. compile checks the vertex and keyform budgets from counts before doing any
 * projection, then records which triangles have zero area at the neutral key. Plan.allocation
 * reports the resulting totals.
 */
package dev.calnolix.plugin.modelimport3d;

import dev.calnolix.sdk.cubism.model.Point2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Immutable projection and key plan for a surface import. */
final class SurfaceImportPlan {
    /**
     * Highest budget a caller may request, where one projected vertex is one patch vertex at one
     * key.
     */
    static final long MAX_PROJECTED_VERTICES = 20_000_000L;
    /**
     * Cap on patches times joint keys.
     */
    static final long MAX_KEYFORMS = 131_072L;

    private SurfaceImportPlan() {}

    /** Resource commitment derived from projected vertex and patch counts. */
    record Allocation(long projectedVertices, long keyforms, long packedCoordinateBytes) {}

    /** Joint yaw/pitch key. */
    record Key(float yaw, float pitch) {}

    /** Projected patch positions per key, with the triangles collapsed at the neutral key. */
    record Patch(
            int surfaceIndex,
            SurfacePatchPlan.Patch source,
            List<Integer> neutralCollapsedTriangles,
            List<List<Point2>> positionsByKey) {
        Patch {
            neutralCollapsedTriangles = List.copyOf(neutralCollapsedTriangles);
            // Each per-key list is copied separately, so both the outer list and every inner list
            // are immutable.
            positionsByKey = positionsByKey.stream().map(List::copyOf).toList();
        }
    }

    /** Camera, key grid, joint keys and projected patches. */
    record Plan(
            SurfaceProjection.Camera camera,
            SurfaceKeyPlan.Grid grid,
            List<Key> keys,
            int neutralKey,
            List<Patch> patches,
            long projectedVertices) {
        Plan {
            keys = List.copyOf(keys);
            patches = List.copyOf(patches);
        }

        /**
         * Keyforms are patches times keys, and packed bytes are two floats per projected vertex,
         * so 1000 projected vertices need 8000 bytes. multiplyExact throws ArithmeticException on
         * overflow.
         */
        Allocation allocation() {
            return new Allocation(
                    projectedVertices,
                    Math.multiplyExact((long) patches.size(), keys.size()),
                    Math.multiplyExact(projectedVertices, Float.BYTES * 2L));
        }
    }

    static Plan compile(
            List<GlbSurfaceReader.Surface> surfaces,
            SurfaceProjection.Camera camera,
            double yawLimit,
            double pitchLimit,
            double idealTolerance,
            long requestedProjectedVertices) {
        if (surfaces.isEmpty()
                || requestedProjectedVertices < 1
                || requestedProjectedVertices > MAX_PROJECTED_VERTICES) {
            throw new IllegalArgumentException("invalid import projection budget/input");
        }
        var source = surfaces.stream().flatMap(surface -> surface.positions().stream()).toList();
        var grid =
                SurfaceKeyPlan.linear(
                        source, camera, yawLimit, pitchLimit, idealTolerance, 4096);
        var yawKeys = SurfaceKeyformBake.bindingKeys(grid.yawKeys());
        var pitchKeys = SurfaceKeyformBake.bindingKeys(grid.pitchKeys());
        var keys = new ArrayList<Key>();
        var neutral = -1;
        // Keys run yaw-major, so with three yaw and three pitch keys centred on 0 the neutral key
        // is index 1*3+1 = 4. bindingKeys guarantees 0 on both axes, so neutral is always set.
        for (float yaw : yawKeys) {
            for (float pitch : pitchKeys) {
                if (yaw == 0 && pitch == 0) {
                    neutral = keys.size();
                }
                keys.add(new Key(yaw, pitch));
            }
        }
        var patches = surfaces.stream().map(SurfacePatchPlan::plan).toList();
        long patchCount = patches.stream().mapToLong(List::size).sum();
        long vertexCount = patches.stream()
                .flatMap(Collection::stream)
                .mapToLong(patch -> patch.positions().size())
                .sum();
        // Both budgets are checked from counts alone: 2000 patch vertices across 9 keys make 18000
        // projected vertices, which must not exceed the requested budget.
        long totalProjected = Math.multiplyExact(vertexCount, (long) keys.size());
        if (totalProjected > requestedProjectedVertices
                || Math.multiplyExact(patchCount, (long) keys.size()) > MAX_KEYFORMS) {
            throw new IllegalArgumentException(
                    "total import keyform/vertex budget exceeded: vertices="
                            + totalProjected
                            + ", keyforms="
                            + Math.multiplyExact(patchCount, (long) keys.size())
                            + ", minimum packed coordinate bytes="
                            + Math.multiplyExact(totalProjected, (long) Float.BYTES * 2L));
        }
        var planned = new ArrayList<Patch>();
        for (var surface = 0; surface < patches.size(); surface++) {
            for (var patch : patches.get(surface)) {
                var positions = new ArrayList<List<Point2>>();
                for (var key : keys) {
                    positions.add(SurfaceProjection.project(
                                    patch.positions(), camera, new SurfaceProjection.Pose(key.yaw(), key.pitch()))
                            .positions());
                }
                // A triangle is collapsed only when its doubled signed area at the neutral key,
                // computed in double, is exactly 0.0. For a=(0,0), b=(1,1), c=(2,2) the area is
                // 1*2 - 1*2 = 0.
                var collapsed = new ArrayList<Integer>();
                var neutralPositions = positions.get(neutral);
                // Indices are read in groups of three, and integer division drops any trailing
                // partial group.
                for (var triangle = 0; triangle < patch.indices().size() / 3; triangle++) {
                    var a = neutralPositions.get(patch.indices().get(triangle * 3));
                    var b = neutralPositions.get(patch.indices().get(triangle * 3 + 1));
                    var c = neutralPositions.get(patch.indices().get(triangle * 3 + 2));
                    var area = ((double) b.x() - a.x()) * ((double) c.y() - a.y())
                            - ((double) b.y() - a.y()) * ((double) c.x() - a.x());
                    if (area == 0.0) {
                        collapsed.add(triangle);
                    }
                }
                planned.add(new Patch(surface, patch, collapsed, positions));
            }
        }
        return new Plan(camera, grid, keys, neutral, planned, totalProjected);
    }
}
