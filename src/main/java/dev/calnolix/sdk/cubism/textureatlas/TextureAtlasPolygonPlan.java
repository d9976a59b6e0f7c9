/*
 * Collects what one polygon layout run produced for a page: the placed items, the ids left over,
 * the single scale used, the backend and free-form diagnostics. All three collections are copied
 * into unmodifiable ones, so a plan cannot change after it is built. A scale of 0 is rejected, so
 * an automatic-scale request reaches a plan only as a concrete value.
 */
package dev.calnolix.sdk.cubism.textureatlas;

import dev.calnolix.sdk.CubismEditor;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A planned polygon page.
 *
 * @param pageWidth page width in pixels
 * @param pageHeight page height in pixels
 * @param scale scale the participating items were placed at
 * @param placements placed items
 * @param overflowTextureIds items that did not fit
 * @param backend backend that produced the plan
 * @param diagnostics planner facts for logs
 */
@CubismEditor
public record TextureAtlasPolygonPlan(
        int pageWidth,
        int pageHeight,
        double scale,
        List<TextureAtlasPolygonPlacement> placements,
        List<String> overflowTextureIds,
        TextureAtlasLayoutBackend backend,
        Map<String, String> diagnostics) {
    /** Copies the collections and rejects an empty page and a scale that is not positive. */
    public TextureAtlasPolygonPlan {
        if (pageWidth < 1 || pageHeight < 1) {
            throw new IllegalArgumentException("page size must be positive");
        }
        if (!Double.isFinite(scale) || scale <= 0) {
            throw new IllegalArgumentException("scale must be finite and positive");
        }
        placements = List.copyOf(placements);
        overflowTextureIds = List.copyOf(overflowTextureIds);
        Objects.requireNonNull(backend, "backend");
        // Map.copyOf fails on null keys or values, so a diagnostic must never map to null. The
        // copy's iteration order is unspecified.
        diagnostics = Map.copyOf(diagnostics);
    }
}
