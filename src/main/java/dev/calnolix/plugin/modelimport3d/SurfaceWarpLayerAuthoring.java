/*
 * Builds a layered 3D import by splitting the surface charts into separate meshes, preparing the
 * Warp surface, and pairing it with a bank of draw orders, one row per joint yaw/pitch key. The
 * storage-bounded preparers coarsen both key grids until repeated layer storage fits a fixed slot
 * budget. apply runs assemble inside one authoring transaction, reading the model only when the
 * transaction runs. assemble first writes the Warp surface, then handles each created mesh in
 * turn. It sets the neutral draw order, binds the mesh to the yaw and pitch keys, checks the
 * generated ordinary grid, and writes a draw order to every non-neutral keyform. Each step is
 * checked against a predicted snapshot, and the surface input checks are re-run with the new
 * snapshots.
 */
package dev.calnolix.plugin.modelimport3d;

import dev.calnolix.sdk.cubism.id.ParameterBindingPointId;
import dev.calnolix.sdk.cubism.id.ParameterId;
import dev.calnolix.sdk.cubism.model.ArtMeshAuthoringSnapshot;
import dev.calnolix.sdk.cubism.model.ArtMeshKeyformDrawOrder;
import dev.calnolix.sdk.cubism.model.CubismModel;
import dev.calnolix.sdk.cubism.model.ParameterBindingPoint;
import dev.calnolix.sdk.cubism.model.ParameterBindingTarget;
import dev.calnolix.sdk.cubism.transaction.AuthoringTransactionOptions;
import dev.calnolix.sdk.cubism.transaction.AuthoringTransactionResult;
import dev.calnolix.sdk.cubism.transaction.AuthoringTransactionService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

/** Planned combined Warp/order bank plus one all-or-nothing DOM commit. */
final class SurfaceWarpLayerAuthoring {
    /**
     * Limit on total default-local slots times yaw key count times pitch key count; e.g. 100,000
     * slots on a 9x9 grid is 8,100,000, which exceeds it and forces coarsening.
     */
    static final long MAX_REPEATED_LAYER_SLOTS = 6_000_000L;

    private SurfaceWarpLayerAuthoring() {
    }

    /** Stored Warp material, complete order bank, and actual storage grid. */
    record Prepared(SurfaceWarpAuthoring.Prepared surface, SurfaceWarpLayerPlan.Orders orders, List<Float> layerYawKeys,
            List<Float> layerPitchKeys) {
        Prepared {
            layerYawKeys = List.copyOf(layerYawKeys);
            layerPitchKeys = List.copyOf(layerPitchKeys);
        }

        /**
         * Keeps the surface's own key grids uncoarsened.
         */
        Prepared(SurfaceWarpAuthoring.Prepared surface, SurfaceWarpLayerPlan.Orders orders) {
            this(surface, orders, surface.yawKeys, surface.pitchKeys);
        }
    }

    static Prepared prepareStorageBounded(SurfaceWarpImportCandidate.Prepared candidate) throws IOException {
        return prepareStorageBounded(candidate, false);
    }

    /**
     * Same as above, but sizes storage from the surface with derived images added.
     */
    static Prepared prepareStorageBoundedDerived(SurfaceWarpImportCandidate.Prepared candidate) throws IOException {
        return prepareStorageBounded(candidate, true);
    }

    private static Prepared prepareStorageBounded(SurfaceWarpImportCandidate.Prepared candidate, boolean includeDerivedInput)
            throws IOException {
        var old = candidate.authoring();
        // Charts are split before preparation, so the Warp material and the order bank both
        // describe the split geometry.
        var split = SurfaceWarpLayerPlan.splitCharts(old.geometry);
        var initial = SurfaceWarpAuthoring.prepare(split, old.request, old.grid, old.maximumErrorPixels);
        var surface = includeDerivedInput ? SurfaceWarpAuthoring.derivedImages(initial) : initial;
        // Sum of default-local point counts across all image inputs; each joint key repeats this
        // whole amount.
        long slots = surface.images.inputs.stream().mapToLong(m -> m.defaultLocal().size()).sum();
        var yaw = surface.yawKeys;
        var pitch = surface.pitchKeys;
        // Halve both key grids until the repeated layer storage fits the native budget.
        while (slots * yaw.size() * pitch.size() > MAX_REPEATED_LAYER_SLOTS) {
            // Coarsening stops at three keys on either axis, and the import is refused instead.
            if (yaw.size() <= 3 || pitch.size() <= 3) throw new IllegalArgumentException("layer storage exceeds native serialization budget");
            var nextYaw = coarsen(yaw);
            var nextPitch = coarsen(pitch);
            // Neither grid shrank, so further passes could not lower the product and the loop
            // would never end.
            if (nextYaw.size() >= yaw.size() && nextPitch.size() >= pitch.size()) throw new IllegalArgumentException("layer storage exceeds native serialization budget");
            yaw = nextYaw;
            pitch = nextPitch;
        }
        // The order bank is computed for the final, possibly coarsened grids, so its rows match
        // layerYawKeys by layerPitchKeys.
        return new Prepared(surface, SurfaceWarpLayerPlan.orders(surface.geometry, surface.request.camera(), yaw, pitch), yaw, pitch);
    }

    /**
     * Keeps every second key, the last key and 0; e.g. [-20,-10,0,10,20,30] gives [-20,0,20], then
     * 30 is appended, giving [-20,0,20,30].
     */
    private static List<Float> coarsen(List<Float> keys) {
        var result = new ArrayList<Float>();
        for (int i = 0; i < keys.size(); i += 2) result.add(keys.get(i));
        if (!result.get(result.size() - 1).equals(keys.get(keys.size() - 1))) result.add(keys.get(keys.size() - 1));
        // Neutral 0 must stay a key, because assemble locates the default order row with
        // indexOf(0f).
        if (!result.contains(0f)) result.add(0f);
        result.sort(Float::compare);
        return List.copyOf(result);
    }

    /**
     * No storage budget is applied here; the order bank uses the candidate's original yaw and
     * pitch keys.
     */
    static Prepared prepare(SurfaceWarpImportCandidate.Prepared candidate) throws IOException {
        var old = candidate.authoring();
        var split = SurfaceWarpLayerPlan.splitCharts(old.geometry);
        var prepared = SurfaceWarpAuthoring.prepare(split, old.request, old.grid, old.maximumErrorPixels);
        return new Prepared(prepared, SurfaceWarpLayerPlan.orders(split, old.request.camera(), old.yawKeys, old.pitchKeys));
    }

    static AuthoringTransactionResult<SurfaceWarpAuthoring.Created> apply(
            Prepared prepared, Supplier<CubismModel> current, AuthoringTransactionService transactions,
            SurfaceWarpAuthoring.Observer observer) {
        // The supplier calls current.get() only when the transaction runs, so assemble always sees
        // the model inside it.
        return transactions.execute(AuthoringTransactionOptions.of("Import layered 3D " + prepared.surface().request.name()),
                () -> assemble(current.get(), prepared, observer));
    }

    /** Assemble-only compound writer. Call only from an existing transaction. */
    static SurfaceWarpAuthoring.Created assemble(
            CubismModel model, Prepared prepared, SurfaceWarpAuthoring.Observer observer) {
        var surfacePrepared = prepared.surface();
        var created = SurfaceWarpAuthoring.assemble(model, surfacePrepared, observer);
        // Rows are yaw-major; with yaw [-30,0,30] and pitch [-20,0,20], the neutral row is 1 * 3 +
        // 1 = 4.
        int defaultRow = prepared.layerYawKeys().indexOf(0f) * prepared.layerPitchKeys().size() + prepared.layerPitchKeys().indexOf(0f);
        // The bank needs one row per joint key, and each row needs one draw order per created
        // mesh.
        if (prepared.orders().jointKeys().size()
                != prepared.layerYawKeys().size() * prepared.layerPitchKeys().size()
                || prepared.orders().jointKeys().stream().anyMatch(row -> row.size() != created.meshIds().size())) {
            throw new IllegalArgumentException("complete joint order bank required");
        }
        var snapshots = new ArrayList<ArtMeshAuthoringSnapshot>();
        for (int mesh = 0; mesh < created.meshIds().size(); mesh++) {
            var id = created.meshIds().get(mesh);
            var target = model.drawables().find(id);
            var before = created.sourceSnapshots().get(mesh);
            int neutral = prepared.orders().jointKeys().get(defaultRow).get(mesh);
            // The neutral order is set before binding, so the check on the next lines expects
            // every existing form to carry it, with positions unchanged.
            target.setDrawOrder(neutral);
            var neutralSnapshot = new ArtMeshAuthoringSnapshot(before.artMeshId(),
                    before.sourceGuid(), before.sourceGeometry(), before.axes(), before.cells(),
                    before.forms().stream().map(form -> new ArtMeshAuthoringSnapshot.Form(
                            form.formGuid(), form.positions(), neutral)).toList(), before.morphKeys());
            require(neutralSnapshot.equals(target.authoringSnapshot()), "neutral order changed source geometry/default local");
            for (int axis = 0; axis < 2; axis++) {
                var parameter = axis == 0 ? surfacePrepared.request.yaw() : surfacePrepared.request.pitch();
                var keys = axis == 0 ? prepared.layerYawKeys() : prepared.layerPitchKeys();
                var points = new ArrayList<ParameterBindingPoint>();
                for (int key = 0; key < keys.size(); key++) {
                    // IDs built from the mesh, axis and key indices keep every binding point
                    // distinct across meshes and axes.
                    points.add(new ParameterBindingPoint(new ParameterBindingPointId("LAYER_" + mesh + "_" + axis + "_" + key), keys.get(key)));
                }
                model.parameterBindings(parameter).bind(ParameterBindingTarget.artMesh(id), points);
            }
            var bound = target.authoringSnapshot();
            // Binding must yield a plain two-axis grid without morph keys, with exactly one form
            // per yaw/pitch cell.
            require(bound.axes().size() == 2 && bound.morphKeys().isEmpty()
                    && bound.cells().size() == prepared.layerYawKeys().size() * prepared.layerPitchKeys().size()
                    && bound.forms().size() == bound.cells().size(), "complete ordinary layer grid required");
            var axes = new HashMap<ParameterId, ArtMeshAuthoringSnapshot.Axis>();
            for (var axisEntry : bound.axes()) {
                require(axes.put(axisEntry.parameterId(), axisEntry) == null, "duplicate layer axis");
            }
            // The axes must be exactly yaw and pitch, each declaring the layer keys in the same
            // order.
            require(axes.keySet().equals(Set.of(surfacePrepared.request.yaw(), surfacePrepared.request.pitch()))
                    && axes.get(surfacePrepared.request.yaw()).keys().equals(prepared.layerYawKeys())
                    && axes.get(surfacePrepared.request.pitch()).keys().equals(prepared.layerPitchKeys()),
                    "layer parameter keys differ");
            var orders = new HashMap<String, Integer>();
            var poses = new HashSet<List<Float>>();
            var edits = new ArrayList<ArtMeshKeyformDrawOrder>();
            for (var cell : bound.cells()) {
                var coords = new HashMap<String, Float>();
                for (var coordinate : cell.coordinates()) {
                    require(coords.put(coordinate.parameterGuid(), coordinate.value()) == null, "duplicate layer coordinate");
                }
                require(coords.size() == 2, "complete layer tuple required");
                var y = coords.get(axes.get(surfacePrepared.request.yaw()).parameterGuid());
                var p = coords.get(axes.get(surfacePrepared.request.pitch()).parameterGuid());
                var yi = prepared.layerYawKeys().indexOf(y);
                var pi = prepared.layerPitchKeys().indexOf(p);
                // indexOf uses Float.equals, so each cell value must exactly equal a layer key,
                // and no pose may appear twice.
                require(yi >= 0 && pi >= 0 && poses.add(List.of(y, p)), "missing/duplicate layer pose");
                // Uses the same yaw-major row index as defaultRow to fetch this mesh's order for
                // the pose.
                int order = prepared.orders().jointKeys().get(yi * prepared.layerPitchKeys().size() + pi).get(mesh);
                require(orders.put(cell.formGuid(), order) == null, "shared layer form");
                // The neutral cell already holds the neutral order from setDrawOrder, so only the
                // other cells are edited.
                if (y != 0f || p != 0f) {
                    edits.add(new ArtMeshKeyformDrawOrder(cell.coordinates(), cell.formGuid(), order));
                }
            }
            // Binding is expected to copy the first source form's positions and the neutral order
            // into every new form, and to leave no morph keys.
            var common = new ArtMeshAuthoringSnapshot(before.artMeshId(), before.sourceGuid(),
                    before.sourceGeometry(), bound.axes(), bound.cells(), bound.forms().stream().map(form ->
                    new ArtMeshAuthoringSnapshot.Form(form.formGuid(),
                            before.forms().get(0).positions(), neutral)).toList(), List.of());
            require(common.equals(bound), "layer binding changed source/local positions/owner");
            // The bound snapshot is passed as the protected state the edits are applied against.
            target.setOrdinaryKeyformDrawOrders(bound, edits);
            // Only each form's draw order should change; requireNonNull fails if a form had no
            // matching cell above.
            var expected = new ArtMeshAuthoringSnapshot(bound.artMeshId(), bound.sourceGuid(),
                    bound.sourceGeometry(), bound.axes(), bound.cells(), bound.forms().stream().map(form ->
                    new ArtMeshAuthoringSnapshot.Form(form.formGuid(), form.positions(),
                            Objects.requireNonNull(orders.get(form.formGuid())))).toList(), bound.morphKeys());
            require(expected.equals(target.authoringSnapshot()), "layer order readback changed protected source/positions/forms");
            snapshots.add(expected);
        }
        // The updated per-mesh snapshots replace the source snapshots; every other field of the
        // Warp result is kept.
        var ordered = new SurfaceWarpAuthoring.Created(created.partId(), created.warpId(), created.meshIds(), snapshots,
                created.imageBindings(), created.maximumParentLocalDrift(), created.parentRoundTripErrorBoundPixels());
        // The input and image checks run again against the snapshots that now include the layer
        // orders.
        SurfaceWarpAuthoring.verifyInputs(model, ordered, surfacePrepared.images.inputs, Optional.of(created.warpId()));
        SurfaceWarpAuthoring.verifyImageInputs(model, ordered);
        return ordered;
    }

    /**
     * Failures in assemble throw IllegalStateException, except the bank-size check, which throws
     * IllegalArgumentException.
     */
    private static void require(boolean value, String why) {
        if (!value) throw new IllegalStateException(why);
    }
}
