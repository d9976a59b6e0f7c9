/*
 * Holds a computed atlas layout in one of two shapes: rectangle placements per item, or one
 * polygon plan per page. The canonical constructor copies every list into unmodifiable form. Each
 * per-page list must be empty or match pageCount exactly, so lookups by page index stay in range.
 * Placements are checked against the page count after the copies. pageSize falls back to the
 * shared page size when no per-page sizes are given.
 */
package dev.calnolix.sdk.cubism.textureatlas;

import dev.calnolix.sdk.CubismEditor;

import java.util.List;
import java.util.Objects;

/**
 * A planned atlas layout: rectangle placements, or one polygon plan per page.
 *
 * @param pageWidth page width, or the widest page when pages differ
 * @param pageHeight page height, or the tallest page when pages differ
 * @param pageCount number of pages
 * @param pageNames one name per page, or empty
 * @param placements rectangle placements; empty when the pages are polygon plans
 * @param scale scale applied to every item
 * @param pageSizes one size per page, or empty when every page is {@code pageWidth x pageHeight}
 * @param polygonPages one polygon plan per page, or empty
 */
@CubismEditor
public record TextureAtlasLayoutPlan(
        int pageWidth,
        int pageHeight,
        int pageCount,
        List<String> pageNames,
        List<TextureAtlasPlacement> placements,
        double scale,
        List<TextureAtlasPageSize> pageSizes,
        List<TextureAtlasPolygonPlan> polygonPages) {
    /**
     * Copies the lists and rejects an empty page, fewer than one page, a non-positive scale, a
     * per-page list whose length differs from the page count, and a placement on a missing page.
     */
    public TextureAtlasLayoutPlan {
        if (pageWidth < 1 || pageHeight < 1) {
            throw new IllegalArgumentException("page size must be positive");
        }
        if (pageCount < 1) {
            throw new IllegalArgumentException("a plan has at least one page");
        }
        // isFinite rules out NaN and infinities first, since NaN <= 0 is false and NaN would pass
        // the second test on its own.
        if (!Double.isFinite(scale) || scale <= 0) {
            throw new IllegalArgumentException("scale must be finite and positive");
        }
        // Each per-page list may be empty or hold exactly pageCount entries; with three pages, a
        // list of two names throws.
        pageNames = perPage(pageNames, pageCount, "page names");
        placements = List.copyOf(placements);
        pageSizes = perPage(pageSizes, pageCount, "page sizes");
        polygonPages = perPage(polygonPages, pageCount, "polygon pages");
        // Runs over the copied list. An index equal to pageCount is already past the last page, so
        // index 2 on a two-page plan throws.
        for (final TextureAtlasPlacement placement : placements) {
            if (placement.pageIndex() >= pageCount) {
                throw new IllegalArgumentException("placement of " + placement.textureId()
                        + " is on page " + placement.pageIndex() + " of " + pageCount);
            }
        }
    }

    /** A rectangle plan of equal pages at scale 1. */
    public TextureAtlasLayoutPlan(int pageWidth, int pageHeight, int pageCount, List<TextureAtlasPlacement> placements) {
        // Leaves names, per-page sizes and polygon pages empty, so every page is pageWidth x
        // pageHeight.
        this(pageWidth, pageHeight, pageCount, List.of(), placements, 1.0, List.of(), List.of());
    }

    /** A named rectangle plan with per-page sizes. */
    public TextureAtlasLayoutPlan(int pageWidth, int pageHeight, int pageCount, List<String> pageNames,
            List<TextureAtlasPlacement> placements, double scale, List<TextureAtlasPageSize> pageSizes) {
        this(pageWidth, pageHeight, pageCount, pageNames, placements, scale, pageSizes, List.of());
    }

    /** A plan of the current page alone, as single-page layouts return it. */
    public static TextureAtlasLayoutPlan currentPage(
            int pageWidth, int pageHeight, List<TextureAtlasPlacement> placements, double scale) {
        // Fixes pageCount at 1, so every placement must be on page 0.
        return new TextureAtlasLayoutPlan(pageWidth, pageHeight, 1, List.of(), placements, scale, List.of(), List.of());
    }

    /**
     * Returns the size of one page: its own size when the plan lists page sizes, otherwise the
     * plan's page size.
     *
     * @throws IllegalArgumentException for an index outside the plan's pages
     */
    public TextureAtlasPageSize pageSize(int pageIndex) {
        if (pageIndex < 0 || pageIndex >= pageCount) {
            throw new IllegalArgumentException("page " + pageIndex + " is outside " + pageCount + " pages");
        }
        // With three pages and no size list, every index from 0 to 2 returns pageWidth x
        // pageHeight; with a size list, it returns that list's entry at the index.
        return pageSizes.isEmpty() ? new TextureAtlasPageSize(pageWidth, pageHeight) : pageSizes.get(pageIndex);
    }

    private static <T> List<T> perPage(List<T> values, int pageCount, String name) {
        final List<T> copy = List.copyOf(Objects.requireNonNull(values, name));
        // An empty list passes for any page count and stands for no per-page values.
        if (!copy.isEmpty() && copy.size() != pageCount) {
            throw new IllegalArgumentException(name + " must be empty or one per page");
        }
        return copy;
    }
}
