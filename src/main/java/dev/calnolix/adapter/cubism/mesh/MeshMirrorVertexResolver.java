/*
 * Matches mesh points with their reflections across a line. nearest scans any iterable for the
 * vertex with the smallest non-negative distance below a cap. pairs reflects each point across the
 * axis, looks up the nearest original point in a spatial hash whose cell side is the tolerance,
 * and keeps only matches that choose each other. The list overload flattens points into an
 * interleaved x,y array and delegates to the array overload, which returns each point's partner
 * index or -1.
 */
package dev.calnolix.adapter.cubism.mesh;

import java.util.Arrays;
import java.util.List;

public final class MeshMirrorVertexResolver {
    /**
     * Squared distances within this amount of the current best count as a tie rather than an
     * improvement.
     */
    private static final double TIE_EPSILON = 1e-12;
    /**
     * Keeps floored cell indices below Long.MAX_VALUE (about 9.22e18), so the cast to long in cell
     * never saturates.
     */
    private static final double MAX_CELL_INDEX = 9.0e18d;
    private static final int MIN_HASH_BUCKETS = 16;

    private MeshMirrorVertexResolver() {
    }

    /**
     * Keeps the first vertex with the strictly smallest distance; NaN and negative distances are
     * skipped because the comparison is false for them. The winner is returned only if its
     * distance is below maximumDistance, so an empty iterable or a best of exactly maximumDistance
     * yields null. Exceptions from distance propagate unchanged.
     */
    public static <T> T nearest(Iterable<T> vertices, float maximumDistance,
                                Distance<T> distance) throws ReflectiveOperationException {
        T exact = null;
        var exactDistance = Double.POSITIVE_INFINITY;
        for (var vertex : vertices) {
            var candidate = distance.from(vertex);
            if (!(candidate >= 0d && candidate < exactDistance)) {
                continue;
            }
            exact = vertex;
            exactDistance = candidate;
        }
        return exact != null && exactDistance < maximumDistance ? exact : null;
    }

    public static int[] pairs(List<MeshMirrorGeometry.Point> points,
                              MeshMirrorGeometry.Line axis,
                              float tolerance) {
        var positions = new float[points.size() * 2];
        for (var index = 0; index < points.size(); index++) {
            var point = points.get(index);
            positions[index * 2] = point.x();
            positions[index * 2 + 1] = point.y();
        }
        return pairs(positions, points.size(), axis.anchor().x(), axis.anchor().y(),
                axis.direction().x(), axis.direction().y(), tolerance);
    }

    /**
     * Requires a finite positive tolerance, count >= 0 and at least 2*count floats, and every used
     * coordinate finite; otherwise IllegalArgumentException. Floats beyond 2*count are ignored.
     */
    public static int[] pairs(float[] pointsXY, int count, float axisX, float axisY,
                              float directionX, float directionY, float tolerance) {
        if (!Float.isFinite(tolerance) || tolerance <= 0f) {
            throw new IllegalArgumentException("invalid tolerance");
        }
        if (pointsXY == null || count < 0 || pointsXY.length < count * 2) {
            throw new IllegalArgumentException("invalid points");
        }
        if (count == 0) {
            return new int[0];
        }
        // Spatial hash: points are bucketed by grid cell of side `tolerance`.
        var cellSize = (double) tolerance;
        // heads and next form singly linked bucket chains ended by -1; each point is pushed on the
        // front, so a chain lists indices in falling order. Different cells can share a bucket,
        // which the lookup filters by comparing the stored cell coordinates.
        var buckets = hashBuckets(count);
        var mask = buckets - 1;
        var heads = new int[buckets];
        Arrays.fill(heads, -1);
        var next = new int[count];
        var cellX = new long[count];
        var cellY = new long[count];
        for (var index = 0; index < count; index++) {
            var x = pointsXY[index * 2];
            var y = pointsXY[index * 2 + 1];
            if (!Float.isFinite(x) || !Float.isFinite(y)) {
                throw new IllegalArgumentException("invalid point");
            }
            // Example: tolerance 0.5 puts x = 1.3 in cell 2 and x = -0.2 in cell -1, because floor
            // rounds toward negative infinity.
            var cx = cell(x, cellSize);
            var cy = cell(y, cellSize);
            cellX[index] = cx;
            cellY[index] = cy;
            var bucket = cellHash(cx, cy) & mask;
            next[index] = heads[bucket];
            heads[bucket] = index;
        }

        var match = new int[count];
        Arrays.fill(match, -1);
        // The normal is the direction turned a quarter turn, and the reflection is exact only when
        // the direction has unit length. Example: anchor (0,0), direction (0,1) gives normal
        // (-1,0); point (3,2) has scale -3 and mirrors to (-3,2).
        var normalX = -directionY;
        var normalY = directionX;
        for (var index = 0; index < count; index++) {
            var x = pointsXY[index * 2];
            var y = pointsXY[index * 2 + 1];
            // Reflect the point across the axis line.
            var scale = (x - axisX) * normalX + (y - axisY) * normalY;
            var mirroredX = x - 2f * scale * normalX;
            var mirroredY = y - 2f * scale * normalY;
            var targetX = cell(mirroredX, cellSize);
            var targetY = cell(mirroredY, cellSize);
            // Starting at tolerance squared lets only candidates strictly nearer than the
            // tolerance match. Such a candidate lies at most one cell from the mirrored point on
            // each axis, hence the 3x3 cell scan.
            var nearest = (double) tolerance * tolerance;
            var duplicate = false;
            for (var dx = targetX - 1; dx <= targetX + 1; dx++) {
                for (var dy = targetY - 1; dy <= targetY + 1; dy++) {
                    for (var candidate = heads[cellHash(dx, dy) & mask]; candidate >= 0;
                         candidate = next[candidate]) {
                        if (cellX[candidate] != dx || cellY[candidate] != dy) {
                            continue;
                        }
                        double offsetX = mirroredX - pointsXY[candidate * 2];
                        double offsetY = mirroredY - pointsXY[candidate * 2 + 1];
                        var candidateDistance = offsetX * offsetX + offsetY * offsetY;
                        // A strictly nearer candidate replaces the match and clears an earlier
                        // tie; a later candidate that ties with it sets duplicate again.
                        if (candidateDistance < nearest - TIE_EPSILON) {
                            nearest = candidateDistance;
                            match[index] = candidate;
                            duplicate = false;
                            continue;
                        }
                        if (Math.abs(candidateDistance - nearest) <= TIE_EPSILON) {
                            duplicate = true;
                        }
                    }
                }
            }
            // Equally near candidates leave the point unmatched.
            if (duplicate) {
                match[index] = -1;
            }
        }

        // Only mutual nearest matches become pairs.
        var pairs = new int[count];
        Arrays.fill(pairs, -1);
        for (var index = 0; index < count; index++) {
            var other = match[index];
            // other > index records each pair once and rejects self-matches, so a point on the
            // axis, whose nearest mirror is itself, stays -1.
            if (other > index && match[other] == index) {
                pairs[index] = other;
                pairs[other] = index;
            }
        }
        return pairs;
    }

    /**
     * Throws when the floored quotient exceeds 9e18 in magnitude, which a very small tolerance
     * with a large coordinate can produce.
     */
    private static long cell(float value, double cellSize) {
        var coordinate = Math.floor(value / cellSize);
        if (Math.abs(coordinate) > MAX_CELL_INDEX) {
            throw new IllegalArgumentException("coordinate range");
        }
        return (long) coordinate;
    }

    /**
     * Rounds max(16, 2*count) up to a power of two so & mask picks a bucket: count 5 gives 16,
     * count 100 gives 256. If the shift yields a non-positive int, as for count 2^29 + 1, the size
     * is capped at 2^30.
     */
    private static int hashBuckets(int count) {
        var highest = Integer.highestOneBit(Math.max(MIN_HASH_BUCKETS, count * 2) - 1) << 1;
        return highest > 0 ? highest : 1 << 30;
    }

    /**
     * Multiplies each coordinate by a fixed 64-bit constant, XORs the products and folds the high
     * half into the low half, so the masked low bits depend on all 64 bits.
     */
    private static int cellHash(long x, long y) {
        var hash = x * -7046029254386353131L ^ y * -4417276706812531889L;
        return (int) (hash ^ (hash >>> 32));
    }

    /**
     * Its checked exception lets distance functions use reflection; nearest passes it through to
     * its caller.
     */
    @FunctionalInterface
    public interface Distance<T> {
        double from(T vertex) throws ReflectiveOperationException;
    }
}
