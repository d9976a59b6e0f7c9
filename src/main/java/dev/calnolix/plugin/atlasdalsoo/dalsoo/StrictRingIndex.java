/*
 * Answers point-in-polygon and strict segment-crossing queries against one closed ring by sorting
 * its edges into horizontal bands of y. Edge i joins point i to point (i+1) mod n and is listed in
 * every band its y-span touches, so a query scans only the bands it reaches. reset swaps the ring
 * and marks the index stale, and the next query rebuilds it through prepare. The band tables are
 * reused and only grown when a larger ring needs them.
 */
package dev.calnolix.plugin.atlasdalsoo.dalsoo;

import java.util.Arrays;

final class StrictRingIndex {
	private static final int MAX_BUCKETS = 32;
	private final int[] counts = new int[MAX_BUCKETS];
	private final int[] starts = new int[MAX_BUCKETS + 1];
	private final int[] cursors = new int[MAX_BUCKETS];
	private int[] edges = new int[0];
	private int[] firstBucket = new int[0];
	private double[][] ring;
	private double minY, maxY, cellHeight;
	private int buckets;
	private boolean prepared;

	void reset(double[][] points) {
		ring = points;
		prepared = false;
	}

	void prepare(double[][] points) {
		ring = points;
		prepared = true;
		minY = Double.POSITIVE_INFINITY;
		maxY = Double.NEGATIVE_INFINITY;
		for (double[] p : points) {
			minY = Math.min(minY, p[1]);
			maxY = Math.max(maxY, p[1]);
		}
		// About one band per four points, kept between 1 and 32; e.g. 40 points give 10 bands and
		// 400 give 32.
		buckets = Math.max(1, Math.min(MAX_BUCKETS, points.length / 4));
		cellHeight = (maxY - minY) / buckets;
		// The negated test also catches NaN, so a flat ring with all y equal, or NaN bounds,
		// collapses to a single band of height 1.
		if (!(cellHeight > 0.0)) {
			buckets = 1;
			cellHeight = 1.0;
		}
		if (firstBucket.length < points.length) {
			firstBucket = new int[points.length];
		}
		Arrays.fill(counts, 0);
		for (int i = 0; i < points.length; i++) {
			double a = points[i][1], b = points[(i + 1) % points.length][1];
			int first = bucket(Math.min(a, b)), last = bucket(Math.max(a, b));
			firstBucket[i] = first;
			for (int cell = first; cell <= last; cell++)
				counts[cell]++;
		}
		starts[0] = 0;
		for (int cell = 0; cell < buckets; cell++) {
			starts[cell + 1] = starts[cell] + counts[cell];
			cursors[cell] = starts[cell];
		}
		if (edges.length < starts[buckets]) {
			edges = new int[starts[buckets]];
		}
		for (int i = 0; i < points.length; i++) {
			int last = bucket(Math.max(points[i][1], points[(i + 1) % points.length][1]));
			for (int cell = firstBucket[i]; cell <= last; cell++)
				edges[cursors[cell]++] = i;
		}
	}

	boolean inside(double[] point) {
		if (!prepared)
			prepare(ring);
		if (point[1] < minY || point[1] > maxY)
			return false;
		boolean odd = false;
		int cell = bucket(point[1]);
		for (int offset = starts[cell]; offset < starts[cell + 1]; offset++) {
			int edge = edges[offset];
			double[] vi = ring[(edge + 1) % ring.length], vj = ring[edge];
			// Casts a ray toward smaller x and flips parity for each edge it meets; the half-open
			// y test counts a vertex shared by two edges only once.
			if (((vi[1] < point[1] && vj[1] >= point[1]) || (vj[1] < point[1] && vi[1] >= point[1])) && (vi[0] <= point[0] || vj[0] <= point[0])
					&& vi[0] + (point[1] - vi[1]) / (vj[1] - vi[1]) * (vj[0] - vi[0]) < point[0]) {
				odd = !odd;
			}
		}
		return odd;
	}

	boolean crosses(double[] a, double[] b) {
		if (!prepared)
			prepare(ring);
		double lowY = Math.min(a[1], b[1]), highY = Math.max(a[1], b[1]);
		if (lowY > maxY + 1e-5 || highY < minY - 1e-5)
			return false;
		double lowX = Math.min(a[0], b[0]), highX = Math.max(a[0], b[0]);
		int first = bucket(lowY - 1e-5), last = bucket(highY + 1e-5);
		for (int cell = first; cell <= last; cell++) {
			for (int offset = starts[cell]; offset < starts[cell + 1]; offset++) {
				int edge = edges[offset];
				// An edge spanning several bands is listed in each of them, so it is tested only
				// in the first band this query reaches, which avoids testing it twice.
				if (cell != Math.max(first, firstBucket[edge]))
					continue;
				var c = ring[edge];
				var d = ring[(edge + 1) % ring.length];
				if (lowX > Math.max(c[0], d[0]) + 1e-5 || highX < Math.min(c[0], d[0]) - 1e-5)
					continue;
				if (Geom.segmentsCrossStrict(a, b, c, d))
					return true;
			}
		}
		return false;
	}

	private int bucket(double y) {
		return Math.max(0, Math.min(buckets - 1, (int) ((y - minY) / cellHeight)));
	}
}
