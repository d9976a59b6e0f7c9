/*
 * Regroups a chart plan's triangles so that each source chart becomes its own mesh, then builds a
 * bank of per-pose draw-order keys for those meshes. splitCharts walks every triangle once. It
 * merges corners that share a slot identity within a chart, and it emits the charts in ascending
 * id order. orders expects that one-mesh-per-chart result: it reduces each mesh to a centroid,
 * projects the centroids at every yaw/pitch pair and ranks them by depth. Both methods cap the
 * mesh count at 126, so keys spaced by 8 stay within 0..1000.
 */
package dev.calnolix.plugin.modelimport3d;

import dev.calnolix.sdk.cubism.model.Point2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Preserves source-chart identity and fixed spaced joint-bank depth order. */
final class SurfaceWarpLayerPlan {
    private SurfaceWarpLayerPlan() {
    }

    /** Rows are dense joint-angle entries; each value is a fixed artwork mesh order key. */
    record Orders(List<List<Integer>> jointKeys, List<SurfaceProjection.Vertex> centroids) {
        /**
         * Copying each row and the centroid list makes the record's lists unmodifiable;
         * List.copyOf also rejects null elements.
         */
        Orders {
            jointKeys = jointKeys.stream().map(List::copyOf).toList();
            centroids = List.copyOf(centroids);
        }
    }

    /** Splits merged source triangles into one native mesh per existing source chart identity. */
    static SurfaceWarpChartPlan.Plan splitCharts(SurfaceWarpChartPlan.Plan original) {
        // A TreeMap keyed by chart id makes the output meshes come out in ascending chart order
        // rather than in the order charts were first seen.
        TreeMap<Integer, Builder> charts = new TreeMap<>();
        // Triangles are tracked across all input meshes, so an equal triangle value appearing
        // twice anywhere in the plan is rejected.
        HashSet<SurfaceWarpChartPlan.Triangle> originals = new HashSet<>();
        for (SurfaceWarpChartPlan.Mesh mesh : original.meshes()) {
            for (int triangle = 0; triangle < mesh.triangles().size(); triangle += 1) {
                if (!originals.add(mesh.triangles().get(triangle))) {
                    throw new IllegalArgumentException("duplicate original triangle");
                }
                // The triangle's chart is taken from its first corner; the corner loop below
                // requires the other two corners to agree.
                int chart = mesh.slotIdentities().get(mesh.indices().get(triangle * 3)).chart();
                Builder builder = charts.computeIfAbsent(chart, ignored -> new Builder());
                for (int corner = 0; corner < 3; corner += 1) {
                    int source = mesh.indices().get(triangle * 3 + corner);
                    SurfaceWarpChartPlan.Slot identity = mesh.slotIdentities().get(source);
                    if (identity.chart() != chart) {
                        throw new IllegalArgumentException("triangle spans different charts");
                    }
                    // A slot identity already seen in this chart reuses its index, so corners
                    // shared between triangles become one vertex; a repeat must carry the same
                    // position, uv and warp-local values.
                    Integer slot = builder.slots.get(identity);
                    if (slot == null) {
                        // A new slot index is the current count, so the limit allows indices
                        // 0..65534, at most 65,535 slots per chart.
                        slot = builder.positions.size();
                        if (slot >= 65_535) {
                            throw new IllegalArgumentException("chart exceeds native mesh slot limit");
                        }
                        builder.slots.put(identity, slot);
                        builder.positions.add(mesh.sourcePositions().get(source));
                        builder.uvs.add(mesh.sourceUvs().get(source));
                        builder.local.add(mesh.warpLocal().get(source));
                        builder.identities.add(identity);
                    } else if (!builder.positions.get(slot).equals(mesh.sourcePositions().get(source))
                        || !builder.uvs.get(slot).equals(mesh.sourceUvs().get(source))
                        || !builder.local.get(slot).equals(mesh.warpLocal().get(source))) {
                        throw new IllegalArgumentException("same source slot/chart changed data");
                    }
                    builder.indices.add(slot);
                }
                builder.triangles.add(mesh.triangles().get(triangle));
            }
        }
        // Keys are 8 * rank, so 126 charts ranked 0..125 reach exactly 8 * 125 = 1000; an empty
        // plan is also rejected.
        if (charts.isEmpty() || charts.size() > 126) {
            throw new IllegalArgumentException("chart layer capacity exceeds spaced 0..1000 orders");
        }
        List<SurfaceWarpChartPlan.Mesh> meshes = charts.values().stream().map(Builder::finish).toList();
        // Sources, lattice size, controls, residual and samples pass through unchanged; only the
        // mesh grouping differs.
        return new SurfaceWarpChartPlan.Plan(original.sources(), meshes, original.columns(), original.rows(),
            original.sourceControls(), original.maximumSourceResidual(), original.controlSamples());
    }

    /** Computes every spaced joint-bank order from the fixed placed chart centroids. */
    static Orders orders(SurfaceWarpChartPlan.Plan plan, SurfaceProjection.Camera camera, List<Float> yawDegrees,
                         List<Float> pitchDegrees) {
        // At least three yaw and three pitch values are needed, and the yaw × pitch row count is
        // capped at 4096, for example 64 × 64.
        if (plan.meshes().size() > 126 || yawDegrees.size() < 3 || pitchDegrees.size() < 3
            || (long) yawDegrees.size() * pitchDegrees.size() > 4_096L) {
            throw new IllegalArgumentException("bounded joint layer orders required");
        }
        ArrayList<SurfaceProjection.Vertex> centroids = new ArrayList<>();
        HashSet<Integer> chartIds = new HashSet<>();
        for (SurfaceWarpChartPlan.Mesh mesh : plan.meshes()) {
            if (mesh.indices().isEmpty() || mesh.indices().size() != mesh.triangles().size() * 3) {
                throw new IllegalArgumentException("complete chart triangles required");
            }
            // The chart id comes from slot 0; the check that follows requires each chart to appear
            // in only one mesh and every slot of the mesh to share that id.
            int chart = mesh.slotIdentities().get(0).chart();
            if (!chartIds.add(chart) || mesh.slotIdentities().stream().anyMatch(slot -> slot.chart() != chart)) {
                throw new IllegalArgumentException("one mesh per chart required");
            }
            double x = 0;
            double y = 0;
            double z = 0;
            // The centroid is the mean of the triangle centroids, so each triangle counts equally
            // regardless of its area or how many corners it shares.
            for (int triangle = 0; triangle < mesh.triangles().size(); triangle += 1) {
                double sx = 0;
                double sy = 0;
                double sz = 0;
                for (int corner = 0; corner < 3; corner += 1) {
                    SurfaceProjection.Vertex point =
                        mesh.sourcePositions().get(mesh.indices().get(triangle * 3 + corner));
                    sx += point.x();
                    sy += point.y();
                    sz += point.z();
                }
                x += sx / 3;
                y += sy / 3;
                z += sz / 3;
            }
            int count = mesh.triangles().size();
            centroids.add(new SurfaceProjection.Vertex(x / count, y / count, z / count));
        }
        ArrayList<List<Integer>> bank = new ArrayList<>();
        // Rows are yaw-major: the row index is yawIndex * pitchCount + pitchIndex.
        for (float yaw : yawDegrees) {
            for (float pitch : pitchDegrees) {
                List<Double> depth = SurfaceProjection.project(centroids, camera, new SurfaceProjection.Pose(yaw, pitch)).depths();
                ArrayList<Integer> ordered = new ArrayList<>();
                // Here chart is a mesh's position in plan.meshes(), not its chart id, so each key
                // row is indexed the same way as the meshes.
                for (int chart = 0; chart < centroids.size(); chart += 1) {
                    ordered.add(chart);
                }
                // The largest depth ranks first, and ties fall back to the lower mesh index. For
                // example, depths [2.0, 5.0, 2.0] sort to meshes 1, 0, 2, which gives keys [8, 0,
                // 16].
                ordered.sort(Comparator.comparingDouble((Integer chart) -> depth.get(chart)).reversed()
                    .thenComparingInt(Integer::intValue));
                ArrayList<Integer> keys = new ArrayList<>(Collections.nCopies(ordered.size(), 0));
                for (int rank = 0; rank < ordered.size(); rank += 1) {
                    keys.set(ordered.get(rank), 8 * rank);
                }
                bank.add(keys);
            }
        }
        return new Orders(bank, centroids);
    }

    /**
     * Collects one chart's data in parallel lists whose list index is the new slot number; finish
     * passes those lists straight to the Mesh.
     */
    private static final class Builder {
        final Map<SurfaceWarpChartPlan.Slot, Integer> slots = new HashMap<>();
        final List<SurfaceProjection.Vertex> positions = new ArrayList<>();
        final List<Point2> uvs = new ArrayList<>();
        final List<Point2> local = new ArrayList<>();
        final List<SurfaceWarpChartPlan.Slot> identities = new ArrayList<>();
        final List<Integer> indices = new ArrayList<>();
        final List<SurfaceWarpChartPlan.Triangle> triangles = new ArrayList<>();

        SurfaceWarpChartPlan.Mesh finish() {
            return new SurfaceWarpChartPlan.Mesh(positions, uvs, local, identities, indices, triangles);
        }
    }
}
