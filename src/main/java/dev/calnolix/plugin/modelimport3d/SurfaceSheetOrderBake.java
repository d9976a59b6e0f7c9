/*
 * Sets the draw order of each yaw keyform of one art mesh from the plan and leaves the rest of the
 * mesh's authoring state as it was. It reads the current snapshot, works out the order for every
 * cell from its yaw coordinate, and writes only the orders that differ from neutral. It then
 * compares a fresh snapshot with the expected one and throws IllegalStateException on any
 * difference.
 */
package dev.calnolix.plugin.modelimport3d;

import dev.calnolix.sdk.cubism.id.ParameterId;
import dev.calnolix.sdk.cubism.model.ArtMeshAuthoringSnapshot;
import dev.calnolix.sdk.cubism.model.Drawable;

import java.util.HashMap;

/** Writes the per-yaw-key draw orders of a parallel sheet order plan into an art mesh's keyforms. */
final class SurfaceSheetOrderBake {
    private SurfaceSheetOrderBake() {
    }

    static void write(Drawable mesh, ParallelSheetOrderPlan.Plan plan, int surface, ParameterId yaw) {
        ArtMeshAuthoringSnapshot before = mesh.authoringSnapshot();
        // The mesh must already have an axis bound to yaw; otherwise orElseThrow fails before
        // anything is written.
        ArtMeshAuthoringSnapshot.Axis axis = before.axes().stream()
                .filter(a -> a.parameterId().equals(yaw)).findFirst().orElseThrow();
        HashMap<String, Integer> orders = new HashMap<>();
        for (ArtMeshAuthoringSnapshot.Cell cell : before.cells()) {
            float value = cell.coordinates().stream()
                    .filter(c -> c.parameterGuid().equals(axis.parameterGuid()))
                    .findFirst().orElseThrow().value();
            int order = plan.drawOrder(surface, value);
            if (orders.putIfAbsent(cell.formGuid(), order) != null) {
                throw new IllegalArgumentException("sheet form alias");
            }
        }
        // Every form must still be at the neutral order 500, so cells whose planned order is 500
        // need no write.
        if (before.forms().stream().anyMatch(f -> f.drawOrder() != 500)) {
            throw new IllegalStateException("sheet neutral order must be 500");
        }
        // Expected state: the same as before, except for the draw order of each form.
        ArtMeshAuthoringSnapshot expected = new ArtMeshAuthoringSnapshot(
                before.artMeshId(), before.sourceGuid(), before.sourceGeometry(), before.axes(), before.cells(),
                before.forms().stream().map(f -> new ArtMeshAuthoringSnapshot.Form(
                        f.formGuid(), f.positions(), orders.get(f.formGuid()))).toList(), before.morphKeys());
        for (ArtMeshAuthoringSnapshot.Cell cell : before.cells()) {
            int order = orders.get(cell.formGuid());
            if (order != 500) {
                mesh.ordinaryKeyform(cell.coordinates()).setDrawOrder(order);
            }
        }
        if (!mesh.authoringSnapshot().equals(expected)) {
            throw new IllegalStateException("sheet order readback/protected state differs");
        }
    }
}
