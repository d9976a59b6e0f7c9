/*
 * Deletes mesh points and edges through reflection on host objects, applying one deletion across
 * every mesh context of a pack. Points come from resolved objects plus custom point contributions
 * matched by id. Edges come from resolved edges, counterparts of source edges, or custom edge refs
 * matched by endpoint ids. Edge removals go through each mesh handler's a(List), and the undo
 * object it returns is attached to the shared groupUndo through plusAssign. Point deletion may
 * first strip incident edges and then calls the edit mode's delete_exe. A custom ref that resolves
 * to different objects in different contexts is dropped rather than guessed.
 */
package dev.calnolix.adapter.cubism.mesh;

import static dev.calnolix.adapter.cubism.mesh.NativeMeshMirrorReflectionOps.NO_PARAMS;
import static dev.calnolix.adapter.cubism.mesh.NativeMeshMirrorReflectionOps.call;
import static dev.calnolix.adapter.cubism.mesh.NativeMeshMirrorReflectionOps.containsSame;
import static dev.calnolix.adapter.cubism.mesh.NativeMeshMirrorReflectionOps.contexts;
import static dev.calnolix.adapter.cubism.mesh.NativeMeshMirrorReflectionOps.declaredMethod;
import static dev.calnolix.adapter.cubism.mesh.NativeMeshMirrorReflectionOps.edges;
import static dev.calnolix.adapter.cubism.mesh.NativeMeshMirrorReflectionOps.hasUndoAttachmentMethod;
import static dev.calnolix.adapter.cubism.mesh.NativeMeshMirrorReflectionOps.identitySet;
import static dev.calnolix.adapter.cubism.mesh.NativeMeshMirrorReflectionOps.pointId;

import dev.calnolix.sdk.cubism.mesh.MeshEdgeKind;
import dev.calnolix.sdk.cubism.mesh.MeshEdgeRef;
import dev.calnolix.sdk.cubism.mesh.MeshEditContribution;
import dev.calnolix.sdk.cubism.mesh.MeshPointRef;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

final class NativeMeshMirrorDeletionOps {

    /**
     * Converts host edges to MeshEdgeRef of kind UNKNOWN, keeping getIndex1 as start and getIndex2
     * as end without ordering them, so host (9,2) becomes ref (9,2). Edges with non-numeric
     * indices or equal endpoints, such as 4 to 4, are skipped.
     */
    static List<MeshEdgeRef> edgeRefs(List<Object> edges)
        throws ReflectiveOperationException {
        List<MeshEdgeRef> refs = new ArrayList<>();
        for (Object edge : edges) {
            Object first = call(edge, "getIndex1", NO_PARAMS);
            Object second = call(edge, "getIndex2", NO_PARAMS);
            if (first instanceof Number start
                && second instanceof Number end
                && start.intValue() != end.intValue()) {
                refs.add(new MeshEdgeRef(
                    start.intValue(),
                    end.intValue(),
                    MeshEdgeKind.UNKNOWN
                ));
            }
        }
        return refs;
    }

    /**
     * Counts of points passed to delete_exe and of incident edges removed before it.
     */
    record PointDeletionResult(int points, int edges) { }

    /**
     * Builds the deletion list from resolved points, which may be null, followed by custom point
     * matches that are unique and not among the sources. An empty list returns (0,0) before any
     * edge removal or edit mode lookup.
     */
    static PointDeletionResult applyPointDeletions(
        Object pack,
        Object groupUndo,
        MeshEditContribution contribution,
        List<Object> sources,
        boolean removeIncidentEdges,
        List<Object> resolved
    ) throws ReflectiveOperationException {
        List<Object> live = new ArrayList<>();
        if (resolved != null) {
            live.addAll(resolved);
        }
        List<MeshPointRef> custom = NativeMeshMirrorBridge.customPointContributions(
            contribution
        );
        List<Object> customMatches = uniqueCustomPointMatches(pack, custom, sources);
        live.addAll(customMatches);
        if (live.isEmpty()) {
            return new PointDeletionResult(0, 0);
        }
        // Runs before delete_exe while the points are still in each mesh's frame index, because
        // removeIncidentEdgesInto only takes ids of points it finds there.
        int edges = removeIncidentEdges ? removeIncidentEdgesInto(pack, live, groupUndo) : 0;
        // The edit mode object returned by aP must declare delete_exe(List, groupUndo's class);
        // that lookup uses groupUndo's exact runtime class.
        Object editMode = call(pack, "aP", NO_PARAMS);
        Method delete = declaredMethod(
            editMode.getClass(),
            "delete_exe",
            List.class,
            groupUndo.getClass()
        );
        // Any incident edges already removed stay removed, so the result reports them with zero
        // points.
        if (delete == null) {
            NativeMeshMirrorBridge.diagnostic(
                "PARTICIPATION_REJECTED kind=POINTS reason=NO_DELETE_EXE"
            );
            return new PointDeletionResult(0, edges);
        }
        delete.invoke(editMode, live, groupUndo);
        return new PointDeletionResult(live.size(), edges);
    }

    /**
     * For each context, collects the ids of the given points that are present in that mesh. It
     * then gathers every edge with either endpoint in that id set and removes them with their undo
     * attached. For example, ids {3} with edges (3,5) and (5,7) selects only (3,5). The returned
     * count is summed over contexts.
     */
    private static int removeIncidentEdgesInto(
        Object pack,
        List<Object> points,
        Object groupUndo
    ) throws ReflectiveOperationException {
        int removed = 0;
        for (Object context : contexts(pack)) {
            Object mesh = call(context, "b", NO_PARAMS);
            if (mesh == null) {
                continue;
            }
            MeshFrameIndex index = new MeshFrameIndex(mesh);
            Set<Object> livePoints = index.pointIdentity();
            Set<Integer> ids = new HashSet<>();
            for (Object point : points) {
                if (livePoints.contains(point)) {
                    ids.add(pointId(point));
                }
            }
            if (ids.isEmpty()) {
                continue;
            }
            List<Object> incident = new ArrayList<>();
            // Identity-based, so an edge object listed twice by edges(mesh) is passed to the
            // handler only once.
            Set<Object> incidentSeen = Collections.newSetFromMap(new IdentityHashMap<>());
            for (Object edge : edges(mesh)) {
                Object first = call(edge, "getIndex1", NO_PARAMS);
                Object second = call(edge, "getIndex2", NO_PARAMS);
                if (first instanceof Number start
                    && second instanceof Number end
                    && (ids.contains(start.intValue()) || ids.contains(end.intValue()))
                    && incidentSeen.add(edge)) {
                    incident.add(edge);
                }
            }
            removed += removeLiveEdgesInto(mesh, incident, groupUndo);
        }
        return removed;
    }

    /**
     * For each context, collects the counterpart edges of the source edges, then every edge in
     * that mesh whose normalized endpoints equal a custom ref. There is no uniqueness check here,
     * so several host edges with the same endpoints are all removed.
     */
    static int applyEraserEdgeDeletions(
        Object pack,
        Object mirror,
        Object groupUndo,
        MeshEditContribution contribution,
        List<Object> sources
    ) throws ReflectiveOperationException {
        List<MeshEdgeRef> custom = NativeMeshMirrorBridge.customEdgeContributions(
            contribution
        );
        int removed = 0;
        for (Object context : contexts(pack)) {
            Object mesh = call(context, "b", NO_PARAMS);
            if (mesh == null) {
                continue;
            }
            List<Object> live = new ArrayList<>();
            for (Object source : sources) {
                Object counterpart = NativeMeshMirrorCounterpartOps.counterpartEdge(
                    mirror,
                    source,
                    mesh,
                    pack,
                    context
                );
                // Skips a counterpart that is null or already collected, so two sources that share
                // a counterpart add it once.
                if (counterpart != null && !containsSame(live, counterpart)) {
                    live.add(counterpart);
                }
            }
            for (MeshEdgeRef ref : custom) {
                for (Object candidate : edges(mesh)) {
                    if (edgeMatches(candidate, ref) && !containsSame(live, candidate)) {
                        live.add(candidate);
                    }
                }
            }
            removed += removeLiveEdgesInto(mesh, live, groupUndo);
        }
        return removed;
    }

    /**
     * Returns 0 without changing anything when the list is empty, the mesh has no handler, the
     * handler lacks a(List), or groupUndo lacks the undo attachment method. That last check runs
     * before the edges are removed.
     */
    private static int removeLiveEdgesInto(
        Object mesh,
        List<Object> live,
        Object groupUndo
    ) throws ReflectiveOperationException {
        if (live.isEmpty()) {
            return 0;
        }
        Object handler = call(mesh, "getHandler", NO_PARAMS);
        if (handler == null) {
            return 0;
        }
        Method remove = declaredMethod(
            handler.getClass(),
            "a",
            List.class
        );
        if (remove == null || !hasUndoAttachmentMethod(groupUndo)) {
            return 0;
        }
        // A null undo also yields 0, even though the handler has already been invoked with the
        // edges.
        Object undo = remove.invoke(handler, live);
        if (undo == null) {
            return 0;
        }
        Method plusAssign = declaredMethod(
            groupUndo.getClass(),
            "plusAssign",
            undo.getClass()
        );
        // By this point the edges are already removed, so a groupUndo without plusAssign for this
        // exact undo class raises an exception instead of returning a count.
        if (plusAssign == null) {
            throw new NoSuchMethodException("mesh edge undo attachment");
        }
        plusAssign.invoke(groupUndo, undo);
        return live.size();
    }

    /**
     * Follows the same handler and undo steps as removeLiveEdgesInto, but first filters the edges
     * per context. Only resolved edges and custom matches that are among that mesh's own getEdges,
     * compared by identity, are passed to its handler.
     */
    static int applyEdgeDeletions(
        Object pack,
        Object groupUndo,
        MeshEditContribution contribution,
        Object source,
        List<Object> resolved
    ) throws ReflectiveOperationException {
        int removed = 0;
        List<MeshEdgeRef> custom = NativeMeshMirrorBridge.customEdgeContributions(
            contribution
        );
        // Computed once across all contexts, with the source edge left out of every index, so a
        // custom ref cannot select the edge being mirrored.
        List<Object> customMatches = uniqueCustomEdgeMatches(pack, custom, source);
        for (Object context : contexts(pack)) {
            Object mesh = call(context, "b", NO_PARAMS);
            if (mesh == null) {
                continue;
            }
            Object hostEdges = call(mesh, "getEdges", NO_PARAMS);
            // A context whose getEdges is not Iterable contributes nothing.
            if (!(hostEdges instanceof Iterable<?> iterable)) {
                continue;
            }
            Set<Object> liveEdgeSet = identitySet(iterable);
            List<Object> live = new ArrayList<>();
            Set<Object> liveSeen = Collections.newSetFromMap(new IdentityHashMap<>());
            if (resolved != null) {
                // Resolved edges go first and in their given order; custom matches are appended
                // only if liveSeen has not recorded them yet.
                for (Object edge : resolved) {
                    if (liveEdgeSet.contains(edge)) {
                        live.add(edge);
                        liveSeen.add(edge);
                    }
                }
            }
            for (Object edge : customMatches) {
                if (liveEdgeSet.contains(edge) && liveSeen.add(edge)) {
                    live.add(edge);
                }
            }
            if (live.isEmpty()) {
                continue;
            }
            Object handler = call(mesh, "getHandler", NO_PARAMS);
            if (handler == null) {
                continue;
            }
            Method remove = declaredMethod(
                handler.getClass(),
                "a",
                List.class
            );
            if (remove == null || !hasUndoAttachmentMethod(groupUndo)) {
                continue;
            }
            Object undo = remove.invoke(handler, live);
            if (undo == null) {
                continue;
            }
            Method plusAssign = declaredMethod(
                groupUndo.getClass(),
                "plusAssign",
                undo.getClass()
            );
            if (plusAssign == null) {
                throw new NoSuchMethodException("mesh edge undo attachment");
            }
            plusAssign.invoke(groupUndo, undo);
            removed += live.size();
        }
        return removed;
    }

    /**
     * Indexes each context's mesh, with null for contexts without one. Each ref id is then looked
     * up in every index, and candidates already among the sources are ignored.
     */
    private static List<Object> uniqueCustomPointMatches(
        Object pack,
        List<MeshPointRef> refs,
        List<Object> sources
    ) throws ReflectiveOperationException {
        List<MeshFrameIndex> indexes = new ArrayList<>();
        for (Object context : contexts(pack)) {
            Object mesh = call(context, "b", NO_PARAMS);
            indexes.add(mesh == null ? null : new MeshFrameIndex(mesh));
        }
        List<Object> unique = new ArrayList<>();
        for (MeshPointRef ref : refs) {
            Object match = null;
            boolean ambiguous = false;
            for (MeshFrameIndex index : indexes) {
                if (index == null) {
                    continue;
                }
                Object candidate = index.pointsById().get(ref.id());
                if (candidate == null || containsSame(sources, candidate)) {
                    continue;
                }
                // Two contexts yielding different objects for the same id make the ref ambiguous.
                // For example, id 7 mapping to A and to B is dropped, while the same object in
                // both contexts is kept.
                if (match != null && match != candidate) {
                    ambiguous = true;
                    break;
                }
                match = candidate;
            }
            if (!ambiguous && match != null && !containsSame(unique, match)) {
                unique.add(match);
            }
        }
        return unique;
    }

    /**
     * Like uniqueCustomPointMatches, but it keys refs with refEdgeKey and excludes the source edge
     * from each index.
     */
    private static List<Object> uniqueCustomEdgeMatches(
        Object pack,
        List<MeshEdgeRef> refs,
        Object source
    ) throws ReflectiveOperationException {
        List<MeshFrameIndex> indexes = new ArrayList<>();
        for (Object context : contexts(pack)) {
            Object mesh = call(context, "b", NO_PARAMS);
            indexes.add(mesh == null ? null : new MeshFrameIndex(mesh).excludingEdge(source));
        }
        List<Object> unique = new ArrayList<>();
        for (MeshEdgeRef ref : refs) {
            long key = MeshFrameIndex.refEdgeKey(ref);
            Object match = null;
            boolean ambiguous = false;
            for (MeshFrameIndex index : indexes) {
                if (index == null) {
                    continue;
                }
                Object candidate = index.edgesByKey().get(key);
                if (candidate == null) {
                    continue;
                }
                if (match != null && match != candidate) {
                    ambiguous = true;
                    break;
                }
                match = candidate;
                // A key held by several edges within one mesh is ambiguous on its own, even if no
                // other context matches.
                if (index.duplicatedEdgeKeys().contains(key)) {
                    ambiguous = true;
                    break;
                }
            }
            if (!ambiguous && match != null && !containsSame(unique, match)) {
                unique.add(match);
            }
        }
        return unique;
    }

    /**
     * Normalizes the host endpoints to min and max but compares the ref as given. Host (9,2)
     * therefore matches ref (2,9) but not (9,2). Non-numeric indices never match.
     */
    private static boolean edgeMatches(Object candidate, MeshEdgeRef ref)
        throws ReflectiveOperationException {
        Object first = call(candidate, "getIndex1", NO_PARAMS);
        Object second = call(candidate, "getIndex2", NO_PARAMS);
        if (first instanceof Number start && second instanceof Number end) {
            return ref.startPointId() == Math.min(start.intValue(), end.intValue())
                && ref.endPointId() == Math.max(start.intValue(), end.intValue());
        }
        return false;
    }
}
