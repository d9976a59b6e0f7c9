/*
 * Checks that two flat sheets, each an axis-aligned rectangle in a plane of constant X, keep a
 * positive gap along X while yaw stays inside a transition band, and assigns them a draw order
 * that swaps at zero yaw. compile validates the rotation limits, reduces each sheet to its X and a
 * radius through rectangle, and derives a conservative gap bound in exact BigDecimal arithmetic
 * using rounded-up radians. verifyStoredTransition then measures the stored projected grid
 * directly. Inside the band, the grid's keys must cover negative, zero and positive yaw, and every
 * left-to-right point gap must exceed 0.2.
 */
package dev.calnolix.plugin.modelimport3d;

import dev.calnolix.sdk.cubism.model.Point2;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.HashSet;
import java.util.List;

final class ParallelSheetOrderPlan {
    private ParallelSheetOrderPlan() {
    }

    /**
     * leftSurface is the index, 0 or 1, of the sheet with the smaller X. separationLowerBound is
     * the gap bound derived in compile.
     */
    record Plan(int leftSurface, double yawLimit, double transitionDegrees, BigDecimal separationLowerBound) {
        /**
         * Because < binds tighter than ==, the test reads left == (yaw < 0). With leftSurface 1,
         * surface 1 and yaw -5, it returns 501; the other sheet at the same yaw gets 499, and both
         * swap at positive yaw.
         */
        int drawOrder(int surface, double yaw) {
            require(surface == 0 || surface == 1, "surface identity");
            require(Double.isFinite(yaw) && Math.abs(yaw) <= yawLimit, "yaw outside proved domain");
            // At exactly zero yaw both sheets share 500, so neither is forced in front at the swap
            // point.
            if (yaw == 0.0) {
                return 500;
            }
            var left = surface == leftSurface;
            return left == yaw < 0.0 ? 501 : 499;
        }
    }

    /**
     * x is the sheet's plane X as an exact decimal; radius is the z reach plus the y reach scaled
     * by the pitch bound.
     */
    record Rectangle(BigDecimal x, BigDecimal radius) {
    }

    /**
     * Keys, patch surface indices and per-key point lists are matched by position, so patch 0 must
     * be surface 0 and each patch must hold one point list per key.
     */
    static BigDecimal verifyStoredTransition(Plan plan, SurfaceImportPlan.Plan geometry) {
        require(geometry.patches().size() == 2, "two stored sheet patches required");
        require(geometry.patches().get(0).surfaceIndex() == 0
                        && geometry.patches().get(1).surfaceIndex() == 1,
                "stored sheet identities differ");
        // The plan's leftSurface selects which stored patch is treated as the left sheet, so each
        // gap is right X minus left X.
        var left = geometry.patches().get(plan.leftSurface()).positionsByKey();
        var right = geometry.patches().get(1 - plan.leftSurface()).positionsByKey();
        require(left.size() == geometry.keys().size() && right.size() == left.size(),
                "incomplete stored grid");
        BigDecimal minimum = null;
        var negative = false;
        var neutral = false;
        var positive = false;
        for (var index = 0; index < geometry.keys().size(); index++) {
            var yaw = geometry.keys().get(index).yaw();
            // Keys outside the transition band are skipped; the order swap only matters near zero
            // yaw.
            if (Math.abs(yaw) > plan.transitionDegrees()) {
                continue;
            }
            negative |= yaw < 0.0F;
            neutral |= yaw == 0.0F;
            positive |= yaw > 0.0F;
            require(!left.get(index).isEmpty() && !right.get(index).isEmpty(), "empty stored sheet");
            for (var leftPoint : left.get(index)) {
                for (var rightPoint : right.get(index)) {
                    // Every left point is paired with every right point, so the minimum is the
                    // narrowest gap over all points in the band.
                    var gap = d(rightPoint.x()).subtract(d(leftPoint.x()));
                    minimum = minimum == null ? gap : minimum.min(gap);
                }
            }
        }
        // A passing check also guarantees that minimum is non-null: a zero-yaw key was processed,
        // and both of its point lists are nonempty.
        require(negative && neutral && positive, "neutral transition keys missing");
        // The margin must be strictly greater than 0.2 in the grid's X units; a gap of exactly 0.2
        // is rejected.
        require(minimum.compareTo(new BigDecimal("0.2")) > 0,
                "stored order-transition margin insufficient");
        return minimum;
    }

    static Plan compile(
            List<GlbSurfaceReader.Surface> surfaces,
            SurfaceProjection.Camera camera,
            double yawLimitDegrees,
            double pitchLimitDegrees,
            double transitionDegrees) {
        require(surfaces.size() == 2, "exactly two sheet primitives required");
        // Yaw must lie in (0, 30], pitch in [0, 30], and the transition band in (0, yaw limit],
        // all in degrees.
        require(Double.isFinite(yawLimitDegrees) && yawLimitDegrees > 0.0 && yawLimitDegrees <= 30.0
                        && Double.isFinite(pitchLimitDegrees) && pitchLimitDegrees >= 0.0 && pitchLimitDegrees <= 30.0
                        && Double.isFinite(transitionDegrees) && transitionDegrees > 0.0
                        && transitionDegrees <= yawLimitDegrees,
                "finite bounded rotation domain");
        var pitchUpper = upperRadians(pitchLimitDegrees);
        var first = rectangle(surfaces.get(0), camera, pitchUpper);
        var second = rectangle(surfaces.get(1), camera, pitchUpper);
        // The sheets' separation along X; it is zero only when both sheets share one plane.
        var surface = first.x.subtract(second.x).abs();
        require(surface.signum() > 0, "coincident sheets");
        var angleUpper = upperRadians(transitionDegrees);
        // 1 - θ²/2 is a lower bound on cos θ, and using the rounded-up θ keeps it a lower bound.
        var orthogonal = BigDecimal.ONE.subtract(
                angleUpper.multiply(angleUpper).divide(BigDecimal.valueOf(2L)));
        // Subtracts the combined radii times θ, since sin θ ≤ θ. With a gap of 1, radii of 0.5
        // each and a 10 degree band, θ ≈ 0.174533, and the bound is 1·0.984768 - 1·0.174533 ≈
        // 0.810.
        var lowerBound = surface.multiply(orthogonal)
                .subtract(first.radius.add(second.radius).multiply(angleUpper));
        require(lowerBound.signum() > 0, "order-transition strip may overlap");
        // Equal X was already rejected, so the sheet with the strictly smaller X becomes
        // leftSurface.
        return new Plan(first.x.compareTo(second.x) < 0 ? 0 : 1,
                yawLimitDegrees,
                transitionDegrees,
                lowerBound);
    }

    private static Rectangle rectangle(
            GlbSurfaceReader.Surface surface,
            SurfaceProjection.Camera camera,
            BigDecimal pitchUpper) {
        require(surface.doubleSided() && !surface.reflected()
                        && surface.baseColor().size() == 4
                        && surface.baseColor().get(3) == 1.0d,
                "opaque double-sided nonreflected sheet required");
        require(surface.positions().size() == 4 && surface.indices().size() == 6,
                "four-corner two-triangle sheet required");
        var positions = surface.positions();
        var x = d(positions.get(0).x());
        // Each corner's X must equal the first corner's exactly, after conversion to BigDecimal.
        require(positions.stream().allMatch(point -> d(point.x()).compareTo(x) == 0), "X-plane required");
        var minimumY = positions.stream().mapToDouble(SurfaceProjection.Vertex::y).min().orElseThrow();
        var maximumY = positions.stream().mapToDouble(SurfaceProjection.Vertex::y).max().orElseThrow();
        var minimumZ = positions.stream().mapToDouble(SurfaceProjection.Vertex::z).min().orElseThrow();
        var maximumZ = positions.stream().mapToDouble(SurfaceProjection.Vertex::z).max().orElseThrow();
        require(minimumY < maximumY && minimumZ < maximumZ, "positive sheet extent");
        // Four distinct (y, z) pairs, each taken from the min/max extremes, means all four
        // rectangle corners appear exactly once.
        var corners = new HashSet<List<Double>>();
        for (var point : positions) {
            require((point.y() == minimumY || point.y() == maximumY)
                            && (point.z() == minimumZ || point.z() == maximumZ),
                    "axis-aligned rectangle required");
            // -0.0 and 0.0 are folded together so they count as the same corner
            require(corners.add(List.of(point.y() == 0.0d ? 0.0d : point.y(),
                    point.z() == 0.0d ? 0.0d : point.z())), "duplicate source corner");
        }
        var firstTriangle = new HashSet<Integer>();
        var secondTriangle = new HashSet<Integer>();
        for (var index = 0; index < 6; index++) {
            var vertex = surface.indices().get(index);
            require(vertex >= 0 && vertex < 4, "sheet index");
            // The first three indices form one triangle and the last three the other; a repeated
            // index within a triangle makes it degenerate.
            require((index < 3 ? firstTriangle : secondTriangle).add(vertex),
                    "degenerate sheet triangle");
        }
        var shared = new HashSet<>(firstTriangle);
        shared.retainAll(secondTriangle);
        var all = new HashSet<>(firstTriangle);
        all.addAll(secondTriangle);
        // Sharing exactly two corners while together covering all four means the triangles meet
        // along one edge.
        require(shared.size() == 2 && all.size() == 4, "triangles must partition rectangle");
        var sharedPoints = shared.stream().map(positions::get).toList();
        // The shared edge must join opposite corners, differing in both y and z, so the triangles
        // split the rectangle rather than overlap it.
        require(sharedPoints.get(0).y() != sharedPoints.get(1).y()
                        && sharedPoints.get(0).z() != sharedPoints.get(1).z(),
                "shared edge must be diagonal");

        // The reach is measured from the camera pivot, taking the farther of the two extremes in
        // each axis.
        var yRadius = d(minimumY).subtract(d(camera.pivot().y())).abs()
                .max(d(maximumY).subtract(d(camera.pivot().y())).abs());
        var zRadius = d(minimumZ).subtract(d(camera.pivot().z())).abs()
                .max(d(maximumZ).subtract(d(camera.pivot().z())).abs());
        var projectedRadius = zRadius.add(yRadius.multiply(pitchUpper));
        return new Rectangle(x, projectedRadius);
    }

    /**
     * new BigDecimal(double) keeps the exact binary value of the double; NaN and infinities are
     * rejected first because they have no BigDecimal form.
     */
    private static BigDecimal d(double value) {
        require(Double.isFinite(value), "finite geometry required");
        return new BigDecimal(value);
    }

    // 355/113 exceeds pi, so degrees * 355 / (113 * 180) rounded up is an upper bound in radians
    private static BigDecimal upperRadians(double degrees) {
        // CEILING rounding keeps the 50-digit quotient at or above the exact value, so the bound
        // survives the division; 10 degrees gives about 0.174533.
        return d(degrees).multiply(BigDecimal.valueOf(355L))
                .divide(BigDecimal.valueOf(20340L),
                        new MathContext(50, RoundingMode.CEILING));
    }

    /**
     * Every check here reports failure as an IllegalArgumentException that carries the given
     * message.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }
}
