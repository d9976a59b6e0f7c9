/*
 * Merges duplicate vertices inside each chart mesh of a warp-chart plan and rewrites its triangle
 * indices to the merged vertices. For each mesh, compile first checks that the attribute lists
 * have matching lengths and that every vertex still carries its source surface's exact position
 * and UV. It then keys each vertex by surface, chart, position, UV, warp-local point and source
 * normal. The first vertex with a given key keeps a slot, and later equal vertices map to it. The
 * per-mesh old-to-new lists and slot totals are returned beside the rebuilt plan, whose other
 * fields pass through unchanged.
 */
package dev.calnolix.plugin.modelimport3d;

import dev.calnolix.sdk.cubism.model.Point2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

final class SurfaceEquivalentSlotPlan {

    private SurfaceEquivalentSlotPlan() {
    }

    /**
     * Two vertices merge only when every component is equal, so slots of different surfaces or
     * charts never merge; normal is null when the source has no normals.
     */
    private record Key(
        int surface,
        int chart,
        SurfaceProjection.Vertex position,
        Point2 uv,
        Point2 local,
        SurfaceProjection.Vertex normal
    ) {
    }

    /**
     * oldToNew holds one list per mesh, in mesh order, giving the merged index for each original
     * slot.
     */
    record Result(
        SurfaceWarpChartPlan.Plan plan,
        List<List<Integer>> oldToNew,
        long originalSlots,
        long optimizedSlots
    ) {
        Result {
            Objects.requireNonNull(plan);
            oldToNew = oldToNew.stream().map(List::copyOf).toList();
        }

        /**
         * Example: four original slots where slots 0 and 2 share a key give the mapping [0,1,0,2],
         * with 4 original, 3 optimized and 1 removed.
         */
        long removedSlots() {
            return originalSlots - optimizedSlots;
        }
    }

    static Result compile(SurfaceWarpChartPlan.Plan input) {
        Objects.requireNonNull(input);
        ArrayList<SurfaceWarpChartPlan.Mesh> meshes = new ArrayList<>();
        ArrayList<List<Integer>> mappings = new ArrayList<>();
        long original = 0;
        long optimized = 0;
        for (var mesh : input.meshes()) {
            int n = mesh.sourcePositions().size();
            // Each per-vertex list must cover the same n slots, and the index list must have
            // exactly three entries per triangle.
            if (mesh.sourceUvs().size() != n
                || mesh.warpLocal().size() != n
                || mesh.slotIdentities().size() != n
                || mesh.indices().size() != mesh.triangles().size() * 3) {
                throw new IllegalArgumentException(
                    "complete chart attribute/face domains required"
                );
            }
            LinkedHashMap<Key, Integer> keys = new LinkedHashMap<>();
            ArrayList<Integer> mapping = new ArrayList<>();
            ArrayList<SurfaceProjection.Vertex> positions = new ArrayList<>();
            ArrayList<Point2> uvs = new ArrayList<>();
            ArrayList<Point2> local = new ArrayList<>();
            ArrayList<SurfaceWarpChartPlan.Slot> identities = new ArrayList<>();
            for (int i = 0; i < n; i += 1) {
                var slot = mesh.slotIdentities().get(i);
                // slot.surface() selects the source and slot.sourceSlot() its attributes; an
                // out-of-range value throws from the list lookup.
                var source = input.sources().get(slot.surface());
                if (
                    !mesh.sourcePositions().get(i).equals(source.positions().get(slot.sourceSlot()))
                    || !mesh.sourceUvs().get(i).equals(source.textureUvs().get(slot.sourceSlot()))
                ) {
                    throw new IllegalArgumentException(
                        "exact original source attributes required"
                    );
                }
                var normal = source.sourceNormals().isEmpty()
                    ? null
                    : source.sourceNormals().get(slot.sourceSlot());
                Key key = new Key(
                    slot.surface(),
                    slot.chart(),
                    mesh.sourcePositions().get(i),
                    mesh.sourceUvs().get(i),
                    mesh.warpLocal().get(i),
                    normal
                );
                // A merged vertex keeps the identity of the first slot that produced its key; the
                // identities of later equal slots are not kept.
                Integer index = keys.get(key);
                if (index == null) {
                    index = positions.size();
                    keys.put(key, index);
                    positions.add(key.position());
                    uvs.add(key.uv());
                    local.add(key.local());
                    identities.add(slot);
                }
                mapping.add(index);
            }
            ArrayList<Integer> indices = new ArrayList<>();
            for (int i : mesh.indices()) {
                // Old indices are checked against the original slot count n before being mapped
                // through mapping.
                if (i < 0 || i >= n) {
                    throw new IllegalArgumentException(
                        "original index outside slot domain"
                    );
                }
                indices.add(mapping.get(i));
            }
            // The triangles list is reused unchanged, which stays consistent because the index
            // count, three per triangle, is preserved.
            meshes.add(new SurfaceWarpChartPlan.Mesh(
                positions, uvs, local, identities, indices, mesh.triangles()
            ));
            mappings.add(mapping);
            original += n;
            optimized += positions.size();
        }
        return new Result(
            new SurfaceWarpChartPlan.Plan(
                input.sources(),
                meshes,
                input.columns(),
                input.rows(),
                input.sourceControls(),
                input.maximumSourceResidual(),
                input.controlSamples()
            ),
            mappings,
            original,
            optimized
        );
    }
}
