/*
 * Reflects points across a line in the plane, in float arithmetic, for mesh mirroring.
 */
package dev.calnolix.adapter.cubism.mesh;

import java.util.Objects;

/** Plane geometry of mesh mirroring: points and the mirror line they are reflected across. */
public final class MeshMirrorGeometry {
    private MeshMirrorGeometry() {
    }

    public record Point(float x, float y) {
    }

    /**
     * A line through the anchor along the direction. Reflection across it is exact only when the
     * direction has unit length; {@link #through} builds such a line.
     */
    public record Line(Point anchor, Point direction) {
        public Line {
            Objects.requireNonNull(anchor, "anchor");
            Objects.requireNonNull(direction, "direction");
        }

        /** The line through the origin at the angle, in degrees from the x axis. */
        public static Line through(Point origin, float angleDegrees) {
            // The direction is (cos, sin) of the angle, so it has unit length up to float
            // rounding.
            double radians = Math.toRadians(angleDegrees);
            return new Line(origin, new Point((float) Math.cos(radians), (float) Math.sin(radians)));
        }

        /** The mirror image of the point across this line. */
        public Point reflect(Point point) {
            float dx = point.x() - anchor.x();
            float dy = point.y() - anchor.y();
            // `along` is the offset's length along the line, and the image is anchor +
            // 2·along·direction − offset. For a line through (0, 0) at 90° and the point (3, 5):
            // along ≈ 5, image ≈ (−3, 5), since cos 90° in float is only nearly zero.
            float along = dx * direction.x() + dy * direction.y();
            return new Point(
                    anchor.x() + 2f * along * direction.x() - dx,
                    anchor.y() + 2f * along * direction.y() - dy);
        }
    }
}
