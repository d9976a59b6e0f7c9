/*
 * Turns an atlas layout snapshot and plan into bounded JSON-ready maps, parses a plan back from
 * such a map, checks a plan against a snapshot, and builds a plan with a shelf packer. The two
 * project methods reject unsupported features (per-page options, rotation, scaling, polygon pages)
 * with UnsupportedOperationException and oversized inputs with Budget. validate and shelf both
 * call project first, so every plan they accept or produce has passed those limits. parse checks
 * only shape and integer exactness, so a parsed plan must still go through validate before use.
 * The snapshot projection and a validated plan's projection are both held under MAX_BYTES by
 * budget.
 */
package dev.calnolix.plugin.mcp;

import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasLayoutConstraints;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasLayoutItem;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasLayoutPlan;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasLayoutSnapshot;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasPageSize;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasPlacement;
import dev.calnolix.sdk.json.Json;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;

/**
 * Exact projection, validation and deterministic layout planning for the atlas workflow.
 * <p>
 * The projections expose the packing-relevant facts while bounding identifiers, vertices, items and pages.
 */
final class McpAtlasLayout {
    static final int MAX_ITEMS = 512;
    static final int MAX_PAGES = 32;
    static final int MAX_DIMENSION = 8192;
    static final int MAX_VERTICES = 8_192;
    /**
     * Upper bound on the UTF-8 size of a serialized projection: 240 × 1024 = 245,760 bytes,
     * enforced by budget.
     */
    static final int MAX_BYTES = 240 * 1024;
    /**
     * 8192 × 8192 = 67,108,864, the largest pixel budget validate accepts for maxTotalPixels.
     */
    static final long MAX_PIXELS = (long) MAX_DIMENSION * MAX_DIMENSION;

    /**
     * Builds the read-side view of a snapshot: each item's id and size, plus a digest of its
     * outline rings and their vertex count instead of raw outline points, along with a hashed
     * atlas id, the constraints and the projected current plan. Throws
     * UnsupportedOperationException for features the shelf workflow cannot represent, and Budget
     * when any limit is exceeded, including the final serialized size.
     */
    static Map<String, Object> project(TextureAtlasLayoutSnapshot snapshot) {
        TextureAtlasLayoutConstraints constraints = snapshot.constraints();
        // Any of these would make the current layout something this workflow cannot reproduce, so
        // the snapshot is refused rather than partially projected.
        if (constraints.singlePageOptions() != null || constraints.allowRotation() || constraints.allowScaling()
                || !snapshot.currentPlan().polygonPages().isEmpty()) {
            throw new UnsupportedOperationException();
        }
        if (constraints.pageWidth() > MAX_DIMENSION || constraints.pageHeight() > MAX_DIMENSION
                || constraints.maxPages() > MAX_PAGES || snapshot.items().size() > MAX_ITEMS) {
            throw new Budget();
        }
        var items = new ArrayList<Map<String, Object>>();
        var vertices = 0;
        for (var item : snapshot.items()) {
            // Passed through McpDomainSupport.text with a 4096 limit only for its checks; the
            // return value is discarded and the raw id is stored below.
            McpDomainSupport.text(item.textureId(), 4096);
            if (item.width() > MAX_DIMENSION || item.height() > MAX_DIMENSION) {
                throw new Budget();
            }
            LinkedHashMap<String, Object> value = new LinkedHashMap<>();
            value.put("textureId", item.textureId());
            value.put("width", item.width());
            value.put("height", item.height());
            String outlineHash = null;
            var outlineVertexCount = 0;
            if (item.outline() != null) {
                var rings = new ArrayList<>();
                for (var ring : item.outline().rings()) {
                    // addExact throws ArithmeticException instead of wrapping. The per-item count
                    // feeds outlineVertexCount, and the running total across all items enforces
                    // MAX_VERTICES; two items of 5000 vertices fail on the ring that pushes the
                    // total to 10000.
                    outlineVertexCount = Math.addExact(outlineVertexCount, ring.length);
                    vertices = Math.addExact(vertices, ring.length);
                    if (vertices > MAX_VERTICES) {
                        throw new Budget();
                    }
                    // Each point becomes a two-element list, reading only indices 0 and 1, so the
                    // digest is taken over plain JSON-like values.
                    rings.add(Arrays.stream(ring)
                            .map(point -> List.of(point[0], point[1]))
                            .toList());
                }
                // Only the digest leaves this method, so outline geometry is summarized but not
                // exposed.
                outlineHash = McpWriteResults.digest(rings);
            }
            // Items without an outline get a null hash and a vertex count of 0.
            value.put("outlineHash", outlineHash);
            value.put("outlineVertexCount", outlineVertexCount);
            items.add(Collections.unmodifiableMap(value));
        }
        // The native atlas id is never emitted directly; only a digest of a one-entry map holding
        // it is.
        var result = Map.<String, Object>of(
                "documentId", McpDomainSupport.text(snapshot.documentId(), 4096),
                "modelId", McpDomainSupport.text(snapshot.modelId(), 4096),
                "atlasIdHash", McpWriteResults.digest(Map.of("nativeAtlasId", snapshot.atlasId())),
                "constraints", Map.of(
                        "pageWidth", constraints.pageWidth(),
                        "pageHeight", constraints.pageHeight(),
                        "edgeMargin", constraints.edgeMargin(),
                        "itemPadding", constraints.itemPadding(),
                        "maxPages", constraints.maxPages()),
                "items", List.copyOf(items),
                "currentPlan", project(snapshot.currentPlan()));
        // Rejects the projection when its JSON form exceeds MAX_BYTES, even after every per-field
        // limit has passed.
        budget(result);
        return result;
    }

    /**
     * Produces the wire form of a plan, with scale fixed to 1. Placements are sorted by textureId
     * so that equal plans project identically regardless of list order. It checks counts and page
     * dimensions and rejects polygon pages or any scale other than exactly 1.0. It does not check
     * placement geometry; that is left to validate.
     */
    static Map<String, Object> project(TextureAtlasLayoutPlan plan) {
        if (plan.pageCount() > MAX_PAGES || plan.placements().size() > MAX_ITEMS
                || plan.pageWidth() > MAX_DIMENSION || plan.pageHeight() > MAX_DIMENSION) {
            throw new Budget();
        }
        if (!plan.polygonPages().isEmpty() || plan.scale() != 1.0) {
            throw new UnsupportedOperationException();
        }
        // Page names are only length-checked here; the list itself is emitted unchanged.
        plan.pageNames().forEach(name -> McpDomainSupport.text(name, 128));
        var placements = plan.placements().stream().sorted(Comparator.comparing(TextureAtlasPlacement::textureId))
                .map(placement -> Map.<String, Object>of(
                        "textureId", McpDomainSupport.text(placement.textureId(), 4096),
                        "pageIndex", placement.pageIndex(),
                        "x", placement.x(),
                        "y", placement.y(),
                        "width", placement.width(),
                        "height", placement.height(),
                        "rotated", placement.rotated()))
                .toList();
        return Map.of(
                "pageWidth", plan.pageWidth(),
                "pageHeight", plan.pageHeight(),
                "pageCount", plan.pageCount(),
                "pageNames", plan.pageNames(),
                "pageSizes", IntStream.range(0, plan.pageCount())
                        .mapToObj(index -> Map.of(
                                "width", plan.pageSize(index).width(),
                                "height", plan.pageSize(index).height()))
                        .toList(),
                "placements", placements,
                "scale", 1);
    }

    /**
     * Rebuilds a plan from a decoded JSON value. The top level must have exactly the seven keys
     * project(plan) emits, with no extras or omissions, and each page size and placement must have
     * exactly its own keys. Numbers must be exact ints. Page counts matching list lengths, bounds
     * and overlaps are not checked here.
     */
    static TextureAtlasLayoutPlan parse(Object value) {
        var object = fields(value, "pageWidth", "pageHeight", "pageCount", "pageNames", "pageSizes", "placements", "scale");
        // compareTo is used instead of BigDecimal.equals, which would treat 1.0 and 1 as
        // different. So 1, 1.0 and 1.00 are all accepted, while 1.5 is rejected.
        if (!(object.get("scale") instanceof Number scale) || new BigDecimal(scale.toString()).compareTo(BigDecimal.ONE) != 0) {
            throw new IllegalArgumentException();
        }
        // Lists are capped before their elements are examined: at most MAX_PAGES names and sizes,
        // and MAX_ITEMS placements.
        var pageNames = list(object.get("pageNames"), MAX_PAGES).stream()
                .map(name -> McpDomainSupport.text(name, 128)).toList();
        var pageSizes = list(object.get("pageSizes"), MAX_PAGES).stream().map(size -> {
            var pageSize = fields(size, "width", "height");
            return new TextureAtlasPageSize(integer(pageSize.get("width")), integer(pageSize.get("height")));
        }).toList();
        var placements = list(object.get("placements"), MAX_ITEMS).stream().map(placement -> {
            var exact = fields(placement, "textureId", "pageIndex", "x", "y", "width", "height", "rotated");
            // rotated must be a real Boolean; a string or number is rejected rather than coerced.
            if (!(exact.get("rotated") instanceof Boolean rotated)) {
                throw new IllegalArgumentException();
            }
            return new TextureAtlasPlacement(
                    McpDomainSupport.text(exact.get("textureId"), 4096),
                    integer(exact.get("pageIndex")), integer(exact.get("x")), integer(exact.get("y")),
                    integer(exact.get("width")), integer(exact.get("height")), rotated);
        }).toList();
        // The stored scale is the literal 1, since the check above has already confirmed the input
        // equals it.
        return new TextureAtlasLayoutPlan(integer(object.get("pageWidth")), integer(object.get("pageHeight")),
                integer(object.get("pageCount")), pageNames, placements, 1, pageSizes);
    }

    /**
     * Accepts a plan only if it exactly covers the snapshot's items. Each item must be placed once
     * at its own size, unrotated, inside its page's edge margin, with itemPadding between boxes on
     * the same page. The number of distinct pages used must equal pageCount, and the page area
     * must fit the pixel budget. Rule violations throw IllegalArgumentException and size limits
     * throw Budget; the method returns normally only on success.
     */
    static void validate(TextureAtlasLayoutSnapshot snapshot, TextureAtlasLayoutPlan plan, long maxTotalPixels) {
        // Both projections run first only for their checks, so unsupported or oversized input
        // fails before any geometry is examined.
        project(snapshot);
        project(plan);
        var constraints = snapshot.constraints();
        // pageCount cannot exceed the snapshot's maxPages, and pageNames and pageSizes must each
        // have exactly pageCount entries.
        if (plan.pageCount() > constraints.maxPages() || plan.pageNames().size() != plan.pageCount()
                || plan.pageSizes().size() != plan.pageCount()) {
            throw new IllegalArgumentException();
        }
        long allocated = 0;
        int maxWidth = 0;
        int maxHeight = 0;
        for (var size : plan.pageSizes()) {
            if (size.width() > MAX_DIMENSION || size.height() > MAX_DIMENSION) {
                throw new Budget();
            }
            // Area is summed in long because 32 pages of 8192 × 8192 total 2,147,483,648 pixels,
            // one more than int can hold.
            allocated += (long) size.width() * size.height();
            maxWidth = Math.max(maxWidth, size.width());
            maxHeight = Math.max(maxHeight, size.height());
        }
        // pageWidth and pageHeight must equal the largest page dimensions; for example, pages of
        // 1024×512 and 512×2048 require 1024×2048.
        if (maxWidth != plan.pageWidth() || maxHeight != plan.pageHeight()) {
            throw new IllegalArgumentException();
        }
        // maxTotalPixels is the caller's budget, itself capped at MAX_PIXELS. The allocated total
        // counts whole page areas, not just the placed items.
        if (maxTotalPixels < 1 || maxTotalPixels > MAX_PIXELS || allocated > maxTotalPixels) {
            throw new Budget();
        }
        var items = new HashMap<String, TextureAtlasLayoutItem>();
        // If two snapshot items share a textureId, the later one replaces the earlier in this map.
        snapshot.items().forEach(item -> items.put(item.textureId(), item));
        var seen = new HashSet<String>();
        var usedPages = new HashSet<Integer>();
        for (var placement : plan.placements()) {
            var item = items.get(placement.textureId());
            // Each placement must name a known item, appear only once (seen.add returns false on a
            // repeat), be unrotated and keep the item's exact width and height.
            if (item == null || !seen.add(placement.textureId()) || placement.rotated()
                    || placement.width() != item.width() || placement.height() != item.height()) {
                throw new IllegalArgumentException();
            }
            var page = plan.pageSize(placement.pageIndex());
            // The rectangle must keep edgeMargin from every page edge. The sums are widened to
            // long so x + width + margin cannot overflow int. With page width 1024, margin 4 and
            // width 100, x may range from 4 to 920.
            if (placement.x() < constraints.edgeMargin() || placement.y() < constraints.edgeMargin()
                    || (long) placement.x() + placement.width() + constraints.edgeMargin() > page.width()
                    || (long) placement.y() + placement.height() + constraints.edgeMargin() > page.height()) {
                throw new IllegalArgumentException();
            }
            usedPages.add(placement.pageIndex());
        }
        // && binds tighter than ||, so these are three separate failure cases. Coverage must be
        // exact; with items present, the count of distinct used pages must equal pageCount; and an
        // empty snapshot is valid only as a single empty page.
        if (!seen.equals(items.keySet()) || !items.isEmpty() && usedPages.size() != plan.pageCount()
                || items.isEmpty() && plan.pageCount() != 1) {
            throw new IllegalArgumentException();
        }
        // Compares every pair of placements: at most 512 × 511 / 2 = 130,816 pairs. Two boxes on
        // one page conflict when their ranges, each extended by itemPadding, overlap on both axes.
        // With padding 2, a box at x 0 and width 10 conflicts with one at x 11, since 11 < 0 + 10
        // + 2, but not with one at x 12.
        for (int first = 0; first < plan.placements().size(); first++) {
            for (int second = first + 1; second < plan.placements().size(); second++) {
                var left = plan.placements().get(first);
                var right = plan.placements().get(second);
                var padding = constraints.itemPadding();
                if (left.pageIndex() == right.pageIndex()
                        && left.x() < right.x() + (long) right.width() + padding
                        && right.x() < left.x() + (long) left.width() + padding
                        && left.y() < right.y() + (long) right.height() + padding
                        && right.y() < left.y() + (long) left.height() + padding) {
                    throw new IllegalArgumentException();
                }
            }
        }
        // The plan's projection must also fit MAX_BYTES, because project(plan) alone does not
        // enforce the byte budget.
        budget(project(plan));
    }

    /**
     * Packs items into rows, sorted tallest first, then widest, then by textureId, so the same
     * snapshot always yields the same plan. An item that would cross the right margin starts a new
     * row below the current row's tallest item plus itemPadding. A row that would cross the bottom
     * margin starts a new page. The plan uses full-size pages named from 1 and is passed through
     * validate, so the result is either a valid plan or an exception.
     */
    static TextureAtlasLayoutPlan shelf(TextureAtlasLayoutSnapshot snapshot, long maxTotalPixels) {
        project(snapshot);
        var constraints = snapshot.constraints();
        var order = new ArrayList<>(snapshot.items());
        order.sort(Comparator.comparingInt(TextureAtlasLayoutItem::height).reversed()
                .thenComparing(Comparator.comparingInt(TextureAtlasLayoutItem::width).reversed())
                .thenComparing(TextureAtlasLayoutItem::textureId));
        var placements = new ArrayList<TextureAtlasPlacement>();
        var page = 0;
        var x = (long) constraints.edgeMargin();
        var y = (long) constraints.edgeMargin();
        var rowHeight = 0L;
        for (var item : order) {
            // An item larger than a page minus both margins can never be placed, so packing fails
            // immediately with DoesNotFit.
            if (item.width() + 2L * constraints.edgeMargin() > constraints.pageWidth()
                    || item.height() + 2L * constraints.edgeMargin() > constraints.pageHeight()) {
                throw new DoesNotFit();
            }
            // With page width 256, margin 4 and padding 2, a first 120-wide item leaves x at 126.
            // A second fits because 126 + 120 + 4 = 250 ≤ 256. A third would start at 248, so it
            // wraps to a new row.
            if (x + item.width() + constraints.edgeMargin() > constraints.pageWidth()) {
                x = constraints.edgeMargin();
                y += rowHeight + constraints.itemPadding();
                rowHeight = 0;
            }
            // Checked after a possible wrap, so a new row that would cross the bottom margin
            // starts the next page at the top-left margin.
            if (y + item.height() + constraints.edgeMargin() > constraints.pageHeight()) {
                page++;
                x = constraints.edgeMargin();
                y = constraints.edgeMargin();
                rowHeight = 0;
            }
            // The page index is bounded by whichever is lower, the snapshot's maxPages or
            // MAX_PAGES.
            if (page >= constraints.maxPages() || page >= MAX_PAGES) {
                throw new DoesNotFit();
            }
            // The int casts hold because the checks above keep x + width and y + height within the
            // page size, which is at most MAX_DIMENSION.
            placements.add(new TextureAtlasPlacement(item.textureId(), page, (int) x, (int) y,
                    item.width(), item.height(), false));
            x += (long) item.width() + constraints.itemPadding();
            rowHeight = Math.max(rowHeight, item.height());
        }
        // An empty snapshot still yields one page with no placements, which is the only empty
        // layout validate accepts.
        int pageCount = page + 1;
        var pageSizes = Collections.nCopies(pageCount, new TextureAtlasPageSize(
                constraints.pageWidth(), constraints.pageHeight()));
        var pageNames = IntStream.range(0, pageCount)
                .mapToObj(index -> "MCP Atlas " + (index + 1)).toList();
        var plan = new TextureAtlasLayoutPlan(constraints.pageWidth(), constraints.pageHeight(), pageCount,
                pageNames, placements, 1, pageSizes);
        // Packing never looks at maxTotalPixels, so a layout that packs but exceeds the pixel
        // budget throws Budget here.
        validate(snapshot, plan, maxTotalPixels);
        return plan;
    }

    /**
     * Sums the areas of pages 0 to pageCount - 1 in long, the same total validate compares with
     * maxTotalPixels.
     */
    static long pixels(TextureAtlasLayoutPlan plan) {
        long pixels = 0;
        for (int index = 0; index < plan.pageCount(); index++) {
            pixels += (long) plan.pageSize(index).width() * plan.pageSize(index).height();
        }
        return pixels;
    }

    /**
     * Serializes with Json.stringify and measures UTF-8 bytes, so non-ASCII text counts by its
     * encoded size. Returns the byte count when it is within MAX_BYTES.
     */
    static int budget(Map<String, ?> value) {
        var bytes = Json.stringify(value).getBytes(StandardCharsets.UTF_8).length;
        if (bytes > MAX_BYTES) {
            throw new Budget();
        }
        return bytes;
    }

    /**
     * Accepts any Number whose decimal value is an exact int. 3 and 3.0 pass, while 3.5 or
     * 2147483648 make intValueExact throw ArithmeticException.
     */
    static int integer(Object value) {
        if (value instanceof Number number) {
            return new BigDecimal(number.toString()).intValueExact();
        }
        throw new IllegalArgumentException();
    }

    /**
     * Requires a map whose key set is exactly the given names; Set.of also throws if the same name
     * is passed twice.
     */
    static Map<?, ?> fields(Object value, String... required) {
        if (!(value instanceof Map<?, ?> map) || !map.keySet().equals(Set.of(required))) {
            throw new IllegalArgumentException();
        }
        return map;
    }

    /**
     * Requires a list of at most max elements; element types are left to the caller.
     */
    static List<?> list(Object value, int max) {
        if (!(value instanceof List<?> list) || list.size() > max) {
            throw new IllegalArgumentException();
        }
        return list;
    }

    /**
     * Thrown when an input or output exceeds one of the size limits above.
     */
    static final class Budget extends RuntimeException {}

    /**
     * Thrown by shelf when an item, or the whole item set, cannot be placed within the page size
     * and page limit.
     */
    static final class DoesNotFit extends RuntimeException {}
}
