package dev.calnolix.sdk.cubism.model;

import dev.calnolix.sdk.cubism.id.ModelImageId;
import dev.calnolix.sdk.cubism.id.ParameterId;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ModelValueRulesTest {
    private static final List<Point2> TRIANGLE = List.of(new Point2(0, 0), new Point2(1, 0), new Point2(0, 1));

    @Test
    void geometryRejectsMismatchedUvsIncompleteFacesAndIndicesOutsideTheVertices() {
        new ArtMeshGeometry(TRIANGLE, TRIANGLE, List.of(0, 1, 2));
        assertThrows(IllegalArgumentException.class, () -> new ArtMeshGeometry(TRIANGLE, TRIANGLE.subList(0, 2), List.of(0, 1, 2)));
        assertThrows(IllegalArgumentException.class, () -> new ArtMeshGeometry(TRIANGLE, TRIANGLE, List.of(0, 1)));
        assertThrows(IllegalArgumentException.class, () -> new ArtMeshGeometry(TRIANGLE, TRIANGLE, List.of(0, 1, 3)));
        var geometry = new ArtMeshGeometry(TRIANGLE, TRIANGLE, List.of(0, 1, 2));
        assertThrows(IllegalArgumentException.class,
                () -> new Drawables.SourceGeometryRequest("mesh", Optional.empty(), geometry, TRIANGLE.subList(0, 2)));
    }

    @Test
    void warpGridNeedsOnePointPerCornerOfItsCells() {
        var nine = java.util.stream.IntStream.range(0, 9).mapToObj(i -> new Point2(i % 3, i / 3)).toList();
        assertEquals(9, new WarpGrid(2, 2, true, nine).controlPoints().size());
        assertThrows(IllegalArgumentException.class, () -> new WarpGrid(2, 3, true, nine));
        assertThrows(IllegalArgumentException.class, () -> new WarpGrid(0, 2, true, List.of()));
    }

    @Test
    void parameterDefinitionKeepsTheDefaultWithinFiniteBounds() {
        var id = new ParameterId("ParamAngleX");
        new ParameterDefinition(id, "Angle X", 0, 0, 0, ParameterType.NORMAL, false);
        assertThrows(IllegalArgumentException.class,
                () -> new ParameterDefinition(id, "Angle X", -30, 40, 30, ParameterType.NORMAL, false));
        assertThrows(IllegalArgumentException.class,
                () -> new ParameterDefinition(id, "Angle X", Float.NaN, 0, 30, ParameterType.NORMAL, false));
    }

    @Test
    void renderedPixelsAreRowMajorAndMustFillTheirExtent() {
        var pixels = new CubismRenderedPixels(2, 2, new int[] {1, 2, 3, 4});
        assertEquals(3, pixels.argbAt(0, 1));
        assertThrows(IndexOutOfBoundsException.class, () -> pixels.argbAt(2, 0));
        assertThrows(IllegalArgumentException.class, () -> new CubismRenderedPixels(2, 2, new int[3]));
    }

    @Test
    void textureRelationsFindAModelImageById() {
        var entry = new ModelImageEntry() {
            @Override public ModelImageId id() { return new ModelImageId("img"); }
            @Override public String name() { return "img"; }
            @Override public int width() { return 1; }
            @Override public int height() { return 1; }
        };
        var relation = new ModelImageRelation(entry.id(), entry, Optional.empty(), List.of(), List.of(), Map.of());
        var snapshot = new TextureRelationsSnapshot(true, "doc", 1, 1, List.of(), List.of(relation), List.of(), List.of());
        assertEquals(Optional.of(relation), snapshot.modelImage(new ModelImageId("img")));
        assertTrue(snapshot.modelImage(new ModelImageId("other")).isEmpty());
    }
}
