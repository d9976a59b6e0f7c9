/*
 * Checks what model import refuses and how it names things, each time by building a bad or
 * edge-case input and asserting the exception or result. Malformed GLB and OBJ data must be
 * refused. So must external resources that are missing or leave the package, zips that do not hold
 * exactly one model, and atlas items beyond the host limits. A JPEG inside a glTF must become a
 * PNG, and import names and parameter ids must follow the file name. Inputs come from TestModels
 * and the bundled cube preset. zip builds archives in memory, and message asserts an
 * IllegalArgumentException and returns its text.
 */
package dev.calnolix.plugin.modelimport3d;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.calnolix.plugin.modelimport3d.viewer.GlbViewerLoader;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasLayoutItem;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class ModelImportRulesTest {

    @Test
    void malformedGlbIsRefused() throws Exception {
        // Starts from the cube preset, a valid GLB, and corrupts copies of it.
        byte[] cube = ModelPreset.CUBE.read();
        byte[] version1 = cube.clone();
        // The GLB header holds its version as a little-endian int at byte 4; writing 1 there marks
        // the copy as version 1.
        ByteBuffer.wrap(version1).order(ByteOrder.LITTLE_ENDIAN).putInt(4, 1);
        // Dropping the last four bytes leaves the length stored in the header larger than the
        // data, which the loader reports as a length mismatch.
        byte[] truncated = java.util.Arrays.copyOf(cube, cube.length - 4);

        // The normalizer refuses both copies, and the viewer loader refuses them too, naming the
        // cause in its message.
        assertThrows(IllegalArgumentException.class, () -> ModelInputNormalizer.normalize(version1));
        assertThrows(IllegalArgumentException.class, () -> ModelInputNormalizer.normalize(truncated));
        assertTrue(message(() -> GlbViewerLoader.load(version1, () -> false)).contains("version"));
        assertTrue(message(() -> GlbViewerLoader.load(truncated, () -> false)).contains("length mismatch"));
        // The tetrahedron, with its buffer embedded, declares a compression extension as both used
        // and required. Conversion to GLB still succeeds, and the loader then refuses the result.
        byte[] compressed = ModelInputNormalizer.gltf(TestModels.tetrahedronGltf(
                TestModels.dataUri(TestModels.tetrahedronBuffer()),
                "\"extensionsUsed\":[\"KHR_draco_mesh_compression\"],"
                        + "\"extensionsRequired\":[\"KHR_draco_mesh_compression\"],"), Map.of(), "");
        assertTrue(message(() -> GlbViewerLoader.load(compressed, () -> false))
                .contains("Unsupported required extension"));
    }

    @Test
    void externalResourcesMustBeSuppliedAndStayInsideThePackage() throws Exception {
        // The buffer URI is percent-encoded and no resources are given, so normalize throws
        // MissingResource with the decoded key, %20 turned into a space.
        ModelInputNormalizer.MissingResource missing = assertThrows(ModelInputNormalizer.MissingResource.class,
                () -> ModelInputNormalizer.normalize(TestModels.tetrahedronGltf("bin/mesh%20a.bin", "")));
        assertEquals("bin/mesh a.bin", missing.key);
        // Relative paths resolve against the folder of the referring file: ../ from a/b/ climbs to
        // a/, giving a/c.png.
        assertTrue(ModelInputNormalizer.packagePath("a/b/", "../c.png").equals("a/c.png"));
        // Two levels up from a/ would leave the package root, so the path is refused.
        assertThrows(IllegalArgumentException.class, () -> ModelInputNormalizer.packagePath("a/", "../../c.png"));
        // An absolute https URI is refused as an external resource.
        assertThrows(IllegalArgumentException.class,
                () -> ModelInputNormalizer.normalize(TestModels.tetrahedronGltf("https://example.invalid/m.bin", "")));

        // The supplied key carries a model/ folder that the URI mesh.bin lacks, yet the buffer is
        // still found: the result loads as four triangles.
        byte[] selected = ModelInputNormalizer.normalizeSelected(TestModels.tetrahedronGltf("mesh.bin", ""),
                Map.of("model/mesh.bin", TestModels.tetrahedronBuffer()));
        assertEquals(4, GlbViewerLoader.load(selected, () -> false).stats().triangleCount());
    }

    @Test
    void zipMustHoldExactlyOneModelWithItsResources() throws Exception {
        // The glTF sits in m/ and names its buffer ../data/mesh.bin, which resolves to the
        // data/mesh.bin entry at the archive root.
        byte[] packaged = zip(Map.of("m/cube.gltf", TestModels.tetrahedronGltf("../data/mesh.bin", ""),
                "data/mesh.bin", TestModels.tetrahedronBuffer()));
        assertEquals(4, GlbViewerLoader.load(ModelInputNormalizer.normalize(packaged), () -> false)
                .stats().triangleCount());

        // Two model files in one archive are refused, even though both are valid.
        byte[] two = zip(Map.of("a.obj", TestModels.OBJ_CUBE, "b.obj", TestModels.OBJ_CUBE));
        assertThrows(IllegalArgumentException.class, () -> ModelInputNormalizer.normalize(two));
        // An entry whose name climbs above the archive root is refused.
        byte[] escaping = zip(Map.of("../cube.obj", TestModels.OBJ_CUBE));
        assertThrows(IllegalArgumentException.class, () -> ModelInputNormalizer.normalize(escaping));
    }

    @Test
    void gltfJpegInABufferViewBecomesAPngTexture() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A 2 x 2 RGB image written by ImageIO gives real JPEG bytes for the glTF image.
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        // The template is patched as text. A third bufferView is added after the second; it reads
        // a new buffer 1 of the JPEG's length, and the image entry points at it. Buffer 1, holding
        // the JPEG as a data URI, is appended after buffer 0. Both replacements depend on the
        // exact spacing of the template text.
        String gltf = new String(TestModels.tetrahedronGltf(TestModels.dataUri(TestModels.tetrahedronBuffer()),
                "\"images\":[{\"bufferView\":2,\"mimeType\":\"image/jpeg\"}],"), StandardCharsets.UTF_8)
                .replace("\"byteLength\":24}]", "\"byteLength\":24},{\"buffer\":1,\"byteLength\":" + jpeg.size() + "}]")
                .replace("\"}]}", "\"},{\"byteLength\":" + jpeg.size() + ",\"uri\":\""
                        + TestModels.dataUri(jpeg.toByteArray()) + "\"}]}");

        byte[] glb = ModelInputNormalizer.normalize(gltf.getBytes(StandardCharsets.UTF_8));

        // The JSON chunk starts at byte 20, after the 12-byte GLB header and the 8-byte chunk
        // header; its length is the little-endian int at byte 12.
        String json = new String(glb, 20, ByteBuffer.wrap(glb).order(ByteOrder.LITTLE_ENDIAN).getInt(12),
                StandardCharsets.UTF_8);
        // The whole JSON is the failure message; after conversion it must name only the PNG type.
        assertTrue(json.contains("image/png") && !json.contains("image/jpeg"), json);
    }

    @Test
    void malformedObjIsRefused() {
        // Each source breaks one rule: a face refers to a fourth vertex when only three exist, a
        // vertex line has six numbers, a texture coordinate has the value 2, or a material library
        // is named but never supplied.
        for (String obj : List.of("v 0 0 0\nv 1 0 0\nv 0 1 0\nf 1 2 4\n",
                "v 0 0 0 1 0 0\nv 1 0 0\nv 0 1 0\nf 1 2 3\n",
                "v 0 0 0\nv 1 0 0\nv 0 1 0\nvt 0 2\nf 1/1 2/1 3/1\n",
                "mtllib missing.mtl\nv 0 0 0\nv 1 0 0\nv 0 1 0\nf 1 2 3\n")) {
            assertThrows(IllegalArgumentException.class,
                    () -> ModelInputNormalizer.normalize(obj.getBytes(StandardCharsets.US_ASCII)), obj);
        }
    }

    @Test
    void atlasRefusesItemsBeyondTheHostLimitsWithLocalizedErrors() {
        // A 4097-pixel-wide item is refused under the default options with a localized argument
        // exception that carries a message key.
        var oversized = assertThrows(ModelImportPlugin.LocalizedIllegalArgumentException.class,
                () -> ModelTextureAtlasPlanner.plan(List.of(new TextureAtlasLayoutItem("mat-0", 4097, 16)),
                        ModelTextureAtlasPlanner.Options.DEFAULT));
        assertEquals("error.atlas-oversized", oversized.messageKey());
        // Two 256 x 256 items do not fit these custom options; the refusal is a localized state
        // exception with its own key.
        var budget = assertThrows(ModelImportPlugin.LocalizedIllegalStateException.class,
                () -> ModelTextureAtlasPlanner.plan(List.of(new TextureAtlasLayoutItem("a", 256, 256),
                                new TextureAtlasLayoutItem("b", 256, 256)),
                        new ModelTextureAtlasPlanner.Options(256, 1, 1L << 20, 0, 0)));
        assertEquals("error.atlas-budget-exceeded", budget.messageKey());
        // Two items share the id a with different sizes, and this is refused, while identical
        // duplicates are placed once.
        assertThrows(IllegalArgumentException.class, () -> ModelTextureAtlasPlanner.plan(List.of(
                new TextureAtlasLayoutItem("a", 16, 16), new TextureAtlasLayoutItem("a", 32, 16)),
                ModelTextureAtlasPlanner.Options.DEFAULT));
    }

    @Test
    void importNamesAndRouteFollowTheFileAndItsRig() throws Exception {
        // The file's base name, without its folder and last extension, becomes the import name.
        SurfaceImport.Request named = ModelImportPlugin.requestForFile(TestModels.xyzRequest(),
                "C:\\dir\\My Car.v2.glb", "abc");
        assertEquals("My Car.v2", named.name());
        // Parameter ids take the name with the space and the dot turned into underscores, followed
        // by the given suffix abc and the axis.
        assertEquals("Param3D_My_Car_v2_abc_Yaw", named.yaw().value());
        assertEquals("Param3D_My_Car_v2_abc_Roll", named.roll().orElseThrow().value());
        // A non-ASCII name such as 模型 becomes Model in the parameter id.
        assertTrue(ModelImportPlugin.requestForFile(TestModels.xyzRequest(), "模型.obj", "abc")
                .pitch().value().startsWith("Param3D_Model_"));

        // A plain preset needs no native rig import, but a top-level extras entry with
        // calnolixControls makes the loader require it.
        assertFalse(GlbViewerLoader.requiresNativeRigImport(ModelPreset.CUBE.read()));
        byte[] rigged = ModelInputNormalizer.gltf(TestModels.tetrahedronGltf(
                TestModels.dataUri(TestModels.tetrahedronBuffer()),
                "\"extras\":{\"calnolixControls\":[{\"id\":\"Smile\",\"name\":\"Smile\",\"minimum\":0,\"maximum\":1}]},"),
                Map.of(), "");
        assertTrue(GlbViewerLoader.requiresNativeRigImport(rigged));
    }

    private static String message(org.junit.jupiter.api.function.Executable call) {
        return assertThrows(IllegalArgumentException.class, call).getMessage();
    }

    /**
     * Closing the stream in try-with-resources writes the zip's central directory before the bytes
     * are taken. Entry order follows the map's iteration order, which Map.of leaves unspecified.
     */
    private static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (var entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue());
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
}
