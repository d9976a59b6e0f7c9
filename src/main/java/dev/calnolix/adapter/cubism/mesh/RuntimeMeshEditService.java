/*
 * Reads and writes the one mesh open in the host editor's mesh session, through the native mirror
 * bridge and geometry ops. Each call resolves the current session and refuses it unless its
 * ArtMesh id equals the requested one. Writes go through write, which dispatches onto the editor
 * host thread, begins an undo group on the session's edit mode, runs the operation, and then
 * commits or cancels. Operations that record into the group fetch it with openGroup, so they must
 * run inside write.
 */
package dev.calnolix.adapter.cubism.mesh;

import dev.calnolix.adapter.cubism.editor.host.EditorHostThread;
import dev.calnolix.sdk.cubism.id.ArtMeshId;
import dev.calnolix.sdk.cubism.mesh.MeshDeletion;
import dev.calnolix.sdk.cubism.mesh.MeshEdgeRef;
import dev.calnolix.sdk.cubism.mesh.MeshEditService;
import dev.calnolix.sdk.cubism.mesh.MeshPointRef;
import dev.calnolix.sdk.cubism.mesh.MeshSnapshot;
import dev.calnolix.sdk.cubism.model.Point2;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Edits the mesh the host's mesh editor has in session. Every call names the mesh it means and
 * is refused for any other; writes run on the editor's UI thread inside one Undo group, which is
 * undone again when a write fails.
 */
public final class RuntimeMeshEditService implements MeshEditService {

    @Override
    public boolean isAvailable() {
        // True whenever any mesh session is open, whichever mesh it holds. Each call still checks
        // the mesh id.
        return NativeMeshMirrorBridge.currentSession().isPresent();
    }

    @Override
    public MeshSnapshot snapshot(ArtMeshId mesh) {
        return EditorHostThread.dispatch("mesh snapshot", () -> read(session(mesh)));
    }

    @Override
    public List<MeshPointRef> addPoints(ArtMeshId mesh, List<Point2> points) {
        // The list is copied before dispatch so the queued work does not see the caller's later
        // changes. List.copyOf rejects a null list or a null element.
        List<Point2> requested = List.copyOf(points);
        return write(mesh, "Calnolix: Add Mesh Points", session -> {
            List<MeshPointRef> added = new ArrayList<>(requested.size());
            for (Point2 point : requested) {
                int id = NativeMeshMirrorGeometryOps.addPoint(session.identity().editableMesh(), point.x(), point.y());
                // A negative id means the editor refused the point. Throwing cancels the group,
                // which undoes the points this call already added.
                if (id < 0) {
                    throw new IllegalStateException("The editor did not add the mesh point.");
                }
                added.add(new MeshPointRef(id, point.x(), point.y()));
            }
            return List.copyOf(added);
        });
    }

    /**
     * Deleting points needs the editor's action pack of the session, which deletes the points'
     * edges with them; without one the deletion is refused.
     */
    @Override
    public void deletePoints(ArtMeshId mesh, List<MeshPointRef> points) {
        List<MeshPointRef> requested = List.copyOf(points);
        write(mesh, "Calnolix: Delete Mesh Points", session -> {
            Object pack = NativeMeshMirrorBridge.activeMeshActionPack();
            if (pack == null) {
                throw new UnsupportedOperationException("Mesh points can only be deleted from the editor's mesh tools.");
            }
            // Arguments are evaluated left to right. The group is fetched first, then participants
            // add their extra deletions, then live resolves each requested point. So an unknown id
            // fails before applyPointDeletions runs.
            NativeMeshMirrorDeletionOps.applyPointDeletions(pack, openGroup(session),
                    NativeMeshMirrorBridge.participation().onDeleting(new MeshDeletion(requested, List.of())),
                    List.of(), true, live(session, requested));
            return null;
        });
    }

    @Override
    public void movePoints(ArtMeshId mesh, List<MeshPointRef> points) {
        List<MeshPointRef> requested = List.copyOf(points);
        write(mesh, "Calnolix: Move Mesh Points", session -> {
            // Every point is resolved before any move, so an unknown id fails with nothing moved.
            // live keeps the order of requested, so index i pairs each ref with its object.
            List<Object> live = live(session, requested);
            for (int index = 0; index < requested.size(); index++) {
                NativeMeshMirrorGeometryOps.movePoint(live.get(index), requested.get(index).x(),
                        requested.get(index).y());
            }
            return null;
        });
    }

    @Override
    public void addEdges(ArtMeshId mesh, List<MeshEdgeRef> edges) {
        List<MeshEdgeRef> requested = List.copyOf(edges);
        write(mesh, "Calnolix: Add Mesh Edges", session -> {
            for (MeshEdgeRef edge : requested) {
                // Each edge is checked just before it is added. A refused edge throws, and the
                // cancelled group undoes the edges added earlier in the call.
                if (!NativeMeshMirrorGeometryOps.canAddEdge(session.identity().editableMesh(), edge)) {
                    throw new IllegalArgumentException("The editor cannot add edge " + edge + ".");
                }
                NativeMeshMirrorGeometryOps.addEdge(session.identity().editableMesh(), edge);
            }
            return null;
        });
    }

    @Override
    public void deleteEdges(ArtMeshId mesh, List<MeshEdgeRef> edges) {
        List<MeshEdgeRef> requested = List.copyOf(edges);
        write(mesh, "Calnolix: Delete Mesh Edges", session -> {
            NativeMeshMirrorGeometryOps.removeEdgesInto(session.identity().editableMesh(), requested,
                    openGroup(session));
            return null;
        });
    }

    @FunctionalInterface
    private interface Write<T> {
        T apply(NativeMeshToolSession session) throws ReflectiveOperationException;
    }

    private static <T> T write(ArtMeshId mesh, String label, Write<T> write) {
        Objects.requireNonNull(mesh, "mesh");
        return EditorHostThread.dispatch(label, () -> {
            NativeMeshToolSession session = session(mesh);
            Object mode = session.identity().mode();
            // A null from beginUndoGroup means no group was opened. This throw happens before the
            // try, so no cancel is attempted.
            if (NativeMeshMirrorBridge.beginUndoGroup(mode, label) == null) {
                throw new IllegalStateException("The mesh editor has no edit mode to write through.");
            }
            boolean committed = false;
            try {
                T result = write.apply(session);
                // The commit is inside the try: if it throws, committed stays false and the group
                // is cancelled.
                NativeMeshMirrorBridge.commitUndoGroup(mode);
                committed = true;
                return result;
            } catch (ReflectiveOperationException failure) {
                throw new IllegalStateException(label + " failed", failure);
            } finally {
                if (!committed) {
                    try {
                        NativeMeshMirrorBridge.cancelUndoGroup(mode);
                    } catch (ReflectiveOperationException | RuntimeException ignored) {
                        NativeMeshMirrorBridge.diagnostic("MESH_EDIT_CANCEL_FAILED");
                    }
                }
            }
        });
    }

    private static NativeMeshToolSession session(ArtMeshId mesh) {
        NativeMeshToolSession session = NativeMeshMirrorBridge.currentSession()
                .orElseThrow(() -> new IllegalStateException("No mesh is open in the mesh editor."));
        // A session open on another ArtMesh is refused, not edited.
        if (!NativeMeshMirrorBridge.artMeshId(session).equals(mesh)) {
            throw new IllegalArgumentException("ArtMesh " + mesh.value() + " is not the mesh in the mesh editor.");
        }
        return session;
    }

    private static MeshSnapshot read(NativeMeshToolSession session) {
        try {
            return NativeMeshMirrorBridge.snapshotOf(session);
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("The mesh could not be read.", failure);
        }
    }

    /** The group just opened on the session's edit mode, for ops that record into it. */
    private static Object openGroup(NativeMeshToolSession session) {
        return NativeMeshMirrorBridge.openGroup(session.identity().mode());
    }

    private static List<Object> live(NativeMeshToolSession session, List<MeshPointRef> refs)
            throws ReflectiveOperationException {
        List<Object> live = new ArrayList<>(refs.size());
        for (MeshPointRef ref : refs) {
            // A null lookup means the id is not in the editable mesh. The list keeps the refs'
            // order for callers that index it.
            Object point = NativeMeshMirrorReflectionOps.pointById(session.identity().editableMesh(), ref.id());
            if (point == null) {
                throw new IllegalArgumentException("Mesh point " + ref.id() + " does not exist.");
            }
            live.add(point);
        }
        return live;
    }
}
