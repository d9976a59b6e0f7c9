/*
 * Static helpers on two-element double arrays, shared by the packer and the planner. cross drives
 * both the strict crossing test, which lets segmentDistance return 0 early, and the hull's turn
 * test, while signedArea serves the packer's inward sample normals and the planner's area sort
 * key.
 */
package dev.calnolix.plugin.atlasdalsoo.dalsoo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Plane geometry on {@code [x, y]} points for the packer: strict segment crossing, distances,
 * ring area and the convex hull.
 */
public final class Geom {

	/** Orientation tolerance: turns closer to zero than this count as collinear. */
	static final double EPS = 1e-9;

	private Geom() {
	}

	/** Twice the signed area of (a, b, p); positive when p lies left of a to b in a y-up frame. */
	static double cross(double[] a, double[] b, double[] p) {
		return (b[0] - a[0]) * (p[1] - a[1]) - (b[1] - a[1]) * (p[0] - a[0]);
	}

	/**
	 * Whether segments ab and cd cross at a single point inside both. Touching at an end point and
	 * collinear overlap do not count, so shapes may share an edge or a corner.
	 */
	static boolean segmentsCrossStrict(double[] a, double[] b, double[] c, double[] d) {
		// d1 and d2 place a and b against line cd, d3 and d4 place c and d against ab; each pair
		// must lie on opposite sides by more than EPS.
		double d1 = cross(c, d, a), d2 = cross(c, d, b), d3 = cross(a, b, c), d4 = cross(a, b, d);
		return (d1 > EPS && d2 < -EPS || d1 < -EPS && d2 > EPS)
				&& (d3 > EPS && d4 < -EPS || d3 < -EPS && d4 > EPS);
	}

	/** Distance from p to segment ab. */
	static double pointSegmentDistance(double[] p, double[] a, double[] b) {
		double dx = b[0] - a[0], dy = b[1] - a[1];
		double lengthSquared = dx * dx + dy * dy;
		// Projection of p onto ab, clamped to the segment; a zero-length ab measures to a.
		double t = lengthSquared == 0 ? 0 : ((p[0] - a[0]) * dx + (p[1] - a[1]) * dy) / lengthSquared;
		t = Math.max(0, Math.min(1, t));
		return Math.hypot(p[0] - (a[0] + t * dx), p[1] - (a[1] + t * dy));
	}

	/** Distance between segments ab and cd; 0 when they cross. */
	static double segmentDistance(double[] a, double[] b, double[] c, double[] d) {
		if (segmentsCrossStrict(a, b, c, d)) {
			return 0;
		}
		// Segments that do not cross are nearest at an endpoint of one of them, so four endpoint
		// distances suffice.
		return Math.min(Math.min(pointSegmentDistance(a, c, d), pointSegmentDistance(b, c, d)),
				Math.min(pointSegmentDistance(c, a, b), pointSegmentDistance(d, a, b)));
	}

	/** Shoelace signed area of a closed ring; positive for counter-clockwise order in a y-up frame. */
	public static double signedArea(double[][] ring) {
		double sum = 0;
		for (int i = 0; i < ring.length; i++) {
			double[] a = ring[i], b = ring[(i + 1) % ring.length];
			sum += a[0] * b[1] - a[1] * b[0];
		}
		return sum * 0.5;
	}

	/**
	 * Convex hull of all points, counter-clockwise in a y-up frame, without collinear points and
	 * without repeating the first point. Fewer than three points come back as they are.
	 */
	public static List<double[]> convexHull(List<double[]> points) {
		if (points.size() < 3) {
			return new ArrayList<>(points);
		}
		double[][] sorted = points.toArray(new double[0][]);
		// Monotone chain: points in x then y order build the lower chain, then in reverse order
		// the upper chain.
		Arrays.sort(sorted, Comparator.<double[]>comparingDouble(p -> p[0]).thenComparingDouble(p -> p[1]));
		List<double[]> hull = new ArrayList<>();
		for (int pass = 0; pass < 2; pass++) {
			// floor stops the second pass from popping points of the first chain.
			int floor = hull.size();
			for (int i = 0; i < sorted.length; i++) {
				double[] p = sorted[pass == 0 ? i : sorted.length - 1 - i];
				// Pops on a right turn or a turn within EPS of straight, dropping collinear and
				// duplicate points; three collinear inputs end as their two extremes.
				while (hull.size() >= floor + 2 && cross(hull.get(hull.size() - 2), hull.get(hull.size() - 1), p) <= EPS) {
					hull.remove(hull.size() - 1);
				}
				hull.add(p);
			}
			// Each chain ends where the other starts.
			hull.remove(hull.size() - 1);
		}
		return hull;
	}
}
