/*
 * Parses a binary glTF 2.0 container into a flat list of triangle surfaces, and rejects with
 * IllegalArgumentException any input outside a narrow static, opaque, base-color-only subset.
 * `read` checks the container framing and splits it into the JSON document and one BIN payload.
 * The constructor then validates document-wide limits, and `scene` walks the node tree from the
 * selected scene's roots. Each mesh primitive goes through `surface`, which reads accessors from
 * the shared BIN buffer, bakes the accumulated node transform into positions and checks material
 * fields. The vertex and index counters and the texture cache live on the one reader instance, so
 * every budget applies across the whole scene, including repeated mesh instances.
 */
package dev.calnolix.plugin.modelimport3d;

import dev.calnolix.sdk.cubism.model.Point2;
import dev.calnolix.sdk.json.Json;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Static GLB2 parser accepting only a restricted base-color input subset. */
final class GlbSurfaceReader {
    static final int MAX_BYTES = 16 * 1024 * 1024;
    private static final int MAX_VERTICES = 100_000, MAX_INDICES = 600_000;

    /**
     * Each surface holds positions already in world space, while `sourceNormals` stays in the
     * accessor's own space and is empty when the primitive has no NORMAL attribute. `material` is
     * -1 when the primitive names none, and `reflected` is true when the world transform's 3x3
     * determinant is negative.
     */
    record Surface(int node, int mesh, int primitive, int material,
                   List<SurfaceProjection.Vertex> positions,
                   List<SurfaceProjection.Vertex> sourceNormals,
                   List<Point2> textureUvs, List<Integer> indices,
                   List<Double> baseColor, boolean doubleSided, boolean reflected,
                   EmbeddedBaseColorTexture texture) {
        /**
         * This constructor is for surfaces without an embedded base-color texture; it delegates
         * with a null texture.
         */
        Surface(int node, int mesh, int primitive, int material,
                List<SurfaceProjection.Vertex> positions,
                List<SurfaceProjection.Vertex> sourceNormals, List<Point2> textureUvs,
                List<Integer> indices, List<Double> baseColor, boolean doubleSided,
                boolean reflected) {
            this(node, mesh, primitive, material, positions, sourceNormals,
                    textureUvs, indices, baseColor, doubleSided, reflected, null);
        }

        /**
         * List.copyOf gives unmodifiable lists and throws on null lists or null elements, so a
         * Surface cannot be built with missing vertex data.
         */
        Surface {
            positions = List.copyOf(positions);
            sourceNormals = List.copyOf(sourceNormals);
            textureUvs = List.copyOf(textureUvs);
            indices = List.copyOf(indices);
            baseColor = List.copyOf(baseColor);
        }
    }

    /**
     * A minimum of 28 bytes covers the 12-byte header plus two 8-byte chunk headers. The array is
     * cloned so later changes to the caller's array cannot affect the buffer being parsed.
     */
    static List<Surface> read(byte[] input) {
        require(input != null && input.length >= 28 && input.length <= MAX_BYTES,
                "GLB container byte budget");
        ByteBuffer bytes = ByteBuffer.wrap(input.clone()).order(ByteOrder.LITTLE_ENDIAN);
        // "glTF" magic, container version 2, total length
        require(bytes.getInt() == 0x46546C67 && bytes.getInt() == 2
                && bytes.getInt() == bytes.capacity(), "GLB2 header/length");
        // Each chunk header is a length followed by a type, and `jsonLength <= remaining - 8`
        // keeps room for the BIN chunk header that must follow.
        int jsonLength = bytes.getInt();
        // "JSON" chunk type
        require(bytes.getInt() == 0x4E4F534A && jsonLength > 0
                && jsonLength <= 2 * 1024 * 1024 && jsonLength % 4 == 0
                && jsonLength <= bytes.remaining() - 8, "GLB JSON chunk");
        byte[] json = new byte[jsonLength];
        bytes.get(json);
        Map<?, ?> document = object(Json.parseObject(json), "glTF document");
        // Because the BIN length must equal every remaining byte, a file with trailing or extra
        // chunks fails here.
        int binLength = bytes.getInt();
        // "BIN\0" chunk type
        require(bytes.getInt() == 0x004E4942 && binLength >= 0 && binLength % 4 == 0
                && binLength == bytes.remaining(), "one embedded BIN chunk required; extra chunks unsupported");
        // `slice` begins at the BIN payload, so later offsets are relative to it. A slice starts
        // out big-endian, which is why the byte order is set again.
        return new GlbSurfaceReader(document, bytes.slice().order(ByteOrder.LITTLE_ENDIAN)).scene();
    }

    /**
     * `bufferLength` is the declared glTF buffer length, and every accessor and image view is
     * bounds-checked against it rather than against the padded BIN size.
     */
    private final Map<?, ?> document; private final ByteBuffer binary; private final int bufferLength;
    /**
     * These are running totals over all surfaces read so far, and MAX_VERTICES and MAX_INDICES cap
     * them.
     */
    private int vertexCount, indexCount;
    /**
     * The cache is keyed by texture index, so primitives that share a texture decode it only once
     * and count it once in the pixel budget.
     */
    private final Map<Integer, EmbeddedBaseColorTexture> textureCache = new HashMap<>();

    private GlbSurfaceReader(Map<?, ?> document, ByteBuffer binary) {
        this.document = document; this.binary = binary;
        Map<?, ?> asset = object(document.get("asset"), "asset");
        require("2.0".equals(asset.get("version"))
                        && (!asset.containsKey("minVersion") || "2.0".equals(asset.get("minVersion"))),
                "unsupported glTF asset version/minVersion");
        require(optionalList(document, "extensionsRequired").isEmpty()
                && optionalList(document, "extensionsUsed").isEmpty(), "glTF extensions unsupported");
        // This walks the whole document tree, so a non-empty `extensions` object anywhere fails,
        // even in nested or `extras` data.
        rejectExtensions(document);
        for (String field : List.of("skins", "animations"))
            require(optionalList(document, field).isEmpty(), field + " unsupported in static base-color input");
        for (String field : List.of("textures", "images", "samplers"))
            require(optionalList(document, field).size() <= 32, "texture/image/sampler inventory budget");
        List<?> buffers = list(document.get("buffers"), false);
        require(buffers.size() == 1, "one embedded buffer required");
        Map<?, ?> buffer = object(buffers.get(0), "buffer");
        require(!buffer.containsKey("uri"), "external/data URI buffers unsupported");
        // The BIN chunk may be up to 3 bytes longer than the declared buffer to allow 4-byte
        // alignment. For example, a buffer of 37 bytes sits in a 40-byte chunk whose last 3 bytes
        // must be zero.
        bufferLength = integer(buffer.get("byteLength"), "buffer length");
        require(bufferLength > 0 && bufferLength <= binary.remaining()
                && binary.remaining() - bufferLength <= 3, "BIN length/padding");
        for (int i = bufferLength; i < binary.remaining(); i++) require(binary.get(i) == 0, "nonzero BIN padding");
        require(list(document.get("nodes"), false).size() <= 1024, "node budget");
    }

    private List<Surface> scene() {
        List<?> scenes = list(document.get("scenes"), false);
        // When the document has no `scene` key, the first scene is used.
        int selected = optionalInt(document, "scene", 0);
        Map<?, ?> scene = object(at(scenes, selected, "scene"), "scene");
        ArrayList<Surface> result = new ArrayList<>();
        // A node index may be visited only once across all roots, so an index reachable along two
        // paths is rejected as well as a true cycle.
        HashSet<Integer> visited = new HashSet<>();
        for (Object root : list(scene.get("nodes"), false))
            visit(integer(root, "scene root"), identity(), visited, result, 0);
        require(!result.isEmpty(), "selected scene contains no supported surfaces");
        return List.copyOf(result);
    }

    /**
     * `parent` is the accumulated column-major world matrix of the ancestors, starting from the
     * identity at each scene root.
     */
    private void visit(int index, double[] parent, Set<Integer> visited, List<Surface> result, int depth) {
        // Depth counts from 0 at a root, so chains of up to 65 nested nodes pass.
        require(depth <= 64 && visited.add(index), "node cycle/shared child/depth budget");
        Map<?, ?> node = object(at(list(document.get("nodes"), false), index, "node"), "node");
        require(!node.containsKey("skin") && !node.containsKey("weights"), "skinned/morph instance unsupported");
        // The local transform is applied first, then the parent's, which gives world = parent ·
        // local.
        double[] world = multiply(parent, transform(node));
        double determinant = determinant(world);
        // Only the upper-left 3x3 is checked, so a pure translation still passes. A node with
        // scale (0, 1, 1) gives a determinant of 0 and fails.
        require(Double.isFinite(determinant) && Math.abs(determinant) > 1.0e-12, "singular node transform");
        if (node.containsKey("mesh")) {
            int meshIndex = integer(node.get("mesh"), "mesh");
            Map<?, ?> mesh = object(at(list(document.get("meshes"), false), meshIndex, "mesh"), "mesh");
            require(!mesh.containsKey("weights"), "mesh morph weights unsupported");
            List<?> primitives = list(mesh.get("primitives"), false);
            // Each primitive becomes its own Surface, tagged with the node, mesh and primitive
            // indices so it can be traced back to its source.
            for (int i = 0; i < primitives.size(); i++)
                result.add(surface(index, meshIndex, i, object(primitives.get(i), "primitive"),
                        world, determinant < 0));
        }
        for (Object child : optionalList(node, "children"))
            visit(integer(child, "child"), world, visited, result, depth + 1);
    }

    private Surface surface(int node, int mesh, int primitiveIndex, Map<?, ?> primitive,
                            double[] world, boolean reflected) {
        // Mode 4 (triangles) is assumed when no mode is given.
        require(optionalInt(primitive, "mode", 4) == 4 && !primitive.containsKey("targets"),
                "only static TRIANGLES supported");
        Map<?, ?> attributes = object(primitive.get("attributes"), "attributes");
        // Any attribute outside this set fails, and POSITION and TEXCOORD_0 are required, because
        // `integer(null, …)` fails the Number check.
        require(attributes.keySet().stream().allMatch(Set.of("POSITION", "NORMAL", "TEXCOORD_0")::contains),
                "unsupported vertex attribute; color/extra UV/skin data must not be discarded");
        List<double[]> positions = floats(integer(attributes.get("POSITION"), "POSITION"), "VEC3", 3);
        List<double[]> uvs = floats(integer(attributes.get("TEXCOORD_0"), "TEXCOORD_0"), "VEC2", 2);
        require(positions.size() == uvs.size(), "position/UV count mismatch");
        ArrayList<SurfaceProjection.Vertex> sourceNormals = new ArrayList<>();
        if (attributes.containsKey("NORMAL")) {
            List<double[]> normals = floats(integer(attributes.get("NORMAL"), "NORMAL"), "VEC3", 3);
            require(normals.size() == positions.size(), "normal count mismatch");
            // All normals are checked before any is stored. Normals are not transformed by the
            // node matrix.
            for (double[] n : normals)
                require(Math.abs(Math.hypot(Math.hypot(n[0], n[1]), n[2]) - 1.0) <= 1.0e-4,
                        "non-unit source normal");
            for (double[] n : normals) sourceNormals.add(new SurfaceProjection.Vertex(n[0], n[1], n[2]));
        }
        // The counter grows before the budget check, so the limit applies to the expanded scene: a
        // mesh used by three nodes counts its vertices three times.
        vertexCount += positions.size(); require(vertexCount <= MAX_VERTICES, "expanded instance vertex budget");
        ArrayList<SurfaceProjection.Vertex> points = new ArrayList<>(); ArrayList<Point2> textureUvs = new ArrayList<>();
        for (int i = 0; i < positions.size(); i++) {
            double[] v = positions.get(i);
            // Column-major transform of (x, y, z, 1): the x result is m0·x + m4·y + m8·z + m12.
            // With the identity matrix, a vertex is returned unchanged.
            points.add(new SurfaceProjection.Vertex(world[0] * v[0] + world[4] * v[1]
                    + world[8] * v[2] + world[12], world[1] * v[0] + world[5] * v[1]
                    + world[9] * v[2] + world[13], world[2] * v[0] + world[6] * v[1]
                    + world[10] * v[2] + world[14]));
            double[] uv = uvs.get(i);
            require(uv[0] >= 0.0 && uv[0] <= 1.0 && uv[1] >= 0.0 && uv[1] <= 1.0,
                    "UV repetition/out-of-range unsupported");
            // The range check is done in double precision before narrowing to float.
            textureUvs.add(new Point2((float) uv[0], (float) uv[1]));
        }
        // An `indices` accessor is required, and each index must fall within this primitive's
        // vertices.
        List<Integer> indices = indices(integer(primitive.get("indices"), "indices"), points.size());
        indexCount += indices.size(); require(indexCount <= MAX_INDICES, "expanded instance index budget");
        // Triangles are tested after the world transform, so a node scale that flattens geometry
        // can make a source triangle degenerate.
        for (int i = 0; i < indices.size(); i += 3) {
            int a = indices.get(i), b = indices.get(i + 1), c = indices.get(i + 2);
            require(a != b && b != c && a != c, "repeated triangle index");
            SurfaceProjection.Vertex p = points.get(a), q = points.get(b), r = points.get(c);
            double x1 = q.x() - p.x(), y1 = q.y() - p.y(), z1 = q.z() - p.z();
            double x2 = r.x() - p.x(), y2 = r.y() - p.y(), z2 = r.z() - p.z();
            // This is the length of the cross product of two edges, which is twice the triangle's
            // area. For example, p=(0,0,0), q=(1,0,0), r=(0,1,0) gives a cross product of (0,0,1)
            // with length 1, so the triangle passes.
            require(Math.hypot(Math.hypot(y1 * z2 - z1 * y2, z1 * x2 - x1 * z2),
                    x1 * y2 - y1 * x2) > 1.0e-12, "degenerate source triangle");
        }
        // A primitive without a material is checked against an empty map, so every default below
        // applies: opaque, white, single-sided.
        Map<?, ?> material = primitive.containsKey("material")
                ? object(at(list(document.get("materials"), false),
                integer(primitive.get("material"), "material"), "material"), "material") : Map.of();
        require(!material.containsKey("alphaMode") || "OPAQUE".equals(material.get("alphaMode")),
                "transparent/masked material unsupported");
        require(!material.containsKey("normalTexture") && !material.containsKey("occlusionTexture")
                && !material.containsKey("emissiveTexture"), "material texture unsupported");
        // If emissiveFactor is absent it defaults to zeros, and any non-zero component fails.
        double[] emissive = vector(material, "emissiveFactor", new double[3]);
        require(Arrays.stream(emissive).allMatch(component -> component == 0.0),
                "emissive material unsupported");
        Map<?, ?> pbr = material.containsKey("pbrMetallicRoughness")
                ? object(material.get("pbrMetallicRoughness"), "PBR") : Map.of();
        require(!pbr.containsKey("metallicRoughnessTexture"), "metallic/roughness texture unsupported");
        EmbeddedBaseColorTexture texture = pbr.containsKey("baseColorTexture")
                ? texture(object(pbr.get("baseColorTexture"), "base-color texture")) : null;
        // The default is opaque white. Alpha must be exactly 1.0 because only opaque materials are
        // accepted.
        double[] color = vector(pbr, "baseColorFactor", new double[]{1, 1, 1, 1});
        require(Arrays.stream(color).allMatch(component -> component >= 0 && component <= 1)
                        && color[3] == 1.0, "base-color/alpha range");
        Object sided = material.get("doubleSided");
        require(!material.containsKey("doubleSided") || sided instanceof Boolean, "doubleSided must be boolean");
        // `doubleSided` is true only for an explicit JSON true, so an absent key gives false.
        return new Surface(node, mesh, primitiveIndex,
                primitive.containsKey("material") ? integer(primitive.get("material"), "material") : -1,
                points, sourceNormals, textureUvs, indices,
                Arrays.stream(color).boxed().toList(), Boolean.TRUE.equals(sided), reflected, texture);
    }

    /**
     * A texture is reused through the cache only after the texCoord check passes. Sampler, image
     * and pixel-budget checks run only the first time a texture index is seen.
     */
    private EmbeddedBaseColorTexture texture(Map<?, ?> info) {
        require(optionalInt(info, "texCoord", 0) == 0, "only TEXCOORD_0 supported");
        int index = integer(info.get("index"), "texture index");
        if (textureCache.containsKey(index)) return textureCache.get(index);
        Map<?, ?> texture = object(at(optionalList(document, "textures"), index, "texture"), "texture");
        // A `sampler` is required on the texture, because `integer` fails on a missing value.
        Map<?, ?> sampler = object(at(optionalList(document, "samplers"),
                integer(texture.get("sampler"), "explicit sampler"), "sampler"), "sampler");
        // The wrap fallbacks differ from 33071 and the filter fallbacks are -1, so every one of
        // the four fields must be given explicitly to pass.
        require(optionalInt(sampler, "wrapS", 10497) == 33071
                && optionalInt(sampler, "wrapT", 10497) == 33071
                && optionalInt(sampler, "magFilter", -1) == 9729
                && optionalInt(sampler, "minFilter", -1) == 9729,
                "texture needs explicit CLAMP_TO_EDGE and LINEAR filters; pre-bake repeat/mipmap inputs");
        int imageIndex = integer(texture.get("source"), "texture source");
        Map<?, ?> image = object(at(optionalList(document, "images"), imageIndex, "image"), "image");
        require(!image.containsKey("uri") && "image/png".equals(image.get("mimeType")),
                "embedded PNG only; external/data URI images unsupported");
        Map<?, ?> view = object(at(list(document.get("bufferViews"), false),
                integer(image.get("bufferView"), "image view"), "image view"), "image view");
        require(integer(view.get("buffer"), "image buffer") == 0
                && !view.containsKey("byteStride") && !view.containsKey("target"), "image view layout");
        // The length is capped at 8 MiB, and the offset plus length must fit inside the declared
        // buffer.
        int offset = optionalInt(view, "byteOffset", 0),
                length = integer(view.get("byteLength"), "image length");
        require(offset >= 0 && length > 0 && length <= 8 * 1024 * 1024
                && (long) offset + length <= bufferLength, "embedded PNG view bounds");
        // `duplicate` gives an independent position, so the shared `binary` buffer's position
        // stays untouched for the absolute reads elsewhere.
        byte[] png = new byte[length]; binary.duplicate().position(offset).get(png);
        // A PNG needs an 8-byte signature plus a full IHDR chunk (length, type, 13 data bytes,
        // CRC), which is 33 bytes.
        require(png.length >= 33, "embedded PNG header bounds");
        // IHDR width and height follow the signature and chunk header
        ByteBuffer header = ByteBuffer.wrap(png);
        int declaredWidth = header.getInt(16), declaredHeight = header.getInt(20);
        require(declaredWidth > 0 && declaredHeight > 0, "positive source texture dimensions");
        // The budget counts the new texture plus every texture already cached. A single 1024x1024
        // image uses all 1,048,576 pixels, so after it any further distinct texture fails, while
        // four 512x512 textures fit exactly.
        long pixels = (long) declaredWidth * declaredHeight;
        for (EmbeddedBaseColorTexture existing : textureCache.values())
            pixels += (long) existing.width() * existing.height();
        require(pixels <= 1_048_576L, "aggregate source texture RGBA budget");
        // Budget checks use the dimensions declared in IHDR, taken before decoding, so an
        // oversized image is refused without being decoded.
        EmbeddedBaseColorTexture decoded = EmbeddedBaseColorTexture.decode(index, imageIndex, png);
        textureCache.put(index, decoded);
        return decoded;
    }

    /**
     * `offset` is the absolute byte position in the BIN payload (view offset plus accessor
     * offset), and `stride` is the byte distance between elements.
     */
    private record Accessor(int offset, int stride, int count, int componentType) {}

    private Accessor accessor(int index, String type, int components, boolean indices) {
        Map<?, ?> accessor = object(at(list(document.get("accessors"), false), index, "accessor"), "accessor");
        require(type.equals(accessor.get("type")) && !accessor.containsKey("sparse")
                && (!accessor.containsKey("normalized") || Boolean.FALSE.equals(accessor.get("normalized"))),
                "accessor type/sparse/normalization unsupported");
        int component = integer(accessor.get("componentType"), "component type");
        // unsigned byte/short/int for indices, float for attributes
        require(indices ? Set.of(5121, 5123, 5125).contains(component) : component == 5126,
                "accessor component type unsupported");
        // The component byte width is 1, 2 or 4, and it sets both the default stride and the
        // alignment rules.
        int width = component == 5121 ? 1 : component == 5123 ? 2 : 4;
        int count = integer(accessor.get("count"), "accessor count");
        require(count > 0 && count <= (indices ? MAX_INDICES : MAX_VERTICES), "accessor count budget");
        Map<?, ?> view = object(at(list(document.get("bufferViews"), false),
                integer(accessor.get("bufferView"), "bufferView"), "bufferView"), "bufferView");
        require(integer(view.get("buffer"), "view buffer") == 0, "non-embedded buffer reference");
        int viewOffset = optionalInt(view, "byteOffset", 0),
                viewLength = integer(view.get("byteLength"), "view length");
        int offset = optionalInt(accessor, "byteOffset", 0);
        // Without byteStride, elements are tightly packed: for a float VEC3 the stride is 3 × 4 =
        // 12.
        int stride = optionalInt(view, "byteStride", components * width);
        require(!indices || !view.containsKey("byteStride"), "index interleaving unsupported");
        require(!view.containsKey("byteStride") || stride >= 4 && stride <= 252 && stride % 4 == 0,
                "invalid attribute stride");
        // Both the accessor's offset within the view and its absolute offset must be multiples of
        // the component width.
        require(stride >= components * width && offset % width == 0
                        && ((long) viewOffset + offset) % width == 0,
                "accessor alignment/stride");
        // The last element ends at offset + (count − 1)·stride + element size. For example, 3 VEC3
        // floats at offset 0 with stride 12 need 0 + 24 + 12 = 36 bytes of view. The long casts
        // stop int overflow from passing a large count.
        require((long) viewOffset + viewLength <= bufferLength
                        && offset + (long) (count - 1) * stride + components * width <= viewLength,
                "accessor out of buffer bounds");
        return new Accessor(viewOffset + offset, stride, count, component);
    }

    /**
     * Returns one row of `components` doubles per element, read as little-endian floats at
     * absolute positions in the BIN buffer.
     */
    private List<double[]> floats(int index, String type, int components) {
        Accessor a = accessor(index, type, components, false);
        ArrayList<double[]> result = new ArrayList<>(a.count());
        for (int i = 0; i < a.count(); i++) {
            double[] row = new double[components];
            for (int k = 0; k < components; k++) {
                // The 4·k step assumes 4-byte floats, which `accessor` guarantees by requiring
                // component type 5126 for attributes.
                row[k] = binary.getFloat(a.offset() + i * a.stride() + 4 * k);
                require(Double.isFinite(row[k]), "non-finite vertex data");
            }
            result.add(row);
        }
        return result;
    }

    private List<Integer> indices(int index, int vertices) {
        // The count must be a multiple of 3 because primitives are plain triangle lists.
        Accessor a = accessor(index, "SCALAR", 1, true); require(a.count() % 3 == 0, "triangle index count");
        ArrayList<Integer> result = new ArrayList<>(a.count());
        for (int i = 0; i < a.count(); i++) {
            int at = a.offset() + i * a.stride();
            // Values are read unsigned into a long so that a 32-bit index at or above 2^31 is
            // compared correctly against `vertices` and rejected, instead of turning negative.
            long value = switch (a.componentType()) {
                case 5121 -> Byte.toUnsignedInt(binary.get(at));
                case 5123 -> Short.toUnsignedInt(binary.getShort(at));
                default -> Integer.toUnsignedLong(binary.getInt(at));
            };
            require(value < vertices, "triangle index outside source vertex domain"); result.add((int) value);
        }
        return result;
    }

    /**
     * Returns a column-major 4x4 matrix, either taken directly from `matrix` or built as T·R·S
     * from translation, rotation and scale.
     */
    private static double[] transform(Map<?, ?> node) {
        if (node.containsKey("matrix")) {
            require(!node.containsKey("translation") && !node.containsKey("rotation") && !node.containsKey("scale"),
                    "matrix and TRS both present");
            double[] m = vector(node, "matrix", new double[16]);
            // In column-major order, entries 3, 7 and 11 form the bottom row, so the bottom row
            // must be (0, 0, 0, 1).
            require(m[3] == 0 && m[7] == 0 && m[11] == 0 && m[15] == 1, "non-affine node matrix");
            return m;
        }
        double[] t = vector(node, "translation", new double[3]), s = vector(node, "scale", new double[]{1, 1, 1}),
                q = vector(node, "rotation", new double[]{0, 0, 0, 1});
        // The quaternion must already be unit length within 1e-6, and dividing by the norm only
        // removes that small error. For example, (0, 0, 0.7071, 0.7071) turns the x axis onto y.
        double norm = Math.sqrt(Arrays.stream(q).map(v -> v * v).sum());
        require(Math.abs(norm - 1.0) <= 1.0e-6, "non-unit node quaternion");
        double x = q[0] / norm, y = q[1] / norm, z = q[2] / norm, w = q[3] / norm;
        // The columns are the rotated axes multiplied by the matching scale, with the translation
        // in entries 12 to 14. A rotation of (0,0,0,1) with scale (2,1,1) gives a first column of
        // (2,0,0,0) and a determinant of 2.
        return new double[]{(1 - 2 * (y * y + z * z)) * s[0], 2 * (x * y + z * w) * s[0], 2 * (x * z - y * w) * s[0], 0,
                2 * (x * y - z * w) * s[1], (1 - 2 * (x * x + z * z)) * s[1], 2 * (y * z + x * w) * s[1], 0,
                2 * (x * z + y * w) * s[2], 2 * (y * z - x * w) * s[2], (1 - 2 * (x * x + y * y)) * s[2], 0,
                t[0], t[1], t[2], 1};
    }

    private static double[] identity() { return new double[]{1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1}; }

    /**
     * This is the column-major product a·b, where entry (r, c) is stored at index 4c + r. A
     * non-finite entry caused by very deep or very large scales is rejected here.
     */
    private static double[] multiply(double[] a, double[] b) {
        double[] out = new double[16];
        for (int c = 0; c < 4; c++) for (int r = 0; r < 4; r++) for (int k = 0; k < 4; k++)
                out[4 * c + r] += a[4 * k + r] * b[4 * c + k];
        require(Arrays.stream(out).allMatch(Double::isFinite), "node transform overflow");
        return out;
    }

    /**
     * Only the upper-left 3x3 block is used, since translation does not affect orientation or
     * volume.
     */
    private static double determinant(double[] m) {
        return m[0] * (m[5] * m[10] - m[9] * m[6]) - m[4] * (m[1] * m[10] - m[9] * m[2])
                + m[8] * (m[1] * m[6] - m[5] * m[2]);
    }

    /**
     * The fallback's length is also the required length, so passing `new double[16]` makes any
     * matrix other than 16 numbers fail.
     */
    private static double[] vector(Map<?, ?> map, String name, double[] fallback) {
        if (!map.containsKey(name)) return fallback;
        List<?> values = list(map.get(name), false); require(values.size() == fallback.length, name + " vector length");
        double[] result = new double[values.size()];
        for (int i = 0; i < result.length; i++) {
            require(values.get(i) instanceof Number, name + " number"); result[i] = ((Number) values.get(i)).doubleValue();
            require(Double.isFinite(result[i]), name + " finite");
        }
        return result;
    }

    private static int optionalInt(Map<?, ?> map, String key, int fallback) {
        return map.containsKey(key) ? integer(map.get(key), key) : fallback;
    }

    /**
     * The value is converted through its decimal text, so 3.0 is accepted as 3, while 3.5 or
     * numbers outside the int range raise ArithmeticException and are reported as range failures.
     * Negative values are rejected, which lets `at` check only the upper bound.
     */
    private static int integer(Object value, String name) {
        require(value instanceof Number, name + " integer required");
        try {
            int result = new BigDecimal(value.toString()).intValueExact();
            require(result >= 0, name + " negative"); return result;
        } catch (ArithmeticException | NumberFormatException e) {
            throw new IllegalArgumentException(name + " integer range", e);
        }
    }

    private static Object at(List<?> list, int index, String name) {
        require(index < list.size(), name + " index out of bounds"); return list.get(index);
    }

    private static Map<?, ?> object(Object value, String name) {
        require(value instanceof Map, name + " object required"); return (Map<?, ?>) value;
    }

    /**
     * A null value passes only when `optional` is true; otherwise null fails the List check.
     */
    private static List<?> list(Object value, boolean optional) {
        if (value == null && optional) return List.of();
        require(value instanceof List, "array required"); return (List<?>) value;
    }

    private static List<?> optionalList(Map<?, ?> map, String key) {
        return map.containsKey(key) ? list(map.get(key), false) : List.of();
    }

    /**
     * Recurses through every map value and list element of the parsed JSON, so an `extensions` key
     * is found at any depth.
     */
    private static void rejectExtensions(Object value) {
        if (value instanceof Map<?, ?> m) {
            require(!m.containsKey("extensions") || object(m.get("extensions"), "extensions").isEmpty(),
                    "extension data unsupported");
            m.values().forEach(GlbSurfaceReader::rejectExtensions);
        } else if (value instanceof List<?> l) l.forEach(GlbSurfaceReader::rejectExtensions);
    }

    /**
     * Every validation failure in this reader is reported as IllegalArgumentException carrying the
     * given reason.
     */
    private static void require(boolean value, String reason) {
        if (!value) throw new IllegalArgumentException(reason);
    }
}
