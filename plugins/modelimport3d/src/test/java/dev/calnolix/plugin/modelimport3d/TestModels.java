/*
 * Supplies the shared inputs of the model import tests: a cube as OBJ text, a tetrahedron as raw
 * buffer bytes and as glTF JSON pointing at that buffer, and the request used for XYZ imports.
 * tetrahedronGltf and tetrahedronBuffer belong together, because the JSON's accessors and
 * bufferViews describe exactly the 72-byte layout the buffer method writes. dataUri lets a test
 * embed that buffer in the JSON instead of naming an external file.
 */
package dev.calnolix.plugin.modelimport3d;

import dev.calnolix.sdk.cubism.id.ParameterId;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Optional;

/** Small model inputs and the request the plugin builds for an XYZ import. */
final class TestModels {
    /**
     * Eight corners of a cube spanning -1 to 1, and six quad faces with one-based vertex indices.
     */
    static final byte[] OBJ_CUBE = """
            v -1 -1 1
            v 1 -1 1
            v 1 1 1
            v -1 1 1
            v -1 -1 -1
            v 1 -1 -1
            v 1 1 -1
            v -1 1 -1
            f 1 2 3 4
            f 6 5 8 7
            f 2 6 7 3
            f 5 1 4 8
            f 4 3 7 8
            f 5 6 2 1
            """.getBytes(StandardCharsets.US_ASCII);

    private TestModels() {
    }

    /** The 72-byte buffer of a tetrahedron: four float positions, then twelve uint16 indices. */
    static byte[] tetrahedronBuffer() {
        // Twelve floats take 48 bytes and twelve shorts take 24, matching the bufferViews at
        // offsets 0 and 48 in the glTF template.
        ByteBuffer buffer = ByteBuffer.allocate(72).order(ByteOrder.LITTLE_ENDIAN);
        // Four corners: (1,1,1), (-1,-1,1), (-1,1,-1) and (1,-1,-1).
        for (float v : new float[] {1, 1, 1, -1, -1, 1, -1, 1, -1, 1, -1, -1}) {
            buffer.putFloat(v);
        }
        // Four triangles of three indices each, all within vertices 0 to 3.
        for (int i : new int[] {0, 1, 3, 0, 2, 1, 0, 3, 2, 1, 2, 3}) {
            buffer.putShort((short) i);
        }
        return buffer.array();
    }

    static String dataUri(byte[] bytes) {
        return "data:application/octet-stream;base64," + Base64.getEncoder().encodeToString(bytes);
    }

    /** A glTF tetrahedron whose single buffer lives at {@code uri}; {@code extra} adds top-level members. */
    static byte[] tetrahedronGltf(String uri, String extra) {
        // extra is inserted verbatim before "scene", so it must be empty or end with a comma; uri
        // is inserted without escaping.
        return ("""
                {"asset":{"version":"2.0"},%s"scene":0,"scenes":[{"nodes":[0]}],
                 "nodes":[{"mesh":0}],
                 "meshes":[{"primitives":[{"attributes":{"POSITION":0},"indices":1}]}],
                 "accessors":[{"bufferView":0,"componentType":5126,"count":4,"type":"VEC3",
                               "min":[-1,-1,-1],"max":[1,1,1]},
                              {"bufferView":1,"componentType":5123,"count":12,"type":"SCALAR"}],
                 "bufferViews":[{"buffer":0,"byteOffset":0,"byteLength":48},
                                {"buffer":0,"byteOffset":48,"byteLength":24}],
                 "buffers":[{"byteLength":72,"uri":"%s"}]}
                """.formatted(extra, uri)).getBytes(StandardCharsets.UTF_8);
    }

    /** As {@code ModelImportPlugin.importRequest}: full-circle yaw and pitch plus roll. */
    static SurfaceImport.Request xyzRequest() {
        // The labels use a lookup that always returns the fallback, so object names are their
        // default texts.
        return new SurfaceImport.Request("Test", new ParameterId("Param3DYaw"), new ParameterId("Param3DPitch"),
                new SurfaceProjection.Camera(512, 512, 200, new SurfaceProjection.Vertex(0, 0, 0)),
                180, 180, 20_000_000, Optional.of(new ParameterId("Param3DRoll")),
                ModelObjectNames.labels((key, fallback) -> fallback));
    }
}
