/*
 * Chooses evenly spaced yaw and pitch keys so that interpolating between keys stays within a pixel
 * tolerance. The farthest vertex from the camera pivot, times the camera scale, gives the
 * curvature C. Each used axis takes an equal share of the tolerance and gets the smallest even
 * segment count meeting it. The joint grid is then checked against the sample budget and the total
 * error bound.
 */
package dev.calnolix.plugin.modelimport3d;

import java.util.ArrayList;
import java.util.List;

/** Yaw/pitch key sampling bounded by a pixel tolerance. */
final class SurfaceKeyPlan {
    private SurfaceKeyPlan() {}

    record Grid(List<Double> yawKeys, List<Double> pitchKeys, double errorBoundPixels) {
        Grid {
            yawKeys = List.copyOf(yawKeys);
            pitchKeys = List.copyOf(pitchKeys);
        }
    }

    static Grid linear(
            List<SurfaceProjection.Vertex> source,
            SurfaceProjection.Camera camera,
            double yawLimit,
            double pitchLimit,
            double tolerancePixels,
            int maxSamples) {
        if (!Double.isFinite(yawLimit)
                || yawLimit < 0
                || yawLimit > 180
                || !Double.isFinite(pitchLimit)
                || pitchLimit < 0
                || pitchLimit > 180
                || !Double.isFinite(tolerancePixels)
                || tolerancePixels <= 0
                || maxSamples < 1) {
            throw new IllegalArgumentException("invalid sampling domain/budget");
        }
        if (source.isEmpty()) {
            throw new IllegalArgumentException("source has no vertices");
        }
        var radius = source.stream()
                .mapToDouble(v ->
                        Math.hypot(
                                Math.hypot(
                                        v.x() - camera.pivot().x(), v.y() - camera.pivot().y()),
                                v.z() - camera.pivot().z()))
                .max()
                .orElseThrow();
        var curvature = radius * camera.scale();
        if (!Double.isFinite(curvature)) {
            throw new IllegalArgumentException("projection radius overflow");
        }
        // With both limits positive, a 1-pixel tolerance gives each axis 0.5. An axis with limit 0
        // takes no share.
        var usedAxes = (yawLimit > 0 ? 1 : 0) + (pitchLimit > 0 ? 1 : 0);
        // Per-axis interpolation error is bounded by C*h^2/8, so the tolerance is split across used axes.
        var axisTolerance = tolerancePixels / Math.max(1, usedAxes);
        var yawSegments = segments(yawLimit, curvature, axisTolerance, maxSamples);
        var pitchSegments = segments(pitchLimit, curvature, axisTolerance, maxSamples);
        // The budget counts keys rather than segments: 16 segments on each axis make 17*17 = 289
        // keys.
        if ((long) (yawSegments + 1) * (pitchSegments + 1) > maxSamples) {
            throw new IllegalArgumentException("joint key grid exceeds sample budget");
        }
        var yawStep = yawSegments == 0 ? 0.0 : Math.toRadians(2.0 * yawLimit / yawSegments);
        var pitchStep = pitchSegments == 0 ? 0.0 : Math.toRadians(2.0 * pitchLimit / pitchSegments);
        // The reported bound adds both axes' errors, so two axes at about 0.43 each give about
        // 0.86 against the full tolerance.
        var bound = curvature * (yawStep * yawStep + pitchStep * pitchStep) / 8.0;
        if (bound > tolerancePixels) {
            throw new IllegalArgumentException("sampling bound exceeds tolerance");
        }
        return new Grid(keys(yawLimit, yawSegments), keys(pitchLimit, pitchSegments), bound);
    }

    /**
     * With limit 30, C = 800 and tolerance 0.5, required = 1.047 * sqrt(200) ≈ 14.8. This rounds
     * up to the even count 16, whose step of about 0.0654 radians gives an error of about 0.43.
     */
    private static int segments(double limit, double curvature, double tolerance, int budget) {
        if (limit == 0) {
            return 0;
        }
        // Smallest even segment count with C*(toRadians(2*limit)/segments)^2/8 <= tolerance.
        var required = Math.toRadians(2.0 * limit) * Math.sqrt(curvature / (8.0 * tolerance));
        var even = Math.max(2.0, 2.0 * Math.ceil(required / 2.0));
        // The count must stay below the budget so that segments + 1 keys still fit.
        if (!Double.isFinite(even) || even >= budget || even >= Integer.MAX_VALUE) {
            throw new IllegalArgumentException("axis keys exceed sample budget");
        }
        return (int) even;
    }

    /**
     * Keys run from -limit to +limit in equal steps, and the middle index is written as exactly
     * 0.0 rather than computed. Limit 30 with 4 segments gives -30, -15, 0, 15, 30, and a zero
     * limit gives the single key 0.0.
     */
    private static List<Double> keys(double limit, int segments) {
        if (segments == 0) {
            return List.of(0.0);
        }
        var keys = new ArrayList<Double>(segments + 1);
        for (var index = 0; index <= segments; index++) {
            keys.add(index == segments / 2 ? 0.0 : limit * (2.0 * index / segments - 1.0));
        }
        return keys;
    }
}
