/*
 * Registers a texture-atlas layout algorithm named "bitmask-nesting" whose planning is done by
 * BitmaskNestingPlanner. init must run before enable, which picks Planner when the polygon layout
 * service is available and otherwise logs a notice and picks RectanglePlanner, a rectangle-only
 * wrapper around Planner. Planner turns each request into polygon items and constraints, runs
 * compute, and maps the polygon result back to the requested plan type. Multi-page requests are
 * built by repeating single-page passes over the items still unplaced until none remain or the
 * page budget runs out.
 */
package dev.calnolix.plugin.atlasnesting;

import dev.calnolix.plugin.atlasnesting.layout.BitmaskNestingPlanner;
import dev.calnolix.plugin.atlasnesting.layout.NestingFailure;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasItemLayoutPolicy;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasLayoutAlgorithm;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasLayoutBackend;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasLayoutConstraints;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasLayoutItem;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasLayoutPlan;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasLayoutPlanner;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasLayoutQuality;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasOutline;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasOutlineSource;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasPackingException;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasPlacement;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasPolygonConstraints;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasPolygonItem;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasPolygonLayoutPlanner;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasPolygonLayoutService;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasPolygonLayoutSnapshot;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasPolygonPlacement;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasPolygonPlan;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasRotationMode;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasSinglePageOptions;
import dev.calnolix.sdk.plugin.PluginContext;
import dev.calnolix.sdk.plugin.CalnolixPlugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public final class TextureAtlasNestingPlugin implements CalnolixPlugin {
    /**
     * Null until init stores it; enable and every Planner call read it for the cubism services,
     * the logger and localized text, so both depend on init having run.
     */
    private PluginContext context;

    @Override
    public void init(final PluginContext pluginContext) {
        this.context = Objects.requireNonNull(pluginContext, "context");
    }

    @Override
    public void enable() {
        // Calling enable before init fails fast here rather than with a null dereference further
        // down.
        if (this.context == null) {
            throw new IllegalStateException("Plugin is not initialized");
        }
        final TextureAtlasPolygonLayoutService polygonLayouts = this.context.cubism().textureAtlasPolygonLayouts();
        TextureAtlasLayoutPlanner planner;
        // Without the polygon service, the registered planner implements only the rectangle
        // planner interface, so polygon planning is not offered.
        if (polygonLayouts.isAvailable()) {
            planner = new Planner();
        } else {
            this.context.logger().info(this.context.localization().text("texture-atlas.nesting.bounds-mode"));
            planner = new RectanglePlanner();
        }
        // The two boolean flags are passed as false; the planner chosen above is what receives
        // every layout request for this algorithm id.
        this.context.cubism().textureAtlasAlgorithms().register(new TextureAtlasLayoutAlgorithm(
                "bitmask-nesting",
                this.context.localization().text("texture-atlas.algorithm.bitmask-nesting"),
                false,
                false,
                planner
        ));
        this.context.logger().info("Bitmask Nesting packing enabled");
    }

    /**
     * Implements only the rectangle interface and hands each call to a fresh Planner, which keeps
     * no state between calls other than its link to the enclosing plugin.
     */
    final class RectanglePlanner implements TextureAtlasLayoutPlanner {
        @Override
        public boolean supportsCompleteAtlas() {
            return true;
        }

        @Override
        public TextureAtlasLayoutPlan plan(
                final List<TextureAtlasLayoutItem> items,
                final TextureAtlasLayoutConstraints constraints
        ) {
            return new Planner().plan(items, constraints);
        }
    }

    /**
     * Serves both polygon and rectangle requests through compute; each compute call builds a new
     * BitmaskNestingPlanner with the given gap.
     */
    final class Planner implements TextureAtlasPolygonLayoutPlanner {
        @Override
        public boolean supportsCompleteAtlas() {
            return true;
        }

        @Override
        public TextureAtlasPolygonPlan planPolygon(
                final TextureAtlasPolygonLayoutSnapshot snapshot,
                final boolean parallel
        ) {
            final long startedAt = System.nanoTime();
            // Polygon requests use twice the margin as the gap between items, e.g. margin 3 gives
            // gap 6; multiplyExact throws ArithmeticException instead of wrapping on overflow.
            final TextureAtlasPolygonPlan plan = this.compute(
                    snapshot.items(),
                    snapshot.constraints(),
                    Math.multiplyExact(snapshot.constraints().margin(), 2)
            );
            // Logs item, placement and overflow counts, the plan scale and the elapsed planner
            // time in milliseconds together with the plan's own diagnostics.
            TextureAtlasNestingPlugin.this.context.logger().info(
                    "bitmask-nesting: items=" + snapshot.items().size()
                            + " placed=" + plan.placements().size()
                            + " overflow=" + plan.overflowTextureIds().size()
                            + " scale=" + plan.scale()
                            + " plannerMs=" + (System.nanoTime() - startedAt) / 1_000_000.0
                            + " " + plan.diagnostics()
            );
            return plan;
        }

        @Override
        public TextureAtlasLayoutPlan plan(
                final List<TextureAtlasLayoutItem> items,
                final TextureAtlasLayoutConstraints constraints
        ) {
            // Null single-page options select the multi-page path; otherwise the request is for
            // exactly one page and is answered with a current-page plan.
            if (constraints.singlePageOptions() == null) {
                return this.planCompleteAtlas(items, constraints);
            }
            final ArrayList<TextureAtlasPolygonItem> polygonItems = new ArrayList<>();
            // Kept to recover each item's unscaled size for the placement conversion below; with
            // duplicate texture ids the later item replaces the earlier one here while both stay
            // in the polygon list.
            final var itemsById = new HashMap<String, TextureAtlasLayoutItem>();
            for (final var item : items) {
                itemsById.put(item.textureId(), item);
                // Every item is nested as its full bounding rectangle, marked as a bounds
                // fallback.
                polygonItems.add(new TextureAtlasPolygonItem(
                        item.textureId(),
                        item.width(),
                        item.height(),
                        TextureAtlasOutline.rect(item.width(), item.height()),
                        TextureAtlasItemLayoutPolicy.participating(item.textureId()),
                        TextureAtlasOutlineSource.BOUNDS_FALLBACK,
                        null,
                        false
                ));
            }
            final double requestedScale = constraints.singlePageOptions().requestedScale();
            // Rotation is limited to quarter turns when the request allows rotation, and the
            // requested scale is passed through unchanged.
            final var polygonConstraints = new TextureAtlasPolygonConstraints(
                    constraints.pageWidth(),
                    constraints.pageHeight(),
                    constraints.edgeMargin(),
                    constraints.allowRotation() ? TextureAtlasRotationMode.QUARTER : TextureAtlasRotationMode.NONE,
                    requestedScale,
                    TextureAtlasLayoutBackend.AUTO,
                    TextureAtlasLayoutQuality.BALANCED
            );
            // Unlike planPolygon, the item padding is used as the gap as is, not doubled.
            final var result = this.compute(polygonItems, polygonConstraints, constraints.itemPadding());
            final var placements = new ArrayList<TextureAtlasPlacement>();
            for (final var placement : result.placements()) {
                final var item = itemsById.get(placement.textureId());
                final double radians = Math.toRadians(placement.angleDeg());
                final double axisWidth = item.width() * placement.scale();
                final double axisHeight = item.height() * placement.scale();
                final double cosine = Math.cos(radians);
                final double sine = Math.sin(radians);
                // Converts the rotated placement to its axis-aligned bounding box: a corner of the
                // rotated w by h box lies at (cos w, sin w) or (-sin h, cos h), and the negative
                // parts move the origin. For 90 degrees, x=100, y=10, w=40, h=20 at scale 1:
                // originX = 100 + 0 - 20 = 80, originY = 10.
                final int originX = (int) Math.round(placement.x()
                        + Math.min(0, cosine * axisWidth) + Math.min(0, -sine * axisHeight));
                final int originY = (int) Math.round(placement.y()
                        + Math.min(0, sine * axisWidth) + Math.min(0, cosine * axisHeight));
                // A turn counts as a quarter turn when |sin| exceeds 0.5, and then width and
                // height swap; the example above yields a 20 by 40 box at (80, 10).
                final boolean quarterTurn = Math.abs(Math.sin(radians)) > 0.5;
                placements.add(new TextureAtlasPlacement(
                        placement.textureId(),
                        0,
                        originX,
                        originY,
                        (int) Math.ceil(quarterTurn ? axisHeight : axisWidth),
                        (int) Math.ceil(quarterTurn ? axisWidth : axisHeight),
                        quarterTurn
                ));
            }
            // All placements go on page index 0 and the plan carries the scale the polygon planner
            // settled on.
            return TextureAtlasLayoutPlan.currentPage(constraints.pageWidth(), constraints.pageHeight(), placements, result.scale());
        }

        /**
         * Fills one page at a time, at scale 1.0 with no rotation, using each item's own outline
         * or its bounding rectangle when it has none, and keeps the polygon pages in the result.
         */
        private TextureAtlasLayoutPlan planOutlinedAtlas(
                final List<TextureAtlasLayoutItem> items,
                final TextureAtlasLayoutConstraints constraints
        ) {
            final var remaining = new ArrayList<>(items);
            final var pages = new ArrayList<TextureAtlasPolygonPlan>();
            // Each pass rebuilds the polygon items from the items still unplaced, so a page only
            // sees what earlier pages left over.
            do {
                final var polygonItems = remaining.stream().map(item -> new TextureAtlasPolygonItem(
                        item.textureId(),
                        item.width(),
                        item.height(),
                        item.outline() == null ? TextureAtlasOutline.rect(item.width(), item.height()) : item.outline(),
                        TextureAtlasItemLayoutPolicy.participating(item.textureId()),
                        item.outline() == null ? TextureAtlasOutlineSource.BOUNDS_FALLBACK
                                : TextureAtlasOutlineSource.DRAW_DATA_SHAPES,
                        null,
                        false
                )).toList();
                final var page = this.compute(polygonItems, new TextureAtlasPolygonConstraints(
                        constraints.pageWidth(),
                        constraints.pageHeight(),
                        constraints.edgeMargin(),
                        TextureAtlasRotationMode.NONE,
                        1.0,
                        TextureAtlasLayoutBackend.AUTO,
                        TextureAtlasLayoutQuality.BALANCED
                ), constraints.itemPadding());
                // A pass that places nothing would loop forever, so it fails on the first
                // remaining item instead.
                if (page.placements().isEmpty()) {
                    throw new TextureAtlasPackingException(
                            remaining.get(0).textureId(),
                            TextureAtlasPackingException.Reason.ITEM_DOES_NOT_FIT
                    );
                }
                // Each page is rewrapped at scale 1.0 with an empty overflow list, since items
                // left over go to the next page rather than being reported as overflow.
                pages.add(new TextureAtlasPolygonPlan(
                        page.pageWidth(), page.pageHeight(), 1.0, page.placements(), List.of(), page.backend(), page.diagnostics()
                ));
                final var placed = page.placements().stream()
                        .map(TextureAtlasPolygonPlacement::textureId)
                        .collect(Collectors.toSet());
                remaining.removeIf(item -> placed.contains(item.textureId()));
                // After the page that reaches maxPages, any item still left ends planning with a
                // page-budget failure naming the first such item.
                if (!remaining.isEmpty() && pages.size() >= constraints.maxPages()) {
                    throw new TextureAtlasPackingException(
                            remaining.get(0).textureId(),
                            TextureAtlasPackingException.Reason.PAGE_BUDGET_EXHAUSTED
                    );
                }
            } while (!remaining.isEmpty());
            return new TextureAtlasLayoutPlan(
                    constraints.pageWidth(), constraints.pageHeight(), pages.size(),
                    List.of(), List.of(), 1.0, List.of(), pages
            );
        }

        /**
         * Multi-page planning for rectangle items; as soon as any item carries an outline the
         * whole request goes to planOutlinedAtlas instead.
         */
        private TextureAtlasLayoutPlan planCompleteAtlas(
                final List<TextureAtlasLayoutItem> items,
                final TextureAtlasLayoutConstraints constraints
        ) {
            if (items.stream().anyMatch(item -> item.outline() != null)) {
                return this.planOutlinedAtlas(items, constraints);
            }
            final var remaining = new ArrayList<>(items);
            final var placements = new ArrayList<TextureAtlasPlacement>();
            // Each pass asks for a single page at scale 1.0 with the item padding kept and both
            // boolean options off, which also makes the nested plan call take its single-page
            // branch rather than recurse back here.
            final var pageConstraints = new TextureAtlasLayoutConstraints(
                    constraints.pageWidth(),
                    constraints.pageHeight(),
                    constraints.edgeMargin(),
                    constraints.itemPadding(),
                    1,
                    false,
                    false,
                    new TextureAtlasSinglePageOptions(1.0)
            );
            var pageCount = 0;
            // The loop body runs at least once, so an empty item list yields a plan of one page
            // with no placements and no exception.
            do {
                final var page = this.plan(remaining, pageConstraints);
                if (!remaining.isEmpty() && page.placements().isEmpty()) {
                    throw new TextureAtlasPackingException(
                            remaining.get(0).textureId(),
                            TextureAtlasPackingException.Reason.ITEM_DOES_NOT_FIT
                    );
                }
                // Page indices follow the order the passes run, starting at 0.
                final var pageIndex = pageCount++;
                for (final var placement : page.placements()) {
                    // Each placement is copied with its pass's page index and marked not rotated.
                    placements.add(new TextureAtlasPlacement(
                            placement.textureId(), pageIndex, placement.x(), placement.y(),
                            placement.width(), placement.height(), false
                    ));
                }
                final var placed = page.placements().stream()
                        .map(TextureAtlasPlacement::textureId)
                        .collect(Collectors.toSet());
                remaining.removeIf(item -> placed.contains(item.textureId()));
                if (!remaining.isEmpty() && pageCount >= constraints.maxPages()) {
                    throw new TextureAtlasPackingException(
                            remaining.get(0).textureId(),
                            TextureAtlasPackingException.Reason.PAGE_BUDGET_EXHAUSTED
                    );
                }
            } while (!remaining.isEmpty());
            return new TextureAtlasLayoutPlan(constraints.pageWidth(), constraints.pageHeight(), pageCount, placements);
        }

        /**
         * Turns a NestingFailure into an IllegalArgumentException whose message is the failure's
         * key formatted through localization, keeping the failure as the cause.
         */
        private TextureAtlasPolygonPlan compute(
                final List<TextureAtlasPolygonItem> items,
                final TextureAtlasPolygonConstraints constraints,
                final int gap
        ) {
            try {
                return new BitmaskNestingPlanner(gap).plan(items, constraints);
            } catch (final NestingFailure failure) {
                throw new IllegalArgumentException(
                        TextureAtlasNestingPlugin.this.context.localization()
                                .format(failure.messageKey(), failure.arguments()),
                        failure
                );
            }
        }
    }
}
