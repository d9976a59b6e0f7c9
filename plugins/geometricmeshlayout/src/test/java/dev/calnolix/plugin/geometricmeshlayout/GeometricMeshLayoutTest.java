/*
 * Tests that a geometric mesh config produces a point and edge layout around an anchor, and that
 * its constructor clamps out-of-range values.
 */
package dev.calnolix.plugin.geometricmeshlayout;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import dev.calnolix.sdk.cubism.model.Point2;

import org.junit.jupiter.api.Test;

class GeometricMeshLayoutTest {

    /** A hexagon of radius 60 with one inner ring, a center point and spokes. */
    @Test
    void ringsAndSpokesAroundTheAnchor() {
        // A hexagon of radius 60 with 6 sides, 1 inner ring, a center point and spokes, anchored
        // at (100, 50).
        MeshPointLayout layout = new GeometricMeshConfig(GeometricMeshShape.Preset.HEXAGON, 60f, 6, 1, true, true)
                .toLayoutPlan(new Point2(100, 50));

        // The points are the center, then the inner ring of 6 at radius 30, then the outer ring of
        // 6 at radius 60, so 13 in all.
        assertEquals(1 + 2 * 6, layout.points().size());
        assertEquals(new Point2(100, 50), layout.points().getFirst());
        for (int i = 1; i < layout.points().size(); i++) {
            Point2 p = layout.points().get(i);
            assertEquals(i <= 6 ? 30 : 60, Math.hypot(p.x() - 100, p.y() - 50), 1e-3);
        }
        // Flat top: the hexagon's two highest points share their y.
        assertEquals(layout.points().get(7).y(), layout.points().get(12).y(), 1e-3);
        // The edge array is flat, two indices per edge, holding 24 edges.
        assertEquals((12 + 12) * 2, layout.edgePairs().length);
        // The sixth pair, at offsets 10 and 11, joins point 6 back to point 1, closing the inner
        // ring.
        assertArrayEquals(new int[] {6, 1}, new int[] {layout.edgePairs()[10], layout.edgePairs()[11]});
    }

    @Test
    void configClampsValuesAndNeedsACenterForSpokes() {
        // Radius 0 rises to MIN_RADIUS, 500 sides drop to MAX_SIDES, and -2 rings become 0. Spokes
        // are turned off because no center point is requested.
        GeometricMeshConfig config = new GeometricMeshConfig(GeometricMeshShape.Preset.CIRCLE, 0f, 500, -2, false, true);
        assertEquals(GeometricMeshShape.MIN_RADIUS, config.radius());
        assertEquals(GeometricMeshShape.MAX_SIDES, config.sides());
        assertEquals(0, config.concentricRings());
        assertFalse(config.connectToCenter());
    }
}
