/*
 * Builds a camera that frames all surface vertices. The pivot is the center of their axis-aligned
 * bounding box, and the scale maps the farthest vertex distance from that pivot onto the requested
 * pixel radius.
 */
package dev.calnolix.plugin.modelimport3d;

import java.util.List;

final class SurfaceAutoCamera {
    private SurfaceAutoCamera() {
    }

    static SurfaceProjection.Camera fit(
            List<GlbSurfaceReader.Surface> surfaces,
            double centerX,
            double centerY,
            double targetRadiusPixels
    ) {
        // Rejects an empty list, or a NaN, infinite, zero or negative target radius.
        if (surfaces.isEmpty() || !Double.isFinite(targetRadiusPixels) || targetRadiusPixels <= 0.0d) {
            throw new IllegalArgumentException("nonempty source and positive framing radius required");
        }
        double minX = Double.POSITIVE_INFINITY;
        double minY = minX;
        double minZ = minX;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = maxX;
        double maxZ = maxX;
        long count = 0L;
        for (var surface : surfaces) {
            for (var point : surface.positions()) {
                minX = Math.min(minX, point.x());
                minY = Math.min(minY, point.y());
                minZ = Math.min(minZ, point.z());
                maxX = Math.max(maxX, point.x());
                maxY = Math.max(maxY, point.y());
                maxZ = Math.max(maxZ, point.z());
                count++;
            }
        }
        // Surfaces can be present yet hold no positions, which leaves the bounds infinite.
        if (count == 0L) {
            throw new IllegalArgumentException("source has no framing vertices");
        }
        // Halving before adding keeps the midpoint finite even when both bounds are near the
        // largest double.
        var pivot = new SurfaceProjection.Vertex(
                minX / 2.0d + maxX / 2.0d,
                minY / 2.0d + maxY / 2.0d,
                minZ / 2.0d + maxZ / 2.0d
        );
        double radius = 0.0d;
        for (var surface : surfaces) {
            for (var point : surface.positions()) {
                var dx = point.x() - pivot.x();
                var dy = point.y() - pivot.y();
                var dz = point.z() - pivot.z();
                // Nested hypot gives the 3D distance without the intermediate overflow that
                // squaring could cause.
                radius = Math.max(radius, Math.hypot(Math.hypot(dx, dy), dz));
            }
        }
        // The radius is zero when all vertices coincide, and infinite or NaN when the coordinates
        // overflow.
        if (!Double.isFinite(radius) || radius <= 0.0d) {
            throw new IllegalArgumentException("source framing radius is degenerate or overflowing");
        }
        // A target of 200 pixels and a radius of 4 give a scale of 50; a pivot at (1, 2, 0) and a
        // center at (400, 300) then give offsets of 350 and 400.
        var scale = targetRadiusPixels / radius;
        return new SurfaceProjection.Camera(
                centerX - scale * pivot.x(),
                centerY + scale * pivot.y(),
                scale,
                pivot
        );
    }
}
