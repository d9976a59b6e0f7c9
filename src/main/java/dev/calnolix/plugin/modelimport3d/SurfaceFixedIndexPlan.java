/*
 * Packs the triangles of several GLB surfaces into patches, each with its own compact vertex and
 * index lists, under fixed allocation budgets. compile first orders all triangles by the mean z of
 * their corners, in descending order. It then walks them greedily, growing one run while the
 * appearance stays equal and the run's distinct vertices fit verticesPerPatch. When either test
 * fails, flush turns the run into a Patch, and the shared slot map, run and index list are cleared
 * for the next run. Any budget breach throws IllegalArgumentException.
 */
package dev.calnolix.plugin.modelimport3d;

import dev.calnolix.sdk.cubism.model.Point2;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

final class SurfaceFixedIndexPlan {
    private SurfaceFixedIndexPlan() {
    }

    /**
     * Identifies a vertex by surface index and vertex index within that surface.
     */
    record Slot(int surface, int vertex) {
    }

    record Triangle(int surface, int triangle, double centerZ) {
    }

    /**
     * Triangles join one patch only when these fields are equal by record equality, which can
     * combine triangles from different surfaces.
     */
    record Appearance(
        int material,
        boolean doubleSided,
        boolean reflected,
        List<Double> color,
        EmbeddedBaseColorTexture texture
    ) {
        Appearance {
            color = List.copyOf(color);
        }
    }

    record Patch(
        int id,
        Appearance appearance,
        List<Slot> slots,
        List<Triangle> triangles,
        List<SurfaceProjection.Vertex> positions,
        List<Point2> uvs,
        List<Integer> indices
    ) {
        Patch {
            slots = List.copyOf(slots);
            triangles = List.copyOf(triangles);
            positions = List.copyOf(positions);
            uvs = List.copyOf(uvs);
            indices = List.copyOf(indices);
        }
    }

    /**
     * expandedSlots sums each patch's vertex count, so a vertex used by several patches counts
     * once per patch; indices is the source index total.
     */
    record Plan(List<Patch> patches, long expandedSlots, long indices) {
        Plan {
            patches = List.copyOf(patches);
        }
    }

    record Budget(int verticesPerPatch, int patches, long expandedSlots, long indices) {
        Budget {
            // Because verticesPerPatch is at least 3, any single triangle fits into an empty
            // patch.
            require(verticesPerPatch >= 3 && verticesPerPatch <= 65_535 && patches > 0
                && patches <= 4_096 && expandedSlots >= 3 && expandedSlots <= 200_000L
                && indices >= 3 && indices <= 600_000L, "fixed-index allocation budget");
        }
    }

    static Plan compile(List<GlbSurfaceReader.Surface> surfaces, Budget budget) {
        surfaces = List.copyOf(surfaces);
        require(!surfaces.isEmpty(), "nonempty source required");
        ArrayList<Triangle> triangles = new ArrayList<>();
        long totalIndices = 0;
        for (int surface = 0; surface < surfaces.size(); surface += 1) {
            var source = surfaces.get(surface);
            require(source.indices().size() % 3 == 0, "source triangle indices");
            // addExact throws ArithmeticException on overflow, and the running total is checked
            // after each surface, so an oversized input fails before its triangles are gathered.
            totalIndices = Math.addExact(totalIndices, source.indices().size());
            require(totalIndices <= budget.indices(), "fixed-index total index budget");
            for (int triangle = 0; triangle < source.indices().size() / 3; triangle += 1) {
                double z = 0;
                for (int corner = 0; corner < 3; corner += 1) {
                    z += source.positions().get(source.indices().get(3 * triangle + corner)).z() / 3.0;
                }
                triangles.add(new Triangle(surface, triangle, z));
            }
        }
        require(!triangles.isEmpty(), "source has no triangles");
        // List.sort is stable, so triangles with equal centers keep their surface-then-triangle
        // order.
        triangles.sort(Comparator.comparingDouble(Triangle::centerZ).reversed());

        var patches = new ArrayList<Patch>();
        var slots = new LinkedHashMap<Slot, Integer>();
        var indices = new ArrayList<Integer>();
        var run = new ArrayList<Triangle>();
        Appearance appearance = null;
        long expanded = 0;
        for (var triangle : triangles) {
            var source = surfaces.get(triangle.surface());
            var next = new Appearance(
                source.material(),
                source.doubleSided(),
                source.reflected(),
                source.baseColor(),
                source.texture()
            );
            var corners = new ArrayList<Slot>();
            for (int i = 0; i < 3; i += 1) {
                corners.add(new Slot(
                    triangle.surface(),
                    source.indices().get(triangle.triangle() * 3 + i)
                ));
            }
            // Counts corners not yet in the patch, repeated corners once: with verticesPerPatch 4,
            // three slots used and a triangle sharing one corner, additions is 2, and 5 > 4 forces
            // a flush.
            long additions = corners.stream()
                .distinct()
                .filter(corner -> !slots.containsKey(corner))
                .count();
            // The first triangle of a run is never tested, which holds because it adds at most
            // three vertices.
            if (!run.isEmpty()
                && (!next.equals(appearance)
                    || slots.size() + additions > budget.verticesPerPatch())) {
                expanded = flush(
                    surfaces,
                    patches,
                    slots,
                    run,
                    indices,
                    appearance,
                    expanded,
                    budget
                );
                // Clearing after flush is sound because Patch copies its lists when constructed.
                slots.clear();
                run.clear();
                indices.clear();
            }
            appearance = next;
            run.add(triangle);
            for (var corner : corners) {
                // Corners get local indices in first-seen order, and a corner already present
                // reuses its index.
                indices.add(slots.computeIfAbsent(
                    corner,
                    ignored -> slots.size()
                ));
            }
        }
        // Emits the last run, which the loop leaves unflushed.
        if (!run.isEmpty()) {
            expanded = flush(
                surfaces,
                patches,
                slots,
                run,
                indices,
                appearance,
                expanded,
                budget
            );
        }
        return new Plan(patches, expanded, totalIndices);
    }

    private static long flush(
        List<GlbSurfaceReader.Surface> surfaces,
        List<Patch> patches,
        LinkedHashMap<Slot, Integer> slots,
        List<Triangle> triangles,
        List<Integer> indices,
        Appearance appearance,
        long expanded,
        Budget budget
    ) {
        // Budgets are checked as each patch is emitted; testing the patch count before the add
        // caps the list at budget.patches(), and each id equals its list position.
        expanded = Math.addExact(expanded, slots.size());
        require(
            expanded <= budget.expandedSlots(),
            "fixed-index expanded vertex budget"
        );
        require(
            patches.size() < budget.patches(),
            "fixed-index patch budget"
        );
        // Patch vertex i takes its position and UV from the source vertex named by keys.get(i).
        List<Slot> keys = List.copyOf(slots.keySet());
        patches.add(new Patch(
            patches.size(),
            appearance,
            keys,
            triangles,
            keys.stream().map(key -> surfaces.get(key.surface())
                .positions()
                .get(key.vertex())).toList(),
            keys.stream().map(key -> surfaces.get(key.surface())
                .textureUvs()
                .get(key.vertex())).toList(),
            indices
        ));
        return expanded;
    }

    private static void require(boolean value, String message) {
        if (!value) {
            throw new IllegalArgumentException(message);
        }
    }
}
