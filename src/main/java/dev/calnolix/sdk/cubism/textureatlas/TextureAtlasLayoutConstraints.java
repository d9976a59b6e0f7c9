/*
 * Limits that one atlas layout must keep: page size, spacing, a page budget, and whether items may
 * turn or scale, plus options for laying out only the current page.
 */
package dev.calnolix.sdk.cubism.textureatlas;

import dev.calnolix.sdk.CubismEditor;

/**
 * Limits of one atlas layout.
 *
 * @param pageWidth page width in pixels
 * @param pageHeight page height in pixels
 * @param edgeMargin free pixels along every page edge
 * @param itemPadding free pixels between items
 * @param maxPages largest number of pages
 * @param allowRotation whether items may be turned
 * @param allowScaling whether items may be scaled
 * @param singlePageOptions set when only the current page is laid out; null for a whole atlas
 */
@CubismEditor
public record TextureAtlasLayoutConstraints(
        int pageWidth,
        int pageHeight,
        int edgeMargin,
        int itemPadding,
        int maxPages,
        boolean allowRotation,
        boolean allowScaling,
        TextureAtlasSinglePageOptions singlePageOptions) {
    /** Rejects an empty page, negative spacing and a page budget below one. */
    public TextureAtlasLayoutConstraints {
        if (pageWidth < 1 || pageHeight < 1) {
            throw new IllegalArgumentException("page size must be positive");
        }
        // Zero margin and zero padding are allowed, so items may touch each other and the page
        // edges.
        if (edgeMargin < 0 || itemPadding < 0) {
            throw new IllegalArgumentException("margin and padding must not be negative");
        }
        // A budget of one keeps every item on a single page.
        if (maxPages < 1) {
            throw new IllegalArgumentException("at least one page is needed");
        }
    }

    /** Constraints of a whole-atlas layout. */
    public TextureAtlasLayoutConstraints(int pageWidth, int pageHeight, int edgeMargin, int itemPadding,
            int maxPages, boolean allowRotation, boolean allowScaling) {
        // A null singlePageOptions marks a whole-atlas layout, so this constructor is the usual
        // way to build one.
        this(pageWidth, pageHeight, edgeMargin, itemPadding, maxPages, allowRotation, allowScaling, null);
    }
}
