/*
 * Even-odd containment tests over uv rings, each treated as closed from its last point back to its
 * first.
 */
package dev.calnolix.plugin.turbomesh.domain;

import dev.calnolix.sdk.cubism.model.Point2;

import java.util.List;

/** Even-odd point-in-ring containment. */
public final class RingContainment {

    private RingContainment() {
    }

    public static boolean pointInRing(List<Point2> ring, double u, double v) {
        boolean inside = false;
        for (int i = 0, j = ring.size() - 1; i < ring.size(); j = i++) {
            Point2 a = ring.get(i);
            Point2 b = ring.get(j);
            // The half-open crossing test counts a vertex on the ray once, and the division runs
            // only when the two y values differ.
            if ((a.y() > v) != (b.y() > v)
                    && u < (b.x() - a.x()) * (v - a.y()) / (b.y() - a.y()) + a.x()) {
                inside = !inside;
            }
        }
        return inside;
    }

    /**
     * Tests whether the midpoint of the inner ring's first edge lies inside the ring.
     */
    public static boolean ringHoldsRing(List<Point2> ring, List<Point2> inner) {
        Point2 a = inner.get(0);
        // With 1 % size, a one-point ring gives a midpoint equal to that point.
        Point2 b = inner.get(1 % inner.size());
        return pointInRing(ring, (a.x() + b.x()) / 2, (a.y() + b.y()) / 2);
    }
}
