/*
 * Runs whole import jobs on small models from TestModels. An OBJ cube goes through normalization,
 * preparation and atlas planning. A glTF names its buffer as an external file, which a stub file
 * service supplies. Every bundled preset goes through the native path, and the atlas planner is
 * tested on its own. OneFile stands in for the user file service: it records each request and
 * grants it with a Handle, so the test can check the request id. Every step runs synchronously
 * except the glTF job, whose completion stage is awaited with a timeout.
 */
package dev.calnolix.plugin.modelimport3d;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.calnolix.plugin.modelimport3d.viewer.GlbViewerLoader;
import dev.calnolix.plugin.modelimport3d.viewer.ViewerScene;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasLayoutItem;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasPlacement;
import dev.calnolix.sdk.ui.UserFileAccessService;
import dev.calnolix.sdk.ui.UserFileHandle;
import dev.calnolix.sdk.ui.UserFileHandleState;
import dev.calnolix.sdk.ui.UserFileLifetime;
import dev.calnolix.sdk.ui.UserFileMode;
import dev.calnolix.sdk.ui.UserFileReadResult;
import dev.calnolix.sdk.ui.UserFileRequest;
import dev.calnolix.sdk.ui.UserFileRequestResult;
import dev.calnolix.sdk.ui.UserFileWriteResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ModelImportJobsTest {

    @Test
    void objModelIsNormalizedAndPreparedAsOneXyzPlanWithItsAtlas() throws Exception {
        // The cube's six quad faces become twelve triangles in one mesh, so each quad is split in
        // two.
        ViewerScene scene = GlbViewerLoader.load(ModelInputNormalizer.normalize(TestModels.OBJ_CUBE), () -> false);
        assertEquals(1, scene.stats().meshCount());
        assertEquals(12, scene.stats().triangleCount());

        // Preparation works on the raw OBJ bytes, using the XYZ request and the source-material
        // appearance.
        ModelImportPlugin.PreparedImport prepared = ModelImportPlugin.prepare(
                TestModels.OBJ_CUBE, TestModels.xyzRequest(), SurfaceBaseColorPlan.Appearance.SOURCE_MATERIAL);
        assertNotNull(prepared.vertices());
        // For this cube, the combined error bound of the prepared geometry must stay within 5
        // pixels.
        assertTrue(prepared.optimization().combinedErrorBoundPixels() <= 5.0);
        // With null as the first argument, the atlas holds one placement per image in the prepared
        // vertex data, and every texture id carries the vert-img- prefix.
        ModelTextureAtlasPlanner.PlannedAtlas atlas = ModelImportPlugin.planAtlas(null, prepared, i -> "Atlas " + i);
        assertEquals(prepared.vertices().images().imageCount(), atlas.placements().size());
        assertTrue(atlas.placements().stream().allMatch(p -> p.textureId().startsWith("vert-img-")));
    }

    @Test
    void gltfAsksTheUserForItsExternalBufferAndBecomesOneGlb() throws Exception {
        // Collects every request the stub receives, so the id of the first one can be checked.
        List<UserFileRequest> asked = new ArrayList<>();
        // The glTF names its buffer by the relative URI mesh.bin, and the stub returns the
        // tetrahedron buffer for it. The job completes with an optional GLB, which orElseThrow
        // requires to be present; the 10-second wait makes a stalled job fail instead of hanging
        // the test.
        byte[] glb = ModelInputFiles.normalize(TestModels.tetrahedronGltf("mesh.bin", ""),
                        new OneFile(TestModels.tetrahedronBuffer(), asked), "import-model-test", () -> true)
                .toCompletableFuture().get(10, TimeUnit.SECONDS).orElseThrow();

        // The request id is the job id passed in plus resource-0, the index of the first external
        // resource.
        assertEquals("import-model-test-resource-0", asked.get(0).id());
        assertTrue(NativeModelImport.isGlb(glb));
        // Twelve indices make four triangles, so the loaded GLB must report 4.
        assertEquals(4, GlbViewerLoader.load(glb, () -> false).stats().triangleCount());
    }

    @Test
    void everyBundledPresetPreparesAsANativeCharacterOnOneAtlasPage() throws Exception {
        // preset.id() is the failure message, so the report names the preset that failed.
        for (ModelPreset preset : ModelPreset.values()) {
            NativeModelImport.Prepared prepared =
                    NativeModelImport.preparePreset(preset, TestModels.xyzRequest(), () -> false);
            assertTrue(prepared.geometry().totalTriangles() > 0, preset.id());
            // Every bundled preset must fit on a single atlas page.
            assertEquals(1, NativeModelImport.planAtlas(prepared, i -> "p" + i).pageCount(), preset.id());
        }
    }

    @Test
    void atlasPlanPacksSquarePowerOfTwoPagesWithoutOverlap() {
        // mat-2 appears twice with the same size, and three placements are expected from four
        // items, so the identical duplicate is placed once.
        List<TextureAtlasLayoutItem> items = List.of(
                new TextureAtlasLayoutItem("mat-0", 1500, 1500),
                new TextureAtlasLayoutItem("mat-1", 1500, 700),
                new TextureAtlasLayoutItem("mat-2", 300, 200),
                new TextureAtlasLayoutItem("mat-2", 300, 200));
        ModelTextureAtlasPlanner.PlannedAtlas atlas = ModelTextureAtlasPlanner.plan(
                items, ModelTextureAtlasPlanner.Options.DEFAULT, i -> "Model Atlas " + (i + 1));

        // Pages must be square with a power-of-two side. For a side of 2048, 2048 & 2047 is 0,
        // while 2000 & 1999 is 1984.
        assertEquals(atlas.pageWidth(), atlas.pageHeight());
        assertEquals(0, atlas.pageWidth() & (atlas.pageWidth() - 1));
        assertEquals(atlas.pageCount(), atlas.pageNames().size());
        // The namer receives zero-based page indexes and adds one, so the first page is named
        // Model Atlas 1.
        assertEquals("Model Atlas 1", atlas.pageNames().get(0));
        List<TextureAtlasPlacement> placed = atlas.placements();
        assertEquals(3, placed.size());
        for (TextureAtlasPlacement a : placed) {
            // Each placement must lie entirely inside its page.
            assertTrue(a.x() >= 0 && a.y() >= 0 && a.x() + a.width() <= atlas.pageWidth()
                    && a.y() + a.height() <= atlas.pageHeight(), a.textureId());
            for (TextureAtlasPlacement b : placed) {
                // Two placements are apart when they are the same object, sit on different pages,
                // or are separated along x or y. Touching edges count as apart: a placement at x 0
                // with width 1500 and another at x 1500 do not overlap.
                boolean apart = a == b || a.pageIndex() != b.pageIndex()
                        || a.x() + a.width() <= b.x() || b.x() + b.width() <= a.x()
                        || a.y() + a.height() <= b.y() || b.y() + b.height() <= a.y();
                assertTrue(apart, a.textureId() + " overlaps " + b.textureId());
            }
        }
    }

    /** Grants every request and reads back the one file it holds. */
    private record OneFile(byte[] content, List<UserFileRequest> asked) implements UserFileAccessService {
        @Override
        public CompletionStage<UserFileRequestResult> request(UserFileRequest request) {
            // Every request is recorded, in call order, before it is granted.
            asked.add(request);
            return CompletableFuture.completedFuture(UserFileRequestResult.granted(new Handle()));
        }

        @Override
        public CompletionStage<UserFileReadResult<byte[]>> readBytesBounded(UserFileHandle handle, long maxBytes) {
            // The handle and maxBytes are ignored; every read returns the whole content.
            return CompletableFuture.completedFuture(UserFileReadResult.read(content, false));
        }

        @Override
        public CompletionStage<UserFileWriteResult> writeBytesAtomicBounded(UserFileHandle h, byte[] b, long max) {
            // Any write attempt throws, which fails the job under test.
            throw new UnsupportedOperationException();
        }
    }

    /**
     * A fixed handle for the granted buffer: read-only, valid for one operation and active. revoke
     * and close do nothing.
     */
    private static final class Handle implements UserFileHandle {
        @Override public String displayName() { return "mesh.bin"; }
        @Override public UserFileMode mode() { return UserFileMode.READ; }
        @Override public UserFileLifetime lifetime() { return UserFileLifetime.ONE_OPERATION; }
        @Override public UserFileHandleState state() { return UserFileHandleState.ACTIVE; }
        @Override public void revoke() { }
        @Override public void close() { }
    }
}
