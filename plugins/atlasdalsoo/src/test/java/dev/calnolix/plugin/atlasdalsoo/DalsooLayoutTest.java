/*
 * Tests for two atlas planners. The polygon planner places item outlines on a page with turns and
 * a scale, and the rectangle path planner spreads rectangles across pages under a page budget. The
 * polygon tests rebuild each placed outline as a java.awt Area using the placement's translation,
 * angle and scale, then check margins, padding and overlap geometrically. The helpers fix every
 * planner argument but padding, and fix the DALSOO_POLYGON backend with BALANCED quality. That way
 * only page size, margin, rotation mode and scale vary between tests.
 */
package dev.calnolix.plugin.atlasdalsoo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.calnolix.plugin.atlasdalsoo.layout.DalsooPolygonPlanner;
import dev.calnolix.plugin.atlasdalsoo.layout.RectPathPolygonPlanner;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasItemLayoutPolicy;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasLayoutBackend;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasLayoutConstraints;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasLayoutItem;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasLayoutPlan;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasLayoutQuality;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasOutline;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasOutlineSource;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasPackingException;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasPolygonConstraints;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasPolygonItem;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasPolygonPlacement;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasPolygonPlan;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasRotationMode;

import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class DalsooLayoutTest {

    /**
     * A 60 by 60 L with a 20-wide vertical arm and a 40-long foot, covering 1200 + 800 = 2000 of
     * its 3600 bounding box.
     */
    private static final double[][] L_SHAPE = {{0, 0}, {20, 0}, {20, 40}, {60, 40}, {60, 60}, {0, 60}};

    @Test
    void packsRectanglesInsideTheMarginsAndApartByThePadding() {
        List<TextureAtlasPolygonItem> items = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            // Widths run 20, 27, ..., 69 and heights 60, 55, ..., 25, so no two rectangles match.
            items.add(item("t" + i, TextureAtlasOutline.rect(20 + 7 * i, 60 - 5 * i)));
        }
        // The page is 256 square with a margin of 4, quarter turns are allowed, the scale is fixed
        // at 1 and the padding is 3.
        TextureAtlasPolygonPlan plan = planner(3).plan(items, constraints(256, 256, 4, TextureAtlasRotationMode.QUARTER, 1));

        assertTrue(plan.overflowTextureIds().isEmpty());
        assertEquals(TextureAtlasLayoutBackend.DALSOO_POLYGON, plan.backend());
        List<Area> areas = areas(items, plan);
        for (int i = 0; i < areas.size(); i++) {
            // The usable area runs from 4 to 252, so it is 248 wide. The 1e-6 slack on each side
            // absorbs rounding from the rotation.
            assertTrue(new Rectangle2D.Double(4 - 1e-6, 4 - 1e-6, 248 + 2e-6, 248 + 2e-6).contains(areas.get(i).getBounds2D()));
            for (int j = i + 1; j < areas.size(); j++) {
                Rectangle2D a = areas.get(i).getBounds2D(), b = areas.get(j).getBounds2D();
                // Each gap is positive only when the boxes are apart on that axis; for example,
                // boxes spanning x 4..24 and 27..54 give gapX 3. Comparing bounding boxes is exact
                // here because rectangles turned by quarter turns stay axis-aligned.
                double gapX = Math.max(b.getMinX() - a.getMaxX(), a.getMinX() - b.getMaxX());
                double gapY = Math.max(b.getMinY() - a.getMaxY(), a.getMinY() - b.getMaxY());
                assertTrue(Math.max(gapX, gapY) >= 3 - 1e-6, "items " + i + " and " + j + " are closer than the padding");
            }
        }
    }

    /** Two L shapes only fit a 100 x 60 page when the second turns half a turn into the first. */
    @Test
    void nestsConcaveOutlinesByTurningThem() {
        List<TextureAtlasPolygonItem> items = List.of(item("a", outline(L_SHAPE)), item("b", outline(L_SHAPE)));
        // Side by side, two 60-wide boxes need 120 of the 100 width. One L turned 180 degrees fits
        // its arm at x 80..100 and its foot at y 0..20 beside the first L, using exactly 100.
        TextureAtlasPolygonPlan plan = planner(0).plan(items, constraints(100, 60, 0, TextureAtlasRotationMode.QUARTER, 1));

        assertTrue(plan.overflowTextureIds().isEmpty(), plan.overflowTextureIds().toString());
        List<Area> areas = areas(items, plan);
        Area overlap = new Area(areas.get(0));
        overlap.intersect(areas.get(1));
        // Shapes that touch along an edge can leave a zero-area sliver, so any overlap under 1e-6
        // area is accepted.
        assertTrue(overlap.isEmpty() || overlap.getBounds2D().getWidth() * overlap.getBounds2D().getHeight() < 1e-6);
    }

    @Test
    void automaticScaleShrinksUntilEverythingFitsAndFixedScaleReportsOverflow() {
        List<TextureAtlasPolygonItem> items = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            items.add(item("big" + i, TextureAtlasOutline.rect(100, 100)));
        }
        // A scale of 0 asks the planner to choose the scale. A 2 by 2 grid of 100 squares fits 128
        // only at scale 0.64 or below, so any result between 0.5 and 0.65 passes.
        TextureAtlasPolygonPlan automatic = planner(0).plan(items, constraints(128, 128, 0, TextureAtlasRotationMode.NONE, 0));
        assertTrue(automatic.overflowTextureIds().isEmpty());
        assertTrue(automatic.scale() < 0.65 && automatic.scale() > 0.5, "scale " + automatic.scale());

        // At fixed scale 1 only one 100 square fits on a 128 page, so one item is placed and the
        // other three are reported as overflow instead of failing the plan.
        TextureAtlasPolygonPlan fixed = planner(0).plan(items, constraints(128, 128, 0, TextureAtlasRotationMode.NONE, 1));
        assertEquals(1, fixed.placements().size());
        assertEquals(3, fixed.overflowTextureIds().size());
    }

    @Test
    void pinnedItemsKeepTheirPlaceAndOthersPackAroundThem() {
        // The trailing 10, 10 in the six-number array match the x and y the placement must keep,
        // and the final true marks the item as pinned. The plain items built by item() pass null
        // and false there instead.
        TextureAtlasPolygonItem pinned = new TextureAtlasPolygonItem("pinned", 50, 50, TextureAtlasOutline.rect(50, 50),
                new TextureAtlasItemLayoutPolicy("pinned", false, true, true, true), TextureAtlasOutlineSource.EXPLICIT,
                new double[] {1, 0, 0, 1, 10, 10}, true);
        List<TextureAtlasPolygonItem> items = List.of(pinned, item("free", TextureAtlasOutline.rect(40, 40)));
        TextureAtlasPolygonPlan plan = planner(0).plan(items, constraints(128, 128, 0, TextureAtlasRotationMode.NONE, 1));

        TextureAtlasPolygonPlacement kept = plan.placements().stream().filter(p -> p.textureId().equals("pinned")).findFirst().orElseThrow();
        assertEquals(10, kept.x());
        assertEquals(10, kept.y());
        List<Area> areas = areas(items, plan);
        Area overlap = new Area(areas.get(0));
        overlap.intersect(areas.get(1));
        // Here no overlap at all is allowed, not even the sliver tolerated in the nesting test.
        assertTrue(overlap.isEmpty());
    }

    @Test
    void rectanglePathFillsPagesInTurnAndStopsAtThePageBudget() {
        RectPathPolygonPlanner planner = new RectPathPolygonPlanner(PolygonLayoutSettings::defaults);
        List<TextureAtlasLayoutItem> items = List.of(
                new TextureAtlasLayoutItem("a", 100, 100), new TextureAtlasLayoutItem("b", 100, 100),
                new TextureAtlasLayoutItem("c", 100, 100));

        // The fifth argument is the page budget. A 100 square leaves no room for a second on a 128
        // page, so three items take three pages and a budget of 3 is just enough.
        TextureAtlasLayoutPlan plan = planner.plan(items, new TextureAtlasLayoutConstraints(128, 128, 2, 2, 3, false, false));
        assertEquals(3, plan.pageCount());
        assertEquals(List.of(0, 1, 2), plan.placements().stream().map(p -> p.pageIndex()).sorted().toList());

        // With a budget of 2, the third item has no page left, so the plan fails with
        // PAGE_BUDGET_EXHAUSTED.
        TextureAtlasPackingException exhausted = assertThrows(TextureAtlasPackingException.class,
                () -> planner.plan(items, new TextureAtlasLayoutConstraints(128, 128, 2, 2, 2, false, false)));
        assertEquals(TextureAtlasPackingException.Reason.PAGE_BUDGET_EXHAUSTED, exhausted.reason());
    }

    private static DalsooPolygonPlanner planner(int padding) {
        // Only the padding varies between tests; every other constructor argument is the same for
        // all polygon tests.
        return new DalsooPolygonPlanner(null, null, null, true, 0.01, 10, padding);
    }

    private static TextureAtlasPolygonConstraints constraints(int width, int height, int margin,
            TextureAtlasRotationMode rotation, double scale) {
        return new TextureAtlasPolygonConstraints(width, height, margin, rotation, scale,
                TextureAtlasLayoutBackend.DALSOO_POLYGON, TextureAtlasLayoutQuality.BALANCED);
    }

    private static TextureAtlasPolygonItem item(String id, TextureAtlasOutline outline) {
        // Every item declares 100 by 100 whatever its outline, and opts into layout through the
        // participating policy.
        return new TextureAtlasPolygonItem(id, 100, 100, outline, TextureAtlasItemLayoutPolicy.participating(id),
                TextureAtlasOutlineSource.EXPLICIT, null, false);
    }

    private static TextureAtlasOutline outline(double[][] ring) {
        return new TextureAtlasOutline(List.<double[][]>of(ring));
    }

    /** Each item's outline as placed on the page, in item order. */
    private static List<Area> areas(List<TextureAtlasPolygonItem> items, TextureAtlasPolygonPlan plan) {
        List<Area> areas = new ArrayList<>();
        for (TextureAtlasPolygonItem item : items) {
            TextureAtlasPolygonPlacement placement = plan.placements().stream()
                    .filter(p -> p.textureId().equals(item.textureId())).findFirst().orElseThrow();
            Path2D.Double path = new Path2D.Double();
            for (double[][] ring : item.outline().rings()) {
                // Each ring restarts at its first point, and the loop draws to that point again,
                // adding a zero-length edge that does not change the Area.
                path.moveTo(ring[0][0], ring[0][1]);
                for (double[] point : ring) {
                    path.lineTo(point[0], point[1]);
                }
                path.closePath();
            }
            // Translate, then rotate, then scale, so each outline point is scaled, then turned
            // about the outline's origin, then moved to the placement's x and y. The test
            // therefore assumes x and y give where the outline's origin lands.
            AffineTransform transform = AffineTransform.getTranslateInstance(placement.x(), placement.y());
            transform.rotate(Math.toRadians(placement.angleDeg()));
            transform.scale(placement.scale(), placement.scale());
            areas.add(new Area(transform.createTransformedShape(path)));
        }
        return areas;
    }
}
