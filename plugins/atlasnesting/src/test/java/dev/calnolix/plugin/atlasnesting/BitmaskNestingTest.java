/*
 * Geometry test for the bitmask nesting planner, placing four L shapes on a 112 by 140 page with
 * margin 4 and quarter turns. Each placement's outline is rebuilt as an Area, checked to lie
 * within the margins, and compared against every earlier placed area for overlap.
 */
package dev.calnolix.plugin.atlasnesting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.calnolix.plugin.atlasnesting.layout.BitmaskNestingPlanner;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasItemLayoutPolicy;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasLayoutBackend;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasLayoutQuality;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasOutline;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasOutlineSource;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasPolygonConstraints;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasPolygonItem;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasPolygonPlacement;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasPolygonPlan;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasRotationMode;

import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class BitmaskNestingTest {

    /** Four L shapes on a page too small for their bounding boxes side by side. */
    @Test
    void nestedOutlinesStayInsideTheMarginsWithoutOverlapping() {
        // Four 60 by 60 bounding boxes in a 2 by 2 grid need 120 of width, but only 104 is usable
        // (112 minus two margins of 4), so the shapes must interlock to fit.
        double[][] l = {{0, 0}, {20, 0}, {20, 40}, {60, 40}, {60, 60}, {0, 60}};
        List<TextureAtlasPolygonItem> items = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            items.add(new TextureAtlasPolygonItem("l" + i, 60, 60, new TextureAtlasOutline(List.<double[][]>of(l)),
                    TextureAtlasItemLayoutPolicy.participating("l" + i), TextureAtlasOutlineSource.EXPLICIT, null, false));
        }
        TextureAtlasPolygonPlan plan = new BitmaskNestingPlanner(2).plan(items, new TextureAtlasPolygonConstraints(
                112, 140, 4, TextureAtlasRotationMode.QUARTER, 1, TextureAtlasLayoutBackend.AUTO, TextureAtlasLayoutQuality.DENSE));

        // An empty overflow list means all four shapes were placed.
        assertEquals(List.of(), plan.overflowTextureIds());
        List<Area> placed = new ArrayList<>();
        for (TextureAtlasPolygonPlacement placement : plan.placements()) {
            Path2D.Double path = new Path2D.Double();
            path.moveTo(l[0][0], l[0][1]);
            for (double[] point : l) {
                path.lineTo(point[0], point[1]);
            }
            path.closePath();
            // No scale step is applied: the constraints fix the scale at 1, so only translation
            // and angle are taken from each placement.
            AffineTransform transform = AffineTransform.getTranslateInstance(placement.x(), placement.y());
            transform.rotate(Math.toRadians(placement.angleDeg()));
            Area area = new Area(transform.createTransformedShape(path));
            // The usable area spans 4 to 108 across and 4 to 136 down, with 1e-6 slack for
            // rounding from the rotation.
            assertTrue(area.getBounds2D().getMinX() >= 4 - 1e-6 && area.getBounds2D().getMaxX() <= 108 + 1e-6
                    && area.getBounds2D().getMinY() >= 4 - 1e-6 && area.getBounds2D().getMaxY() <= 136 + 1e-6);
            for (Area other : placed) {
                Area overlap = new Area(area);
                overlap.intersect(other);
                // Each new area must not overlap any area placed before it, so every pair is
                // checked once.
                assertTrue(overlap.isEmpty(), placement.textureId() + " overlaps");
            }
            placed.add(area);
        }
    }
}
