package dev.calnolix.plugin.parametersync.domain;

/**
 * Transformation mode used while converting one synchronization group member
 * into another member.
 *
 * <h2>Mode reference</h2>
 *
 * <table>
 * <tr><th>Mode</th><th>Formula</th></tr>
 * <tr><td>{@link #NORMALIZED_RANGE}</td><td>target = tgtMin + t * (tgtMax - tgtMin), clamped to [tgtMin, tgtMax]</td></tr>
 * <tr><td>{@link #NORMALIZED_INVERTED}</td><td>target = tgtMax - t * (tgtMax - tgtMin), clamped to [tgtMin, tgtMax]</td></tr>
 * <tr><td>{@link #DIRECT}</td><td>target = source (raw value), clamped to [tgtMin, tgtMax]</td></tr>
 * <tr><td>{@link #RATIO}</td><td>target = source * ratio + offset, clamped to [tgtMin, tgtMax]</td></tr>
 * </table>
 *
 * <p>Normalized input modes use this convention:
 * {@code t = clamp((sourceValue - srcMin) / (srcMax - srcMin), 0, 1)}.
 */
public enum SyncMode {

    /**
     * Linear normalized interpolation.
     *
     * <p><b>Formula:</b> {@code target = tgtMin + t * (tgtMax - tgtMin)}</p>
     * <p>Where {@code t = clamp((source - srcMin) / (srcMax - srcMin), 0, 1)}.</p>
     *
     * <p><b>Example:</b> source ParamAngleX ranges from -30 to +30, target
     * ParamSiroAngleX ranges from -10 to +10. When source is 0, t=0.5 →
     * target = -10 + 0.5 * 20 = 0 (center alignment).</p>
     */
    NORMALIZED_RANGE,

    /**
     * Inverted normalized interpolation.
     *
     * <p><b>Formula:</b> {@code target = tgtMax - t * (tgtMax - tgtMin)}</p>
     * <p>Where {@code t = clamp((source - srcMin) / (srcMax - srcMin), 0, 1)}.</p>
     *
     * <p>Inverts direction: source min maps to target max, source max maps to
     * target min.</p>
     */
    NORMALIZED_INVERTED,

    /**
     * Direct value transfer without normalization.
     *
     * <p><b>Formula:</b> {@code target = clamp(source, tgtMin, tgtMax)}</p>
     *
     * <p>Uses the source value as-is, only clamping to target range.</p>
     */
    DIRECT,

    /**
     * Multiplied raw-value transformation.
     *
     * <p><b>Formula:</b> {@code target = clamp(source * ratio + offset, tgtMin, tgtMax)}</p>
     *
     * <p>Multiplies the source value by a ratio coefficient and adds an offset
     * before clamping to the target range.</p>
     */
    RATIO;

    // =====================================================================
    // Computation methods
    // =====================================================================

    /**
     * Compute the target value with explicit ratio and offset. The {@code ratio}
     * and {@code offset} parameters are ignored for modes other than
     * {@link #RATIO}.
     *
     * @param sourceValue raw source value
     * @param srcMin source parameter minimum
     * @param srcMax source parameter maximum
     * @param tgtMin target parameter minimum
     * @param tgtMax target parameter maximum
     * @param ratio multiplication factor for {@link #RATIO}
     * @param offset addition constant for {@link #RATIO}
     * @return the computed target value, clamped to [tgtMin, tgtMax]
     */
    public float computeTarget(float sourceValue,
                                float srcMin, float srcMax,
                                float tgtMin, float tgtMax,
                                float ratio, float offset) {
        // Example: source range [-30, 30], target range [0, 1], source 15 gives t = 0.75 and a
        // target of 0.75.
        return switch (this) {
            case NORMALIZED_RANGE -> {
                float t = normalize(sourceValue, srcMin, srcMax);
                yield clamp(tgtMin + t * (tgtMax - tgtMin), tgtMin, tgtMax);
            }
            // With the same ranges, source 15 gives 1 - 0.75 = 0.25.
            case NORMALIZED_INVERTED -> {
                float t = normalize(sourceValue, srcMin, srcMax);
                yield clamp(tgtMax - t * (tgtMax - tgtMin), tgtMin, tgtMax);
            }
            // The source range is ignored; only the target bounds apply.
            case DIRECT -> clamp(sourceValue, tgtMin, tgtMax);
            // Example: ratio 2, offset 1, source 3 gives 7, which is then clamped to tgtMax.
            case RATIO -> clamp(sourceValue * ratio + offset, tgtMin, tgtMax);
        };
    }

    /**
     * Compute the source value with explicit ratio and offset. This is the
     * inverse of {@link #computeTarget}.
     *
     * @param targetValue target parameter value to invert
     * @param srcMin source parameter minimum
     * @param srcMax source parameter maximum
     * @param tgtMin target parameter minimum
     * @param tgtMax target parameter maximum
     * @param ratio multiplication factor for {@link #RATIO}
     * @param offset addition constant for {@link #RATIO}
     * @return the source value, clamped to [srcMin, srcMax]
     */
    public float computeSource(float targetValue,
                                float srcMin, float srcMax,
                                float tgtMin, float tgtMax,
                                float ratio, float offset) {
        // The inverse is exact only when the forward result was not clamped. Values pushed past
        // the target bounds cannot be recovered.
        return switch (this) {
            case NORMALIZED_RANGE -> {
                // Example: target 0.75 in [0, 1] gives t = 0.75, so the source is -30 + 0.75 * 60
                // = 15.
                float t = normalize(targetValue, tgtMin, tgtMax);
                yield clamp(srcMin + t * (srcMax - srcMin), srcMin, srcMax);
            }
            case NORMALIZED_INVERTED -> {
                float t = normalize(targetValue, tgtMin, tgtMax);
                // Example: target 0.25 in [0, 1] gives a source of 30 - 0.25 * 60 = 15.
                yield clamp(srcMax - t * (srcMax - srcMin), srcMin, srcMax);
            }
            case DIRECT -> clamp(targetValue, srcMin, srcMax);
            case RATIO -> {
                // With a near-zero ratio the forward result is just the offset, so no unique
                // source exists. Returning srcMin also avoids dividing by zero.
                if (Math.abs(ratio) < 0.000001f) {
                    yield clamp(srcMin, srcMin, srcMax);
                }
                // Example: target 7 with ratio 2 and offset 1 gives (7 - 1) / 2 = 3.
                float unscaled = (targetValue - offset) / ratio;
                yield clamp(unscaled, srcMin, srcMax);
            }
        };
    }

    // =====================================================================
    // Internal helpers
    // =====================================================================

    private static float normalize(float value, float min, float max) {
        float range = max - min;
        // A zero-width range returns the midpoint instead of dividing by zero, so the mapped value
        // lands at the center of the other range.
        if (Math.abs(range) < 0.000001f) return 0.5f;
        // Clamping first keeps t within [0, 1] when min ≤ max.
        float clamped = Math.max(min, Math.min(max, value));
        return (clamped - min) / range;
    }

    /**
     * Math.max and Math.min return NaN for a NaN input, so NaN passes through unclamped.
     */
    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
