/*
 * Triangulates a point set with Tinfour so that the given index pairs become edges, maps the
 * result back to site indices, and then prunes triangles in passes over one shared Mesh.
 * buildConstrainedTin fills Mesh.tris and Mesh.constrained, appending a point for any vertex it
 * cannot match to an input. repairCollapsedTriangles then splits or drops near-zero-height
 * triangles. classifyDomain removes triangles outside the outline rings or inside holes, and
 * applyMask removes triangles far from solid mask cells. The later passes read the
 * constrained-edge set that the earlier ones maintain, and each pass keeps triangles that
 * constrained edges need, so the call order in triangulate matters.
 */
package dev.calnolix.plugin.turbomesh.domain;

import dev.calnolix.sdk.cubism.model.Point2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tinfour.common.IConstraint;
import org.tinfour.common.IQuadEdge;
import org.tinfour.common.LinearConstraint;
import org.tinfour.common.SimpleTriangle;
import org.tinfour.common.Vertex;
import org.tinfour.standard.IncrementalTin;

/**
 * Builds a constrained Delaunay triangulation (Tinfour) pinned to a set of
 * segments, then resolves which triangles belong to the model surface.
 */
public final class ConstraintDelaunay {

    /**
     * Distance tolerance in coordinate units: a site within this of a segment's interior is
     * threaded into it, and a triangle whose height over its longest edge is at most this counts
     * as collapsed.
     */
    private static final double ON_EPS = 1e-6;
    
	private static final int TRIANGLE_VERTEX_COUNT = 3;
	private static final int SEGMENT_ENDPOINT_COUNT = 2;
	private static final double VERTEX_AVERAGE_DIVISOR = 3.0;
	/**
	 * Rings whose absolute shoelace area does not exceed this are ignored when classifying the
	 * domain.
	 */
	private static final double MIN_RING_AREA = 1e-12;
	private static final double COLLAPSED_LENGTH_SQ = 1e-24;
	private static final double COLLAPSED_HEIGHT = ON_EPS;

	private ConstraintDelaunay() {
	}

	/**
	 * points holds the inputs in their original order followed by any points appended while
	 * mapping Tinfour vertices; triangleIndices lists three indices into points per triangle,
	 * wound counter-clockwise.
	 */
	public record Result(List<Point2> points, List<Integer> triangleIndices) {
	}

	public static Result triangulate(List<Point2> points, List<int[]> constraints, DomainMask mask) {
		// An empty ring list makes classifyDomain return at once, so only collapse repair and the
		// optional mask prune triangles.
		return triangulate(points, constraints, mask, List.of());
	}

	public static Result triangulate(List<Point2> points, List<int[]> constraints, DomainMask mask, List<int[]> domainRings) {
		// The mesh works on its own copy of the points, so appended vertices never reach the
		// caller's list.
		Mesh mesh = new Mesh(points);
		buildConstrainedTin(mesh, constraints);
		repairCollapsedTriangles(mesh);
		classifyDomain(mesh, domainRings);
		if (mask != null)
			applyMask(mesh, mask);

		// The returned points include appended ones, so every index in the triangle list stays
		// valid against them.
		return new Result(List.copyOf(mesh.pts), mesh.flattenTriangles());
	}

	private static void buildConstrainedTin(Mesh mesh, List<int[]> constraints) {
		// Fewer than three sites cannot form a triangle; the mesh stays empty and triangulate
		// returns no indices.
		if (mesh.pts.size() < 3)
			return;

		Bounds bounds = Bounds.of(mesh.pts);
		// Spacing is sqrt(bounding-box area / site count): a 10 x 10 box with 25 sites gives 2.
		// Collinear or coincident sites give zero area, so the mesh is left empty rather than
		// building a TIN.
		double spacing = bounds.nominalSpacing(mesh.pts.size());
		if (spacing <= 0)
			return;

		IncrementalTin tin = new IncrementalTin(spacing);
		List<Vertex> vertices = new ArrayList<>(mesh.pts.size());

		for (int i = 0; i < mesh.pts.size(); i++) {
			Point2 p = mesh.pts.get(i);
			// The site index is passed as the vertex index so siteIndex can fall back to it, and
			// the identity map records this exact object for direct lookup.
			Vertex vertex = new Vertex(p.x(), p.y(), 0.0, i);
			mesh.vertexToSite.put(vertex, i);
			vertices.add(vertex);
		}

		// If Tinfour rejects the vertex set, no triangles are read and the mesh stays empty.
		if (!tin.add(vertices, null))
			return;

		List<IConstraint> segments = segments(mesh, vertices, constraints);
		if (!segments.isEmpty())
			tin.addConstraints(segments, false);

		readTriangles(mesh, tin);
	}

	private static List<IConstraint> segments(Mesh mesh, List<Vertex> vertices, List<int[]> constraints) {
		List<IConstraint> out = new ArrayList<>(constraints.size());
		if (constraints.isEmpty())
			return out;

		// Both sort orders are computed once and shared by every constraint, letting
		// onSegmentSites scan a coordinate window instead of all sites.
		int[] byU = sitesSortedBy(mesh.pts, true);
		int[] byV = sitesSortedBy(mesh.pts, false);

		for (int[] pair : constraints) {
			if (pair == null || pair.length < SEGMENT_ENDPOINT_COUNT)
				continue;
			int first = pair[0];
			int second = pair[1];
			// Malformed pairs, self-pairs and out-of-range indices are skipped individually rather
			// than failing the whole triangulation.
			if (first == second || first < 0 || second < 0 || first >= vertices.size() || second >= vertices.size())
				continue;
			Vertex a = vertices.get(first);
			Vertex b = vertices.get(second);
			// Distinct indices can still share coordinates; such zero-length segments are skipped.
			if (a.getDistanceSq(b) <= 0)
				continue;

			out.add(constraint(mesh.pts, vertices, byU, byV, first, second));
		}

		return out;
	}

	private static IConstraint constraint(List<Point2> pts, List<Vertex> vertices, int[] byU, int[] byV, int first, int second) {
		List<OnSegment> hits = onSegmentSites(pts, byU, byV, first, second);

		if (hits.isEmpty())
			return new LinearConstraint(vertices.get(first), vertices.get(second));

		// Sites lying on the segment are inserted in order of their position t, so the constraint
		// becomes a polyline through them instead of running past existing vertices.
		List<Vertex> chain = new ArrayList<>(hits.size() + SEGMENT_ENDPOINT_COUNT);
		chain.add(vertices.get(first));
		for (OnSegment hit : hits)
			chain.add(vertices.get(hit.site));
		chain.add(vertices.get(second));
		return new LinearConstraint(chain);
	}

	private static List<OnSegment> onSegmentSites(List<Point2> pts, int[] byU, int[] byV, int first, int second) {
		Point2 a = pts.get(first);
		Point2 b = pts.get(second);
		double du = b.x() - a.x();
		double dv = b.y() - a.y();
		double length = Math.hypot(du, dv);
		if (length <= 0)
			return List.of();

		// The scan uses whichever axis the segment spans more, so a steep or vertical segment uses
		// the v order.
		boolean alongU = Math.abs(du) >= Math.abs(dv);
		double low = alongU ? Math.min(a.x(), b.x()) : Math.min(a.y(), b.y());
		double high = alongU ? Math.max(a.x(), b.x()) : Math.max(a.y(), b.y());
		int[] order = alongU ? byU : byV;

		List<OnSegment> hits = new ArrayList<>();
		for (int site : order) {
			if (site == first || site == second)
				continue;
			Point2 p = pts.get(site);
			double position = alongU ? p.x() : p.y();
			// Sites are sorted along the scan axis, so those before low are skipped and the first
			// one beyond high ends the scan.
			if (position < low)
				continue;
			if (position > high)
				break;

			// t is the projection parameter along a->b and offset is the perpendicular distance.
			// Example: a=(0,0), b=(4,0), p=(1,0) gives t=0.25, distances 1 and 3 from the ends,
			// and offset 0, so p is a hit.
			double t = ((p.x() - a.x()) * du + (p.y() - a.y()) * dv) / (length * length);
			// Sites within ON_EPS of either endpoint, or beyond them, are excluded so the chain
			// never repeats an endpoint.
			if (t * length <= ON_EPS || (1 - t) * length <= ON_EPS)
				continue;
			double offset = Math.abs((p.x() - a.x()) * dv - (p.y() - a.y()) * du) / length;
			if (offset <= ON_EPS)
				hits.add(new OnSegment(site, t));
		}

		// Axis order runs opposite to t when b lies before a on the scan axis, so hits are
		// re-sorted to run from first to second.
		hits.sort((left, right) -> Double.compare(left.t, right.t));
		return hits;
	}

	private static int[] sitesSortedBy(List<Point2> pts, boolean byU) {
		List<Integer> order = new ArrayList<>(pts.size());
		for (int i = 0; i < pts.size(); i++)
			order.add(i);
		// List.sort is stable, so sites with equal coordinates keep index order.
		order.sort((left, right) -> Double.compare(byU ? pts.get(left).x() : pts.get(left).y(), byU ? pts.get(right).x() : pts.get(right).y()));
		int[] sorted = new int[order.size()];
		for (int i = 0; i < sorted.length; i++)
			sorted[i] = order.get(i);
		return sorted;
	}

	private static void readTriangles(Mesh mesh, IncrementalTin tin) {
		for (SimpleTriangle triangle : tin.triangles()) {
			// Ghost triangles lie outside the convex hull and are skipped.
			if (triangle.isGhost())
				continue;

			IQuadEdge[] sides = { triangle.getEdgeA(), triangle.getEdgeB(), triangle.getEdgeC() };
			int[] sites = new int[sides.length];
			for (int i = 0; i < sides.length; i++)
				sites[i] = mesh.siteIndex(sides[i].getA());

			for (int i = 0; i < sides.length; i++)
				if (sides[i].isConstrained())
					mesh.constrained.add(undirected(sites[i], sites[(i + 1) % sides.length]));

			// Triangles are stored counter-clockwise regardless of the order Tinfour reports.
			mesh.tris.add(oriented(mesh.pts, sites[0], sites[1], sites[2]));
		}
	}

	/*
	 * Patches collapsed (near zero-height) triangles:
	 *
	 * - unconstrained long edge with a surviving neighbour and the middle vertex
	 * lying on it: split the pair at the middle vertex; - otherwise drop the
	 * triangle, promoting any constrained long edge it alone carries to its two
	 * halves, unless those halves are not carried elsewhere, in which case the
	 * triangle is kept.
	 */
	private static void repairCollapsedTriangles(Mesh mesh) {
		// carriers maps each undirected edge to the triangles using it, and it is kept current as
		// slivers are rewritten so later decisions see changed neighbours.
		Map<Long, List<Integer>> carriers = edgeCarriers(mesh.tris);
		// Dropped indices are only recorded here and removed at the end, so indices in carriers
		// stay valid throughout the loop.
		Set<Integer> dropped = new LinkedHashSet<>();

		for (int i = 0; i < mesh.tris.size(); i++) {
			// The slot is read fresh on each pass, because an earlier split may already have
			// rewritten it as a partner.
			int[] sliver = mesh.tris.get(i);
			int[] longEdge = collapsedLongEdge(mesh.pts, sliver);
			if (longEdge == null)
				continue;
			if (replantMiddle(mesh, carriers, dropped, i, sliver, longEdge))
				continue;
			// When splitting fails, the sliver is dropped unless that would orphan a constrained
			// edge that cannot be handed to its halves.
			if (canDrop(mesh, carriers, dropped, i, sliver))
				dropped.add(i);
		}

		if (dropped.isEmpty())
			return;
		// The counter relies on removeIf testing each element once in index order, as ArrayList
		// does, so it matches each triangle's original index.
		int[] cursor = { 0 };
		mesh.tris.removeIf(t -> dropped.contains(cursor[0]++));
	}

	private static boolean replantMiddle(Mesh mesh, Map<Long, List<Integer>> carriers, Set<Integer> dropped, int index, int[] sliver, int[] longEdge) {
		long key = undirected(longEdge[0], longEdge[1]);
		// A constrained long edge must remain in the mesh, so it is never split away.
		if (mesh.constrained.contains(key))
			return false;

		// The partner is the other non-dropped triangle sharing the long edge; an edge on the hull
		// has none.
		Integer partner = survivingCarrier(carriers.get(key), index, dropped);
		if (partner == null)
			return false;

		int[] neighbour = mesh.tris.get(partner);
		int middle = thirdSite(sliver, longEdge[0], longEdge[1]);
		int apex = thirdSite(neighbour, longEdge[0], longEdge[1]);
		// The split needs the middle vertex to project strictly inside the long edge; otherwise
		// the two new triangles would overlap.
		if (middle < 0 || apex < 0 || !liesBetween(mesh.pts, longEdge[0], middle, longEdge[1]))
			return false;

		// Example: sliver (u, m, v) with neighbour (u, v, apex) becomes (u, m, apex) and (m, v,
		// apex), which removes edge u-v while the pair keeps its outer boundary.
		int[] first = oriented(mesh.pts, longEdge[0], middle, apex);
		int[] second = oriented(mesh.pts, middle, longEdge[1], apex);
		// If either new triangle would itself be collapsed, the split is abandoned before anything
		// has changed.
		if (collapsedLongEdge(mesh.pts, first) != null || collapsedLongEdge(mesh.pts, second) != null)
			return false;

		// Old edges are unlinked before the slots are overwritten and the new ones linked after,
		// so carriers matches tris again.
		unlinkEdges(carriers, index, sliver);
		unlinkEdges(carriers, partner, neighbour);
		mesh.tris.set(index, first);
		mesh.tris.set(partner, second);
		linkEdges(carriers, index, first);
		linkEdges(carriers, partner, second);
		return true;
	}

	private static boolean canDrop(Mesh mesh, Map<Long, List<Integer>> carriers, Set<Integer> dropped, int index, int[] sliver) {
		boolean chainPromoted = false;
		List<Long> retired = new ArrayList<>(3);
		List<Long> promoted = new ArrayList<>(9);

		// Every side is checked, not only the long one, since any constrained side carried by this
		// triangle alone would vanish with it.
		for (int e = 0; e < 3; e++) {
			int u = sliver[e];
			int v = sliver[(e + 1) % 3];
			long key = undirected(u, v);
			if (!mesh.constrained.contains(key) || survivingCarrier(carriers.get(key), index, dropped) != null)
				continue;

			int middle = thirdSite(sliver, u, v);
			// The side can be handed over only if the third vertex lies strictly between its ends
			// and another surviving triangle carries each half; otherwise the sliver is kept.
			if (middle < 0 || !liesBetween(mesh.pts, u, middle, v) || survivingCarrier(carriers.get(undirected(u, middle)), index, dropped) == null || survivingCarrier(carriers.get(undirected(middle, v)), index, dropped) == null)
				return false;

			retired.add(key);
			promoted.add(undirected(u, middle));
			promoted.add(undirected(middle, v));
			chainPromoted = true;
		}

		if (!chainPromoted)
			return true;

		// The constrained set changes only after all three sides pass, so a rejected sliver leaves
		// it untouched.
		mesh.constrained.removeAll(retired);
		mesh.constrained.addAll(promoted);
		return true;
	}

	private static int[] collapsedLongEdge(List<Point2> pts, int[] triangle) {
		int best = -1;
		double bestLengthSq = -1;
		for (int e = 0; e < 3; e++) {
			int u = triangle[e];
			int v = triangle[(e + 1) % 3];
			double lengthSq = lengthSquared(pts, u, v);
			if (lengthSq > bestLengthSq) {
				bestLengthSq = lengthSq;
				best = e;
			}
		}
		// Three coincident vertices give zero length, and such a triangle is not treated as
		// collapsed here.
		if (best < 0 || bestLengthSq <= 0)
			return null;

		int u = triangle[best];
		int v = triangle[(best + 1) % 3];
		double doubledArea = Math.abs(orient(pts.get(u), pts.get(v), pts.get(triangle[(best + 2) % 3])));
		// Height over the longest edge is doubled area divided by its length. Example: (0,0),
		// (10,0), (5,1e-7) gives doubled area 1e-6 and height 1e-7, so it is collapsed and the
		// 10-unit edge is returned.
		return doubledArea / Math.sqrt(bestLengthSq) <= COLLAPSED_HEIGHT ? new int[] { u, v } : null;
	}

	private static double lengthSquared(List<Point2> pts, int u, int v) {
		double du = pts.get(v).x() - pts.get(u).x();
		double dv = pts.get(v).y() - pts.get(u).y();
		return du * du + dv * dv;
	}

	private static int thirdSite(int[] triangle, int u, int v) {
		for (int site : triangle)
			if (site != u && site != v)
				return site;
		// Returns -1 when the triangle has no vertex other than u and v.
		return -1;
	}

	private static boolean liesBetween(List<Point2> pts, int u, int site, int v) {
		double lengthSq = lengthSquared(pts, u, v);
		if (lengthSq <= 0)
			return false;
		double ex = pts.get(v).x() - pts.get(u).x();
		double ey = pts.get(v).y() - pts.get(u).y();
		double t = ((pts.get(site).x() - pts.get(u).x()) * ex + (pts.get(site).y() - pts.get(u).y()) * ey) / lengthSq;
		// Only the projection along u->v is tested, not the distance from the line.
		return t > 0 && t < 1;
	}

	private static Map<Long, List<Integer>> edgeCarriers(List<int[]> triangles) {
		Map<Long, List<Integer>> carriers = new HashMap<>();
		for (int i = 0; i < triangles.size(); i++)
			linkEdges(carriers, i, triangles.get(i));
		return carriers;
	}

	private static void linkEdges(Map<Long, List<Integer>> carriers, int triangle, int[] sites) {
		for (int e = 0; e < 3; e++)
			carriers.computeIfAbsent(undirected(sites[e], sites[(e + 1) % 3]), k -> new ArrayList<>()).add(triangle);
	}

	private static void unlinkEdges(Map<Long, List<Integer>> carriers, int triangle, int[] sites) {
		for (int e = 0; e < 3; e++) {
			List<Integer> owners = carriers.get(undirected(sites[e], sites[(e + 1) % 3]));
			if (owners != null)
				owners.remove(Integer.valueOf(triangle));
		}
	}

	private static Integer survivingCarrier(List<Integer> owners, int self, Set<Integer> dropped) {
		if (owners == null)
			return null;
		for (Integer owner : owners)
			if (owner != self && !dropped.contains(owner))
				return owner;
		return null;
	}

	/*
	 * Sorts the rings into outlines and holes by nesting depth, then drops
	 * triangles whose centroid lies outside every outline or strictly inside a
	 * hole. A constrained edge that would lose all its triangles keeps one of
	 * them. Null/empty rings keep everything.
	 */
	private static void classifyDomain(Mesh mesh, List<int[]> rings) {
		if (rings == null || rings.isEmpty())
			return;

		List<int[]> outer = new ArrayList<>();
		List<int[]> holes = new ArrayList<>();

		List<int[]> usable = new ArrayList<>();
		for (int[] ring : rings) {
			if (ring == null || ring.length < TRIANGLE_VERTEX_COUNT)
				continue;
			// The negated comparison also rejects a NaN area.
			if (!(Math.abs(ringArea(mesh.pts, ring)) > MIN_RING_AREA))
				continue;
			usable.add(ring);
		}
		for (int i = 0; i < usable.size(); i++) {
			int depth = 0;
			for (int j = 0; j < usable.size(); j++) {
				if (i == j)
					continue;
				// depth counts the other usable rings that contain ring i. Even depth marks an
				// outline and odd depth a hole, so a ring inside two others is an island within a
				// hole.
				if (ringContainsRing(mesh.pts, usable.get(j), usable.get(i)))
					depth++;
			}
			if (depth % 2 == 0)
				outer.add(usable.get(i));
			else
				holes.add(usable.get(i));
		}
		// With no outline, every centroid would be outside, so the pass keeps all triangles
		// instead.
		if (outer.isEmpty())
			return;

		Set<Integer> drop = new HashSet<>();
		for (int i = 0; i < mesh.tris.size(); i++) {
			int[] t = mesh.tris.get(i);
			Centroid centroid = centroid(mesh.pts, t);
			// Outline tests count the boundary as inside while hole tests exclude it, so a
			// centroid on either boundary survives.
			if (!insideAnyRing(mesh.pts, outer, centroid.u, centroid.v))
				drop.add(i);
			else if (insideAnyRingStrict(mesh.pts, holes, centroid.u, centroid.v))
				drop.add(i);
		}

		Map<Long, List<Integer>> carriers = edgeCarriers(mesh.tris);
		Set<Integer> rescued = new HashSet<>();
		// A constrained edge whose carriers are all marked keeps its first, lowest-indexed
		// carrier, so the edge stays in the output.
		for (Long edgeKey : mesh.constrained) {
			long edge = (long) edgeKey;
			List<Integer> tris = carriers.get(edge);
			if (tris == null)
				continue;
			boolean hasSurvivor = false;
			for (int ti : tris) {
				if (!drop.contains(ti)) {
					hasSurvivor = true;
					break;
				}
			}
			if (!hasSurvivor)
				rescued.add(tris.get(0));
		}
		drop.removeAll(rescued);

		if (drop.isEmpty())
			return;
		int[] cursor = { 0 };
		mesh.tris.removeIf(t -> drop.contains(cursor[0]++));
	}

	private static void applyMask(Mesh mesh, DomainMask mask) {
		// A triangle survives if it carries a constrained edge or its centroid falls in or beside
		// a solid mask cell.
		mesh.tris.removeIf(t -> !carriesConstraint(mesh, t) && !insideOrNear(mask, centroid(mesh.pts, t)));
	}

	private static boolean carriesConstraint(Mesh mesh, int[] triangle) {
		for (int e = 0; e < 3; e++)
			if (mesh.constrained.contains(undirected(triangle[e], triangle[(e + 1) % 3])))
				return true;
		return false;
	}

	private static Centroid centroid(List<Point2> pts, int[] triangle) {
		Point2 a = pts.get(triangle[0]);
		Point2 b = pts.get(triangle[1]);
		Point2 c = pts.get(triangle[2]);
		return new Centroid((a.x() + b.x() + c.x()) / VERTEX_AVERAGE_DIVISOR, (a.y() + b.y() + c.y()) / VERTEX_AVERAGE_DIVISOR);
	}

	// Whether the midpoint of the first edge of `inner` lies inside or on `ring`.
	private static boolean ringContainsRing(List<Point2> pts, int[] ring, int[] inner) {
		// Letting one boundary midpoint stand for the whole inner ring assumes the rings do not
		// cross each other.
		Point2 a = pts.get(inner[0]), b = pts.get(inner[1 % inner.length]);
		double mu = (a.x() + b.x()) / 2.0;
		double mv = (a.y() + b.y()) / 2.0;
		return pointInOrOnRing(pts, ring, mu, mv);
	}

	private static double ringArea(List<Point2> pts, int[] ring) {
		double area = 0;
		for (int i = 0; i < ring.length; i++) {
			Point2 p = pts.get(ring[i]);
			Point2 q = pts.get(ring[(i + 1) % ring.length]);
			// Shoelace sum; its sign follows the winding, and the caller uses the absolute value.
			area += p.x() * q.y() - q.x() * p.y();
		}
		return area / 2;
	}

	private static boolean insideAnyRing(List<Point2> pts, List<int[]> rings, double u, double v) {
		for (int[] ring : rings)
			if (pointInOrOnRing(pts, ring, u, v)) return true;
		return false;
	}

	// Strictly inside only (not merely on the boundary).
	private static boolean insideAnyRingStrict(List<Point2> pts, List<int[]> rings, double u, double v) {
		for (int[] ring : rings)
			if (pointInRing(pts, ring, u, v) && !nearRing(pts, ring, u, v)) return true;
		return false;
	}

	private static boolean pointInOrOnRing(List<Point2> pts, int[] ring, double u, double v) {
		return pointInRing(pts, ring, u, v) || nearRing(pts, ring, u, v);
	}

	// Ray-casting point-in-polygon (odd-even rule).
	private static boolean pointInRing(List<Point2> pts, int[] ring, double u, double v) {
		boolean inside = false;
		for (int i = 0, j = ring.length - 1; i < ring.length; j = i++) {
			Point2 a = pts.get(ring[i]), b = pts.get(ring[j]);
			// The division runs only when the edge straddles v, so b.y() - a.y() is never zero
			// there.
			if (((a.y() > v) != (b.y() > v)) && (u < (b.x() - a.x()) * (v - a.y()) / (b.y() - a.y()) + a.x()))
				inside = !inside;
		}
		return inside;
	}

	// Whether (u, v) lies within ON_EPS of any segment of `ring` (boundary check).
	private static boolean nearRing(List<Point2> pts, int[] ring, double u, double v) {
		for (int i = 0; i < ring.length; i++) {
			Point2 a = pts.get(ring[i]), b = pts.get(ring[(i + 1) % ring.length]);
			double ex = b.x() - a.x(), ey = b.y() - a.y();
			double lenSq = ex * ex + ey * ey;
			// An edge whose ends nearly coincide is tested as a single point.
			if (lenSq < 1e-24) {
				if (Math.hypot(u - a.x(), v - a.y()) < ON_EPS) return true;
				continue;
			}
			double t = Math.max(0, Math.min(1, ((u - a.x()) * ex + (v - a.y()) * ey) / lenSq));
			double dx = u - (a.x() + t * ex), dy = v - (a.y() + t * ey);
			// 1e-12 is ON_EPS squared, matching the tolerance of the degenerate case.
			if (dx * dx + dy * dy < 1e-12) return true;
		}
		return false;
	}

	private static boolean insideOrNear(DomainMask mask, Centroid centroid) {
		int cell = mask.cellAtUv(centroid.u, centroid.v);
		// A negative cell index counts as not near.
		if (cell < 0) return false;
		if (mask.solidCell(cell)) return true;

		int w = mask.width();
		// Cells are numbered row by row: with width 8, cell 19 is x = 3, y = 2. Any solid cell
		// among the eight neighbours also counts as near.
		int x = cell % w, y = cell / w;
		for (int dy = -1; dy <= 1; dy++) {
			for (int dx = -1; dx <= 1; dx++) {
				int nx = x + dx, ny = y + dy;
				if (nx >= 0 && nx < w && ny >= 0 && ny < mask.height() && mask.solidCell(ny * w + nx))
					return true;
			}
		}
		return false;
	}

	private record Bounds(double minU, double minV, double maxU, double maxV) {

		static Bounds of(List<Point2> pts) {
			// Needs at least one point; buildConstrainedTin only calls this with three or more.
			Point2 seed = pts.get(0);
			double minU = seed.x();
			double maxU = seed.x();
			double minV = seed.y();
			double maxV = seed.y();
			for (int i = 1; i < pts.size(); i++) {
				Point2 p = pts.get(i);
				minU = Math.min(minU, p.x());
				maxU = Math.max(maxU, p.x());
				minV = Math.min(minV, p.y());
				maxV = Math.max(maxV, p.y());
			}

			return new Bounds(minU, minV, maxU, maxV);
		}

		double nominalSpacing(int siteCount) {
			return Math.sqrt((maxU - minU) * (maxV - minV) / siteCount);
		}
	}

	private record OnSegment(int site, double t) {
	}

	private record Centroid(double u, double v) {
	}

	private static final class Mesh {
		final List<Point2> pts;                 // inputs + Steiners minted during the insert
		final List<int[]> tris = new ArrayList<>();
		/**
		 * Undirected keys of constrained edges, which canDrop edits when it promotes a sliver's
		 * edge to its halves.
		 */
		final Set<Long> constrained = new LinkedHashSet<>();
		/**
		 * Identity keys keep distinct Vertex objects apart even at equal coordinates.
		 */
		final Map<Vertex, Integer> vertexToSite = new IdentityHashMap<>();
		/**
		 * Only indices below this count are accepted as reported site indices, so appended points
		 * never match by index.
		 */
		final int inputCount;

		Mesh(List<Point2> points) {
			pts = new ArrayList<>(points);
			inputCount = points.size();
		}

		int siteIndex(Vertex vertex) {
			Integer known = vertexToSite.get(vertex);
			if (known != null)
				return known;

			int reported = vertex.getIndex();
			int site;
			// A vertex not built from the inputs, or one whose reported index does not match its
			// float coordinates, becomes a new site at the end of pts.
			if (vertex.isSynthetic() || !reportsSite(vertex, reported)) {
				site = pts.size();
				pts.add(new Point2((float) vertex.getX(), (float) vertex.getY()));
			} else {
				site = reported;
			}

			// Caching means a vertex shared by several triangles is appended at most once.
			vertexToSite.put(vertex, site);
			return site;
		}

		private boolean reportsSite(Vertex vertex, int reported) {
			return reported >= 0
					&& reported < inputCount
					&& pts.get(reported).x() == (float) vertex.getX()
					&& pts.get(reported).y() == (float) vertex.getY();
		}

		List<Integer> flattenTriangles() {
			List<Integer> out = new ArrayList<>(tris.size() * TRIANGLE_VERTEX_COUNT);
			for (int[] t : tris)
				for (int v : t)
					out.add(v);
			return out;
		}
	}

	// Counter-clockwise winding.
	private static int[] oriented(List<Point2> pts, int a, int b, int c) {
		// orient is twice the signed area and is positive for counter-clockwise order; a negative
		// value swaps b and c.
		if (orient(pts.get(a), pts.get(b), pts.get(c)) < 0)
			return new int[] { a, c, b };
		return new int[] { a, b, c };
	}

	private static double orient(Point2 a, Point2 b, Point2 c) {
		return (b.x() - a.x()) * (c.y() - a.y()) - (b.y() - a.y()) * (c.x() - a.x());
	}

	private static long undirected(int a, int b) {
		// The smaller index goes in the high 32 bits and the larger in the low bits, so (5, 2) and
		// (2, 5) both give 2 << 32 | 5.
		return ((long) Math.min(a, b) << 32) | (Math.max(a, b) & 0xffffffffL);
	}
}
