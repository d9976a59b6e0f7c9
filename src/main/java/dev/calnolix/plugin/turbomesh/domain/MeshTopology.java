/*
 * Extracts boundary loops from a flat triangle index list. Edges are counted by their unordered
 * vertex pair. Edges used once keep the direction they had in their triangle. Loops are traced by
 * walking those directed edges until the start vertex comes back.
 */
package dev.calnolix.plugin.turbomesh.domain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class MeshTopology {
    private MeshTopology() {
    }

    // Closed loops of edges used by exactly one triangle, following each edge's orientation in its triangle.
    public static List<int[]> boundaryLoops(List<Integer> triangleIndices) {
        // useCount counts triangles per undirected edge. oriented keeps the direction from the
        // edge's first use.
        Map<Long, Integer> useCount = new HashMap<>();
        Map<Long, int[]> oriented = new HashMap<>();
        for (int t = 0; t + 2 < triangleIndices.size(); t += 3) {
            int[] verts = {triangleIndices.get(t), triangleIndices.get(t + 1), triangleIndices.get(t + 2)};
            for (int e = 0; e < 3; e++) {
                int a = verts[e];
                int b = verts[(e + 1) % 3];
                long key = undirectedKey(a, b);
                // Only the first use records a direction; a later use raises the count above 1,
                // and the edge is then skipped as interior.
                if (useCount.merge(key, 1, Integer::sum) == 1) {
                    oriented.putIfAbsent(key, new int[] {a, b});
                }
            }
        }
        Map<Integer, List<Integer>> outgoing = new HashMap<>();
        for (Map.Entry<Long, int[]> entry : oriented.entrySet()) {
            if (useCount.get(entry.getKey()) != 1) {
                continue;
            }
            int[] ab = entry.getValue();
            outgoing.computeIfAbsent(ab[0], k -> new ArrayList<>()).add(ab[1]);
        }
        List<int[]> loops = new ArrayList<>();
        Set<Long> consumedDirected = new HashSet<>();
        // HashMap iteration order picks the start vertex of each loop, so loop starts and their
        // order are not fixed.
        for (Map.Entry<Integer, List<Integer>> entry : outgoing.entrySet()) {
            int from = entry.getKey();
            for (int to : entry.getValue()) {
                if (!consumedDirected.add(directedKey(from, to))) {
                    continue;
                }
                List<Integer> ring = new ArrayList<>();
                ring.add(from);
                int cursor = to;
                while (cursor != from) {
                    ring.add(cursor);
                    List<Integer> nexts = outgoing.get(cursor);
                    if (nexts == null) {
                        break;
                    }
                    int next = -1;
                    // Where a vertex has several outgoing boundary edges, the first unused one in
                    // list order is taken.
                    for (int candidate : nexts) {
                        if (consumedDirected.add(directedKey(cursor, candidate))) {
                            next = candidate;
                            break;
                        }
                    }
                    if (next < 0) {
                        break;
                    }
                    cursor = next;
                }
                // Open chains are dropped, but their edges stay consumed. Example: triangles
                // (0,1,2) and (0,2,3) share edge 0-2, leaving 0→1→2→3→0 as one 4-vertex loop.
                if (ring.size() >= 3 && cursor == from) {
                    loops.add(toArray(ring));
                }
            }
        }
        return loops;
    }

    private static int[] toArray(List<Integer> ring) {
        int[] out = new int[ring.size()];
        for (int i = 0; i < ring.size(); i++) {
            out[i] = ring.get(i);
        }
        return out;
    }

    /**
     * Packs the smaller index into the high 32 bits and the larger into the low, so (a, b) and (b,
     * a) share one key.
     */
    static long undirectedKey(int a, int b) {
        return ((long) Math.min(a, b) << 32) | (Math.max(a, b) & 0xFFFFFFFFL);
    }

    private static long directedKey(int a, int b) {
        return ((long) a << 32) | (b & 0xFFFFFFFFL);
    }
}
