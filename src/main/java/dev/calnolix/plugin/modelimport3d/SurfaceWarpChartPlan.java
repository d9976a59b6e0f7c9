/*
 * Validates an indexed triangle inventory against a per-chart attribution, fits one control patch
 * per chart, tiles the patches into one shared control grid and splits the triangles into
 * size-bounded meshes. compile is the only entry point. It checks every budget before copying or
 * allocating, and maps each (surface, triangle) pair to a dense global id through per-surface
 * offsets. It rejects any slot or chart coordinate given two different values. The records are
 * immutable snapshots; Builder is the only mutable state and lives for one compile call.
 */
package dev.calnolix.plugin.modelimport3d;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Fits source charts and compiles them into bounded Warp control data and chunked meshes. */
final class SurfaceWarpChartPlan {
    private SurfaceWarpChartPlan() {
        // Package utility namespace.
    }

    /** Closed unit-square coordinate in one chart. */
    record Parameter(double u, double v) {
        /**
         * Rejects NaN, infinities and anything outside [0, 1] on either axis, so each corner can
         * be scaled by the cell count and stay inside its chart block.
         */
        Parameter {
            if (!Double.isFinite(u) || !Double.isFinite(v) || u < 0.0
                || u > 1.0 || v < 0.0 || v > 1.0) {
                throw new IllegalArgumentException("chart corner outside unit square");
            }
            // +0.0 and -0.0 collapse to one coordinate key.
            if (u == 0.0) {
                u = 0.0;
            }
            if (v == 0.0) {
                v = 0.0;
            }
        }
    }

    /** Original indexed-source triangle. */
    record Triangle(int surface, int triangle) {
    }

    /** One original source triangle attributed to exactly one chart with its three exact corners. */
    record ChartTriangle(Triangle source, int chart, List<Parameter> corners) {
        /**
         * Copying freezes the corners against later changes to the caller's list; the size check
         * runs on the copy, and List.copyOf rejects null elements.
         */
        ChartTriangle {
            source = Objects.requireNonNull(source);
            corners = List.copyOf(corners);
            if (corners.size() != 3) {
                throw new IllegalArgumentException("three source corners required");
            }
        }
    }

    /**
     * Identifies a vertex as a source position slot seen through one chart, so a source vertex
     * used by two charts becomes two mesh vertices with separate warp coordinates.
     */
    record Slot(int surface, int sourceSlot, int chart) {
    }

    /** Fully indexed mesh chunk over source slots. */
    record Mesh(
        List<SurfaceProjection.Vertex> sourcePositions,
        List<dev.calnolix.sdk.cubism.model.Point2> sourceUvs,
        List<dev.calnolix.sdk.cubism.model.Point2> warpLocal,
        List<Slot> slotIdentities,
        List<Integer> indices,
        List<Triangle> triangles
    ) {
        /**
         * Each list except indices and triangles is indexed by mesh-local vertex number; indices
         * holds three entries per triangle pointing into those lists, and triangles holds one
         * entry per three indices in emission order.
         */
        Mesh {
            sourcePositions = List.copyOf(sourcePositions);
            sourceUvs = List.copyOf(sourceUvs);
            warpLocal = List.copyOf(warpLocal);
            slotIdentities = List.copyOf(slotIdentities);
            indices = List.copyOf(indices);
            triangles = List.copyOf(triangles);
        }
    }

    /** Validated layout and work budgets before the expensive plan allocation. */
    record Layout(
        int chartCount,
        int cells,
        int chartColumns,
        int keysPerAxis,
        long maxControlSamples,
        int maxMeshSlots
    ) {
        /**
         * maxMeshSlots of at least 3 guarantees that any single triangle fits in an empty mesh,
         * which the chunking in compile relies on.
         */
        Layout {
            if (chartCount < 1 || chartCount > 1024 || cells < 1 || cells > 32
                || chartColumns < 1 || chartColumns > chartCount
                || keysPerAxis < 3 || keysPerAxis > 257 || keysPerAxis % 2 != 1
                || maxControlSamples < 1 || maxControlSamples > 20_000_000L
                || maxMeshSlots < 3 || maxMeshSlots > 65535) {
                throw new IllegalArgumentException("invalid bounded Warp chart layout");
            }
        }
    }

    /** Control grid with fitted source controls and the chunked source-surface meshes. */
    record Plan(
        List<GlbSurfaceReader.Surface> sources,
        List<Mesh> meshes,
        int columns,
        int rows,
        List<SurfaceProjection.Vertex> sourceControls,
        double maximumSourceResidual,
        long controlSamples
    ) {
        Plan {
            sources = List.copyOf(sources);
            meshes = List.copyOf(meshes);
            sourceControls = List.copyOf(sourceControls);
        }

        /** Projects the source controls with the given camera and pose. */
        List<dev.calnolix.sdk.cubism.model.Point2> projectControls(
            SurfaceProjection.Camera camera,
            SurfaceProjection.Pose pose
        ) {
            return SurfaceProjection.project(sourceControls, camera, pose).positions();
        }
    }

    /**
     * Fits every chart, builds the control grid, and chunks the ordered triangles into independent
     * meshes when the next triangle would exceed the mesh slot budget.
     */
    static Plan compile(
        List<GlbSurfaceReader.Surface> sources,
        List<ChartTriangle> attribution,
        List<Triangle> order,
        Layout layout
    ) {
        Objects.requireNonNull(layout);
        Objects.requireNonNull(sources);
        Objects.requireNonNull(attribution);
        Objects.requireNonNull(order);
        // Sizes are checked on the raw lists so an oversized input is rejected before List.copyOf
        // copies it.
        if (sources.isEmpty() || sources.size() > 1024
            || attribution.size() > 200_000 || order.size() > 200_000) {
            throw new IllegalArgumentException("source primitive/triangle budget before input copying");
        }
        sources = List.copyOf(sources);
        attribution = List.copyOf(attribution);
        order = List.copyOf(order);
        // Each chart takes a block of cells + 1 control columns and rows, chartColumns blocks
        // across; for 5 charts, 2 chart columns and 16 cells this gives columns = 2 * 17 = 34 and
        // rows = 3 * 17 = 51.
        int columns = layout.chartColumns() * (layout.cells() + 1);
        int rows = ((layout.chartCount() + layout.chartColumns() - 1) / layout.chartColumns())
            * (layout.cells() + 1);
        // One key pair per control point: with the numbers above, 35 * 52 * 17 * 17 = 525,980
        // samples; the long cast keeps the product from overflowing before the budget check.
        long samples = (long) (columns + 1) * (rows + 1)
            * layout.keysPerAxis() * layout.keysPerAxis();
        if (columns > 512 || rows > 512 || samples > layout.maxControlSamples()) {
            throw new IllegalArgumentException("control grid/sample budget before fitting");
        }

        // offsets[i] is the global id of surface i's first triangle, so index turns (surface,
        // triangle) into a dense id from 0 to triangleCount - 1.
        int[] offsets = new int[sources.size() + 1];
        long sourceSlots = 0L;
        for (int index = 0; index < sources.size(); index++) {
            GlbSurfaceReader.Surface source = sources.get(index);
            sourceSlots += source.positions().size();
            if (source.positions().isEmpty()
                || source.positions().size() != source.textureUvs().size()
                || source.indices().isEmpty() || source.indices().size() % 3 != 0) {
                throw new IllegalArgumentException("source indexed position/UV domain");
            }
            // Both running totals are checked per surface, so the loop stops at the first surface
            // that crosses a budget.
            if ((long) offsets[index] + source.indices().size() / 3 > 200_000L
                || sourceSlots > 100_000L) {
                throw new IllegalArgumentException("source slot/index budget");
            }
            offsets[index + 1] = offsets[index] + source.indices().size() / 3;
        }
        int triangleCount = offsets[sources.size()];
        // Equal sizes plus the duplicate checks below make both attribution and order permutations
        // of all triangles.
        if (attribution.size() != triangleCount || order.size() != triangleCount) {
            throw new IllegalArgumentException("complete original triangle inventory required");
        }

        ChartTriangle[] byTriangle = new ChartTriangle[triangleCount];
        ArrayList<HashMap<Parameter, SurfaceProjection.Vertex>> chartSamples = new ArrayList<>();
        for (int chart = 0; chart < layout.chartCount(); chart++) {
            chartSamples.add(new HashMap<>());
        }
        // slotParameters forces one coordinate per (surface, slot, chart), and chartSamples forces
        // one source position per chart coordinate; a slot reused by several triangles of one
        // chart is accepted when its coordinate matches.
        HashMap<Slot, Parameter> slotParameters = new HashMap<>();
        for (ChartTriangle attributed : attribution) {
            int id = index(attributed.source(), sources, offsets);
            if (byTriangle[id] != null
                || attributed.chart() < 0 || attributed.chart() >= layout.chartCount()) {
                throw new IllegalArgumentException("duplicate triangle/invalid chart");
            }
            byTriangle[id] = attributed;
            GlbSurfaceReader.Surface source = sources.get(attributed.source().surface());
            for (int corner = 0; corner < 3; corner++) {
                int slot = source.indices().get(attributed.source().triangle() * 3 + corner);
                if (slot < 0 || slot >= source.positions().size()) {
                    throw new IllegalArgumentException("source index outside slot domain");
                }
                Parameter parameter = attributed.corners().get(corner);
                Slot identity = new Slot(attributed.source().surface(), slot, attributed.chart());
                Parameter previous = slotParameters.putIfAbsent(identity, parameter);
                if (previous != null && !previous.equals(parameter)) {
                    throw new IllegalArgumentException("same source slot/chart has different coordinates");
                }
                SurfaceProjection.Vertex position = source.positions().get(slot);
                SurfaceProjection.Vertex prior = chartSamples.get(attributed.chart()).putIfAbsent(parameter, position);
                if (prior != null && !prior.equals(position)) {
                    throw new IllegalArgumentException("chart overlaps different source positions");
                }
            }
        }
        // Duplicates are enough to detect here, because order was already required to have exactly
        // triangleCount entries.
        boolean[] seen = new boolean[triangleCount];
        for (Triangle triangle : order) {
            int id = index(triangle, sources, offsets);
            if (seen[id]) {
                throw new IllegalArgumentException("triangle order is not a permutation");
            }
            seen[id] = true;
        }

        ArrayList<SurfaceWarpSpatialFit.Fit> fits = new ArrayList<>();
        double residual = 0.0;
        // Charts are fitted in index order, so fits.get(c) belongs to chart c; a chart with no
        // attributed triangle is passed an empty sample list.
        for (HashMap<Parameter, SurfaceProjection.Vertex> chart : chartSamples) {
            ArrayList<SurfaceWarpSpatialFit.Sample> source = new ArrayList<>();
            for (Map.Entry<Parameter, SurfaceProjection.Vertex> entry : chart.entrySet()) {
                source.add(new SurfaceWarpSpatialFit.Sample(
                    entry.getKey().u(), entry.getKey().v(), entry.getValue()));
            }
            SurfaceWarpSpatialFit.Fit fit = SurfaceWarpSpatialFit.fitPromoted(source, layout.cells());
            fits.add(fit);
            // The plan reports the worst residual over all charts.
            residual = Math.max(residual, fit.maximumSourceResidual());
        }
        // Grid points outside every chart block keep the zero vertex: the last grid column and
        // row, and any empty trailing blocks when chartCount is not a multiple of chartColumns.
        ArrayList<SurfaceProjection.Vertex> controls = new ArrayList<>((columns + 1) * (rows + 1));
        for (int index = 0; index < (columns + 1) * (rows + 1); index++) {
            controls.add(new SurfaceProjection.Vertex(0.0, 0.0, 0.0));
        }
        for (int chart = 0; chart < fits.size(); chart++) {
            for (int y = 0; y <= layout.cells(); y++) {
                for (int x = 0; x <= layout.cells(); x++) {
                    // Chart c sits in block (c % chartColumns, c / chartColumns); its fitted
                    // controls are row-major with cells + 1 per row.
                    int baseX = (chart % layout.chartColumns()) * (layout.cells() + 1);
                    int baseY = (chart / layout.chartColumns()) * (layout.cells() + 1);
                    controls.set((baseY + y) * (columns + 1) + baseX + x,
                        fits.get(chart).controls().get(y * (layout.cells() + 1) + x));
                }
            }
        }

        ArrayList<Mesh> meshes = new ArrayList<>();
        Builder builder = new Builder();
        for (Triangle triangle : order) {
            ChartTriangle chart = byTriangle[index(triangle, sources, offsets)];
            GlbSurfaceReader.Surface source = sources.get(triangle.surface());
            ArrayList<Slot> identities = new ArrayList<>();
            for (int corner = 0; corner < 3; corner++) {
                identities.add(new Slot(
                    triangle.surface(),
                    source.indices().get(triangle.triangle() * 3 + corner),
                    chart.chart()));
            }
            int additions = 0;
            // The HashSet counts a slot repeated within one triangle once, matching how the lookup
            // below reuses its first local index.
            for (Slot identity : new HashSet<>(identities)) {
                if (!builder.slots.containsKey(identity)) {
                    additions++;
                }
            }
            // A mesh is closed before a triangle that would overflow it; the non-empty guard
            // avoids emitting an empty mesh, and with maxMeshSlots at least 3 the triangle always
            // fits the fresh builder.
            if (!builder.indices.isEmpty()
                && builder.slots.size() + additions > layout.maxMeshSlots()) {
                meshes.add(builder.finish());
                builder = new Builder();
            }
            for (int corner = 0; corner < 3; corner++) {
                Slot identity = identities.get(corner);
                Integer local = builder.slots.get(identity);
                if (local == null) {
                    // Local ids are dense and follow first use, so every per-vertex list grows by
                    // exactly one element together.
                    local = builder.positions.size();
                    builder.slots.put(identity, local);
                    builder.identities.add(identity);
                    builder.positions.add(source.positions().get(identity.sourceSlot()));
                    builder.uvs.add(source.textureUvs().get(identity.sourceSlot()));
                    Parameter p = chart.corners().get(corner);
                    // Places the corner inside its chart block, then normalizes by the grid size:
                    // chart 1 with 2 chart columns, 16 cells and u = 0.5 gives x = 17 + 8 = 25 and
                    // 25 / 34 ≈ 0.735.
                    double x = (chart.chart() % layout.chartColumns()) * (layout.cells() + 1)
                        + p.u() * layout.cells();
                    double y = (chart.chart() / layout.chartColumns()) * (layout.cells() + 1)
                        + p.v() * layout.cells();
                    builder.local.add(new dev.calnolix.sdk.cubism.model.Point2(
                        (float) (x / columns), (float) (y / rows)));
                }
                builder.indices.add(local);
            }
            builder.triangles.add(triangle);
        }
        // Flushes the last builder, which holds every triangle after the final split.
        if (!builder.indices.isEmpty()) {
            meshes.add(builder.finish());
        }
        return new Plan(sources, meshes, columns, rows, controls, residual, samples);
    }

    /**
     * Range-checks surface and triangle against the actual index list, then returns the dense
     * global id used both for validation and as the key into byTriangle and seen.
     */
    private static int index(Triangle triangle, List<GlbSurfaceReader.Surface> sources, int[] offsets) {
        triangle = Objects.requireNonNull(triangle);
        if (triangle.surface() < 0 || triangle.surface() >= sources.size()
            || triangle.triangle() < 0
            || triangle.triangle() >= sources.get(triangle.surface()).indices().size() / 3) {
            throw new IllegalArgumentException("unknown source triangle");
        }
        return offsets[triangle.surface()] + triangle.triangle();
    }

    /**
     * Accumulates one mesh: slots maps each Slot to its local vertex number, and finish wraps the
     * parallel lists, which Mesh then copies.
     */
    private static final class Builder {
        final HashMap<Slot, Integer> slots = new HashMap<>();
        final ArrayList<SurfaceProjection.Vertex> positions = new ArrayList<>();
        final ArrayList<dev.calnolix.sdk.cubism.model.Point2> uvs = new ArrayList<>();
        final ArrayList<dev.calnolix.sdk.cubism.model.Point2> local = new ArrayList<>();
        final ArrayList<Slot> identities = new ArrayList<>();
        final ArrayList<Integer> indices = new ArrayList<>();
        final ArrayList<Triangle> triangles = new ArrayList<>();

        Mesh finish() {
            return new Mesh(positions, uvs, local, identities, indices, triangles);
        }
    }
}
