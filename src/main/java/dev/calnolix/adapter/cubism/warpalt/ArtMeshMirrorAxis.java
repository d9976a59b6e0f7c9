/*
 * Holds the mutable state of one mirror axis and hands vertex pairing to MeshMirrorVertexResolver
 * with the current pivot and direction. translate and rotate change the axis in place, so pair
 * always uses the latest drag. The class has no locking of its own.
 */
package dev.calnolix.adapter.cubism.warpalt;

import dev.calnolix.adapter.cubism.mesh.MeshMirrorVertexResolver;

import java.util.Objects;

/**
 * A movable mirror axis in canvas space: a pivot, a unit direction and the radius of its rotation
 * handle. It starts vertical (mirroring left and right) or horizontal; dragging translates it and
 * turning the handle rotates it about the pivot.
 */
final class ArtMeshMirrorAxis {
    /** A point or vector in canvas space. */
    record Point(float x, float y) {
        Point minus(Point other) {
            return new Point(x - other.x, y - other.y);
        }
    }

    private Point pivot;
    private float dirX;
    private float dirY;
    /**
     * Zero until setRotationRadius is called; the constructor does not set it.
     */
    private float rotationRadius;

    ArtMeshMirrorAxis(Point pivot, boolean vertical) {
        this.pivot = Objects.requireNonNull(pivot, "pivot");
        // The direction stays a unit vector: it starts as (0, 1) or (1, 0), and rotate divides by
        // the length.
        this.dirX = vertical ? 0f : 1f;
        this.dirY = vertical ? 1f : 0f;
    }

    Point pivot() {
        return pivot;
    }

    float dirX() {
        return dirX;
    }

    float dirY() {
        return dirY;
    }

    /** The direction's angle from the x axis, in radians. */
    double angle() {
        // A vertical axis (0, 1) gives π/2; a direction of (0.6, 0.8) gives about 0.927.
        return Math.atan2(dirY, dirX);
    }

    float rotationRadius() {
        return rotationRadius;
    }

    void setRotationRadius(float radius) {
        if (!Float.isFinite(radius) || radius < 0f) {
            throw new IllegalArgumentException("rotation radius must be finite and not negative");
        }
        this.rotationRadius = radius;
    }

    void translate(Point delta) {
        pivot = new Point(pivot.x() + delta.x(), pivot.y() + delta.y());
    }

    /** Points the axis from the pivot toward the point; a point on the pivot leaves it as it is. */
    void rotate(Point toward) {
        float dx = toward.x() - pivot.x();
        float dy = toward.y() - pivot.y();
        double length = Math.hypot(dx, dy);
        // Near the pivot the direction is undefined, so the old one is kept. Pivot (0, 0) turned
        // toward (3, 4) has length 5 and yields direction (0.6, 0.8).
        if (length < 1e-6) {
            return;
        }
        dirX = (float) (dx / length);
        dirY = (float) (dy / length);
    }

    /** Each vertex's mirror partner across the axis within the tolerance, or -1. */
    int[] pair(float[] xy, int count, float tolerance) {
        return MeshMirrorVertexResolver.pairs(xy, count, pivot.x(), pivot.y(), dirX, dirY, tolerance);
    }
}
