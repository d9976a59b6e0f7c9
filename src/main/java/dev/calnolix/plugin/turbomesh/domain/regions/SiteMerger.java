/*
 * Merges sites that lie within a radius of each other until a full pass accepts no merge, then
 * renumbers what remains into a new snapshot. merge finds nearby pairs through a spatial grid,
 * ordered closest first. For each pair it builds candidate edges, rings and positions on copies,
 * and tests them with the face count, the embedding check and the ring audit. Only a merge that
 * passes every test is written back to the shared arrays. compact then puts the surviving boundary
 * sites first and remaps edges and rings to the new indices.
 */
package dev.calnolix.plugin.turbomesh.domain.regions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Merges sites that lie closer together than a given radius.
 *
 * <p>Nearby pairs are tried closest first and replaced by their mass-weighted
 * center. Edges between the two sites disappear, while every other edge of the
 * removed site is redirected to the surviving one. A merge is kept only when the
 * redrawn graph keeps the same bounded face count, every ring still has at least
 * three distinct sites, the moved site's edges cross no other edge, and the ring
 * audit accepts the rewrite. Surviving edges retain their roles; duplicate edges
 * are dropped so every pair of sites has one final role.
 */
final class SiteMerger {
  private SiteMerger() {
  }

  static SiteGraph.Snapshot merge(SiteGraph.Snapshot in, double radius) {
    int siteCount = in.siteCount();
    boolean[] active = new boolean[siteCount]; Arrays.fill(active, true);
    boolean[] boundary = new boolean[siteCount];
    // The input stores its boundary sites at the lowest indices, so the first boundaryCount flags
    // are set; Math.min keeps a count larger than siteCount inside the array.
    for (int i = 0; i < Math.min(in.boundaryCount(), siteCount); i++) boundary[i] = true;
    // Every site starts with mass 1, so the merged position is weighted by how many original sites
    // each side already absorbed: a at x=0 with mass 2 and b at x=3 with mass 1 give newX = (0*2 +
    // 3*1) / 3 = 1.
    double[] mass = new double[siteCount]; Arrays.fill(mass, 1.0);
    double[] xs = in.xs().clone(); double[] ys = in.ys().clone();
    List<int[]> edges = new ArrayList<>(in.edgeCount());
    List<ConstraintRole> roles = new ArrayList<>(in.edgeCount());
    for (int e = 0; e < in.edgeCount(); e++) {
      edges.add(new int[]{in.edgeA()[e], in.edgeB()[e]});
      roles.add(in.edgeRoles()[e]);
    }
    List<int[]> rings = new ArrayList<>(in.rings());
    int faces = in.boundedFaceCount();
    boolean accepted;
    // Pairs are found again on each pass because accepted merges move sites; the loop ends after a
    // pass in which nothing is accepted.
    do {
      accepted = false;
      for (int[] pair : nearbyPairs(xs, ys, active, radius)) {
        int a = pair[0]; int b = pair[1];
        // An earlier merge in this same pass may already have retired one site of a pair found
        // before it.
        if (!active[a] || !active[b]) continue;
        double newX = (xs[a] * mass[a] + xs[b] * mass[b]) / (mass[a] + mass[b]);
        double newY = (ys[a] * mass[a] + ys[b] * mass[b]) / (mass[a] + mass[b]);
        // All candidate state is built on fresh lists and cloned arrays, so a rejected merge
        // leaves edges, roles, rings and positions unchanged.
        List<int[]> candidateEdges = new ArrayList<>(edges.size()); List<ConstraintRole> candidateRoles = new ArrayList<>(edges.size());
        replacedEdges(edges, roles, a, b, candidateEdges, candidateRoles);
        List<int[]> candidateRings = replaceInRings(rings, a, b, siteCount);
        if (candidateRings == null) continue;
        if (boundedFaces(candidateEdges) != faces) continue;
        double[] candidateXs = xs.clone(); double[] candidateYs = ys.clone();
        candidateXs[a] = newX; candidateYs[a] = newY;
        if (!remainsEmbedded(candidateXs, candidateYs, candidateEdges, a)
            || !DomainRingAudit.acceptsRingRewrite(candidateXs, candidateYs, rings, candidateRings, b, a)) continue;
        // The surviving site keeps index `a` and takes the merged position; `b` is retired.
        xs[a] = newX; ys[a] = newY;
        mass[a] += mass[b]; active[b] = false;
        // A merged site counts as boundary if either original did, so compact still places it in
        // the boundary block.
        if (boundary[b]) boundary[a] = true; boundary[b] = false;
        // Roles is refilled in place so it stays index-parallel with the candidate edge list that
        // replaces edges.
        edges = candidateEdges; roles.clear(); roles.addAll(candidateRoles); rings = candidateRings;
        accepted = true;
      }
    } while (accepted);
    return compact(in, xs, ys, active, boundary, edges, roles, rings);
  }

  /**
   * Renames b to a in every edge and drops the a-b edge. Each result is normalised to low-high
   * order and deduplicated by a packed key, so the earliest edge in the list decides the role:
   * (b,c) before (a,c) both become (a,c) and keep the role of (b,c).
   */
  private static void replacedEdges(List<int[]> edges, List<ConstraintRole> roles, int a, int b, List<int[]> out,
                                    List<ConstraintRole> outRoles) {
    Set<Long> keys = new HashSet<>();
    for (int e = 0; e < edges.size(); e++) {
      int[] edge = edges.get(e);
      if ((edge[0] == a && edge[1] == b) || (edge[0] == b && edge[1] == a)) continue;
      int first = edge[0] == b ? a : edge[0]; int second = edge[1] == b ? a : edge[1];
      if (first == second) continue;
      int low = Math.min(first, second); int high = Math.max(first, second);
      if (keys.add((long) low << 32 | high & 0xffff_ffffL)) {
        out.add(new int[]{low, high});
        outRoles.add(roles.get(e));
      }
    }
  }

  /**
   * Returns null as soon as any single ring degenerates, which rejects the whole merge. With a=2
   * and b=3, ring [1,2,3,4] becomes [1,2,4], but [1,2,3] becomes [1,2] and fails.
   */
  private static List<int[]> replaceInRings(List<int[]> rings, int a, int b, int siteCount) {
    List<int[]> out = new ArrayList<>(rings.size());
    for (int[] ring : rings) {
      int[] replaced = new int[ring.length]; int size = 0;
      for (int vertex : ring) {
        int mapped = vertex == b ? a : vertex;
        // Consecutive repeats collapse into one, because b following a would otherwise turn into a
        // repeated a.
        if (size <= 0 || replaced[size - 1] != mapped) replaced[size++] = mapped;
      }
      // Rings are cyclic, so a duplicate that wraps around is removed as well: [2,5,6,3] becomes
      // [2,5,6,2] and then [2,5,6].
      if (size > 1 && replaced[0] == replaced[size - 1]) size--;
      if (size < 3) return null;
      boolean[] seen = new boolean[siteCount]; int distinct = 0;
      for (int i = 0; i < size; i++) if (!seen[replaced[i]]) { seen[replaced[i]] = true; distinct++; }
      if (distinct < 3) return null;
      out.add(Arrays.copyOf(replaced, size));
    }
    return out;
  }

  /**
   * Applies Euler's formula for plane graphs: bounded faces = E - V + C, counting only sites that
   * touch an edge. A triangle gives 3 - 3 + 1 = 1, and a square with one diagonal gives 5 - 4 + 1
   * = 2.
   */
  private static int boundedFaces(List<int[]> edges) {
    int maxSite = maxSite(edges);
    int[] parent = new int[maxSite + 1]; for (int i = 0; i < parent.length; i++) parent[i] = i;
    for (int[] edge : edges) DisjointSets.union(parent, edge[0], edge[1]);
    boolean[] incident = new boolean[maxSite + 1]; boolean[] roots = new boolean[maxSite + 1]; int components = 0;
    for (int[] edge : edges) {
      incident[edge[0]] = true; incident[edge[1]] = true;
      int root = DisjointSets.find(parent, edge[0]);
      if (!roots[root]) { roots[root] = true; components++; }
    }
    int vertices = 0; for (boolean touched : incident) if (touched) vertices++;
    return edges.size() - vertices + components;
  }

  private static int maxSite(List<int[]> edges) {
    // For an empty edge list this returns 0, so the arrays have length 1 and the face count is 0.
    int max = 0; for (int[] edge : edges) max = Math.max(max, Math.max(edge[0], edge[1]));
    return max;
  }

  /**
   * Only edges touching the moved site can have started crossing. Pairs that share an endpoint are
   * skipped because they meet at that site, and the bounding-box test is a cheap filter applied
   * before the exact crossing and overlap tests.
   */
  private static boolean remainsEmbedded(double[] xs, double[] ys, List<int[]> edges, int moved) {
    for (int i = 0; i < edges.size(); i++) {
      int[] first = edges.get(i);
      if (first[0] != moved && first[1] != moved) continue;
      for (int j = 0; j < edges.size(); j++) {
        if (i == j) continue;
        int[] second = edges.get(j);
        if (second[0] == first[0] || second[0] == first[1] || second[1] == first[0] || second[1] == first[1]) continue;
        if (!boxesOverlap(xs, ys, first, second)) continue;
        double ax = xs[first[0]]; double ay = ys[first[0]]; double bx = xs[first[1]]; double by = ys[first[1]];
        double cx = xs[second[0]]; double cy = ys[second[0]]; double dx = xs[second[1]]; double dy = ys[second[1]];
        if (PixelGeometry.properCrossing(ax, ay, bx, by, cx, cy, dx, dy)
            || PixelGeometry.collinearOverlap(ax, ay, bx, by, cx, cy, dx, dy)) return false;
      }
    }
    return true;
  }

  private static boolean boxesOverlap(double[] xs, double[] ys, int[] first, int[] second) {
    double firstMinX = Math.min(xs[first[0]], xs[first[1]]);
    double firstMaxX = Math.max(xs[first[0]], xs[first[1]]);
    double firstMinY = Math.min(ys[first[0]], ys[first[1]]);
    double firstMaxY = Math.max(ys[first[0]], ys[first[1]]);
    double secondMinX = Math.min(xs[second[0]], xs[second[1]]);
    double secondMaxX = Math.max(xs[second[0]], xs[second[1]]);
    double secondMinY = Math.min(ys[second[0]], ys[second[1]]);
    double secondMaxY = Math.max(ys[second[0]], ys[second[1]]);
    // Touching boxes count as overlapping, so collinear segments that only meet at an end still
    // reach the exact tests.
    return firstMinX <= secondMaxX && secondMinX <= firstMaxX
        && firstMinY <= secondMaxY && secondMinY <= firstMaxY;
  }

  private static List<int[]> nearbyPairs(double[] xs, double[] ys, boolean[] active, double radius) {
    Map<Long, List<Integer>> grid = new HashMap<>(); List<int[]> pairs = new ArrayList<>();
    // Cells have side length radius, so any two sites closer than radius lie in the same cell or
    // in one of its eight neighbours. That is why the 3x3 scan below finds every pair.
    for (int i = 0; i < xs.length; i++) if (active[i]) grid.computeIfAbsent(cellKey(xs[i], ys[i], radius), ignored -> new ArrayList<>()).add(i);
    for (int i = 0; i < xs.length; i++) {
      if (!active[i]) continue;
      long cellX = (long) Math.floor(xs[i] / radius); long cellY = (long) Math.floor(ys[i] / radius);
      for (long dx = -1; dx <= 1; dx++) for (long dy = -1; dy <= 1; dy++) {
        List<Integer> bucket = grid.get(cellX + dx << 32 ^ cellY + dy & 0xffff_ffffL);
        if (bucket == null) continue;
        // Requiring candidate > i reports each unordered pair once and never pairs a site with
        // itself.
        for (int candidate : bucket) if (candidate > i && Math.hypot(xs[i] - xs[candidate], ys[i] - ys[candidate]) < radius) pairs.add(new int[]{i, candidate});
      }
    }
    // Sorting by current distance lets the closest pairs merge first within a pass.
    pairs.sort(Comparator.comparingDouble((int[] p) -> Math.hypot(xs[p[0]] - xs[p[1]], ys[p[0]] - ys[p[1]])));
    return pairs;
  }

  private static long cellKey(double x, double y, double radius) {
    long cellX = (long) Math.floor(x / radius); long cellY = (long) Math.floor(y / radius);
    // Packs the cell x into the high 32 bits and the low 32 bits of cell y into the low half. The
    // low half of the shifted x is zero, so the XOR acts as an OR: cell (2, -1) gives 2<<32 |
    // 0xffffffff. The lookup in nearbyPairs rebuilds keys with the same expression.
    return cellX << 32 ^ cellY & 0xffff_ffffL;
  }

  private static SiteGraph.Snapshot compact(SiteGraph.Snapshot in, double[] xs, double[] ys,
                                            boolean[] active, boolean[] boundary, List<int[]> edges,
                                            List<ConstraintRole> roles, List<int[]> rings) {
    List<Integer> order = new ArrayList<>(xs.length);
    // Boundary sites are listed first, in index order, so boundaryCount in the output snapshot
    // again marks a prefix of the sites.
    for (int i = 0; i < xs.length; i++) if (active[i] && boundary[i]) order.add(i);
    int boundaryCount = order.size();
    for (int i = 0; i < xs.length; i++) if (active[i] && !boundary[i]) order.add(i);
    // A remap value of -1 marks a retired site. Edges and rings that refer to one are dropped or
    // shortened below.
    int[] remap = new int[xs.length]; Arrays.fill(remap, -1);
    double[] outX = new double[order.size()]; double[] outY = new double[order.size()];
    for (int i = 0; i < order.size(); i++) {
      int source = order.get(i); remap[source] = i; outX[i] = xs[source]; outY[i] = ys[source];
    }
    int[] edgeA = new int[edges.size()]; int[] edgeB = new int[edges.size()]; ConstraintRole[] edgeRoles = new ConstraintRole[edges.size()]; int kept = 0;
    for (int e = 0; e < edges.size(); e++) {
      int[] edge = edges.get(e);
      int a = remap[edge[0]]; int b = remap[edge[1]];
      if (a < 0 || b < 0 || a == b) continue;
      int low = Math.min(a, b); int high = Math.max(a, b);
      edgeA[kept] = low; edgeB[kept] = high;
      edgeRoles[kept] = roles.get(e); kept++;
    }
    List<int[]> outRings = new ArrayList<>(rings.size());
    for (int[] ring : rings) {
      List<Integer> mapped = new ArrayList<>(ring.length);
      for (int vertex : ring) {
        // Ring vertices outside the site range map to -1 and are skipped like retired sites.
        int target = vertex < remap.length ? remap[vertex] : -1;
        if (target >= 0 && (mapped.isEmpty() || mapped.get(mapped.size() - 1) != target)) mapped.add(target);
      }
      // As in replaceInRings, adjacent and wrap-around duplicates are collapsed, and only rings
      // with at least three entries remain.
      if (!mapped.isEmpty() && mapped.get(0).equals(mapped.get(mapped.size() - 1))) mapped.remove(mapped.size() - 1);
      if (mapped.size() >= 3) {
        int[] packed = new int[mapped.size()]; for (int i = 0; i < packed.length; i++) packed[i] = mapped.get(i);
        outRings.add(packed);
      }
    }
    // The edge arrays were sized for the worst case and are trimmed to the kept count, so edgeA,
    // edgeB and edgeRoles stay the same length.
    return new SiteGraph.Snapshot(outX, outY, Arrays.copyOf(edgeA, kept), Arrays.copyOf(edgeB, kept), Arrays.copyOf(edgeRoles, kept), boundaryCount).withRings(outRings);
  }
}
