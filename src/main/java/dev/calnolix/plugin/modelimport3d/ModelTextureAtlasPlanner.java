/*
 * Plans how a model's textures are laid out on square power-of-two atlas pages. plan collapses
 * duplicate texture ids, rejects textures larger than the maximum edge and sorts the rest tallest
 * first. It then tries every page size from the smallest that holds the largest texture up to the
 * maximum edge, packing each size with packShelf. Sizes whose layout stays within the page and
 * pixel budgets become candidates, and one is picked by page count and pixel total. The result is
 * an immutable PlannedAtlas with placements, generated page names and a scale of 1.0.
 */
package dev.calnolix.plugin.modelimport3d;

import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasLayoutItem;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasPlacement;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.IntFunction;

final class ModelTextureAtlasPlanner {

    private ModelTextureAtlasPlanner() {
    }

    /**
     * Packing limits: the margin is kept clear along every page edge, and the padding separates
     * neighbouring items on a shelf and between shelves.
     */
    record Options(
            int maxAtlasEdge,
            int maxPages,
            long maxTotalPixels,
            int edgeMargin,
            int itemPadding
    ) {

        /**
         * The pixel budget here is 134,217,728, so at most eight full 4096 by 4096 pages of
         * 16,777,216 pixels each can pass it.
         */
        public static final Options DEFAULT = new Options(4096, 32, 64L * 1024L * 1024L * 2L, 2, 2);

        Options {
            // x & (x - 1) clears the lowest set bit, so it is zero only for a power of two: 4096 &
            // 4095 is 0, while 3000 & 2999 is not.
            if (maxAtlasEdge < 256 || (maxAtlasEdge & (maxAtlasEdge - 1)) != 0) {
                throw new IllegalArgumentException("maxAtlasEdge must be a power of two >= 256");
            }
            if (maxPages < 1) {
                throw new IllegalArgumentException("maxPages must be positive");
            }
            if (maxTotalPixels < 1L) {
                throw new IllegalArgumentException("maxTotalPixels must be positive");
            }
            if (edgeMargin < 0 || itemPadding < 0) {
                throw new IllegalArgumentException("margin and padding must be non-negative");
            }
        }
    }

    record PlannedAtlas(
            int pageWidth,
            int pageHeight,
            int pageCount,
            List<String> pageNames,
            List<TextureAtlasPlacement> placements,
            double scale
    ) {

        PlannedAtlas {
            // Copying makes both lists unmodifiable, so a returned plan cannot be changed through
            // the caller's lists.
            pageNames = List.copyOf(pageNames);
            placements = List.copyOf(placements);
        }
    }

    /**
     * One page size that packed successfully, with its pixel cost (pageCount times pageSize
     * squared) kept for ranking.
     */
    private record Candidate(
            int pageSize,
            int pageCount,
            List<TextureAtlasPlacement> placements,
            long totalPixels
    ) {
    }

    static PlannedAtlas plan(List<TextureAtlasLayoutItem> items, Options options) {
        return plan(items, options, index -> "3D Model Atlas " + (index + 1));
    }

    static PlannedAtlas plan(
            List<TextureAtlasLayoutItem> items,
            Options options,
            IntFunction<String> pageNameProvider
    ) {
        Objects.requireNonNull(items, "items");
        Objects.requireNonNull(options, "options");
        Objects.requireNonNull(pageNameProvider, "pageNameProvider");
        if (items.isEmpty()) {
            throw new IllegalArgumentException("items must not be empty");
        }

        // Keyed by texture id, this keeps the first item seen. A repeat with the same size is
        // dropped, and a repeat with a different size is rejected.
        var uniqueMap = new LinkedHashMap<String, TextureAtlasLayoutItem>();
        for (var item : items) {
            var existing = uniqueMap.putIfAbsent(item.textureId(), item);
            if (existing != null && (existing.width() != item.width() || existing.height() != item.height())) {
                throw new IllegalArgumentException(
                        "Conflicting dimensions for duplicate textureId "
                                + item.textureId()
                                + ": "
                                + existing.width() + "x" + existing.height()
                                + " vs "
                                + item.width() + "x" + item.height()
                );
            }
        }
        var uniqueItems = new ArrayList<>(uniqueMap.values());
        var margin = options.edgeMargin();
        var padding = options.itemPadding();
        for (var item : uniqueItems) {
            if (item.width() > options.maxAtlasEdge() || item.height() > options.maxAtlasEdge()) {
                throw new ModelImportPlugin.LocalizedIllegalArgumentException(
                        "error.atlas-oversized",
                        "模型贴图尺寸超过宿主图集支持的上限。"
                );
            }
        }
        // Tallest first, then widest, then by id, so equal-sized textures get the same order
        // whatever the input order.
        var sortedItems = uniqueItems.stream()
                .sorted(Comparator
                        .comparingInt(TextureAtlasLayoutItem::height).reversed()
                        .thenComparing(Comparator.comparingInt(TextureAtlasLayoutItem::width).reversed())
                        .thenComparing((Function<TextureAtlasLayoutItem, String>) TextureAtlasLayoutItem::textureId))
                .toList();

        // minSize ends as the smallest power of two from 256 that holds every item plus its margin
        // on both sides. For example, a 300 by 200 texture with margin 2 needs 304, which lifts
        // minSize to 512. An item that exceeds even the maximum edge once margins are added forces
        // the maximum edge, where it gets a page of its own.
        var minSize = 256;
        for (var item : sortedItems) {
            var required = needsExclusivePage(item, options.maxAtlasEdge(), margin)
                    ? options.maxAtlasEdge()
                    : Math.toIntExact(Math.max((long) item.width(), (long) item.height()) + (margin * 2L));
            while (minSize < required) {
                minSize *= 2;
            }
        }

        var candidates = new ArrayList<Candidate>();
        // Each size is packed from scratch; a null result means the items could not fit within
        // maxPages at that size.
        for (var candidateSize = minSize; candidateSize <= options.maxAtlasEdge(); candidateSize *= 2) {
            var placements = packShelf(sortedItems, candidateSize, candidateSize, options.maxPages(), margin, padding);
            if (placements == null) {
                continue;
            }
            // Pages are numbered from zero, so the count is the highest page index plus one.
            var pageCount = 0;
            for (var placement : placements) {
                pageCount = Math.max(pageCount, placement.pageIndex() + 1);
            }
            var totalPixels = (long) pageCount * candidateSize * candidateSize;
            if (pageCount <= options.maxPages() && totalPixels <= options.maxTotalPixels()) {
                candidates.add(new Candidate(candidateSize, pageCount, placements, totalPixels));
            }
        }
        if (candidates.isEmpty()) {
            throw new ModelImportPlugin.LocalizedIllegalStateException(
                    "error.atlas-budget-exceeded",
                    "纹理图集超出内存或页数预算。"
            );
        }

        // Among candidates within 1.5x of the smallest pixel total, prefer the fewest pages.
        var minTotalPixels = candidates.stream()
                .mapToLong(Candidate::totalPixels)
                .min()
                .orElseThrow();
        // Pixel totals can trade for fewer pages. For example, 256 with 10 pages costs 655,360
        // pixels and 512 with 3 pages costs 786,432. The threshold is 983,040, so both qualify and
        // the 3-page layout wins.
        var pixelThreshold = (long) (minTotalPixels * 1.5);
        var efficientCandidates = candidates.stream()
                .filter(candidate -> candidate.totalPixels() <= pixelThreshold)
                .toList();

        // Ties on page count go to the smaller pixel total, then the smaller page size.
        var chosen = efficientCandidates.stream()
                .min(Comparator
                        .comparingInt(Candidate::pageCount)
                        .thenComparingLong(Candidate::totalPixels)
                        .thenComparingInt(Candidate::pageSize))
                .orElse(candidates.get(0));

        // Names come from the provider by zero-based page index; the default provider numbers them
        // from 1.
        var pageNames = new ArrayList<String>(chosen.pageCount());
        for (var index = 0; index < chosen.pageCount(); index++) {
            pageNames.add(pageNameProvider.apply(index));
        }
        return new PlannedAtlas(
                chosen.pageSize(),
                chosen.pageSize(),
                chosen.pageCount(),
                pageNames,
                chosen.placements(),
                1.0D
        );
    }

    /**
     * True when the item plus a margin on each side exceeds the page edge in either direction; the
     * sums are taken as long so large values cannot overflow int.
     */
    private static boolean needsExclusivePage(TextureAtlasLayoutItem item, int edge, int margin) {
        return item.width() + (2L * margin) > edge || item.height() + (2L * margin) > edge;
    }

    /**
     * Shelf packer for one page size: items keep their given order, fill rows left to right, and
     * start a new row or page when they run past the margin. It returns null whenever any item
     * cannot be placed within maxPages.
     */
    private static List<TextureAtlasPlacement> packShelf(
            List<TextureAtlasLayoutItem> items,
            int width,
            int height,
            int maxPages,
            int margin,
            int padding
    ) {
        var right = (long) width - margin;
        var bottom = (long) height - margin;
        var x = (long) margin;
        var y = (long) margin;
        var rowHeight = 0L;
        var page = 0;
        var placements = new ArrayList<TextureAtlasPlacement>(items.size());
        var shared = new ArrayList<TextureAtlasLayoutItem>();

        for (var item : items) {
            // Items that cannot fit inside the margins get their own page at 0,0 without margins,
            // so they fill the first pages in order.
            if (needsExclusivePage(item, width, margin)) {
                if (item.width() > width || item.height() > height || page >= maxPages) {
                    return null;
                }
                placements.add(new TextureAtlasPlacement(
                        item.textureId(),
                        page++,
                        0,
                        0,
                        item.width(),
                        item.height(),
                        false
                ));
            } else {
                shared.add(item);
            }
        }
        // Shared items start on the page after the exclusive ones, so that page must still be
        // within the limit.
        if (!shared.isEmpty() && page >= maxPages) {
            return null;
        }

        for (var item : shared) {
            if (item.width() > right - margin || item.height() > bottom - margin) {
                return null;
            }
            // Row overflow wraps below the tallest item of the row. For example, with width 512
            // and margin 2 the right bound is 510. A second 300-wide item at x 304 wraps to x 2
            // and y 2 + 200 + 2 = 204.
            if (x + item.width() > right) {
                x = margin;
                y += rowHeight + padding;
                rowHeight = 0L;
            }
            // A row that would pass the bottom bound moves to a fresh page at the top-left margin
            // corner.
            if (y + item.height() > bottom) {
                if (++page >= maxPages) {
                    return null;
                }
                x = margin;
                y = margin;
                rowHeight = 0L;
            }
            placements.add(new TextureAtlasPlacement(
                    item.textureId(),
                    page,
                    Math.toIntExact(x),
                    Math.toIntExact(y),
                    item.width(),
                    item.height(),
                    false
            ));
            // Padding is added after each item, so the next item in the row starts that far to its
            // right.
            x += item.width() + padding;
            rowHeight = Math.max(rowHeight, item.height());
        }
        return placements;
    }

}
