/*
 * Provides find and union for callers that keep their own parent array, which both methods change
 * in place.
 */
package dev.calnolix.plugin.turbomesh.domain.regions;

/**
 * Union-find over a caller-owned parent array ({@code parent[i] == i} marks a root). The lower
 * root index always survives a union, so roots do not depend on argument order.
 */
final class DisjointSets {

    private DisjointSets() {
    }

    /** The root of {@code element}, halving the path on the way up. */
    static int find(int[] parent, int element) {
        int current = element;
        while (parent[current] != current) {
            // Each visited node is pointed at its grandparent, so repeated finds shorten the
            // chain.
            parent[current] = parent[parent[current]];
            current = parent[current];
        }
        return current;
    }

    /** Joins the sets of {@code a} and {@code b}; returns the surviving root. */
    static int union(int[] parent, int a, int b) {
        final int rootA = find(parent, a);
        final int rootB = find(parent, b);
        if (rootA == rootB) {
            return rootA;
        }
        // Example: union(parent, 5, 2) with both as roots sets parent[5] = 2 and returns 2;
        // union(parent, 2, 5) gives the same result.
        if (rootA < rootB) {
            parent[rootB] = rootA;
            return rootA;
        }
        parent[rootA] = rootB;
        return rootB;
    }
}
