/*
 * Indexes one reading of a host mesh, taken by reflection in the constructor, so later lookups
 * need no further host calls. Points are kept in host order, as an identity set and by id. Edges
 * are keyed by an undirected key from `edgeKey`, with keys shared by several edges set apart.
 * `excludingEdge` rereads the same mesh leaving one edge out.
 */
package dev.calnolix.adapter.cubism.mesh;

import dev.calnolix.sdk.cubism.mesh.MeshEdgeRef;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The points and edges of one host mesh as read at one moment: points by identity and by id,
 * edges by their undirected key (lower point id first). A key two edges share is recorded as
 * duplicated, since it cannot name one edge.
 */
final class MeshFrameIndex {
    private final List<Object> points;
    private final Set<Object> pointIdentity;
    private final Map<Integer, Object> pointsById;
    private final Map<Long, Object> edgesByKey;
    private final Set<Long> duplicatedEdgeKeys;
    private final Object mesh;

    MeshFrameIndex(Object mesh) throws ReflectiveOperationException {
        this(mesh, null);
    }

    private MeshFrameIndex(Object mesh, Object excludedEdge) throws ReflectiveOperationException {
        List<Object> read = new ArrayList<>(NativeMeshMirrorReflectionOps.points(mesh));
        Set<Object> identity = Collections.newSetFromMap(new IdentityHashMap<>());
        Map<Integer, Object> byId = new HashMap<>();
        for (Object point : read) {
            identity.add(point);
            // When several points share an id, the first in host order wins; the identity set
            // still holds all of them.
            byId.putIfAbsent(NativeMeshMirrorReflectionOps.pointId(point), point);
        }
        Map<Long, Object> byKey = new HashMap<>();
        Set<Long> duplicated = new HashSet<>();
        for (Object edge : NativeMeshMirrorReflectionOps.edges(mesh)) {
            // Compared by reference, because the host edge object itself is what must be left out.
            if (edge == excludedEdge) {
                continue;
            }
            Object first = NativeMeshMirrorReflectionOps.call(edge, "getIndex1", NativeMeshMirrorReflectionOps.NO_PARAMS);
            Object second = NativeMeshMirrorReflectionOps.call(edge, "getIndex2", NativeMeshMirrorReflectionOps.NO_PARAMS);
            // An edge whose index getters return no number is skipped and appears in no map.
            if (!(first instanceof Number start) || !(second instanceof Number end)) {
                continue;
            }
            long key = edgeKey(start.intValue(), end.intValue());
            // The first edge read keeps the key in `edgesByKey`. The key is also marked
            // duplicated, so callers can tell it names more than one edge.
            if (byKey.putIfAbsent(key, edge) != null) {
                duplicated.add(key);
            }
        }
        this.points = List.copyOf(read);
        this.pointIdentity = Collections.unmodifiableSet(identity);
        this.pointsById = Collections.unmodifiableMap(byId);
        this.edgesByKey = Collections.unmodifiableMap(byKey);
        this.duplicatedEdgeKeys = Set.copyOf(duplicated);
        this.mesh = mesh;
    }

    /** The same mesh read again without the given edge, so it cannot match itself. */
    MeshFrameIndex excludingEdge(Object edge) throws ReflectiveOperationException {
        return new MeshFrameIndex(mesh, edge);
    }

    List<Object> points() {
        return points;
    }

    Set<Object> pointIdentity() {
        return pointIdentity;
    }

    Map<Integer, Object> pointsById() {
        return pointsById;
    }

    Map<Long, Object> edgesByKey() {
        return edgesByKey;
    }

    Set<Long> duplicatedEdgeKeys() {
        return duplicatedEdgeKeys;
    }

    static long refEdgeKey(MeshEdgeRef ref) {
        return edgeKey(ref.startPointId(), ref.endPointId());
    }

    /** Direction does not matter: (7, 3) and (3, 7) give one key. */
    static long edgeKey(int first, int second) {
        int low = Math.min(first, second);
        int high = Math.max(first, second);
        // The low id goes in the upper 32 bits and the high id is masked into the lower 32, so a
        // negative high id does not spill into the upper half. For (7, 3): low 3, high 7, key 3 ×
        // 2^32 + 7 = 12884901895.
        return ((long) low << 32) | (high & 0xFFFF_FFFFL);
    }
}
