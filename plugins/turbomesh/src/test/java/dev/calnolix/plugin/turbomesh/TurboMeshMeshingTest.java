/*
 * Tests the TurboMesh meshing pieces directly, each on an input built inline. The region planner
 * runs on a synthetic two-colour image and on a one-pixel-tall strip. The incremental refiner runs
 * on a unit square. PlacementSettings is checked for clamping its system-property overrides. No
 * test reads files, and the one that sets global properties clears them again.
 */
package dev.calnolix.plugin.turbomesh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.calnolix.plugin.turbomesh.domain.PlacementSettings;
import dev.calnolix.plugin.turbomesh.domain.refine.IncrementalMeshRefiner;
import dev.calnolix.plugin.turbomesh.domain.regions.RegionPlacementParams;
import dev.calnolix.plugin.turbomesh.domain.regions.RegionPlacementPlan;
import dev.calnolix.plugin.turbomesh.domain.regions.RegionPlacementPlanner;
import dev.calnolix.sdk.cubism.model.ArtMeshGeometry;
import dev.calnolix.sdk.cubism.model.Point2;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class TurboMeshMeshingTest {

    /** A 48x48 image: transparent border, a red left half and a blue right half. */
    @Test
    void regionPlannerMeshesEachColourRegionInsideTheImage() {
        int size = 48;
        int[] argb = new int[size * size];
        // Only pixels with x and y in 6..41 are written; the rest keep the array default 0, which
        // is fully transparent. The opaque area is therefore a 36x36 square spanning pixel edges 6
        // to 42. Columns below 24 are red and the rest are blue, which splits the square into two
        // 18-pixel-wide halves.
        for (int y = 6; y < 42; y++) {
            for (int x = 6; x < 42; x++) {
                argb[y * size + x] = x < 24 ? 0xffd02020 : 0xff2040d0;
            }
        }
        RegionPlacementPlan plan = RegionPlacementPlanner.plan(argb, size, size, RegionPlacementParams.SPARSE);

        assertTrue(plan.regions().regionCount() >= 2, "both colours become regions");
        assertTrue(plan.triangleCount() >= 4);
        // Every triangle index must name an existing vertex, so a planner that emits an
        // out-of-range index fails here.
        for (int index : plan.triangleIndices()) {
            assertTrue(index >= 0 && index < plan.vertices().size());
        }
        for (Point2 vertex : plan.vertices()) {
            // The bounds 5..43 allow one pixel of slack on each side of the opaque square's edges
            // at 6 and 42. A vertex drifting into the transparent border fails with its own
            // coordinates as the message.
            assertTrue(vertex.x() >= 5 && vertex.x() <= 43 && vertex.y() >= 5 && vertex.y() <= 43, vertex.toString());
        }
        // triangleIou above 0.9 means the triangulated area and the opaque pixels overlap almost
        // entirely, so large gaps or spill into the border fail.
        assertTrue(plan.triangleIou() > 0.9, "mesh covers the opaque square: " + plan.triangleIou());
    }

    @Test
    void regionPlannerMeshesAnImageOnePixelTall() {
        // A 16x1 strip that is fully opaque red must still produce at least one triangle, even
        // though the region is only one pixel tall.
        int[] argb = new int[16];
        Arrays.fill(argb, 0xffd02020);

        assertTrue(RegionPlacementPlanner.plan(argb, 16, 1, RegionPlacementParams.SPARSE).triangleCount() > 0);
    }

    @Test
    void refinerSplitsLargeTrianglesWithinItsPointBudget() {
        List<Point2> square = List.of(new Point2(0, 0), new Point2(1, 0), new Point2(1, 1), new Point2(0, 1));
        // The same four points serve as both positions and uvs, and the square is split into
        // triangles (0,1,2) and (0,2,3).
        ArtMeshGeometry source = new ArtMeshGeometry(square, square, List.of(0, 1, 2, 0, 2, 3));

        IncrementalMeshRefiner.RefinementResult result =
                IncrementalMeshRefiner.refine(source, null, IncrementalMeshRefiner.RefinementOptions.defaults());

        // The defaults must add at least one point to the two large triangles but no more than 80.
        assertTrue(result.addedPoints() > 0 && result.addedPoints() <= 80);
        // The four original points are kept, and each added point appends exactly one position.
        // The uv list must grow in step.
        assertEquals(4 + result.addedPoints(), result.geometry().positions().size());
        assertEquals(result.geometry().positions().size(), result.geometry().uvs().size());
    }

    @Test
    void systemPropertyOverridesAreClampedIntoTheSettingsRanges() {
        // System properties are process-wide, so the finally block clears both keys even when an
        // assertion fails, and later tests see defaults.
        try {
            // A value of 10 is below the allowed range and must be raised to 64. A NaN spacing
            // must fall back to the default spacing rather than be kept.
            System.setProperty("turboMesh.maxPoints", "10");
            System.setProperty("turboMesh.interiorSpacingUv", "NaN");
            PlacementSettings settings = PlacementSettings.fromSystemProperties();
            assertEquals(64, settings.maxPoints());
            assertEquals(PlacementSettings.defaults().interiorSpacingUv(), settings.interiorSpacingUv());
        } finally {
            System.clearProperty("turboMesh.maxPoints");
            System.clearProperty("turboMesh.interiorSpacingUv");
        }
    }
}
