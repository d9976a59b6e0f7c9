package dev.calnolix.plugin.geometricmeshlayout;

import dev.calnolix.sdk.cubism.model.Point2;

import java.util.Objects;

/**
 * Immutable configuration for a generated multi-ring mesh layout.
 *
 * @param preset selected shape preset.
 * @param radius target outer radius in model units.
 * @param sides sides for custom or preset layouts.
 * @param concentricRings intermediate rings between center and outer ring.
 * @param createCenter whether generated faces should include a center point.
 * @param connectToCenter whether the outer ring should connect directly to center.
 */
record GeometricMeshConfig(
        GeometricMeshShape.Preset preset,
        float radius,
        int sides,
        int concentricRings,
        boolean createCenter,
        boolean connectToCenter
) {

    /**
     * Normalizes configuration values.
     */
    GeometricMeshConfig {
        Objects.requireNonNull(preset, "preset");
        // Radius, sides and rings go through the shape clamps here, so every instance holds
        // normalized values whatever the caller passed, including the dialog's raw spinner reads.
        radius = GeometricMeshShape.clampRadius(radius);
        sides = GeometricMeshShape.clampSides(sides);
        concentricRings = GeometricMeshShape.clampConcentricRings(concentricRings);
        // A center connection needs a center point, so connectToCenter is forced off whenever
        // createCenter is false.
        if (!createCenter) {
            connectToCenter = false;
        }
    }

    /**
     * Creates conservative first-use defaults.
     *
     * @return default layout configuration.
     */
    static GeometricMeshConfig defaults() {
        // CIRCLE with 16 sides matches the "Circle (16)" preset label, and 0 rings means only the
        // outer ring around the center.
        return new GeometricMeshConfig(GeometricMeshShape.Preset.CIRCLE, 60f, 16, 0, false, false);
    }

    /**
     * Converts the configuration into a generated layout plan around an anchor.
     *
     * @param anchor center point of the layout.
     * @return generated layout plan.
     */
    MeshPointLayout toLayoutPlan(Point2 anchor) {
        Objects.requireNonNull(anchor, "anchor");
        return GeometricMeshShape.generate(
                anchor.x(),
                anchor.y(),
                radius,
                sides,
                concentricRings,
                createCenter,
                connectToCenter
        );
    }
}
