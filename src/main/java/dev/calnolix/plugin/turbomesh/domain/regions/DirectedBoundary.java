package dev.calnolix.plugin.turbomesh.domain.regions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntToDoubleFunction;

/**
 * Walks a set of directed graph edges into chains, choosing among several edges that leave one
 * node by their turn relative to the arrival direction.
 */
final class DirectedBoundary {
    /**
     * Static helpers only; never instantiated.
     */
    private DirectedBoundary() {
    }

    /**
     * Chains covering every edge exactly once. A chain starts at the origin of its first edge and
     * ends when it returns to that origin or when no unused edge leaves its last node.
     *
     * <p>Junction choice is by the given node coordinates.
     */
    static List<int[]> chains(final List<int[]> edges,
                              final IntToDoubleFunction nodeX,
                              final IntToDoubleFunction nodeY) {
        // Edge indices per origin node, in input order, plus how many edges arrive at each node.
        // Nodes absent from outgoing have no way forward.
        final Map<Integer, List<Integer>> outgoing = new HashMap<>();
        final Map<Integer, Integer> incomingCount = new HashMap<>();
        for (int e = 0; e < edges.size(); e++) {
            outgoing.computeIfAbsent(edges.get(e)[0], key -> new ArrayList<>()).add(e);
            incomingCount.merge(edges.get(e)[1], 1, Integer::sum);
        }
        // Edges leaving a node with more outgoing than incoming edges are walked first.
        final List<Integer> starts = new ArrayList<>(edges.size());
        for (int e = 0; e < edges.size(); e++) {
            starts.add(e);
        }
        // Source edges sort ahead of the rest. List.sort is stable, so input order holds within
        // each group. An open path is then walked from its first edge rather than from somewhere
        // in its middle.
        starts.sort((first, second) -> Boolean.compare(
                isSource(edges.get(second), outgoing, incomingCount),
                isSource(edges.get(first), outgoing, incomingCount)));
        final boolean[] used = new boolean[edges.size()];
        final List<int[]> chains = new ArrayList<>();
        for (final int start : starts) {
            if (used[start]) {
                continue;
            }
            used[start] = true;
            final int origin = edges.get(start)[0];
            final List<Integer> chain = new ArrayList<>();
            chain.add(origin);
            int previous = origin;
            int current = edges.get(start)[1];
            while (true) {
                chain.add(current);
                // Return to the origin ends the chain even when unused edges still leave the
                // origin; those edges start later chains.
                if (current == origin) {
                    break;
                }
                final int next = nextEdge(edges, outgoing.get(current), used, previous, current, nodeX, nodeY);
                // Stops at a dead end. The chain is also capped at edges.size() + 1 nodes.
                if (next < 0 || chain.size() > edges.size()) {
                    break;
                }
                used[next] = true;
                previous = current;
                current = edges.get(next)[1];
            }
            chains.add(RegionArrays.toIntArray(chain));
        }
        return chains;
    }

    private static boolean isSource(final int[] edge, final Map<Integer, List<Integer>> outgoing,
                                   final Map<Integer, Integer> incomingCount) {
        final int node = edge[0];
        // Never null: the node is some edge's origin, so the first loop registered it in outgoing.
        return outgoing.get(node).size() > incomingCount.getOrDefault(node, 0);
    }

    /**
     * The unused candidate edge leaving {@code current} with the smallest left turn relative to the
     * arrival from {@code previous}, or -1 when there is none.
     */
    private static int nextEdge(final List<int[]> edges, final List<Integer> candidates, final boolean[] used,
                                final int previous, final int current,
                                final IntToDoubleFunction nodeX,
                                final IntToDoubleFunction nodeY) {
        // No edge leaves current.
        if (candidates == null) {
            return -1;
        }
        final double incomingX = nodeX.applyAsDouble(current) - nodeX.applyAsDouble(previous);
        final double incomingY = nodeY.applyAsDouble(current) - nodeY.applyAsDouble(previous);
        int best = -1;
        double bestTurn = Double.POSITIVE_INFINITY;
        for (final int candidate : candidates) {
            if (used[candidate]) {
                continue;
            }
            final int target = edges.get(candidate)[1];
            final double turn = PixelGeometry.leftTurn(incomingX, incomingY,
                    nodeX.applyAsDouble(target) - nodeX.applyAsDouble(current),
                    nodeY.applyAsDouble(target) - nodeY.applyAsDouble(current));
            // Strict less-than keeps the earliest candidate in list order on ties. A NaN turn is
            // never chosen.
            if (turn < bestTurn) {
                bestTurn = turn;
                best = candidate;
            }
        }
        return best;
    }
}
