package dev.calnolix.sdk.cubism.textureatlas;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TextureAtlasRulesTest {
    private static final TextureAtlasPlacement ON_PAGE_1 = new TextureAtlasPlacement("a", 1, 0, 0, 10, 10, false);

    @Test
    void pageSizeFallsBackToThePlanSizeAndRejectsMissingPages() {
        var uniform = new TextureAtlasLayoutPlan(512, 256, 2, List.of(ON_PAGE_1));
        assertEquals(new TextureAtlasPageSize(512, 256), uniform.pageSize(1));
        var sized = new TextureAtlasLayoutPlan(1024, 1024, 2, List.of("p1", "p2"), List.of(ON_PAGE_1), 1,
                List.of(new TextureAtlasPageSize(1024, 512), new TextureAtlasPageSize(512, 1024)));
        assertEquals(new TextureAtlasPageSize(512, 1024), sized.pageSize(1));
        assertThrows(IllegalArgumentException.class, () -> sized.pageSize(2));
    }

    @Test
    void planRejectsPlacementsOnMissingPagesAndPerPageListsOfTheWrongLength() {
        assertThrows(IllegalArgumentException.class, () -> new TextureAtlasLayoutPlan(512, 512, 1, List.of(ON_PAGE_1)));
        assertThrows(IllegalArgumentException.class, () -> new TextureAtlasLayoutPlan(512, 512, 2, List.of("only one"),
                List.of(), 1, List.of()));
        assertEquals(1, TextureAtlasLayoutPlan.currentPage(512, 512, List.of(), 0.5).pageCount());
    }

    @Test
    void polygonItemReadsAngleAndScaleFromItsPlacementMatrix() {
        var quarterTurnAtHalf = new double[] {0, 0.5, -0.5, 0, 40, 20};
        var placed = item(quarterTurnAtHalf);
        assertEquals(90.0, placed.currentAngleDeg(), 1e-9);
        assertEquals(0.5, placed.currentScale(), 1e-9);
        quarterTurnAtHalf[4] = 99;
        assertEquals(40, placed.currentMatrix()[4]);
        var unplaced = item(null);
        assertEquals(0.0, unplaced.currentAngleDeg());
        assertEquals(1.0, unplaced.currentScale());
        assertThrows(IllegalArgumentException.class, () -> item(new double[] {1, 0, 0, 1}));
        assertThrows(IllegalArgumentException.class, () -> new TextureAtlasPolygonItem("a", 4, 4,
                TextureAtlasOutline.rect(4, 4), TextureAtlasItemLayoutPolicy.participating("b"),
                TextureAtlasOutlineSource.EXPLICIT, null, false));
    }

    @Test
    void outlinesCompareByPointsAndAreCopied() {
        var rings = new java.util.ArrayList<double[][]>();
        rings.add(new double[][] {{0, 0}, {4, 0}, {4, 4}, {0, 4}});
        var outline = new TextureAtlasOutline(rings);
        rings.get(0)[1][0] = 9;
        assertEquals(TextureAtlasOutline.rect(4, 4), outline);
        assertEquals(TextureAtlasOutline.rect(4, 4).hashCode(), outline.hashCode());
        assertNotSame(outline.rings().get(0), outline.rings().get(0));
        assertThrows(IllegalArgumentException.class, () -> new TextureAtlasOutline(List.<double[][]>of(new double[][] {{0}})));
    }

    @Test
    void zeroRequestedScaleMeansAutomaticScale() {
        assertTrue(constraints(0).automaticScale());
        assertFalse(constraints(1).automaticScale());
        assertThrows(IllegalArgumentException.class, () -> constraints(-1));
    }

    @Test
    void onlyTheReservedNativeAlgorithmComesWithoutPlanner() {
        TextureAtlasLayoutPlanner planner = (items, constraints) -> TextureAtlasLayoutPlan.currentPage(1, 1, List.of(), 1);
        assertTrue(new TextureAtlasLayoutAlgorithm("native", "Native", true, false, null).isNative());
        assertFalse(new TextureAtlasLayoutAlgorithm("nesting", "Nesting", false, false, planner).isNative());
        assertThrows(IllegalArgumentException.class, () -> new TextureAtlasLayoutAlgorithm("nesting", "Nesting", false, false, null));
        assertThrows(IllegalArgumentException.class, () -> new TextureAtlasLayoutAlgorithm("native", "Native", false, false, planner));
    }

    @Test
    void applyResultHoldsEitherAStatusOrAFailure() {
        assertTrue(TextureAtlasLayoutApplyResult.succeeded(TextureAtlasLayoutApplyStatus.APPLIED).failureCode().isEmpty());
        assertThrows(IllegalArgumentException.class, () -> new TextureAtlasLayoutApplyResult(
                java.util.Optional.empty(), java.util.Optional.empty(), java.util.Optional.empty()));
        var unavailable = TextureAtlasLayoutService.unavailable().apply(new TextureAtlasLayoutTarget() {},
                TextureAtlasLayoutPlan.currentPage(1, 1, List.of(), 1));
        assertEquals(TextureAtlasLayoutFailureCode.CAPABILITY_UNAVAILABLE, unavailable.failureCode().orElseThrow());
    }

    private static TextureAtlasPolygonItem item(double[] matrix) {
        return new TextureAtlasPolygonItem("a", 4, 4, TextureAtlasOutline.rect(4, 4),
                TextureAtlasItemLayoutPolicy.participating("a"), TextureAtlasOutlineSource.EXPLICIT, matrix, matrix != null);
    }

    private static TextureAtlasPolygonConstraints constraints(double scale) {
        return new TextureAtlasPolygonConstraints(256, 256, 2, TextureAtlasRotationMode.NONE, scale,
                TextureAtlasLayoutBackend.AUTO, TextureAtlasLayoutQuality.FAST);
    }
}
