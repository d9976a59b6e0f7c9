/*
 * Builds a graph step by step. site merges points that lie within SITE_TOLERANCE on both axes,
 * using a hash grid of cells one tolerance wide, and edge stores each unordered site pair once.
 * addPath turns a polyline into a chain of such edges. sealBoundary records the site count at that
 * moment, so sites with a lower index count as boundary sites. snapshot copies everything into
 * arrays for Snapshot, whose counts give the cycle-rank face estimate.
 */
package dev.calnolix.plugin.turbomesh.domain.regions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Mutable graph that accumulates the sites and edges of a region domain.
 */
final class SiteGraph {

    /* Distance within which two points are merged into one site. */
    static final double SITE_TOLERANCE = 1.0e-6;

    private static final int INITIAL_SITES = 256;

    private final List<double[]> sites = new ArrayList<>(INITIAL_SITES);
    /**
     * Maps a quantised cell key to the indices of the sites stored in that cell.
     */
    private final Map<Long, List<Integer>> buckets = new HashMap<>();
    private final List<int[]> edgeEnds = new ArrayList<>();
    private final List<ConstraintRole> edgeRoles = new ArrayList<>();
    /**
     * Maps a packed (min, max) site pair to its edge index so duplicate edges are found.
     */
    private final Map<Long, Integer> edgeIndex = new HashMap<>();
    /**
     * Grows only through neighbours(), so it can be shorter than sites when the last sites have no
     * edges yet.
     */
    private final List<List<Integer>> adjacency = new ArrayList<>(INITIAL_SITES);
    /**
     * -1 means not sealed; boundaryCount() then reports all sites.
     */
    private int boundaryCount = -1;

    /**
     * Checks the 3x3 block of cells because a match within tolerance can round into the next cell:
     * x = 0.0000004 rounds to cell 0, and a site at 0.0000012 (cell 1) is still found through dx =
     * +1. Returns the first match in scan order, not always the closest.
     */
    int site(final double x, final double y) {
        final long qx = Math.round(x / SITE_TOLERANCE);
        final long qy = Math.round(y / SITE_TOLERANCE);
        for (long dx = -1; dx <= 1; dx++) {
            for (long dy = -1; dy <= 1; dy++) {
                final List<Integer> bucket = buckets.get(RegionArrays.cellKey(qx + dx, qy + dy));
                if (bucket == null) {
                    continue;
                }
                for (final int candidate : bucket) {
                    final double[] site = sites.get(candidate);
                    if (Math.abs(site[0] - x) <= SITE_TOLERANCE && Math.abs(site[1] - y) <= SITE_TOLERANCE) {
                        return candidate;
                    }
                }
            }
        }
        final int index = sites.size();
        sites.add(new double[] {x, y});
        buckets.computeIfAbsent(RegionArrays.cellKey(qx, qy), ignored -> new ArrayList<>()).add(index);
        return index;
    }

    /**
     * Segments whose two ends merge into one site are skipped.
     */
    void addPath(final Polyline line, final ConstraintRole role) {
        for (int i = 0; i < line.segmentCount(); i++) {
            final int next = line.nextIndex(i);
            final int a = site(line.x(i), line.y(i));
            final int b = site(line.x(next), line.y(next));
            if (a != b) {
                edge(a, b, role);
            }
        }
    }

    void edge(final int a, final int b, final ConstraintRole role) {
        final long edgeKey = ((long) Math.min(a, b)) << 32 | (Math.max(a, b) & 0xffff_ffffL);
        // A repeated edge keeps the role it was first given; the later role is discarded.
        if (edgeIndex.putIfAbsent(edgeKey, edgeEnds.size()) != null) {
            return;
        }
        edgeEnds.add(new int[] {Math.min(a, b), Math.max(a, b)});
        edgeRoles.add(role);
        neighbours(a).add(b);
        neighbours(b).add(a);
    }

    /**
     * Creates empty lists up to the requested index; the returned list is the live adjacency list.
     */
    List<Integer> neighbours(final int site) {
        while (adjacency.size() <= site) {
            adjacency.add(new ArrayList<>(2));
        }
        return adjacency.get(site);
    }

    /**
     * Sites with an index below the recorded count are those that existed when this was called.
     */
    void sealBoundary() {
        boundaryCount = sites.size();
    }

    int boundaryCount() {
        return boundaryCount < 0 ? sites.size() : boundaryCount;
    }

    int siteCount() {
        return sites.size();
    }

    double x(final int site) {
        return sites.get(site)[0];
    }

    double y(final int site) {
        return sites.get(site)[1];
    }

    /**
     * Resolves boundaryCount at this moment and copies sites and edges into fresh arrays; rings
     * start empty.
     */
    Snapshot snapshot() {
        final double[] xs = new double[sites.size()];
        final double[] ys = new double[sites.size()];
        for (int i = 0; i < sites.size(); i++) {
            xs[i] = sites.get(i)[0];
            ys[i] = sites.get(i)[1];
        }
        final int[] first = new int[edgeEnds.size()];
        final int[] second = new int[edgeEnds.size()];
        final ConstraintRole[] roles = new ConstraintRole[edgeEnds.size()];
        for (int i = 0; i < edgeEnds.size(); i++) {
            first[i] = edgeEnds.get(i)[0];
            second[i] = edgeEnds.get(i)[1];
            roles[i] = edgeRoles.get(i);
        }
        return new Snapshot(xs, ys, first, second, roles, boundaryCount());
    }

    /** Copy of the site graph, optionally with rings attached; without rings the list is empty. */
    record Snapshot(double[] xs, double[] ys, int[] edgeA, int[] edgeB, ConstraintRole[] edgeRoles,
                    int boundaryCount, List<int[]> rings) {

        Snapshot(final double[] xs, final double[] ys, final int[] edgeA, final int[] edgeB,
                 final ConstraintRole[] edgeRoles, final int boundaryCount) {
            this(xs, ys, edgeA, edgeB, edgeRoles, boundaryCount, List.of());
        }

        /** Returns a copy with the given rings attached; each ring array is cloned. */
        Snapshot withRings(final List<int[]> domainRings) {
            // Only the ring arrays are cloned; the coordinate, edge and role arrays are shared
            // with this snapshot.
            final List<int[]> copy = new ArrayList<>(domainRings.size());
            for (final int[] ring : domainRings) {
                copy.add(ring.clone());
            }
            return new Snapshot(xs, ys, edgeA, edgeB, edgeRoles, boundaryCount, List.copyOf(copy));
        }

        double x(final int site) {
            return xs[site];
        }

        double y(final int site) {
            return ys[site];
        }

        int siteCount() {
            return xs.length;
        }

        int edgeCount() {
            return edgeA.length;
        }

        /**
         * Counts sites touched by at least one edge; isolated sites are left out.
         */
        int incidentSiteCount() {
            final int[] touched = touchedSites();
            int count = 0;
            for (final int value : touched) {
                if (value > 0) {
                    count++;
                }
            }
            return count;
        }

        /**
         * Unites the ends of each edge through DisjointSets, then counts distinct roots among edge
         * endpoints only; edges 0-1 and 2-3 give 2, and isolated sites add nothing.
         */
        int componentCount() {
            final int[] parent = new int[xs.length];
            for (int i = 0; i < parent.length; i++) {
                parent[i] = i;
            }
            final boolean[] roots = new boolean[xs.length];
            int components = 0;
            for (int e = 0; e < edgeA.length; e++) {
                DisjointSets.union(parent, edgeA[e], edgeB[e]);
            }
            for (int e = 0; e < edgeA.length; e++) {
                components += rootOnce(roots, DisjointSets.find(parent, edgeA[e]));
                components += rootOnce(roots, DisjointSets.find(parent, edgeB[e]));
            }
            return components;
        }

        /**
         * Cycle rank E - V + C, which equals the bounded faces of a plane graph: a square gives 4
         * - 4 + 1 = 1, and two squares sharing one edge give 7 - 6 + 1 = 2.
         */
        int boundedFaceCount() {
            return edgeA.length - incidentSiteCount() + componentCount();
        }

        /**
         * Marks with 1 each site that is an end of at least one edge, and leaves 0 for the rest.
         */
        int[] touchedSites() {
            final int[] touched = new int[xs.length];
            for (int e = 0; e < edgeA.length; e++) {
                touched[edgeA[e]] = 1;
                touched[edgeB[e]] = 1;
            }
            return touched;
        }

        /**
         * Counts a root the first time it is seen and marks it, so each component is counted once.
         */
        private static int rootOnce(final boolean[] roots, final int root) {
            if (roots[root]) {
                return 0;
            }
            roots[root] = true;
            return 1;
        }
    }
}
