package dev.calnolix.plugin.modelimport3d;

import dev.calnolix.sdk.cubism.model.Point2;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Deterministic orthographic projection from imported 3D positions to Cubism's 2D mesh plane.
 */
final class SurfaceProjection {

    private SurfaceProjection() {
    }

    /** An imported 3D coordinate. */
    record Vertex(double x, double y, double z) {

        Vertex {
            finite(x);
            finite(y);
            finite(z);
        }
    }

    /** Rotation in degrees; positive yaw turns +X toward -Z, positive pitch turns +Y toward +Z. */
    record Pose(double yaw, double pitch) {

        Pose {
            finite(yaw);
            finite(pitch);
        }
    }

    /** Orthographic Cubism framing: canvas center, units-to-canvas scale and rotation pivot. */
    record Camera(double centerX, double centerY, double scale, Vertex pivot) {

        Camera {
            finite(centerX);
            finite(centerY);
            finite(scale);
            // A zero scale would collapse every vertex onto the center, so only positive values
            // pass.
            if (scale <= 0) throw new IllegalArgumentException("scale must be positive");
            Objects.requireNonNull(pivot);
        }
    }

    /** One sampled view: canvas positions for the mesh plus the rotated depth of each vertex. */
    record Sample(Pose pose, List<Point2> positions, List<Double> depths) {

        Sample {
            Objects.requireNonNull(pose);
            // The lists are copied, and List.copyOf rejects null elements.
            positions = List.copyOf(positions);
            depths = List.copyOf(depths);
            if (positions.size() != depths.size()) throw new IllegalArgumentException("position/depth count mismatch");
            depths.forEach(SurfaceProjection::finite);
        }
    }

    /** Rotates around the pivot (pitch, then yaw), then maps X/Y onto the canvas with Y flipped. */
    static Sample project(final List<Vertex> vertices, final Camera camera, final Pose pose) {
        Objects.requireNonNull(camera);
        Objects.requireNonNull(pose);
        final double yaw = Math.toRadians(pose.yaw());
        final double pitch = Math.toRadians(pose.pitch());
        final double cy = Math.cos(yaw);
        final double sy = Math.sin(yaw);
        final double cp = Math.cos(pitch);
        final double sp = Math.sin(pitch);
        final var positions = new ArrayList<Point2>(vertices.size());
        final var depths = new ArrayList<Double>(vertices.size());
        final Vertex pivot = camera.pivot();
        for (final Vertex vertex : vertices) {
            final double x = vertex.x() - pivot.x();
            final double y = vertex.y() - pivot.y();
            final double z = vertex.z() - pivot.z();
            // Pitch turns about the X axis first. With y = 1, z = 0 and pitch 90, pz becomes 1, so
            // +Y goes toward +Z.
            final double py = y * cp - z * sp;
            final double pz = y * sp + z * cp;
            final double rx = x * cy + pz * sy + pivot.x();
            final double ry = py + pivot.y();
            // Yaw then turns about the Y axis: x = 1 with yaw 90 gives rz = −1, so +X goes toward
            // −Z. Adding the pivot back keeps the pivot itself fixed.
            final double rz = -x * sy + pz * cy + pivot.z();
            // Model Y is subtracted, so canvas Y runs opposite to it. Positions narrow to float
            // while depth stays double.
            positions.add(new Point2(
                    (float) (camera.centerX() + camera.scale() * rx),
                    (float) (camera.centerY() - camera.scale() * ry)));
            // The inputs are finite, but the rotated depth is still rechecked before it is stored.
            finite(rz);
            depths.add(rz);
        }
        return new Sample(pose, positions, depths);
    }

    private static void finite(final double value) {
        if (!Double.isFinite(value)) throw new IllegalArgumentException("projection input/result must be finite");
    }
}
