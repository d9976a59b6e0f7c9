/*
 * Holds the placement tunables as one immutable record whose compact constructor rejects
 * out-of-range or NaN values, so any instance that exists has passed every check. defaults()
 * supplies the base values, withDensity copies an instance with new spacings and a new point
 * budget, and fromSystemProperties starts from defaults() and replaces some fields with bounded
 * property lookups; all three go through the same constructor checks.
 */
package dev.calnolix.plugin.turbomesh.domain;

/**
 * Algorithm tuning in mesh-uv units, validated on construction.
 */
public record PlacementSettings(
        double maxBoundarySpacingUv,
        double interiorSpacingUv,
        double minSpacingUv,
        double interiorMarginUv,
        double sagittaUv,
        double collinearTurnRadians,
        double tipTurnRadians,
        double splitAspect,
        int minRegionCells,
        int maxDepth,
        int rasterMaxDim,
        int maxPoints,
        long seed,
        double edgeMinContrast,
        double edgeColorDistance,
        double edgeMinLengthUv,
        double edgeDpToleranceUv,
        int edgeStitchCells) {

    public static final double DEFAULT_EDGE_MIN_CONTRAST = 0.12;

    public static final double DEFAULT_EDGE_COLOR_DISTANCE = 0.35;

    public static final double DEFAULT_EDGE_MIN_LENGTH_UV = 0.012;

    public static final double DEFAULT_EDGE_DP_TOLERANCE_UV = 0.0035;

    public static final int DEFAULT_EDGE_STITCH_CELLS = 6;

    /**
     * Each group of checks throws IllegalArgumentException as soon as it fails. Only the two turn
     * thresholds are compared with each other; each spacing is checked on its own.
     */
    public PlacementSettings {
        // Negated positive checks so NaN values are rejected too.
        if (!(maxBoundarySpacingUv > 0 && interiorSpacingUv > 0)) {
            throw new IllegalArgumentException("spacing settings must be positive");
        }
        if (!(minSpacingUv > 0 && interiorMarginUv >= 0)) {
            throw new IllegalArgumentException("spacing and margin must be finite and non-negative");
        }
        if (!(sagittaUv > 0 && collinearTurnRadians > 0 && tipTurnRadians > 0)) {
            throw new IllegalArgumentException("curvature settings must be finite and positive");
        }
        // Equal values are rejected as well: 3 and 3 degrees throws, while the defaults' 3 and 55
        // degrees pass.
        if (collinearTurnRadians >= tipTurnRadians) {
            throw new IllegalArgumentException("collinear threshold must be below the tip threshold");
        }
        // splitAspect must exceed 1, so a square piece with aspect 1.0 is never elongated by
        // aspect alone.
        if (!(splitAspect > 1 && minRegionCells >= 1 && maxDepth >= 0 && rasterMaxDim >= 8)) {
            throw new IllegalArgumentException("segmentation settings are out of range");
        }
        if (maxPoints < 8) {
            throw new IllegalArgumentException("maxPoints must cover a minimal mesh");
        }
        if (!(edgeMinContrast > 0 && edgeColorDistance > 0 && edgeMinLengthUv >= 0
                && edgeDpToleranceUv >= 0 && edgeStitchCells >= 0)) {
            throw new IllegalArgumentException("edge settings must be finite and non-negative");
        }
    }

    /**
     * Positional defaults: boundary spacing 0.12, interior 0.20, minimum 0.004, margin 0.006,
     * sagitta 0.0025, turns of 3 and 55 degrees, split aspect 3, 48 minimum region cells, depth 6,
     * raster 256 and 4096 points, then the fixed seed and the edge constants above.
     */
    public static PlacementSettings defaults() {
        return new PlacementSettings(
                0.12, 0.20, 0.004, 0.006,
                0.0025, Math.toRadians(3), Math.toRadians(55), 3.0,
                48, 6, 256, 4096, 1575902557L,
                DEFAULT_EDGE_MIN_CONTRAST, DEFAULT_EDGE_COLOR_DISTANCE,
                DEFAULT_EDGE_MIN_LENGTH_UV, DEFAULT_EDGE_DP_TOLERANCE_UV,
                DEFAULT_EDGE_STITCH_CELLS);
    }

    /** Same tunables with the given spacings and an explicit point budget. */
    public PlacementSettings withDensity(double maxBoundarySpacingUv, double interiorSpacingUv,
            double minSpacingUv, int maxPoints) {
        // Goes through the canonical constructor, so the new values are validated again; for
        // example maxPoints below 8 or a non-positive spacing throws.
        return new PlacementSettings(maxBoundarySpacingUv, interiorSpacingUv, minSpacingUv,
                interiorMarginUv, sagittaUv, collinearTurnRadians, tipTurnRadians, splitAspect,
                minRegionCells, maxDepth, rasterMaxDim, maxPoints, seed,
                edgeMinContrast, edgeColorDistance, edgeMinLengthUv, edgeDpToleranceUv, edgeStitchCells);
    }

    /**
     * Thin delegate that keeps the lookups in fromSystemProperties short; it passes the fallback
     * and bounds straight through.
     */
    static int intProperty(String name, int fallback, int min, int max) {
        return PropertyOverrides.intProperty(name, fallback, min, max);
    }

    static double doubleProperty(String name, double fallback, double min, double max) {
        return PropertyOverrides.doubleProperty(name, fallback, min, max);
    }

    /**
     * Only the two spacings, the point budget and the edge settings are overridable from
     * system properties; everything else keeps the defaults.
     */
    public static PlacementSettings fromSystemProperties() {
        PlacementSettings base = defaults();
        // Every range given here lies inside what the constructor accepts. Both spacings use the
        // default minimum spacing of 0.004 as their lower bound, maxPoints stays between 64 and
        // 65536, well above the floor of 8, and contrast and colour distance start at 0.01, so
        // they stay positive.
        return new PlacementSettings(
                doubleProperty("turboMesh.maxBoundarySpacingUv", base.maxBoundarySpacingUv,
                        base.minSpacingUv, 0.5),
                doubleProperty("turboMesh.interiorSpacingUv", base.interiorSpacingUv,
                        base.minSpacingUv, 1.0),
                base.minSpacingUv, base.interiorMarginUv,
                base.sagittaUv, base.collinearTurnRadians, base.tipTurnRadians, base.splitAspect,
                base.minRegionCells, base.maxDepth, base.rasterMaxDim,
                intProperty("turboMesh.maxPoints", base.maxPoints, 64, 65536), base.seed,
                doubleProperty("turboMesh.edgeMinContrast", base.edgeMinContrast, 0.01, 1.0),
                doubleProperty("turboMesh.edgeColorDistance", base.edgeColorDistance, 0.01, 1.8),
                doubleProperty("turboMesh.edgeMinLengthUv", base.edgeMinLengthUv, 0.0, 0.5),
                doubleProperty("turboMesh.edgeDpToleranceUv", base.edgeDpToleranceUv, 0.0, 0.1),
                intProperty("turboMesh.edgeStitchCells", base.edgeStitchCells, 0, 64));
    }
}
