package dev.calnolix.plugin.turbomesh.domain.regions;

/**
 * Tuning for {@link RegionPlacementPlanner#plan}.
 *
 * <p>{@link #SPARSE} uses the defaults. {@link #DETAILED} keeps the middle nesting level;
 * {@link #HARD_SURFACE} uses a larger size floor and a fixed contrast. Null fields take defaults
 * scaled to the silhouette span.
 *
 * @param minRegionRatio     smallest fillable region as a fraction of the silhouette, (0,1]
 * @param contrast           boundary threshold, or null to auto-derive from the image
 * @param level              which nesting level to protect, 1 .. 3
 * @param trackCount         track count, 1..8
 * @param maxSpacing         longest raster distance between sites, or null
 * @param simplifyTolerance  boundary simplification tolerance, or null
 * @param minSpacing         minimum raster distance between sites, or null
 */
public record RegionPlacementParams(
        Double minRegionRatio,
        Double contrast,
        int level,
        int trackCount,
        Double maxSpacing,
        Double simplifyTolerance,
        Double minSpacing
) {

    /**
     * These defaults are also what resolve substitutes for a null minRegionRatio or contrast.
     */
    public static final double DEFAULT_MIN_REGION_RATIO = 0.006;
    public static final double DEFAULT_CONTRAST = 7.5;
    public static final int DEFAULT_LEVEL = 1;
    public static final int DEFAULT_TRACK_COUNT = 3;
    public static final int MAX_TRACK_COUNT = 8;
    public static final int LEVEL_COUNT = 3;

    /**
     * Auto values scale with the silhouette span. At a span of 1000 px, maxSpacing is 87,
     * simplifyTolerance 3.75 and minSpacing 9.
     */
    static final double AUTO_SPACING_SPAN_RATIO = 0.087;
    static final double AUTO_TOLERANCE_SPAN_RATIO = 0.00375;
    /**
     * The floors keep small silhouettes from getting sub-pixel values. At span 100 the tolerance
     * is max(0.6, 0.375) = 0.6 and minSpacing is max(1.5, 0.9) = 1.5. The floors stop applying
     * above spans of 160 and about 167 px.
     */
    static final double AUTO_TOLERANCE_FLOOR_PX = 0.6;
    static final double AUTO_MIN_SPACING_SPAN_RATIO = 0.009;
    static final double AUTO_MIN_SPACING_FLOOR_PX = 1.5;

    public static final RegionPlacementParams SPARSE = new RegionPlacementParams(
            DEFAULT_MIN_REGION_RATIO, null, DEFAULT_LEVEL, DEFAULT_TRACK_COUNT,
            null, null, null
    );

    public static final RegionPlacementParams DETAILED = new RegionPlacementParams(
            DEFAULT_MIN_REGION_RATIO, null, 2, DEFAULT_TRACK_COUNT,
            26.0, 1.2, 4.0
    );

    public static final RegionPlacementParams HARD_SURFACE = new RegionPlacementParams(
            0.015, 8.0, DEFAULT_LEVEL, DEFAULT_TRACK_COUNT,
            32.0, 1.2, 4.0
    );

    /** Checks the contract. */
    public void validate() {
        // Null fields pass every check here and are filled later by resolve. The ratio's lower
        // bound is exclusive, so 0 is rejected and 1 is accepted.
        requireInRange("minRegionRatio", minRegionRatio, 0.0, 1.0, false);
        requirePositive("contrast", contrast);
        if (level < 1 || level > LEVEL_COUNT) {
            throw new IllegalArgumentException(
                    "level must be within 1.." + LEVEL_COUNT + " but was " + level);
        }
        if (trackCount < 1 || trackCount > MAX_TRACK_COUNT) {
            throw new IllegalArgumentException(
                    "trackCount must be within 1.." + MAX_TRACK_COUNT + " but was " + trackCount);
        }
        requirePositive("maxSpacing", maxSpacing);
        requirePositive("simplifyTolerance", simplifyTolerance);
        requirePositive("minSpacing", minSpacing);
    }

    /** Resolves every null field against the silhouette span, in pixels. */
    public Resolved resolve(double silhouetteSpan) {
        // Written as !(span > 0) so that NaN fails too, since every comparison with NaN is false.
        if (!(silhouetteSpan > 0) || !Double.isFinite(silhouetteSpan)) {
            throw new IllegalArgumentException(
                    "silhouetteSpan must be positive and finite but was " + silhouetteSpan);
        }
        return new Resolved(
                minRegionRatio == null ? DEFAULT_MIN_REGION_RATIO : minRegionRatio,
                contrast == null ? DEFAULT_CONTRAST : contrast,
                level,
                trackCount,
                maxSpacing == null ? AUTO_SPACING_SPAN_RATIO * silhouetteSpan : maxSpacing,
                simplifyTolerance == null
                        ? Math.max(AUTO_TOLERANCE_FLOOR_PX, AUTO_TOLERANCE_SPAN_RATIO * silhouetteSpan)
                        : simplifyTolerance,
                minSpacing == null
                        ? Math.max(AUTO_MIN_SPACING_FLOOR_PX, AUTO_MIN_SPACING_SPAN_RATIO * silhouetteSpan)
                        : minSpacing
        );
    }

    /** {@link #resolve} output: every field concrete, spacing values in raster pixels. */
    public record Resolved(
            double minRegionRatio,
            double contrast,
            int level,
            int trackCount,
            double maxSpacing,
            double simplifyTolerance,
            double minSpacing
    ) {
    }

    private static void requirePositive(String name, Double value) {
        // Null means auto and is accepted. NaN, infinities, zero and negatives are rejected.
        if (value != null && (!Double.isFinite(value) || value <= 0)) {
            throw new IllegalArgumentException(
                    name + " must be positive and finite but was " + value);
        }
    }

    private static void requireInRange(String name, Double value, double low, double high, boolean inclusiveLow) {
        if (value == null) {
            return;
        }
        // The upper bound is always inclusive; only the lower bound's inclusiveness is selectable.
        boolean aboveLow = inclusiveLow ? value >= low : value > low;
        if (!Double.isFinite(value) || !aboveLow || value > high) {
            throw new IllegalArgumentException(
                    name + " must be within " + (inclusiveLow ? "[" : "(") + low + ", " + high
                            + "] but was " + value);
        }
    }
}
