/*
 * Validated bundle of the tunables one Dalsoo planning call reads. The compact constructor rejects
 * bad values when the record is built, so every instance, including the one defaults() returns,
 * can be used as is.
 */
package dev.calnolix.plugin.atlasdalsoo;

import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasLayoutQuality;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasRotationMode;

import java.util.Objects;

/**
 * The Dalsoo polygon layout's tunables for one planning call.
 *
 * @param rotation which turns single-page layouts may use (FREE is reduced to QUARTER there)
 * @param automaticScale whether a single-page layout searches the largest scale that fits
 * @param fixedScale the scale of a single-page layout when not automatic
 * @param quality speed and density trade-off
 * @param useAbey whether free rotation tries the hull-edge alignments (Abeysooriya) rather than
 *     fixed angle steps (Dalalah)
 * @param autoScaleTolerance relative width of the scale bracket at which the search stops
 * @param autoScaleMaxTry most packings one scale search may run
 */
public record PolygonLayoutSettings(
        TextureAtlasRotationMode rotation,
        boolean automaticScale,
        double fixedScale,
        TextureAtlasLayoutQuality quality,
        boolean useAbey,
        double autoScaleTolerance,
        int autoScaleMaxTry) {

    public PolygonLayoutSettings {
        Objects.requireNonNull(rotation, "rotation");
        Objects.requireNonNull(quality, "quality");
        // Written as a negated comparison so NaN, for which every comparison is false, is rejected
        // along with zero and negatives; infinity needs its own test.
        if (!(fixedScale > 0) || Double.isInfinite(fixedScale)) {
            throw new IllegalArgumentException("fixed scale must be finite and positive");
        }
        // Both bounds are open, so 0.01 passes while 0, 1 and NaN fail.
        if (!(autoScaleTolerance > 0 && autoScaleTolerance < 1)) {
            throw new IllegalArgumentException("auto-scale tolerance must lie between 0 and 1");
        }
        if (autoScaleMaxTry < 1) {
            throw new IllegalArgumentException("auto-scale needs at least one try");
        }
    }

    /** Quarter turns, automatic scale, balanced quality, hull alignment, 1% tolerance, 10 tries. */
    public static PolygonLayoutSettings defaults() {
        // BALANCED is one of the three qualities the planner maps to a search grid of 32, 64 or
        // 128 cells; BALANCED gives 64.
        return new PolygonLayoutSettings(TextureAtlasRotationMode.QUARTER, true, 1.0,
                TextureAtlasLayoutQuality.BALANCED, true, 0.01, 10);
    }
}
