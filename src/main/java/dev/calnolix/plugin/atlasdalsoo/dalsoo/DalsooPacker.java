/*
 * Keeps one page's packing state: every placed Shape, a 16 by 16 bucket grid that files each shape
 * under the cells its gap-widened box touches, and the used bottom. Obstacles and packed pieces
 * both enter through add, so later searches use them as contact candidates and collision partners;
 * the state only grows, so one packer serves one page. search tries one orientation and asks
 * collision at each candidate, which narrows the placed shapes through the buckets before
 * Shape.collision runs the exact point, edge and gap tests. Each search builds its own local
 * Shape, so orientations can run in parallel while placed shapes are only read.
 */
package dev.calnolix.plugin.atlasdalsoo.dalsoo;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.IntStream;

/**
 * Sequential bin packing of irregular shapes on one rectangular page.
 *
 * <p>Pieces are placed one at a time in the order given (callers put the largest first). For each
 * orientation a piece may take, the packer scans candidate translations row by row from the top
 * edge: a coarse grid plus the positions that put the piece against the page margin or against an
 * already placed neighbour's bounding box. The first translation that collides with nothing is then
 * slid up and left as far as it stays free. Among the orientations, the one that leaves the lowest
 * used bottom edge wins, then the higher, then the more left one. A piece with no free position is
 * left out of the result.</p>
 *
 * <p>Shapes are closed rings of {@code [x, y]} points, unioned. Two shapes collide when an edge of
 * one strictly crosses an edge of the other, when a point just inside one lies inside the other, or
 * when they come closer than the gap. Touching is allowed when the gap is 0.</p>
 */
public final class DalsooPacker {

	/** Inward nudge of the sample points, in page pixels. */
	private static final double NUDGE = 1e-3;
	/**
	 * Tolerance for comparing positions and rankings, and for letting a piece that exceeds the
	 * free area only by rounding still fit.
	 */
	private static final double EPS = 1e-7;
	/** Bisection steps of the slide towards the previous, blocked candidate. */
	private static final int SLIDE_STEPS = 8;
	/**
	 * Cells per page side of the bucket grid; a query walks only the cells its box overlaps.
	 */
	private static final int BUCKETS = 16;

	/**
	 * A piece to place.
	 *
	 * @param id the caller's id, echoed in the outcome
	 * @param rings the outline in the piece's own space, already scaled
	 * @param anglesDeg orientations to try, in degrees; the first wins ties
	 */
	public record Piece(int id, List<double[][]> rings, double[] anglesDeg) {
		public Piece {
			Objects.requireNonNull(rings, "rings");
			if (Objects.requireNonNull(anglesDeg, "anglesDeg").length == 0) {
				throw new IllegalArgumentException("a piece needs at least one orientation");
			}
		}
	}

	private final int pageWidth;
	private final int pageHeight;
	private final int margin;
	private final double gap;
	private final double step;
	private final BooleanSupplier cancelled;
	private final Consumer<PackOutcome> placedListener;

	private final List<Shape> placed = new ArrayList<>();
	private final List<List<Shape>> buckets = new ArrayList<>();
	/**
	 * Starts at 0 and is raised only in pack, by each placed piece's maxY; addObstacle leaves it
	 * unchanged.
	 */
	private double usedBottom;

	/**
	 * @param searchCells grid candidates along the longer page side; more is slower and denser
	 * @param cancelled polled between rows; true throws {@link PackingCancelledException}; may be null
	 * @param placedListener told of each placement as it is made; may be null
	 */
	public DalsooPacker(int pageWidth, int pageHeight, int margin, double gap, int searchCells,
			BooleanSupplier cancelled, Consumer<PackOutcome> placedListener) {
		if (pageWidth < 1 || pageHeight < 1 || margin < 0 || !(gap >= 0) || searchCells < 1) {
			throw new IllegalArgumentException("page, margin, gap or search grid out of range");
		}
		this.pageWidth = pageWidth;
		this.pageHeight = pageHeight;
		this.margin = margin;
		this.gap = gap;
		// Grid spacing in pixels, never below 1: a 2048 by 1024 page with 64 cells steps by 32,
		// and a 40 pixel page with 64 cells steps by 1.
		this.step = Math.max(1.0, (double) Math.max(pageWidth, pageHeight) / searchCells);
		this.cancelled = cancelled;
		this.placedListener = placedListener;
		for (int i = 0; i < BUCKETS * BUCKETS; i++) {
			buckets.add(new ArrayList<>());
		}
	}

	/**
	 * Adds a shape that is already on the page (in page coordinates) and may not move; later
	 * pieces pack around it.
	 */
	public void addObstacle(List<double[][]> pageRings) {
		add(new Shape(pageRings, 0, 0));
	}

	/**
	 * Places the pieces in order.
	 *
	 * @param parallel whether the orientations of one piece may be tried on several threads
	 * @return one outcome per placed piece, in placement order
	 */
	public List<PackOutcome> pack(List<Piece> pieces, boolean parallel) {
		List<PackOutcome> outcomes = new ArrayList<>();
		for (Piece piece : pieces) {
			checkCancelled();
			Candidate[] found = new Candidate[piece.anglesDeg().length];
			// Each orientation writes only its own slot, so the parallel stream needs no locking;
			// a null slot means that orientation fits nowhere.
			IntStream indexes = IntStream.range(0, found.length);
			(parallel ? indexes.parallel() : indexes).forEach(i -> found[i] = search(piece, piece.anglesDeg()[i]));
			Candidate best = null;
			// Goes in anglesDeg order and replaces only on a strictly better candidate, so the
			// earlier orientation wins ties.
			for (Candidate candidate : found) {
				if (candidate != null && (best == null || candidate.betterThan(best, usedBottom))) {
					best = candidate;
				}
			}
			if (best == null) {
				// No outcome is emitted; DalsooPolygonPlanner finds such pieces by their missing
				// ids.
				continue;
			}
			double radians = Math.toRadians(best.angleDeg());
			// search does not return its local shape, so the winning rotation is rebuilt and
			// translated onto the page with the same cos and sin.
			Shape shape = new Shape(Shape.rotate(piece.rings(), Math.cos(radians), Math.sin(radians)), best.x(), best.y());
			add(shape);
			usedBottom = Math.max(usedBottom, shape.maxY);
			// The outcome carries the rotation as cosine and sine, plus the translation of the
			// piece's local origin.
			PackOutcome outcome = new PackOutcome(piece.id(),
					new double[] {Math.cos(radians), Math.sin(radians)}, new double[] {best.x(), best.y()});
			outcomes.add(outcome);
			if (placedListener != null) {
				placedListener.accept(outcome);
			}
		}
		return outcomes;
	}

	/** The used height so far: the lowest bottom edge of anything placed. */
	public double usedBottom() {
		return usedBottom;
	}

	private record Candidate(double angleDeg, double x, double y, double bottom) {
		/** A lower resulting used bottom first, then the higher row, then the leftmost column. */
		boolean betterThan(Candidate other, double usedBottom) {
			// Bottoms not past the current used bottom all rank alike: with usedBottom 100,
			// bottoms 80 and 90 both count as 100 and the row decides.
			double mine = Math.max(usedBottom, bottom), theirs = Math.max(usedBottom, other.bottom);
			if (Math.abs(mine - theirs) > EPS) {
				return mine < theirs;
			}
			if (Math.abs(y - other.y) > EPS) {
				return y < other.y;
			}
			return x < other.x - EPS;
		}
	}

	private Candidate search(Piece piece, double angleDeg) {
		double radians = Math.toRadians(angleDeg);
		Shape local = new Shape(Shape.rotate(piece.rings(), Math.cos(radians), Math.sin(radians)), 0, 0);
		// Translation range that keeps the rotated box inside the margins: margin 2, page width
		// 512 and local x bounds -10 to 30 give x from 12 to 480.
		double xMin = margin - local.minX, xMax = pageWidth - margin - local.maxX;
		double yMin = margin - local.minY, yMax = pageHeight - margin - local.maxY;
		if (xMax < xMin - EPS || yMax < yMin - EPS) {
			return null;
		}
		xMax = Math.max(xMin, xMax);
		yMax = Math.max(yMin, yMax);
		double[] xs = candidates(xMin, xMax, local.minX, true);
		double[] ys = candidates(yMin, yMax, local.minY, false);
		// Rows run top down and columns left to right, and the first free candidate ends the
		// search, so each orientation answers with its topmost, then leftmost, free position.
		for (int row = 0; row < ys.length; row++) {
			checkCancelled();
			for (int column = 0; column < xs.length;) {
				double skip = collision(local, xs[column], ys[row]);
				if (skip < 0) {
					// Slides up towards the previous row, which the scan found blocked at this
					// column, then left towards the previous column at the slid row; on the first
					// row or column both ends coincide and nothing moves. slide returns only
					// positions it tested free, or its start, so the result stays free.
					double y = slide(local, row == 0 ? ys[row] : ys[row - 1], xs[column], ys[row], false);
					double x = slide(local, column == 0 ? xs[column] : xs[column - 1], y, xs[column], true);
					return new Candidate(angleDeg, x, y, y + local.maxY);
				}
				// Every position before x + skip still collides, so those candidates are passed over.
				double next = xs[column] + skip;
				column++;
				while (column < xs.length && xs[column] < next) {
					column++;
				}
			}
		}
		return null;
	}

	/**
	 * Grid positions from low to high, the high end itself, and the positions that put the piece
	 * one gap after each placed box.
	 */
	private double[] candidates(double low, double high, double localMin, boolean horizontal) {
		// The sorted set orders the positions and drops exact repeats, such as a contact that
		// falls on a grid point.
		TreeSet<Double> values = new TreeSet<>();
		// low 12, high 100 and step 32 give 12, 44 and 76, and high then adds 100.
		for (double value = low; value < high; value += step) {
			values.add(value);
		}
		values.add(high);
		for (Shape shape : placed) {
			// Puts the piece's own low bound one gap past the box's high edge: box maxX 200, gap 2
			// and local minX -10 give 212; obstacles count too.
			double after = (horizontal ? shape.maxX : shape.maxY) + gap - localMin;
			if (after >= low && after <= high) {
				values.add(after);
			}
		}
		return values.stream().mapToDouble(Double::doubleValue).toArray();
	}

	/**
	 * Moves a free position towards a blocked one (x when horizontal, else y) by bisection and
	 * returns the free position nearest to it that was found.
	 */
	private double slide(Shape local, double blocked, double fixed, double free, boolean horizontal) {
		// Stops at a bracket of half a pixel or less, or after eight halvings: a 32 pixel bracket
		// shrinks to 0.5 in six steps.
		for (int i = 0; i < SLIDE_STEPS && free - blocked > 0.5; i++) {
			double middle = (blocked + free) * 0.5;
			if ((horizontal ? collision(local, middle, fixed) : collision(local, fixed, middle)) >= 0) {
				blocked = middle;
			} else {
				free = middle;
			}
		}
		return free;
	}

	/**
	 * -1 when the local shape moved by (tx, ty) is free; otherwise how far it must at least move
	 * right to leave the collision found (0 when that is unknown).
	 */
	private double collision(Shape local, double tx, double ty) {
		// The query box is the translated box widened by the gap, so shapes within the gap are
		// tested as well.
		double minX = local.minX + tx - gap, maxX = local.maxX + tx + gap;
		double minY = local.minY + ty - gap, maxY = local.maxY + ty + gap;
		// Neighbouring candidates mostly hit the same shape, so the last one hit is tried first.
		Shape recent = local.lastHit;
		if (recent != null && recent.maxX >= minX && recent.minX <= maxX && recent.maxY >= minY && recent.minY <= maxY) {
			double skip = local.collision(tx, ty, recent, gap);
			if (skip >= 0) {
				return skip;
			}
		}
		int x0 = bucket(minX, pageWidth), x1 = bucket(maxX, pageWidth);
		int y0 = bucket(minY, pageHeight), y1 = bucket(maxY, pageHeight);
		for (int y = y0; y <= y1; y++) {
			for (int x = x0; x <= x1; x++) {
				for (Shape other : buckets.get(y * BUCKETS + x)) {
					// A shape filed in several buckets is tested only in the first one the query
					// shares with it.
					if (x == Math.max(x0, other.bucketX) && y == Math.max(y0, other.bucketY)
							&& other.maxX >= minX && other.minX <= maxX && other.maxY >= minY && other.minY <= maxY) {
						// recent was either tested clean above or lies outside the query box, so
						// it is not tested again.
						double skip = other == recent ? -1 : local.collision(tx, ty, other, gap);
						if (skip >= 0) {
							// Remembered on the local shape, so the next candidate of the same
							// search tries this shape first.
							local.lastHit = other;
							return skip;
						}
					}
				}
			}
		}
		return -1;
	}

	/**
	 * Filed with the same gap widening the queries use; the first cell is kept for the
	 * deduplication in collision.
	 */
	private void add(Shape shape) {
		placed.add(shape);
		int x0 = bucket(shape.minX - gap, pageWidth), x1 = bucket(shape.maxX + gap, pageWidth);
		int y0 = bucket(shape.minY - gap, pageHeight), y1 = bucket(shape.maxY + gap, pageHeight);
		shape.bucketX = x0;
		shape.bucketY = y0;
		for (int y = y0; y <= y1; y++) {
			for (int x = x0; x <= x1; x++) {
				buckets.get(y * BUCKETS + x).add(shape);
			}
		}
	}

	private static int bucket(double value, int extent) {
		// Cell of a coordinate by its share of the extent, clamped to 0..15: x 700 on a 1024 wide
		// page gives floor(10.94) = 10.
		return Math.max(0, Math.min(BUCKETS - 1, (int) Math.floor(value * BUCKETS / extent)));
	}

	private void checkCancelled() {
		// Also stops on the thread's interrupt flag, which isInterrupted reads without clearing.
		if (cancelled != null && cancelled.getAsBoolean() || Thread.currentThread().isInterrupted()) {
			throw new PackingCancelledException();
		}
	}

	/** Rings placed at a translation, with their bounds, edge indexes and inner sample points. */
	private static final class Shape {
		final List<double[][]> rings;
		final List<StrictRingIndex> indexes = new ArrayList<>();
		final List<double[]> samples = new ArrayList<>();
		final double minX, minY, maxX, maxY;
		/** The first bucket the shape is filed in, once placed. */
		int bucketX, bucketY;
		/** The placed shape this local shape last collided with; each search has its own local shape. */
		Shape lastHit;

		Shape(List<double[][]> rings, double tx, double ty) {
			// The rings are always copied with the translation added, so the caller's arrays are
			// never changed.
			this.rings = new ArrayList<>();
			double x0 = Double.POSITIVE_INFINITY, y0 = Double.POSITIVE_INFINITY;
			double x1 = Double.NEGATIVE_INFINITY, y1 = Double.NEGATIVE_INFINITY;
			for (double[][] source : rings) {
				double[][] ring = new double[source.length][];
				for (int i = 0; i < ring.length; i++) {
					ring[i] = new double[] {source[i][0] + tx, source[i][1] + ty};
					x0 = Math.min(x0, ring[i][0]);
					y0 = Math.min(y0, ring[i][1]);
					x1 = Math.max(x1, ring[i][0]);
					y1 = Math.max(y1, ring[i][1]);
				}
				this.rings.add(ring);
				// Prepared now, so the index is only read afterwards and may be shared by threads.
				StrictRingIndex index = new StrictRingIndex();
				index.prepare(ring);
				indexes.add(index);
				addSamples(ring);
			}
			minX = x0;
			minY = y0;
			maxX = x1;
			maxY = y1;
		}

		static List<double[][]> rotate(List<double[][]> rings, double cos, double sin) {
			List<double[][]> out = new ArrayList<>(rings.size());
			for (double[][] ring : rings) {
				double[][] turned = new double[ring.length][];
				for (int i = 0; i < ring.length; i++) {
					turned[i] = new double[] {cos * ring[i][0] - sin * ring[i][1], sin * ring[i][0] + cos * ring[i][1]};
				}
				out.add(turned);
			}
			return out;
		}

		/** Every vertex and edge midpoint, nudged a little towards the inside of its ring. */
		private void addSamples(double[][] ring) {
			// Rings under three points get no samples but still take part in the crossing and gap
			// tests.
			int n = ring.length;
			if (n < 3) {
				return;
			}
			// The winding's sign flips the left normal so it points inward for either ring
			// orientation.
			double orientation = Math.signum(Geom.signedArea(ring));
			double[][] normals = new double[n][];
			for (int i = 0; i < n; i++) {
				double[] a = ring[i], b = ring[(i + 1) % n];
				double length = Math.hypot(b[0] - a[0], b[1] - a[1]);
				// A zero-length edge gets a zero normal, so its midpoint sample sits on the
				// vertex.
				normals[i] = length == 0 ? new double[] {0, 0}
						: new double[] {-(b[1] - a[1]) / length * orientation, (b[0] - a[0]) / length * orientation};
				samples.add(new double[] {(a[0] + b[0]) * 0.5 + normals[i][0] * NUDGE,
						(a[1] + b[1]) * 0.5 + normals[i][1] * NUDGE});
			}
			for (int i = 0; i < n; i++) {
				double[] before = normals[(i + n - 1) % n], after = normals[i];
				// Each vertex moves by the sum of its two edge normals, so it ends up to twice
				// NUDGE from the corner.
				samples.add(new double[] {ring[i][0] + (before[0] + after[0]) * NUDGE,
						ring[i][1] + (before[1] + after[1]) * NUDGE});
			}
		}

		/**
		 * -1 when this local shape, moved by (tx, ty), stays clear of a placed shape; otherwise how
		 * far right it must at least move to end this overlap (0 when unknown).
		 */
		double collision(double tx, double ty, Shape other, double gap) {
			// Point tests first: they reject deep overlaps after a few probes, and a point inside
			// the other shape stays inside until the horizontal ray from it meets a boundary.
			double[] a = new double[2], b = new double[2];
			for (double[] sample : samples) {
				a[0] = sample[0] + tx;
				a[1] = sample[1] + ty;
				if (a[0] < other.minX || a[0] > other.maxX || a[1] < other.minY || a[1] > other.maxY) {
					continue;
				}
				for (StrictRingIndex index : other.indexes) {
					if (index.inside(a)) {
						// A sample inside the other shape has to travel right past the other's
						// boundary before this overlap ends, which gives the skip.
						return other.boundaryDistance(a[0], a[1], true);
					}
				}
			}
			// The reverse test catches the other shape poking into this one; subtracting the
			// translation puts its samples in this shape's local space.
			for (double[] sample : other.samples) {
				a[0] = sample[0] - tx;
				a[1] = sample[1] - ty;
				if (a[0] < minX || a[0] > maxX || a[1] < minY || a[1] > maxY) {
					continue;
				}
				for (StrictRingIndex index : indexes) {
					if (index.inside(a)) {
						// Moving this shape right moves the sample left relative to it, so the
						// distance is measured leftward.
						return boundaryDistance(a[0], a[1], false);
					}
				}
			}
			// Edge crossings catch overlaps that no sample sees, such as two thin strips crossing
			// in a plus; no skip is known then, hence 0.
			for (double[][] ring : rings) {
				for (int i = 0; i < ring.length; i++) {
					a[0] = ring[i][0] + tx;
					a[1] = ring[i][1] + ty;
					b[0] = ring[(i + 1) % ring.length][0] + tx;
					b[1] = ring[(i + 1) % ring.length][1] + ty;
					if (Math.max(a[0], b[0]) < other.minX || Math.min(a[0], b[0]) > other.maxX
							|| Math.max(a[1], b[1]) < other.minY || Math.min(a[1], b[1]) > other.maxY) {
						continue;
					}
					for (StrictRingIndex index : other.indexes) {
						if (index.crosses(a, b)) {
							return 0;
						}
					}
				}
			}
			return gap > 0 && closerThan(tx, ty, other, gap) ? 0 : -1;
		}

		/**
		 * Distance from (x, y) along the horizontal ray, to the right or to the left, to the first
		 * edge it meets; the open segment up to there crosses no boundary.
		 */
		double boundaryDistance(double x, double y, boolean right) {
			double nearest = Double.POSITIVE_INFINITY;
			for (double[][] ring : rings) {
				for (int i = 0; i < ring.length; i++) {
					double[] c = ring[i], d = ring[(i + 1) % ring.length];
					// Only edges straddling the ray's height count; the half-open test counts a
					// vertex on the ray for just one of its two edges.
					if ((c[1] > y) == (d[1] > y)) {
						continue;
					}
					// The straddle makes d[1] and c[1] differ, so the divisor is never 0; the
					// result is the edge's x at height y.
					double crossing = c[0] + (y - c[1]) / (d[1] - c[1]) * (d[0] - c[0]);
					double distance = right ? crossing - x : x - crossing;
					if (distance >= 0) {
						nearest = Math.min(nearest, distance);
					}
				}
			}
			return nearest == Double.POSITIVE_INFINITY ? 0 : nearest;
		}

		private boolean closerThan(double tx, double ty, Shape other, double gap) {
			double[] a = new double[2], b = new double[2];
			for (double[][] ring : rings) {
				for (int i = 0; i < ring.length; i++) {
					a[0] = ring[i][0] + tx;
					a[1] = ring[i][1] + ty;
					b[0] = ring[(i + 1) % ring.length][0] + tx;
					b[1] = ring[(i + 1) % ring.length][1] + ty;
					// Edge box widened by the gap, so only edges of the other that could come that
					// close are measured.
					double x0 = Math.min(a[0], b[0]) - gap, x1 = Math.max(a[0], b[0]) + gap;
					double y0 = Math.min(a[1], b[1]) - gap, y1 = Math.max(a[1], b[1]) + gap;
					if (x1 < other.minX || x0 > other.maxX || y1 < other.minY || y0 > other.maxY) {
						continue;
					}
					for (double[][] otherRing : other.rings) {
						for (int j = 0; j < otherRing.length; j++) {
							double[] c = otherRing[j], d = otherRing[(j + 1) % otherRing.length];
							if (Math.max(c[0], d[0]) < x0 || Math.min(c[0], d[0]) > x1
									|| Math.max(c[1], d[1]) < y0 || Math.min(c[1], d[1]) > y1) {
								continue;
							}
							// Strictly below gap minus EPS, so shapes exactly one gap apart are
							// accepted.
							if (Geom.segmentDistance(a, b, c, d) < gap - EPS) {
								return true;
							}
						}
					}
				}
			}
			return false;
		}
	}
}
