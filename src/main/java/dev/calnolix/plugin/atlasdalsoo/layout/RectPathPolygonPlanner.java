/*
 * Adapts a polygon packer to the rectangle layout planner interface. A page is solved by turning
 * items into polygon items, using each item's outline or else its bounding rectangle, and running
 * a fresh DalsooPolygonPlanner. planPage then snaps each polygon placement to a quarter turn and
 * turns it into an axis-aligned rectangle. plan takes one of three paths: a single page when
 * single-page options are set, polygon pages when any item has an outline, or else rectangle pages
 * repeated until every item is placed or the page budget runs out.
 */
package dev.calnolix.plugin.atlasdalsoo.layout;

import dev.calnolix.plugin.atlasdalsoo.PolygonLayoutSettings;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasItemLayoutPolicy;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasLayoutBackend;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasLayoutConstraints;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasLayoutItem;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasLayoutPlan;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasLayoutPlanner;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasOutline;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasOutlineSource;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasPackingException;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasPlacement;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasPolygonConstraints;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasPolygonItem;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasPolygonPlacement;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasPolygonPlan;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasRotationMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Converts Dalsoo polygon output into SDK rectangle placements.
 */
public final class RectPathPolygonPlanner implements TextureAtlasLayoutPlanner {

    /**
     * Read once per plan call, so a changed setting applies to the next layout without rebuilding
     * the planner.
     */
    private final Supplier<PolygonLayoutSettings> settings;

    public RectPathPolygonPlanner(Supplier<PolygonLayoutSettings> settings) {
        this.settings = Objects.requireNonNull(settings, "settings");
    }

    /**
     * Convenience form that never allows parallel execution.
     */
    public TextureAtlasLayoutPlan plan(List<TextureAtlasLayoutItem> items, TextureAtlasLayoutConstraints constraints) {
        return plan(items, constraints, false);
    }

    @Override
    public TextureAtlasLayoutPlan plan(
            List<TextureAtlasLayoutItem> items,
            TextureAtlasLayoutConstraints constraints,
            boolean parallelExecutionAllowed) {
        Objects.requireNonNull(items, "items");
        Objects.requireNonNull(constraints, "constraints");
        PolygonLayoutSettings currentSettings = settings.get();
        // In single-page mode, items that do not fit are simply absent from the result, and the
        // solver's scale is kept.
        if (constraints.singlePageOptions() != null) {
            return this.planPage(items, constraints, parallelExecutionAllowed, currentSettings);
        }
        // One outlined item is enough to send the whole batch through polygon pages, whose result
        // carries no rectangle placements.
        if (items.stream().anyMatch(item -> item.outline() != null)) {
            return this.planOutlinedAtlas(items, constraints, parallelExecutionAllowed, currentSettings);
        }

        ArrayList<TextureAtlasLayoutItem> remaining = new ArrayList<>(items);
        ArrayList<TextureAtlasPlacement> placements = new ArrayList<>();
        int pageCount = 0;
        do {
            TextureAtlasLayoutPlan page = this.planPage(
                    remaining, constraints, parallelExecutionAllowed, currentSettings);
            // A page that places nothing while items remain would leave the list unchanged and
            // loop forever, so the first remaining item is reported instead.
            if (!remaining.isEmpty() && page.placements().isEmpty()) {
                throw new TextureAtlasPackingException(
                        remaining.get(0).textureId(),
                        TextureAtlasPackingException.Reason.ITEM_DOES_NOT_FIT);
            }
            // planPage puts every placement on page 0, so the page index is set here; rotated is
            // written as false because this path asks computePage for no rotation.
            int pageIndex = pageCount++;
            for (TextureAtlasPlacement placement : page.placements()) {
                placements.add(new TextureAtlasPlacement(
                        placement.textureId(),
                        pageIndex,
                        placement.x(),
                        placement.y(),
                        placement.width(),
                        placement.height(),
                        false));
            }
            // All items that share a texture id are removed once that id is placed.
            Set<String> placedIds = page.placements().stream()
                    .map(TextureAtlasPlacement::textureId)
                    .collect(Collectors.toSet());
            remaining.removeIf(item -> placedIds.contains(item.textureId()));
            // Checked after removal, so the last allowed page may still finish the job; e.g. with
            // maxPages 2, the second page must empty the list or packing fails.
            if (!remaining.isEmpty() && pageCount >= constraints.maxPages()) {
                throw new TextureAtlasPackingException(
                        remaining.get(0).textureId(),
                        TextureAtlasPackingException.Reason.PAGE_BUDGET_EXHAUSTED);
            }
        } while (!remaining.isEmpty());
        return new TextureAtlasLayoutPlan(
                constraints.pageWidth(),
                constraints.pageHeight(),
                pageCount,
                placements);
    }

    private TextureAtlasLayoutPlan planPage(
            List<TextureAtlasLayoutItem> items,
            TextureAtlasLayoutConstraints constraints,
            boolean parallelExecutionAllowed,
            PolygonLayoutSettings currentSettings) {
        TextureAtlasPolygonPlan polygonPlan = this.computePage(items, constraints, parallelExecutionAllowed, currentSettings);
        List<TextureAtlasPlacement> placements = new ArrayList<>();
        for (TextureAtlasPolygonPlacement polygonPlacement : polygonPlan.placements()) {
            // Linear lookup by texture id: the first item with that id supplies the size, and a
            // placement with no matching item is skipped.
            TextureAtlasLayoutItem item = items.stream()
                    .filter(candidate -> candidate.textureId().equals(polygonPlacement.textureId()))
                    .findFirst()
                    .orElse(null);
            if (item == null) {
                continue;
            }
            // The solver's angle is snapped to the nearest multiple of 90, e.g. 89.6 to 90; a
            // quarter or three-quarter turn counts as rotated and swaps the rectangle's width and
            // height.
            boolean rotated = Math.abs(normalize90(polygonPlacement.angleDeg()) - 90.0) < 1.0
                    || Math.abs(normalize90(polygonPlacement.angleDeg()) - 270.0) < 1.0;
            double angle = Math.toRadians(normalize90(polygonPlacement.angleDeg()));
            double cos = Math.cos(angle);
            double sin = Math.sin(angle);
            double scaledWidth = item.width() * polygonPlacement.scale();
            double scaledHeight = item.height() * polygonPlacement.scale();
            // The placement's x and y locate the rotated item's origin; adding the negative parts
            // of the rotated width and height vectors moves it to the rotated box's top-left. E.g.
            // at 90 degrees (cos 0, sin 1), a 40x20 item at x 50 gives x = 50 + 0 - 20 = 30, while
            // y is unchanged because both its terms are non-negative. Both results are clamped at
            // 0.
            int x = Math.max(0, (int) Math.round(polygonPlacement.x()
                    + Math.min(0.0, cos * scaledWidth)
                    + Math.min(0.0, -sin * scaledHeight)));
            int y = Math.max(0, (int) Math.round(polygonPlacement.y()
                    + Math.min(0.0, sin * scaledWidth)
                    + Math.min(0.0, cos * scaledHeight)));
            // Sizes round up so the integer rectangle covers the scaled item; e.g. width 33 at
            // scale 0.5 is 16.5, stored as 17.
            int scaledEnvelopeWidth = (int) Math.ceil(item.width() * polygonPlacement.scale());
            int scaledEnvelopeHeight = (int) Math.ceil(item.height() * polygonPlacement.scale());
            placements.add(new TextureAtlasPlacement(
                    polygonPlacement.textureId(),
                    0,
                    x,
                    y,
                    rotated ? scaledEnvelopeHeight : scaledEnvelopeWidth,
                    rotated ? scaledEnvelopeWidth : scaledEnvelopeHeight,
                    rotated));
        }
        return TextureAtlasLayoutPlan.currentPage(
                constraints.pageWidth(),
                constraints.pageHeight(),
                placements,
                polygonPlan.scale());
    }

    private TextureAtlasPolygonPlan computePage(
            List<TextureAtlasLayoutItem> items,
            TextureAtlasLayoutConstraints constraints,
            boolean parallelExecutionAllowed,
            PolygonLayoutSettings currentSettings) {
        // Items without an outline are packed as their full bounding rectangle and tagged as such,
        // so every item has a polygon.
        List<TextureAtlasPolygonItem> polygonItems = new ArrayList<>(items.size());
        for (TextureAtlasLayoutItem item : items) {
            polygonItems.add(new TextureAtlasPolygonItem(
                    item.textureId(),
                    item.width(),
                    item.height(),
                    item.outline() == null
                            ? TextureAtlasOutline.rect(item.width(), item.height())
                            : item.outline(),
                    TextureAtlasItemLayoutPolicy.participating(item.textureId()),
                    item.outline() == null
                            ? TextureAtlasOutlineSource.BOUNDS_FALLBACK
                            : TextureAtlasOutlineSource.DRAW_DATA_SHAPES,
                    null,
                    false));
        }
        // Single-page mode folds item padding into the edge margin and passes the rotation and
        // scale settings, with free rotation limited to quarter turns and scale 0 when automatic
        // scaling is on. The multi-page paths use no rotation and scale 1.
        TextureAtlasPolygonConstraints polygonConstraints = new TextureAtlasPolygonConstraints(
                constraints.pageWidth(),
                constraints.pageHeight(),
                constraints.singlePageOptions() == null
                        ? constraints.edgeMargin()
                        : constraints.edgeMargin() + constraints.itemPadding(),
                constraints.singlePageOptions() == null
                        ? TextureAtlasRotationMode.NONE
                        : currentSettings.rotation() == TextureAtlasRotationMode.FREE
                                ? TextureAtlasRotationMode.QUARTER
                                : currentSettings.rotation(),
                constraints.singlePageOptions() == null
                        ? 1.0
                        : currentSettings.automaticScale() ? 0.0 : currentSettings.fixedScale(),
                TextureAtlasLayoutBackend.DALSOO_POLYGON,
                currentSettings.quality());
        // Padding goes to the solver only for multi-page packing; single-page mode passes -1
        // because there the padding was added to the edge margin instead.
        return new DalsooPolygonPlanner(
                null,
                null,
                null,
                currentSettings.useAbey(),
                currentSettings.autoScaleTolerance(),
                currentSettings.autoScaleMaxTry(),
                constraints.singlePageOptions() == null
                        ? constraints.itemPadding()
                        : -1)
                .plan(polygonItems, polygonConstraints, parallelExecutionAllowed);
    }

    private TextureAtlasLayoutPlan planOutlinedAtlas(
            List<TextureAtlasLayoutItem> items,
            TextureAtlasLayoutConstraints constraints,
            boolean parallelExecutionAllowed,
            PolygonLayoutSettings currentSettings) {
        ArrayList<TextureAtlasLayoutItem> remaining = new ArrayList<>(items);
        ArrayList<TextureAtlasPolygonPlan> pages = new ArrayList<>();
        do {
            TextureAtlasPolygonPlan page = this.computePage(
                    remaining, constraints, parallelExecutionAllowed, currentSettings);
            // remaining is never empty here: plan only comes here with at least one outlined item,
            // and the loop stops once the list empties, so get(0) always finds an item.
            if (page.placements().isEmpty()) {
                throw new TextureAtlasPackingException(
                        remaining.get(0).textureId(),
                        TextureAtlasPackingException.Reason.ITEM_DOES_NOT_FIT);
            }
            // Keep each solved outlined page as a separate polygon plan.
            pages.add(new TextureAtlasPolygonPlan(
                    page.pageWidth(),
                    page.pageHeight(),
                    1.0,
                    page.placements(),
                    List.of(),
                    page.backend(),
                    page.diagnostics()));
            Set<String> placedIds = page.placements().stream()
                    .map(TextureAtlasPolygonPlacement::textureId)
                    .collect(Collectors.toSet());
            remaining.removeIf(item -> placedIds.contains(item.textureId()));
            if (!remaining.isEmpty() && pages.size() >= constraints.maxPages()) {
                throw new TextureAtlasPackingException(
                        remaining.get(0).textureId(),
                        TextureAtlasPackingException.Reason.PAGE_BUDGET_EXHAUSTED);
            }
        } while (!remaining.isEmpty());
        // Outlined results live only in the polygon page list, at scale 1 with no rectangle
        // placements, and the page count is that list's size.
        return new TextureAtlasLayoutPlan(
                constraints.pageWidth(),
                constraints.pageHeight(),
                pages.size(),
                List.of(),
                List.of(),
                1.0,
                List.of(),
                pages);
    }

    /**
     * Brings the angle into [0, 360) and rounds it to the nearest multiple of 90; e.g. -95 becomes
     * 265 and then 270, and 359 rounds to 360 rather than 0.
     */
    private static double normalize90(double angleDeg) {
        double angle = angleDeg % 360.0;
        if (angle < 0) {
            angle += 360.0;
        }
        return Math.round(angle / 90.0) * 90.0;
    }
}
