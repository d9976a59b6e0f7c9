/*
 * Holds process-wide static state for the mesh session the host editor is running: the bound
 * session and action pack in volatile fields, and the Undo groups opened per owner in an identity
 * map guarded by its own monitor. `MeshToolCoordinator` binds and clears that context. Undo work
 * opens a group with `beginUndoGroup` and finishes it with either `commitUndoGroup` or
 * `cancelUndoGroup`. `Counterparts` reads the mesh in session into a snapshot and mirrors
 * deletions across an axis through the mesh's bounding-box centre. Geometry writes are forwarded
 * to `NativeMeshMirrorGeometryOps`.
 */
package dev.calnolix.adapter.cubism.mesh;

import dev.calnolix.adapter.cubism.editor.transaction.EditorAuthoringWrite;
import dev.calnolix.mapping.verification.VerifiedMemberResolver;
import dev.calnolix.runtime.log.RuntimeDiagnostics;
import dev.calnolix.sdk.cubism.id.ArtMeshId;
import dev.calnolix.sdk.cubism.mesh.MeshDeletion;
import dev.calnolix.sdk.cubism.mesh.MeshEdgeRef;
import dev.calnolix.sdk.cubism.mesh.MeshEditContribution;
import dev.calnolix.sdk.cubism.mesh.MeshPointRef;
import dev.calnolix.sdk.cubism.mesh.MeshSnapshot;
import dev.calnolix.sdk.cubism.mesh.MirrorAxisState;
import dev.calnolix.sdk.cubism.model.Point2;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Where the host's mesh editor meets the runtime's mesh services. It holds the host context of the
 * mesh session in progress (the resolver and the session's host objects), the session-wide mirror
 * services plugins join, and the Undo groups mesh writes open on an edit mode or action pack.
 * Without a mesh session every host-facing call answers empty or refuses.
 */
public final class NativeMeshMirrorBridge {
    private static final String DIAGNOSTIC = "mesh-mirror";
    /**
     * Resolver keys for the host members that the Undo and id calls go through.
     */
    private static final String GROUP_UNDO_CREATE = "cubism.editor-model.group-undo.create";
    private static final String CURRENT_UNDO = "cubism.editor-model.edit-mode.current-undo";
    private static final String UNDO_ADD = "cubism.editor-model.undo.add";
    private static final String UNDO_EXECUTE = "cubism.editor-model.undo.execute-undo";
    private static final String SOURCE_ID = "cubism.editor-model.parameter-controllable-source.id";
    private static final String ID_VALUE = "cubism.editor-model.id.value";

    private static final RuntimeMeshEditParticipation PARTICIPATION = new RuntimeMeshEditParticipation();
    private static final RuntimeMeshMirrorMoveParticipation MOVES = new RuntimeMeshMirrorMoveParticipation();
    private static final RuntimeMeshMirrorToolEligibility TOOLS = new RuntimeMeshMirrorToolEligibility();
    /**
     * Codes already reported by `diagnostic`, shared by all threads; the set only grows for the
     * life of the process.
     */
    private static final Set<String> REPORTED = ConcurrentHashMap.newKeySet();
    /** Undo groups opened on an owner (an edit mode or action pack) and not yet ended. */
    private static final Map<Object, Object> OPEN_GROUPS = new IdentityHashMap<>();

    /**
     * Volatile so a session bound on one thread is seen by others. Readers copy it to a local
     * once, so a concurrent clear cannot change it partway through a call.
     */
    private static volatile NativeMeshToolSession session;
    private static volatile Object actionPack;

    private NativeMeshMirrorBridge() {
    }

    /** What the editor's own mirror answers for the mesh in session. */
    public interface Counterparts {
        /** The counterparts of the deletion; none without a mesh session. */
        MeshEditContribution mirrorOf(MeshDeletion deletion);

        /** The mesh in session, read now. */
        Optional<MeshSnapshot> snapshot();

        /** The editor's own mirror axis: vertical, through the centre of the mesh in session. */
        Optional<MirrorAxisState> axis();
    }

    /**
     * The one shared instance; it keeps no state of its own and reads the session field on each
     * call.
     */
    private static final Counterparts COUNTERPARTS = new Counterparts() {
        @Override
        public MeshEditContribution mirrorOf(MeshDeletion deletion) {
            // Both must be present. `axis` reads the mesh a second time, so a session ended
            // between the two reads also yields no contribution.
            Optional<MeshSnapshot> mesh = snapshot();
            Optional<MirrorAxisState> mirror = axis();
            if (mesh.isEmpty() || mirror.isEmpty()) {
                return MeshEditContribution.none();
            }
            return PluginMeshMirrorCounterparts.resolved(deletion, NativeMeshMirrorBridge::nearestMirrored,
                    mesh.get(), mirror.get());
        }

        @Override
        public Optional<MeshSnapshot> snapshot() {
            NativeMeshToolSession current = session;
            if (current == null) {
                return Optional.empty();
            }
            try {
                return Optional.of(snapshotOf(current));
            } catch (ReflectiveOperationException | RuntimeException unreadable) {
                diagnostic("SNAPSHOT_UNREADABLE " + unreadable.getClass().getSimpleName());
                return Optional.empty();
            }
        }

        @Override
        public Optional<MirrorAxisState> axis() {
            // The axis passes through the bounding-box centre of the points read now, at the
            // default angle, so it follows the mesh as it is edited.
            return snapshot().map(mesh -> new MirrorAxisState(center(mesh.points()),
                    RuntimeMeshMirrorAxisService.DEFAULT_ANGLE_DEGREES));
        }
    };

    public static Counterparts counterparts() {
        return COUNTERPARTS;
    }

    public static RuntimeMeshEditParticipation participation() {
        return PARTICIPATION;
    }

    public static RuntimeMeshMirrorMoveParticipation moveParticipation() {
        return MOVES;
    }

    public static RuntimeMeshMirrorToolEligibility toolEligibility() {
        return TOOLS;
    }

    /** Binds the mesh session the host's mesh editor started, and the action pack driving it. */
    static void bindHostContext(NativeMeshToolSession current, Object pack) {
        // `pack` may be null, as `MeshToolCoordinator.activate` binds it.
        session = current;
        actionPack = pack;
    }

    /** Forgets the session, its action pack and every Undo group left open on them. */
    public static void clearHostContext() {
        session = null;
        actionPack = null;
        // Groups still open are dropped without being committed or undone.
        synchronized (OPEN_GROUPS) {
            OPEN_GROUPS.clear();
        }
    }

    static Optional<NativeMeshToolSession> currentSession() {
        return Optional.ofNullable(session);
    }

    static Object activeMeshActionPack() {
        return actionPack;
    }

    static boolean actionPackOwnsEditMode(Object owner, Object editMode) throws ReflectiveOperationException {
        // False when either argument is null, without consulting `PopupMeshUndoContract`.
        return owner != null && editMode != null && PopupMeshUndoContract.owns(owner, editMode);
    }

    /**
     * Opens a group Undo for the owner's writes; null when no mesh session is bound, which callers
     * take as no edit mode to write through.
     */
    static Object beginUndoGroup(Object owner, String label) {
        NativeMeshToolSession current = session;
        // A null owner also yields null, so no group is recorded for it.
        if (owner == null || current == null) {
            return null;
        }
        Object group = current.resolver().construct(GROUP_UNDO_CREATE, label);
        synchronized (OPEN_GROUPS) {
            // A second begin on the same owner replaces the earlier group in the map.
            OPEN_GROUPS.put(owner, group);
        }
        return group;
    }

    static void snapshotMeshesForUndo(Object owner, String label, Object group) throws ReflectiveOperationException {
        PopupMeshUndoContract.snapshot(owner, label, group);
    }

    /**
     * Ends the owner's group by adding it to the Undo the edit mode has open.
     *
     * @throws IllegalStateException when no group is open on the owner or the edit mode has no open
     *         Undo to take it
     */
    static void commitUndoGroup(Object owner) {
        // The group is removed before any check. After a failed commit it is no longer open, and
        // `cancelUndoGroup` will not undo it.
        Object group = takeGroup(owner);
        NativeMeshToolSession current = session;
        if (group == null || current == null) {
            throw new IllegalStateException("No mesh Undo group is open.");
        }
        VerifiedMemberResolver resolver = current.resolver();
        // The group joins the Undo that the session's edit mode has open, not one tied to the
        // owner.
        Object root = resolver.invoke(CURRENT_UNDO, current.identity().mode());
        if (root == null) {
            throw new IllegalStateException("The mesh edit mode has no open Undo.");
        }
        EditorAuthoringWrite.requireUndoAccepted(resolver.invoke(UNDO_ADD, root, group, Boolean.TRUE), "mesh edit");
    }

    /** Undoes what the owner's open group collected; without an open group nothing happens. */
    static void cancelUndoGroup(Object owner) throws ReflectiveOperationException {
        Object group = takeGroup(owner);
        NativeMeshToolSession current = session;
        // Taking the group also removes it, so cancelling twice undoes only once.
        if (group != null && current != null) {
            current.resolver().invoke(UNDO_EXECUTE, group);
        }
    }

    static List<Integer> addGeometricPointsAndEdges(Object editMode, Object editableMesh, Object completePack,
            String label, float[] pointsXY, int[] edgePairs) throws ReflectiveOperationException {
        return NativeMeshMirrorGeometryOps.addGeometricPointsAndEdges(
                editMode, editableMesh, completePack, label, pointsXY, edgePairs);
    }

    static void markSelectionBoundingBoxDirty(Object editMode, Object completePack) {
        NativeMeshMirrorGeometryOps.markSelectionBoundingBoxDirty(editMode, completePack);
    }

    static void disarmNativePointAddPreview(ClassLoader loader) {
        NativeMeshMirrorGeometryOps.disarmNativePointAddPreview(loader);
    }

    /** The participants' points, without duplicates; none for no contribution. */
    static List<MeshPointRef> customPointContributions(MeshEditContribution contribution) {
        // Duplicates are decided by equals, and the first occurrence keeps its place.
        return contribution == null ? List.of() : List.copyOf(new LinkedHashSet<>(contribution.points()));
    }

    /** The participants' edges, without duplicates; none for no contribution. */
    static List<MeshEdgeRef> customEdgeContributions(MeshEditContribution contribution) {
        return contribution == null ? List.of() : List.copyOf(new LinkedHashSet<>(contribution.edges()));
    }

    /** Reports each distinct diagnostic code once per process. */
    static void diagnostic(String code) {
        // `Set.add` returns false for a code seen before, so each distinct code is logged at debug
        // level once per process.
        if (REPORTED.add(code)) {
            RuntimeDiagnostics.debug(DIAGNOSTIC, code);
        }
    }

    /** The id of the ArtMesh in session, as the editor names it. */
    static ArtMeshId artMeshId(NativeMeshToolSession current) {
        VerifiedMemberResolver resolver = current.resolver();
        Object id = resolver.invoke(SOURCE_ID, current.identity().artMesh());
        // A null id skips the second call; a null, non-string or blank value ends in
        // `IllegalStateException`.
        Object value = id == null ? null : resolver.invoke(ID_VALUE, id);
        if (!(value instanceof String text) || text.isBlank()) {
            throw new IllegalStateException("The ArtMesh in session has no id.");
        }
        return new ArtMeshId(text);
    }

    static MeshSnapshot snapshotOf(NativeMeshToolSession current) throws ReflectiveOperationException {
        List<MeshPointRef> points = new ArrayList<>();
        List<MeshEdgeRef> edges = new ArrayList<>();
        // Points and edges come from the session's editable mesh. `artMeshId` runs afterwards, so
        // a mesh without an id fails the whole snapshot.
        NativeMeshMirrorGeometryOps.collectSnapshot(current.identity().editableMesh(), points, edges);
        return new MeshSnapshot(artMeshId(current), points, edges);
    }

    /** The group open on the owner, or null. */
    static Object openGroup(Object owner) {
        synchronized (OPEN_GROUPS) {
            return OPEN_GROUPS.get(owner);
        }
    }

    private static Object takeGroup(Object owner) {
        synchronized (OPEN_GROUPS) {
            // Removes as it reads, so each open group is taken by at most one commit or cancel.
            return OPEN_GROUPS.remove(owner);
        }
    }

    /** The point nearest to the mirror image of the source, within one unit. */
    private static Optional<MeshPointRef> nearestMirrored(MeshPointRef source, MeshSnapshot mesh, MirrorAxisState axis) {
        // The line is rebuilt from the axis angle, so `reflect` gets a unit direction.
        MeshMirrorGeometry.Line line = MeshMirrorGeometry.Line.through(
                new MeshMirrorGeometry.Point(axis.origin().x(), axis.origin().y()), axis.angleDegrees());
        MeshMirrorGeometry.Point image = line.reflect(new MeshMirrorGeometry.Point(source.x(), source.y()));
        MeshPointRef nearest = null;
        double best = Double.POSITIVE_INFINITY;
        for (MeshPointRef candidate : mesh.points()) {
            double distance = Math.hypot(candidate.x() - image.x(), candidate.y() - image.y());
            // Strictly smaller, so among equally near points the first in snapshot order wins.
            if (distance < best) {
                best = distance;
                nearest = candidate;
            }
        }
        // Only a point closer than one unit to the image counts. An image at (−3, 5) matches a
        // point at (−3.4, 5.6), about 0.72 away, but not one at (−3, 6.2). An empty mesh leaves
        // `best` infinite and gives empty.
        return best < 1.0 ? Optional.of(nearest) : Optional.empty();
    }

    private static Point2 center(List<MeshPointRef> points) {
        // An empty point list puts the centre at the origin.
        if (points.isEmpty()) {
            return new Point2(0f, 0f);
        }
        float minX = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;
        for (MeshPointRef point : points) {
            minX = Math.min(minX, point.x());
            maxX = Math.max(maxX, point.x());
            minY = Math.min(minY, point.y());
            maxY = Math.max(maxY, point.y());
        }
        // The midpoint of the bounding box, not the mean: x values 2, 4 and 10 give a centre x of
        // 6, where the mean is about 5.33.
        return new Point2((minX + maxX) / 2f, (minY + maxY) / 2f);
    }
}
