/*
 * Checks the reflection of points across an angled axis, the axis angle's normalization and
 * session reset, and how deletion counterparts are resolved. It also checks that point deletions
 * are passed through to a host edit-mode object.
 */
package dev.calnolix.adapter.cubism.mesh;

import dev.calnolix.sdk.cubism.id.ArtMeshId;
import dev.calnolix.sdk.cubism.mesh.MeshDeletion;
import dev.calnolix.sdk.cubism.mesh.MeshEdgeKind;
import dev.calnolix.sdk.cubism.mesh.MeshEdgeRef;
import dev.calnolix.sdk.cubism.mesh.MeshEditContribution;
import dev.calnolix.sdk.cubism.mesh.MeshPointRef;
import dev.calnolix.sdk.cubism.mesh.MeshSnapshot;
import dev.calnolix.sdk.cubism.mesh.MirrorAxisState;
import dev.calnolix.sdk.cubism.model.Point2;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.assertEquals;

class MeshMirrorRulesTest {

    @Test
    void reflectionAcrossAnAngledAxis() {
        // A line through (10, 0) at 90° is the vertical x = 10; reflecting (4, 7) gives x = 2·10 −
        // 4 = 16 and leaves y at 7.
        MeshMirrorGeometry.Line vertical = MeshMirrorGeometry.Line.through(new MeshMirrorGeometry.Point(10f, 0f), 90f);
        MeshMirrorGeometry.Point image = vertical.reflect(new MeshMirrorGeometry.Point(4f, 7f));
        assertEquals(16f, image.x(), 1e-4f);
        assertEquals(7f, image.y(), 1e-4f);

        RuntimeMeshMirrorAxisService axis = new RuntimeMeshMirrorAxisService();
        axis.setCurrentAngleDegrees(270f);
        // The angle 270° is reported as −90°, that is 270 − 360.
        assertEquals(-90f, axis.currentAngleDegrees(), 1e-4f);
        axis.resetSession();
        // resetSession restores the 90° axis.
        assertEquals(90f, axis.currentAngleDegrees(), 1e-4f);
    }

    @Test
    void resolvedCounterpartsSkipDeletedPointsAndCollapsedEdges() {
        MeshPointRef left = new MeshPointRef(0, -1f, 0f);
        MeshPointRef right = new MeshPointRef(1, 1f, 0f);
        MeshPointRef center = new MeshPointRef(2, 0f, 1f);
        MeshSnapshot mesh = new MeshSnapshot(new ArtMeshId("m"), List.of(left, right, center), List.of());
        MirrorAxisState axis = new MirrorAxisState(new Point2(0f, 0f), 90f);
        // The resolver matches the point at (−x, y). Left (−1, 0) maps to right, and center (0, 1)
        // maps to itself because −0f == 0f. Center is itself being deleted, so it is skipped. The
        // edge 0–2 maps to 1–2.
        MeshEditContribution mirrored = PluginMeshMirrorCounterparts.resolved(
                new MeshDeletion(List.of(left, center), List.of(new MeshEdgeRef(0, 2, MeshEdgeKind.INNER))),
                (source, snapshot, state) -> snapshot.points().stream()
                        .filter(point -> point.x() == -source.x() && point.y() == source.y()).findFirst(),
                mesh, axis);
        assertEquals(List.of(right), mirrored.points());
        assertEquals(List.of(new MeshEdgeRef(1, 2, MeshEdgeKind.INNER)), mirrored.edges());

        // Both endpoints map to center (index 2), so the edge collapses to 2–2 and is dropped.
        MeshEditContribution collapsed = PluginMeshMirrorCounterparts.resolved(
                new MeshDeletion(List.of(), List.of(new MeshEdgeRef(0, 1, MeshEdgeKind.INNER))),
                (source, snapshot, state) -> Optional.of(center), mesh, axis);
        assertEquals(List.of(), collapsed.edges());
    }

    @Test
    void pointDeletionHandsTheLivePointsToTheHost() throws ReflectiveOperationException {
        Pack pack = new Pack();
        Object point = new Object();
        // Pack and EditMode supply the aP and delete_exe members that the deletion path calls.
        NativeMeshMirrorDeletionOps.applyPointDeletions(pack, new Object(), null, List.of(), false, List.of(point));
        // The host receives the very list of live points passed as the last argument.
        assertEquals(List.of(point), pack.editMode.deleted);
    }

    static final class EditMode {
        List<?> deleted;

        /**
         * Keeps the points list it was given; groupUndo is ignored.
         */
        void delete_exe(List<?> points, Object groupUndo) {
            deleted = points;
        }
    }

    static final class Pack {
        final EditMode editMode = new EditMode();

        EditMode aP() {
            return editMode;
        }
    }
}
