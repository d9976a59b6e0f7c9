/*
 * Converts an in-memory glTF binary (GLB) into a ViewerScene of world-space meshes, materials,
 * decoded textures, bounds and statistics. Input that breaks a format rule or a fixed size, count
 * or feature budget is rejected with IllegalArgumentException. The private load checks the header
 * and chunk headers, parses the JSON chunk with Json.parseObject and copies the BIN chunk. It then
 * builds buffer views, accessors, images, materials and nodes in that order, because each stage
 * indexes the results of earlier ones. A depth-first walk from the chosen scene's roots fills node
 * world matrices, and only nodes reached by that walk emit meshes, with default morph weights,
 * skinning or the node matrix baked into positions and normals. Optional source controls and
 * per-joint splitting add ControlSample data under one shared slot budget, and the caller's
 * BooleanSupplier is polled between stages so a load can be abandoned with CancellationException.
 */
package dev.calnolix.plugin.modelimport3d.viewer;

import dev.calnolix.sdk.json.Json;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** Parses only a bounded subset of GLB required by the embedded plugin viewer. */
public final class GlbViewerLoader {
    /**
     * Compared with the first little-endian header word; any other value means the bytes are not
     * treated as GLB.
     */
    private static final int GLB_MAGIC = 0x46546C67;
    /**
     * Expected type word of the first chunk, read from offset 16.
     */
    private static final int CHUNK_TYPE_JSON = 0x4E4F534A;
    /**
     * Type word that marks the optional second chunk as binary payload; any other type there is
     * ignored rather than rejected.
     */
    private static final int CHUNK_TYPE_BIN = 0x004E4942;

    /**
     * Checked before any header parsing in both load and requiresNativeRigImport, so oversized
     * input fails before any copying or JSON parsing.
     */
    private static final long MAX_FILE_SIZE = 256L * 1024 * 1024; // 256MB
    /**
     * Per-axis cap on width and height, read from the image header before the pixels are decoded.
     */
    private static final int MAX_IMAGE_DIM = 8192;
    /**
     * Running total of width times height over all images, checked before each decode; four
     * 4096x4096 images reach it exactly and are still accepted, since the test is strictly
     * greater.
     */
    private static final long MAX_CUMULATIVE_PIXELS = 64L * 1024 * 1024;
    /**
     * Budget on the sum of POSITION counts over every emitted primitive; it is checked before
     * vertex data is read, and per-joint splitting corrects the total afterwards.
     */
    private static final int MAX_VERTICES = 1_000_000;
    /**
     * Budget on the sum of per-primitive triangle counts, taken as index count / 3, or vertex
     * count / 3 for unindexed primitives.
     */
    private static final int MAX_TRIANGLES = 2_000_000;
    /**
     * Upper bound on the length of the nodes array, checked before parseNodes and before the
     * per-node matrix and flag arrays are allocated.
     */
    private static final int MAX_NODES = 10_000;
    /**
     * Deepest recursion level computeWorldTransforms accepts; roots are level 0, so a chain of 65
     * nodes loads and a 66th level fails.
     */
    private static final int MAX_NODE_DEPTH = 64;

    /**
     * Only these names may appear in extensionsRequired; extensionsUsed is screened separately,
     * for compression extensions only.
     */
    private static final Set<String> SUPPORTED_EXTENSIONS = Set.of(
            "KHR_materials_unlit",
            "KHR_materials_emissive_strength"
    );

    /**
     * Static helpers only; there are no instances.
     */
    private GlbViewerLoader() {
    }

    /**
     * Loads for plain viewing: morph targets are baked at their default weights, no automatic
     * morph controls are made and skinned meshes are not split by joint, while control samples
     * written in primitive extras are still read.
     */
    public static ViewerScene load(byte[] glb, BooleanSupplier cancelled) {
        return load(glb, cancelled, false);
    }

    /**
     * Same pipeline with importSourceControls set: morph targets become sliders when the file
     * declares no controls of its own, and visible skinned primitives without a body part are
     * split into one mesh per dominant joint.
     */
    public static ViewerScene loadWithSourceControls(byte[] glb, BooleanSupplier cancelled) {
        return load(glb, cancelled, true);
    }

    /**
     * Probe that answers true when the JSON chunk has a non-empty skins list, a non-empty control
     * list in root extras, or any primitive with a non-empty targets list. Bad headers or chunk
     * bounds return false instead of throwing. Unlike load it skips the version and
     * declared-length checks and never touches the BIN chunk.
     */
    public static boolean requiresNativeRigImport(byte[] glb) {
        // Twenty bytes cover the 12-byte file header plus the first chunk's length and type words,
        // the least needed before reading offset 16.
        if (glb == null || glb.length < 20 || glb.length > MAX_FILE_SIZE
                || getIntLE(glb, 0) != GLB_MAGIC) {
            return false;
        }
        var jsonLen = getIntLE(glb, 12);
        // jsonLen is a signed read, so a length word with its top bit set comes out negative and
        // is refused; the long sum keeps large positive lengths from wrapping past the
        // array-length test.
        if (jsonLen < 0 || 20L + jsonLen > glb.length || getIntLE(glb, 16) != CHUNK_TYPE_JSON) {
            return false;
        }
        var jsonEnd = 20 + jsonLen;
        // Strips trailing NUL, space, LF, CR and tab padding so the parser sees only the JSON
        // text; the loop stops at offset 20, so an all-padding chunk becomes an empty array.
        while (jsonEnd > 20 && (glb[jsonEnd - 1] == 0
                || glb[jsonEnd - 1] == 0x20
                || glb[jsonEnd - 1] == 0x0A
                || glb[jsonEnd - 1] == 0x0D
                || glb[jsonEnd - 1] == 0x09)) {
            jsonEnd--;
        }
        var root = Json.parseObject(Arrays.copyOfRange(glb, 20, jsonEnd));
        // Any one of the three signals is enough; they are checked in this order and the first
        // match returns.
        if (root.get("skins") instanceof List<?> skins && !skins.isEmpty()) {
            return true;
        }
        if (root.get("extras") instanceof Map<?, ?> extra
                && extra.get("calnolixControls") instanceof List<?> controls
                && !controls.isEmpty()) {
            return true;
        }
        // Scans every primitive of every mesh, whereas load's morph statistic looks only at each
        // mesh's first primitive.
        if (root.get("meshes") instanceof List<?> meshes) {
            for (var mesh : meshes) {
                if (mesh instanceof Map<?, ?> m
                        && m.get("primitives") instanceof List<?> primitives) {
                    for (var primitive : primitives) {
                        if (primitive instanceof Map<?, ?> p
                                && p.get("targets") instanceof List<?> targets && !targets.isEmpty()) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * importSourceControls gates automatic morph controls and per-joint splitting only. When the
     * scenes array is missing or empty, the result carries materials and textures but no meshes,
     * zero bounds and zero mesh, triangle, skin and morph counts.
     */
    private static ViewerScene load(byte[] glb, BooleanSupplier cancelled, boolean importSourceControls) {
        // Only the byte array is required; cancelled may be null, which checkCancelled treats as
        // never cancelled.
        Objects.requireNonNull(glb, "glb bytes cannot be null");
        checkCancelled(cancelled);

        // Twenty bytes are needed before the header words at offsets 0 through 16 can be read.
        if (glb.length < 20) {
            throw new IllegalArgumentException("GLB too short: " + glb.length + " bytes");
        }
        if (glb.length > MAX_FILE_SIZE) {
            throw new IllegalArgumentException("GLB exceeds maximum budget of " + MAX_FILE_SIZE + " bytes: " + glb.length);
        }

        var magic = getIntLE(glb, 0);
        if (magic != GLB_MAGIC) {
            throw new IllegalArgumentException("Invalid GLB magic: 0x" + Integer.toHexString(magic));
        }

        // Only container version 2 is read; any other value stops the load before the chunk
        // headers are examined.
        var version = getIntLE(glb, 4);
        if (version != 2) {
            throw new IllegalArgumentException("Unsupported GLB version: " + version + " (only version 2 is supported)");
        }

        // The length word is unsigned, so it is masked into a long; it must equal the array length
        // exactly, which lets every later bound be checked against declaredLength alone.
        var declaredLength = getIntLE(glb, 8) & 0xFFFFFFFFL;
        if (declaredLength != glb.length) {
            throw new IllegalArgumentException("GLB declared length mismatch: declared=" + declaredLength + " actual=" + glb.length);
        }

        var jsonLen = getIntLE(glb, 12);
        var jsonType = getIntLE(glb, 16);
        if (jsonType != CHUNK_TYPE_JSON) {
            throw new IllegalArgumentException("First GLB chunk must be JSON (0x4E4F534A), found: 0x" + Integer.toHexString(jsonType));
        }

        // declaredLength already equals glb.length here, so passing this check means the JSON
        // slice lies inside the array.
        if (jsonLen < 0 || 20L + jsonLen > declaredLength) {
            throw new IllegalArgumentException("JSON chunk exceeds GLB boundaries: length=" + jsonLen + " declaredLength=" + declaredLength);
        }

        checkCancelled(cancelled);

        // Parse the JSON chunk
        var jsonEnd = 20 + jsonLen;
        // Trim padding from the right (whitespace or 0x00)
        while (jsonEnd > 20 && (glb[jsonEnd - 1] == 0x20 || glb[jsonEnd - 1] == 0x00
                || glb[jsonEnd - 1] == 0x0D || glb[jsonEnd - 1] == 0x0A || glb[jsonEnd - 1] == 0x09)) {
            jsonEnd--;
        }
        var jsonBytes = Arrays.copyOfRange(glb, 20, jsonEnd);
        var root = Json.parseObject(jsonBytes);

        checkCancelled(cancelled);

        // Load BIN chunk
        var binData = new byte[0];
        // The BIN header follows the JSON chunk, rounded up to a multiple of four; for example
        // jsonLen 37 gives 57, which rounds up to 60.
        var binHeaderOffset = 20 + jsonLen;
        // Ensure 4-byte alignment for BIN chunk header
        if (binHeaderOffset % 4 != 0) {
            binHeaderOffset += (4 - (binHeaderOffset % 4));
        }
        // A missing or non-BIN second chunk is not an error: binData stays empty, and any buffer
        // view with a nonzero length then fails its bounds check in parseBufferViews.
        if (binHeaderOffset + 8 <= declaredLength) {
            var binLen = getIntLE(glb, binHeaderOffset);
            var binType = getIntLE(glb, binHeaderOffset + 4);
            if (binType == CHUNK_TYPE_BIN) {
                var binStart = binHeaderOffset + 8;
                // binLen is a signed read; negative or overrunning lengths are refused before the
                // copy, with the sum done in long.
                if (binLen < 0 || (long) binStart + binLen > declaredLength) {
                    throw new IllegalArgumentException("BIN chunk exceeds GLB boundaries: length=" + binLen + " declaredLength=" + declaredLength);
                }
                // After the copy, offset 0 is the first payload byte, which is how buffer view
                // byteOffset values are applied by every reader below.
                binData = Arrays.copyOfRange(glb, binStart, binStart + binLen);
            }
        }

        // 1. Validate Extensions
        var extensionsRequired = asList(root.get("extensionsRequired"));
        // Entries that are not strings are ignored; any required string outside
        // SUPPORTED_EXTENSIONS stops the load.
        if (extensionsRequired != null) {
            for (var extObj : extensionsRequired) {
                if (extObj instanceof String ext && !SUPPORTED_EXTENSIONS.contains(ext)) {
                    throw new IllegalArgumentException("Unsupported required extension: " + ext);
                }
            }
        }
        var extensionsUsed = asList(root.get("extensionsUsed"));
        if (extensionsUsed != null) {
            for (var extObj : extensionsUsed) {
                if (extObj instanceof String ext) {
                    // Other used extensions are allowed through, but any name containing draco or
                    // meshopt means compressed data that the raw accessor readers here do not
                    // decompress.
                    if (ext.contains("draco") || ext.contains("meshopt")) {
                        throw new IllegalArgumentException("Unsupported compressed extension: " + ext);
                    }
                }
            }
        }

        // 2. Parse Buffers & Buffer Views
        var buffersJson = asList(root.get("buffers"));
        if (buffersJson != null) {
            for (var bufObj : buffersJson) {
                // Only the embedded BIN chunk is read; a buffer carrying a uri key stops the load
                // instead of being fetched.
                if (bufObj instanceof Map<?, ?> bufMap && bufMap.containsKey("uri")) {
                    throw new IllegalArgumentException("External URI in buffer is not permitted: " + bufMap.get("uri"));
                }
            }
        }
        // Buffer views are checked against the BIN length first because accessors are checked
        // against their views, and image decoding and every mesh read rely on both.
        var bufferViews = parseBufferViews(asList(root.get("bufferViews")), binData.length);
        var accessors = parseAccessors(asList(root.get("accessors")), bufferViews, binData.length);

        // 3. Parse Images & Textures
        checkCancelled(cancelled);
        // Texture list position equals image index, which is what material texture references
        // resolve to.
        var textures = decodeImages(asList(root.get("images")), bufferViews, binData, cancelled);
        var texturesJson = asList(root.get("textures"));
        // Passing the decoded image count lets parseMaterials turn references to missing images
        // into -1.
        var materials = parseMaterials(asList(root.get("materials")), texturesJson, textures.size());

        checkCancelled(cancelled);

        // 4. Parse Scene Nodes & Transform Matrix
        var nodesJson = asList(root.get("nodes"));
        // A missing nodes array counts as zero nodes, so every node-indexed array below is empty.
        var nodeCount = nodesJson != null ? nodesJson.size() : 0;
        if (nodeCount > MAX_NODES) {
            throw new IllegalArgumentException("Node count exceeds budget: " + nodeCount + " > " + MAX_NODES);
        }
        // Nodes are parsed only after the count check, so the budget bounds the work done there.
        var nodes = parseNodes(nodesJson);

        // Starts from the controls declared in root extras, copied into a mutable list because
        // automatic morph controls may be appended while primitives are processed.
        var controls = new ArrayList<ViewerScene.Control>(parseControls(root));
        // Automatic morph controls are generated only when source controls were requested and the
        // file declares none of its own.
        var automaticMorphs = importSourceControls && controls.isEmpty();
        // Running total of delta slots, one per vertex for each stored ControlSample, shared by
        // explicit samples, automatic morphs and joint grouping and capped at 16,000,000.
        var controlSlots = 0L;

        // Traverse scene nodes
        var scenesJson = asList(root.get("scenes"));
        // A missing scene index defaults to 0, and an out-of-range one falls back to 0 rather than
        // failing.
        var defaultSceneIdx = getInt(root, "scene", 0);
        if (scenesJson != null && !scenesJson.isEmpty()) {
            if (defaultSceneIdx < 0 || defaultSceneIdx >= scenesJson.size()) {
                defaultSceneIdx = 0;
            }
            var sceneMap = (Map<?, ?>) scenesJson.get(defaultSceneIdx);
            var rootNodeIndices = asList(sceneMap.get("nodes"));

            // One matrix per node; nodes the walk never reaches keep an all-zero matrix, and the
            // visited flags tell which entries were filled.
            var worldMatrices = new float[nodeCount][16];
            // visited marks nodes whose subtree is finished; visiting marks nodes on the current
            // recursion path, so meeting one again means a cycle.
            var visited = new boolean[nodeCount];
            var visiting = new boolean[nodeCount];

            if (rootNodeIndices != null) {
                // Roots get the identity as parent, so each root's world matrix equals its local
                // matrix.
                var identity = identityMatrix();
                for (var rObj : rootNodeIndices) {
                    if (rObj instanceof Number rNum) {
                        var rootIdx = rNum.intValue();
                        // Root entries that are not numbers or fall outside the node range are
                        // skipped silently.
                        if (rootIdx >= 0 && rootIdx < nodeCount) {
                            computeWorldTransforms(rootIdx, identity, nodes, worldMatrices, visited, visiting, 0);
                        }
                    }
                }
            }

            checkCancelled(cancelled);

            // Parse Skins
            var skinsJson = asList(root.get("skins"));
            // Joint matrices combine joint world matrices with inverse bind matrices, so skins can
            // only be built after the traversal.
            var skins = parseSkins(skinsJson, accessors, bufferViews, binData, worldMatrices);

            var meshesJson = asList(root.get("meshes"));
            var glbMeshCount = meshesJson != null ? meshesJson.size() : 0;
            // Statistic only: the largest targets count found on each mesh's first primitive,
            // reported through Stats.
            var maxMorphTargets = 0;
            if (meshesJson != null) {
                for (var mObj : meshesJson) {
                    if (mObj instanceof Map<?, ?> mMap) {
                        var prims = asList(mMap.get("primitives"));
                        if (prims != null && !prims.isEmpty() && prims.get(0) instanceof Map<?, ?> pMap) {
                            var targets = asList(pMap.get("targets"));
                            if (targets != null) {
                                maxMorphTargets = Math.max(maxMorphTargets, targets.size());
                            }
                        }
                    }
                }
            }

            checkCancelled(cancelled);

            // Parse Mesh Primitives & Compile Meshes
            var sceneMeshes = new ArrayList<ViewerScene.Mesh>();
            // Both totals span every primitive of every emitted node and feed the budget checks
            // below.
            var totalTriangles = 0;
            var totalVertices = 0;

            // Bounds start at opposite infinities so the first visible vertex sets them; if no
            // visible vertex is seen they stay infinite and are zeroed after the loop.
            var minX = Float.POSITIVE_INFINITY;
            var minY = Float.POSITIVE_INFINITY;
            var minZ = Float.POSITIVE_INFINITY;
            var maxX = Float.NEGATIVE_INFINITY;
            var maxY = Float.NEGATIVE_INFINITY;
            var maxZ = Float.NEGATIVE_INFINITY;

            if (nodesJson != null && meshesJson != null) {
                // Meshes are emitted in node index order rather than walk order, and a node
                // reached through several parents still emits once, using the matrix from its
                // first visit.
                for (var nIdx = 0; nIdx < nodeCount; nIdx++) {
                    if (!visited[nIdx]) continue; // Only render nodes reachable from the root scene

                    var node = nodes.get(nIdx);
                    if (node.meshIndex >= 0 && node.meshIndex < meshesJson.size()) {
                        checkCancelled(cancelled);

                        var meshJson = (Map<?, ?>) meshesJson.get(node.meshIndex);
                        // Either the mesh or the node can hide the result through its extras;
                        // hidden primitives are still emitted and counted but do not widen the
                        // bounds, get no automatic morph controls and are not split by joint.
                        var visible = !hiddenForRender(meshJson) && !hiddenForRender(nodesJson.get(nIdx));
                        // The name falls back to the node name, then to mesh_ followed by the mesh
                        // index.
                        var meshName = getString(meshJson, "name", node.name != null ? node.name : "mesh_" + node.meshIndex);

                        var primsJson = asList(meshJson.get("primitives"));
                        if (primsJson != null && !primsJson.isEmpty()) {
                            // Morph target weights: mesh instance weights override default mesh weights
                            float[] defaultWeights;
                            // Node weights were already checked finite in parseNodes, so only the
                            // mesh-level list is checked here.
                            if (node.weights != null) {
                                defaultWeights = node.weights;
                            } else {
                                var meshWeights = asList(meshJson.get("weights"));
                                if (meshWeights != null) {
                                    defaultWeights = new float[meshWeights.size()];
                                    for (var w = 0; w < meshWeights.size(); w++) {
                                        var weightVal = ((Number) meshWeights.get(w)).floatValue();
                                        if (Float.isNaN(weightVal) || Float.isInfinite(weightVal)) {
                                            throw new IllegalArgumentException("Invalid morph weight in mesh " + node.meshIndex);
                                        }
                                        defaultWeights[w] = weightVal;
                                    }
                                } else {
                                    defaultWeights = null;
                                }
                            }

                            // A missing or out-of-range skin index leaves every primitive of this
                            // node on the plain node-transform path.
                            var skin = (node.skinIndex >= 0 && node.skinIndex < skins.size()) ? skins.get(node.skinIndex) : null;
                            var nodeWorldMatrix = worldMatrices[nIdx];

                            for (var pIdx = 0; pIdx < primsJson.size(); pIdx++) {
                                checkCancelled(cancelled);

                                var primMap = (Map<?, ?>) primsJson.get(pIdx);
                                var attrs = (Map<?, ?>) primMap.get("attributes");
                                // Primitives without POSITION are skipped entirely and add nothing
                                // to any count or budget.
                                if (attrs == null || !attrs.containsKey("POSITION")) continue;

                                // Parse accessors for primitive
                                var posAccIdx = ((Number) attrs.get("POSITION")).intValue();
                                var posAcc = accessors.get(posAccIdx);
                                var vertexCount = posAcc.count;
                                // Empty position accessors are skipped before counting, so they
                                // never reach the budget or the readers.
                                if (vertexCount <= 0) continue;

                                // Counted before any vertex data is read, so an oversized file
                                // fails before large arrays are allocated.
                                totalVertices += vertexCount;
                                if (totalVertices > MAX_VERTICES) {
                                    throw new IllegalArgumentException("Vertex count exceeds budget of " + MAX_VERTICES);
                                }

                                // Read parsed values
                                var positions = readFloatArray(posAcc, bufferViews, binData);
                                float[] normals;
                                // Without a NORMAL attribute every vertex gets normal (0, 1, 0),
                                // since the array starts zeroed and only the Y component is set.
                                if (attrs.containsKey("NORMAL")) {
                                    var normAccIdx = ((Number) attrs.get("NORMAL")).intValue();
                                    normals = readFloatArray(accessors.get(normAccIdx), bufferViews, binData);
                                } else {
                                    normals = new float[vertexCount * 3];
                                    // Default normal is up
                                    for (int i = 0; i < vertexCount; i++) {
                                        normals[i * 3 + 1] = 1.0f;
                                    }
                                }

                                // Apply morph targets
                                var targets = asList(primMap.get("targets"));
                                // Morph targets are baked into the local positions and normals at
                                // the default weights before any transform; zero weights and
                                // targets beyond the weight list are skipped. For example weight
                                // 0.5 with a POSITION delta of (0, 2, 0) raises that vertex by 1.
                                if (targets != null && defaultWeights != null) {
                                    for (var tIdx = 0; tIdx < targets.size() && tIdx < defaultWeights.length; tIdx++) {
                                        var weight = defaultWeights[tIdx];
                                        if (weight == 0.0f) continue;

                                        if (targets.get(tIdx) instanceof Map<?, ?> targetMap) {
                                            if (targetMap.containsKey("POSITION")) {
                                                var targetPosAcc = ((Number) targetMap.get("POSITION")).intValue();
                                                var deltaPos = readFloatArray(accessors.get(targetPosAcc), bufferViews, binData);
                                                for (var i = 0; i < positions.length; i++) {
                                                    positions[i] += weight * deltaPos[i];
                                                }
                                            }
                                            if (targetMap.containsKey("NORMAL")) {
                                                var targetNormAcc = ((Number) targetMap.get("NORMAL")).intValue();
                                                var deltaNorm = readFloatArray(accessors.get(targetNormAcc), bufferViews, binData);
                                                for (var i = 0; i < normals.length; i++) {
                                                    normals[i] += weight * deltaNorm[i];
                                                }
                                            }
                                        }
                                    }
                                }

                                // Apply skinning or node world matrix and update AABB
                                float[] worldPositions = new float[vertexCount * 3];
                                float[] worldNormals = new float[vertexCount * 3];

                                // Skinning needs a resolved skin plus both JOINTS_0 and WEIGHTS_0;
                                // the skinned path applies only the joint matrices, not this
                                // node's world matrix.
                                var hasSkin = skin != null && attrs.containsKey("JOINTS_0") && attrs.containsKey("WEIGHTS_0");
                                if (hasSkin) {
                                    var jointsAccIdx = ((Number) attrs.get("JOINTS_0")).intValue();
                                    var weightsAccIdx = ((Number) attrs.get("WEIGHTS_0")).intValue();
                                    // Four influences per vertex are expected: applySkinning reads
                                    // joints and weights at v*4 through v*4+3.
                                    var joints = readIntArray(accessors.get(jointsAccIdx), bufferViews, binData);
                                    var weights = readFloatArray(accessors.get(weightsAccIdx), bufferViews, binData);
                                    applySkinning(positions, normals, joints, weights, skin.jointMatrices, vertexCount, worldPositions, worldNormals);
                                } else {
                                    applyNodeTransform(positions, normals, nodeWorldMatrix, vertexCount, worldPositions, worldNormals);
                                }

                                // Update global AABB
                                for (var v = 0; v < vertexCount; v++) {
                                    var px = worldPositions[v * 3];
                                    var py = worldPositions[v * 3 + 1];
                                    var pz = worldPositions[v * 3 + 2];

                                    // Every transformed vertex must be finite, hidden ones
                                    // included, while only visible ones widen the bounds.
                                    if (Float.isNaN(px) || Float.isInfinite(px) ||
                                        Float.isNaN(py) || Float.isInfinite(py) ||
                                        Float.isNaN(pz) || Float.isInfinite(pz)) {
                                        throw new IllegalArgumentException("NaN or Infinity position encountered during world transform");
                                    }

                                    if (visible) {
                                        if (px < minX) minX = px;
                                        if (px > maxX) maxX = px;
                                        if (py < minY) minY = py;
                                        if (py > maxY) maxY = py;
                                        if (pz < minZ) minZ = pz;
                                        if (pz > maxZ) maxZ = pz;
                                    }
                                }

                                // Material & UVs
                                var matIdx = primMap.containsKey("material") ? ((Number) primMap.get("material")).intValue() : -1;

                                // Resolve texCoord indices from material
                                int baseColorTexCoord = 0;
                                int emissiveTexCoord = 0;
                                // The texCoord set is read from the raw JSON because the parsed
                                // Material does not hold it; the parsed list has one entry per
                                // JSON material, so the range check covers both.
                                if (matIdx >= 0 && matIdx < materials.size()) {
                                    var matJson = (Map<?, ?>) ((List<?>) root.get("materials")).get(matIdx);
                                    var pbr = (Map<?, ?>) matJson.get("pbrMetallicRoughness");
                                    if (pbr != null && pbr.containsKey("baseColorTexture")) {
                                        if (pbr.get("baseColorTexture") instanceof Map<?, ?> bct) {
                                            baseColorTexCoord = getInt(bct, "texCoord", 0);
                                        }
                                    }
                                    if (matJson.containsKey("emissiveTexture")) {
                                        if (matJson.get("emissiveTexture") instanceof Map<?, ?> emt) {
                                            emissiveTexCoord = getInt(emt, "texCoord", 0);
                                        }
                                    }
                                }

                                // readTexCoord falls back to TEXCOORD_0 and then to zeroed UVs, so
                                // a primitive without any UV set still gets two floats per vertex.
                                var uvs = readTexCoord(attrs, baseColorTexCoord, accessors, bufferViews, binData, vertexCount);
                                // When both textures use one set the emissive UVs are a clone, so
                                // the two arrays stay independent objects.
                                var emissiveUvs = (emissiveTexCoord == baseColorTexCoord) ? uvs.clone() :
                                        readTexCoord(attrs, emissiveTexCoord, accessors, bufferViews, binData, vertexCount);

                                // Vertex Colors
                                float[] colors;
                                // COLOR_0 is expanded to RGBA floats; without it every vertex is
                                // opaque white.
                                if (attrs.containsKey("COLOR_0")) {
                                    var colorAccIdx = ((Number) attrs.get("COLOR_0")).intValue();
                                    colors = readColorArray(accessors.get(colorAccIdx), bufferViews, binData, vertexCount);
                                } else {
                                    colors = new float[vertexCount * 4];
                                    Arrays.fill(colors, 1.0f);
                                }

                                // Indices
                                Accessor idxAcc = null;
                                int primTriangles;
                                if (primMap.containsKey("indices")) {
                                    var idxAccIdx = ((Number) primMap.get("indices")).intValue();
                                    // The indices accessor is range-checked, must be SCALAR and
                                    // must use an unsigned byte, short or int component type.
                                    if (idxAccIdx < 0 || idxAccIdx >= accessors.size()) {
                                        throw new IllegalArgumentException("Invalid index accessor index: " + idxAccIdx);
                                    }
                                    idxAcc = accessors.get(idxAccIdx);
                                    if (!"SCALAR".equals(idxAcc.type)) {
                                        throw new IllegalArgumentException("Index accessor must be SCALAR, got: " + idxAcc.type);
                                    }
                                    if (idxAcc.componentType != 5121 && idxAcc.componentType != 5123 && idxAcc.componentType != 5125) {
                                        throw new IllegalArgumentException("Index accessor componentType must be unsigned integer (5121, 5123, 5125), got: " + idxAcc.componentType);
                                    }
                                    // Integer division drops a trailing partial triangle; for
                                    // example 7 indices count as 2 triangles.
                                    primTriangles = idxAcc.count / 3;
                                } else {
                                    // Unindexed primitives use consecutive vertex triples; 10
                                    // vertices count as 3 triangles.
                                    primTriangles = vertexCount / 3;
                                }

                                // Long arithmetic keeps the sum from overflowing int before it is
                                // compared with the budget.
                                if ((long) totalTriangles + primTriangles > MAX_TRIANGLES) {
                                    throw new IllegalArgumentException("Triangle count exceeds budget of " + MAX_TRIANGLES);
                                }

                                // Read/generate index buffer
                                int[] indices;
                                if (idxAcc != null) {
                                    indices = readIntArray(idxAcc, bufferViews, binData);
                                } else {
                                    // Sequential indices 0 to vertexCount-1 let unindexed
                                    // primitives follow the same indexed path as the rest.
                                    indices = new int[vertexCount];
                                    for (int i = 0; i < vertexCount; i++) {
                                        indices[i] = i;
                                    }
                                }

                                // Verify index bounds
                                for (var idx : indices) {
                                    if (idx < 0 || idx >= vertexCount) {
                                        throw new IllegalArgumentException("Index out of vertex bounds: " + idx + " (vertexCount=" + vertexCount + ")");
                                    }
                                }

                                // Triangles are added to the total only after the indices pass
                                // validation.
                                totalTriangles += primTriangles;
                                var controlSamples = new ArrayList<ViewerScene.ControlSample>();
                                // Explicit control samples in the primitive's extras are read in
                                // both load modes; each names a known control by id and gives a
                                // key and a deltas accessor, with an optional sparse slots
                                // accessor.
                                if (primMap.get("extras") instanceof Map<?, ?> extra
                                        && extra.get("calnolixControlSamples") instanceof List<?> samples) {
                                    for (var item : samples) {
                                        checkCancelled(cancelled);
                                        if (!(item instanceof Map<?, ?> sample)) throw new IllegalArgumentException("invalid control sample");
                                        var parameter = getString(sample, "parameter", "");
                                        var key = requiredControlFloat(sample, "key");
                                        // The lookup is by id over the current control list, so an
                                        // unknown parameter, including a missing one read as the
                                        // empty string, stops the load.
                                        var definition = controls.stream().filter(c -> c.id().equals(parameter)).findFirst()
                                                .orElseThrow(() -> new IllegalArgumentException("unknown source control"));
                                        // Keys outside the control's minimum to maximum range and
                                        // the key 0 are refused; for a control spanning -1 to 1,
                                        // keys -1 and 0.5 pass and 0 fails.
                                        if (key < definition.minimum() || key > definition.maximum() || key == 0F) {
                                            throw new IllegalArgumentException("source control key outside range");
                                        }
                                        // Each sample costs one slot per vertex of the primitive,
                                        // sparse or not, because it is stored expanded to full
                                        // length.
                                        controlSlots += vertexCount;
                                        if (controlSlots > 16_000_000L) {
                                            throw new IllegalArgumentException("source control sample budget exceeded");
                                        }
                                        var ai = getInt(sample, "deltas", -1);
                                        if (ai < 0 || ai >= accessors.size()) {
                                            throw new IllegalArgumentException("invalid control delta accessor");
                                        }
                                        var acc = accessors.get(ai);
                                        // Deltas must be a float VEC3 accessor; dense samples also
                                        // need exactly one delta per vertex.
                                        if (!"VEC3".equals(acc.type) || acc.componentType != 5126) {
                                            throw new IllegalArgumentException("control deltas require float VEC3");
                                        }
                                        float[] deltas = readFloatArray(acc, bufferViews, binData);
                                        // Sparse form: an unsigned-int SCALAR slots accessor with
                                        // the same count lists, in strictly increasing order, the
                                        // vertices the deltas apply to, and every other vertex
                                        // gets a zero delta. For example slots [2, 5] with two
                                        // deltas fill vertices 2 and 5 of a zeroed array of
                                        // vertexCount*3 floats.
                                        if (sample.containsKey("slots")) {
                                            var si = getInt(sample, "slots", -1);
                                            if (si < 0 || si >= accessors.size()) {
                                                throw new IllegalArgumentException("invalid sparse control slots");
                                            }
                                            var slotsAcc = accessors.get(si);
                                            if (!"SCALAR".equals(slotsAcc.type) || slotsAcc.componentType != 5125
                                                    || slotsAcc.count != acc.count) {
                                                throw new IllegalArgumentException("invalid sparse control shape");
                                            }
                                            var slots = readIntArray(slotsAcc, bufferViews, binData);
                                            var expanded = new float[vertexCount * 3];
                                            var prior = -1;
                                            for (var q = 0; q < slots.length; q++) {
                                                var slot = slots[q];
                                                // Strictly increasing slots rule out repeated and
                                                // unsorted entries; prior starts at -1 so slot 0 is
                                                // allowed first.
                                                if (slot <= prior || slot >= vertexCount) {
                                                    throw new IllegalArgumentException("invalid sparse control index");
                                                }
                                                System.arraycopy(deltas, q * 3, expanded, slot * 3, 3);
                                                prior = slot;
                                            }
                                            deltas = expanded;
                                        } else if (acc.count != vertexCount) {
                                            throw new IllegalArgumentException("control vertex count differs");
                                        }
                                        // Checked after sparse expansion, so the zero fill and the
                                        // copied deltas are both covered.
                                        for (var value : deltas) {
                                            if (!Float.isFinite(value)) {
                                                throw new IllegalArgumentException("nonfinite source control");
                                            }
                                        }
                                        // One sample per control and key per primitive; a repeat
                                        // of the same parameter and key is refused.
                                        if (controlSamples.stream().anyMatch(v -> v.controlId().equals(parameter) && v.key() == key)) {
                                            throw new IllegalArgumentException("duplicate source control sample");
                                        }
                                        controlSamples.add(new ViewerScene.ControlSample(parameter, key, deltas));
                                    }
                                }
                                // Automatic controls: each morph target with a numeric POSITION
                                // accessor and at least one nonzero delta becomes a slider, but
                                // only for visible primitives and only when the file declared no
                                // controls.
                                if (automaticMorphs && visible && targets != null) {
                                    // Labels come from targetNames in the mesh extras when present
                                    // and non-blank, otherwise from the mesh name and the
                                    // one-based target number.
                                    var names = meshJson.get("extras") instanceof Map<?, ?> extra
                                            ? asList(extra.get("targetNames")) : null;
                                    for (var t = 0; t < targets.size(); t++) {
                                        checkCancelled(cancelled);
                                        // Targets without a numeric POSITION are skipped without
                                        // error; those that have one must be float VEC3 with one
                                        // delta per vertex.
                                        if (!(targets.get(t) instanceof Map<?, ?> target)
                                                || !(target.get("POSITION") instanceof Number index)) continue;
                                        var ai = index.intValue();
                                        if (ai < 0 || ai >= accessors.size()) {
                                            throw new IllegalArgumentException("invalid morph position accessor");
                                        }
                                        var acc = accessors.get(ai);
                                        if (!"VEC3".equals(acc.type) || acc.componentType != 5126
                                                || acc.count != vertexCount) {
                                            throw new IllegalArgumentException("morph positions require matching float VEC3");
                                        }
                                        // The slider range is relative to the baked default
                                        // weight, so 0 on the slider is the shape already shown.
                                        // For example a saved weight of 0.25 gives minimum -0.25
                                        // and maximum 0.75, while a saved weight of 0 gives 0 and
                                        // 1.
                                        var saved = defaultWeights != null && t < defaultWeights.length ? defaultWeights[t] : 0F;
                                        var minimum = Math.min(0F, saved) - saved;
                                        var maximum = Math.max(1F, saved) - saved;
                                        // An endpoint of zero needs no sample because the baked
                                        // geometry already is that pose, so the budget is checked
                                        // only for the endpoints that will be stored.
                                        var endpoints = (minimum != 0F ? 1 : 0) + (maximum != 0F ? 1 : 0);
                                        if (controlSlots + (long) vertexCount * endpoints > 16_000_000L) {
                                            throw new IllegalArgumentException("source control sample budget exceeded");
                                        }
                                        var delta = readFloatArray(acc, bufferViews, binData);
                                        var effective = false;
                                        for (var v : delta) {
                                            if (!Float.isFinite(v)) {
                                                throw new IllegalArgumentException("nonfinite morph position");
                                            }
                                            if (v != 0F) effective = true;
                                        }
                                        // A target whose deltas are all zero cannot move anything,
                                        // so it gets no control and no sample.
                                        if (!effective) continue;
                                        // The id includes the node index, so two nodes sharing a
                                        // mesh get separate controls while the primitives of one
                                        // node share one.
                                        var id = "gltf.node." + nIdx + ".morph." + t;
                                        var label = names != null && t < names.size()
                                                && names.get(t) instanceof String name && !name.isBlank()
                                                ? name : meshName + " / Morph " + (t + 1);
                                        var definition = new ViewerScene.Control(id, label, minimum, maximum);
                                        // The first primitive defines the control; later
                                        // primitives of the same node reuse it only if their label
                                        // and range equal that definition.
                                        var prior = controls.stream().filter(c -> c.id().equals(id)).findFirst();
                                        if (prior.isEmpty()) {
                                            // The cap of 256 matches the limit parseControls
                                            // applies to declared controls.
                                            if (controls.size() >= 256) {
                                                throw new IllegalArgumentException("source control count exceeds 256");
                                            }
                                            controls.add(definition);
                                        } else if (!prior.get().equals(definition)) {
                                            throw new IllegalArgumentException("inconsistent morph definition across primitives");
                                        }
                                        // For each nonzero endpoint, the target delta times the
                                        // key is added to the default-posed local positions, the
                                        // result is transformed like the base mesh, and the stored
                                        // sample is the difference from worldPositions. For
                                        // example key 0.75 with local delta (0, 1, 0) under a
                                        // uniform node scale of 2 stores (0, 1.5, 0).
                                        for (var key : new float[] { minimum, maximum }) {
                                            if (key == 0F) continue;
                                            var posed = positions.clone();
                                            for (var i = 0; i < posed.length; i++) {
                                                posed[i] += delta[i] * key;
                                            }
                                            var world = new float[posed.length];
                                            // The transform helpers also compute normals, which
                                            // are discarded here; samples carry position deltas
                                            // only.
                                            var ignoredNormals = new float[normals.length];
                                            if (hasSkin) {
                                                // Joints and weights are read again for each
                                                // endpoint from the same accessors as the base
                                                // skinning.
                                                var joints = readIntArray(accessors.get(((Number) attrs.get("JOINTS_0")).intValue()), bufferViews, binData);
                                                var weights = readFloatArray(accessors.get(((Number) attrs.get("WEIGHTS_0")).intValue()), bufferViews, binData);
                                                applySkinning(posed, normals, joints, weights, skin.jointMatrices, vertexCount, world, ignoredNormals);
                                            } else {
                                                applyNodeTransform(posed, normals, nodeWorldMatrix, vertexCount, world, ignoredNormals);
                                            }
                                            for (var i = 0; i < world.length; i++) {
                                                world[i] -= worldPositions[i];
                                                if (!Float.isFinite(world[i])) throw new IllegalArgumentException("nonfinite transformed morph");
                                            }
                                            controlSamples.add(new ViewerScene.ControlSample(id, key, world));
                                            controlSlots += vertexCount;
                                        }
                                    }
                                }
                                // Opacity factors come from node extras first, then primitive
                                // extras, each tied to a control that spans exactly 0 to 1.
                                var opacityControls = parseOpacityControls((Map<?, ?>) nodesJson.get(nIdx), primMap, controls);

                                // The primitive index is appended only when the mesh has more than
                                // one primitive.
                                var primName = primsJson.size() > 1 ? meshName + "_" + pIdx : meshName;
                                // The appearance group pairs the node name, or the mesh name when
                                // the node has none, with the node index in brackets.
                                var sourceMesh = new ViewerScene.Mesh(
                                        primName,
                                        worldPositions,
                                        worldNormals,
                                        uvs,
                                        emissiveUvs,
                                        colors,
                                        indices,
                                        matIdx,
                                        visible,
                                        (node.name != null ? node.name : meshName) + " [" + nIdx + "]",
                                        primitiveBodyPart(primMap),
                                        controlSamples,
                                        opacityControls
                                );
                                // Per-joint splitting needs source controls requested, a visible
                                // skinned primitive and no body part in its extras; otherwise the
                                // mesh is added whole.
                                if (importSourceControls && visible && hasSkin && sourceMesh.bodyPart().isBlank()) {
                                    var joints = readIntArray(accessors.get(((Number) attrs.get("JOINTS_0")).intValue()), bufferViews, binData);
                                    var weights = readFloatArray(accessors.get(((Number) attrs.get("WEIGHTS_0")).intValue()), bufferViews, binData);
                                    // The unsplit mesh's slots and vertices are credited back in
                                    // the budgets passed on, since its groups replace it; with
                                    // 900,000 vertices counted including this primitive's 10,000,
                                    // the vertex budget passed is 110,000.
                                    var originalSamples = (long) vertexCount * sourceMesh.controlSamples().size();
                                    var grouped = groupBySourceJoint(sourceMesh, joints, weights, skin, nodes,
                                            16_000_000L - controlSlots + originalSamples,
                                            1_000_000 - totalVertices + vertexCount);
                                    var groupedSamples = grouped.stream().mapToLong(m -> (long) (m.positions().length / 3) * m.controlSamples().size()).sum();
                                    // Totals are corrected by the difference, because a vertex
                                    // used by triangles in several groups is duplicated into each
                                    // of them.
                                    totalVertices += grouped.stream().mapToInt(m -> m.positions().length / 3).sum() - vertexCount;
                                    controlSlots += groupedSamples - originalSamples;
                                    sceneMeshes.addAll(grouped);
                                } else {
                                    sceneMeshes.add(sourceMesh);
                                }
                            }
                        }
                    }
                }
            }

            // Empty scenes, and scenes whose meshes are all hidden, report zero bounds instead of
            // infinities.
            if (sceneMeshes.isEmpty() || minX == Float.POSITIVE_INFINITY) {
                minX = minY = minZ = maxX = maxY = maxZ = 0.0f;
            }

            var bounds = new ViewerScene.Bounds(minX, minY, minZ, maxX, maxY, maxZ);
            // Stats give the mesh count of the whole file but triangles only from emitted
            // primitives.
            var stats = new ViewerScene.Stats(glb.length, glbMeshCount, totalTriangles, materials.size(), textures.size(), skins.size(), maxMorphTargets);

            return new ViewerScene(sceneMeshes, materials, textures, bounds, stats, controls);

        } else {
            // No scenes
            return new ViewerScene(List.of(), materials, textures, new ViewerScene.Bounds(0,0,0,0,0,0),
                    new ViewerScene.Stats(glb.length, 0, 0, materials.size(), textures.size(), 0, 0));
        }
    }

    /**
     * Splits one skinned mesh into meshes that each hold the triangles won by one joint, plus only
     * the vertices those triangles use. For each triangle the positive weights of the three
     * vertices' four influences are summed per joint, and the largest sum wins; ties go to the
     * lowest joint index, since the TreeMap is scanned in ascending order and only a strictly
     * larger sum replaces the leader. Triangles with no valid weight fall into group -1, which
     * keeps the source's appearance group as its body part. Groups keep first-seen order.
     */
    private static List<ViewerScene.Mesh> groupBySourceJoint(ViewerScene.Mesh source, int[] joints, float[] weights,
            SkinDef skin, List<NodeDef> nodes, long sampleBudget, long vertexBudget) {
        var groups = new LinkedHashMap<Integer, List<Integer>>();
        var indices = source.indices();
        // The t + 2 bound ignores a trailing partial triangle.
        for (var t = 0; t + 2 < indices.length; t += 3) {
            var votes = new TreeMap<Integer, Double>();
            for (var k = 0; k < 3; k++) {
                for (var influence = 0; influence < 4; influence++) {
                    // Four influences per vertex, so the j-th joint and weight of vertex i sit at
                    // i*4+j.
                    var slot = indices[t + k] * 4 + influence;
                    var joint = joints[slot];
                    var weight = weights[slot];
                    if (weight > 0F && joint >= 0 && joint < skin.joints.length) {
                        votes.merge(joint, (double) weight, Double::sum);
                    }
                }
            }
            var joint = -1;
            var maximum = 0D;
            for (var vote : votes.entrySet()) {
                if (vote.getValue() > maximum) {
                    joint = vote.getKey();
                    maximum = vote.getValue();
                }
            }
            var triangles = groups.computeIfAbsent(joint, ignored -> new ArrayList<>());
            for (var k = 0; k < 3; k++) triangles.add(indices[t + k]);
        }
        // Distinct vertices are counted per group and summed, so a vertex shared by two groups
        // counts twice; both budgets are checked before any array is built.
        var requiredVertices = groups.values().stream().mapToLong(v -> v.stream().distinct().count()).sum();
        if (requiredVertices > vertexBudget || requiredVertices * source.controlSamples().size() > sampleBudget) {
            throw new IllegalArgumentException("source joint grouping exceeds vertex/control budget");
        }
        var result = new ArrayList<ViewerScene.Mesh>();
        for (var group : groups.entrySet()) {
            var mapping = new LinkedHashMap<Integer, Integer>();
            var compactIndices = new int[group.getValue().size()];
            for (var i = 0; i < compactIndices.length; i++) {
                // Each source vertex gets a new index in first-use order; group indices [7, 3, 7,
                // 9] become [0, 1, 0, 2] with slots [7, 3, 9].
                compactIndices[i] = mapping.computeIfAbsent(group.getValue().get(i), ignored -> mapping.size());
            }
            var slots = mapping.keySet().stream().mapToInt(Integer::intValue).toArray();
            var joint = group.getKey();
            // The joint index is mapped to a node through the skin's joints array, and that node's
            // name labels the part, or Joint when the name is missing or blank.
            var node = joint < 0 ? -1 : skin.joints[joint];
            var label = node >= 0 && node < nodes.size() ? nodes.get(node).name : null;
            // For example a joint whose node 12 is named Spine gives the part Spine [node 12].
            var part = node < 0 ? source.appearanceGroup()
                    : (label == null || label.isBlank() ? "Joint" : label) + " [node " + node + "]";
            // Each sample's deltas are compacted with the same slots so they stay aligned with the
            // new vertex order.
            var samples = source.controlSamples().stream().map(sample -> new ViewerScene.ControlSample(
                    sample.controlId(), sample.key(), compactSlots(sample.deltas(), 3, slots))).toList();
            result.add(new ViewerScene.Mesh(source.name(), compactSlots(source.positions(), 3, slots),
                    compactSlots(source.normals(), 3, slots), compactSlots(source.uvs(), 2, slots),
                    compactSlots(source.emissiveUvs(), 2, slots), compactSlots(source.colors(), 4, slots),
                    compactIndices, source.materialIndex(), source.visible(), source.appearanceGroup(), part,
                    samples, source.opacityControls()));
        }
        return result;
    }

    /**
     * Gathers width-sized records at the listed slot indices into a packed array; width 3 with
     * slots [7, 3] copies floats 21 to 23 and then 9 to 11. A null source stays null.
     */
    private static float[] compactSlots(float[] source, int width, int[] slots) {
        if (source == null) return null;
        var result = new float[slots.length * width];
        for (var i = 0; i < slots.length; i++) {
            System.arraycopy(source, slots[i] * width, result, i * width, width);
        }
        return result;
    }

    /**
     * Returns the extras bodyPart when it is a non-blank string, otherwise the empty string that
     * the splitting test in load checks for.
     */
    private static String primitiveBodyPart(Map<?, ?> primitive) {
        if (primitive.get("extras") instanceof Map<?, ?> extras
                && extras.get("bodyPart") instanceof String part && !part.isBlank()) return part;
        return "";
    }

    /**
     * True when the extras set defaultVisible to false, or hide_render or isHelper to true; only
     * real Boolean values count, and input that is not a map returns false.
     */
    private static boolean hiddenForRender(Object value) {
        return value instanceof Map<?, ?> object
                && object.get("extras") instanceof Map<?, ?> extras
                && (Boolean.FALSE.equals(extras.get("defaultVisible"))
                || Boolean.TRUE.equals(extras.get("hide_render"))
                || Boolean.TRUE.equals(extras.get("isHelper")));
    }

    /**
     * Polled between stages and inside the per-primitive and per-sample loops; a null supplier
     * never cancels.
     */
    private static void checkCancelled(BooleanSupplier cancelled) {
        if (cancelled != null && cancelled.getAsBoolean()) {
            throw new CancellationException("GLB load cancelled");
        }
    }

    /**
     * Decodes each embedded image, in image order, into one ARGB int per pixel; each must have a
     * bufferView, no uri and a PNG or JPEG reader. Width and height are read from the header and
     * checked against the per-image and cumulative limits before the full decode. An empty or
     * missing list gives an empty result.
     */
    private static List<ViewerScene.Texture> decodeImages(List<?> imagesJson, List<BufferView> bufferViews, byte[] binData, BooleanSupplier cancelled) {
        if (imagesJson == null || imagesJson.isEmpty()) return List.of();
        var textures = new ArrayList<ViewerScene.Texture>(imagesJson.size());
        var cumulativePixels = 0L;

        for (var i = 0; i < imagesJson.size(); i++) {
            checkCancelled(cancelled);

            var imgMap = (Map<?, ?>) imagesJson.get(i);
            if (imgMap.containsKey("uri")) {
                throw new IllegalArgumentException("External URI in image is not permitted: " + imgMap.get("uri"));
            }
            if (!imgMap.containsKey("bufferView")) {
                throw new IllegalArgumentException("Image " + i + " has no bufferView");
            }
            var bvIdx = ((Number) imgMap.get("bufferView")).intValue();
            if (bvIdx < 0 || bvIdx >= bufferViews.size()) {
                throw new IllegalArgumentException("Image bufferView index out of bounds: " + bvIdx);
            }
            var bv = bufferViews.get(bvIdx);
            // Bounds are checked again locally before the view's bytes are wrapped in a stream.
            if ((long) bv.byteOffset + bv.byteLength > binData.length) {
                throw new IllegalArgumentException("Image bufferView exceeds binary chunk bounds");
            }

            // The stream covers only the view's bytes, so the reader cannot run into neighbouring
            // data in the BIN chunk.
            var bais = new ByteArrayInputStream(binData, bv.byteOffset, bv.byteLength);
            try (var iis = ImageIO.createImageInputStream(bais)) {
                if (iis == null) {
                    throw new IllegalArgumentException("Failed to create ImageInputStream for image " + i);
                }
                var readers = ImageIO.getImageReaders(iis);
                if (!readers.hasNext()) {
                    throw new IllegalArgumentException("Unsupported image format for image " + i);
                }
                // Only the first matching reader is used, and its format name decides acceptance.
                var reader = readers.next();
                try {
                    var format = reader.getFormatName().toUpperCase();
                    if (!format.equals("PNG") && !format.equals("JPEG")) {
                        throw new IllegalArgumentException("Only PNG and JPEG images are supported, found: " + format);
                    }

                    // Forward-only seeking and ignored metadata are requested; only image 0 of the
                    // stream is read.
                    reader.setInput(iis, true, true);
                    var w = reader.getWidth(0);
                    var h = reader.getHeight(0);
                    if (w <= 0 || h <= 0 || w > MAX_IMAGE_DIM || h > MAX_IMAGE_DIM) {
                        throw new IllegalArgumentException("Image " + i + " dimension exceeds limit: " + w + "x" + h);
                    }

                    var imagePixels = (long) w * h;
                    // A single 8192x8192 image uses the whole pixel budget exactly, so any further
                    // image then fails here.
                    if (cumulativePixels + imagePixels > MAX_CUMULATIVE_PIXELS) {
                        throw new IllegalArgumentException("Cumulative decoded pixels exceed budget of " + MAX_CUMULATIVE_PIXELS + ": " + (cumulativePixels + imagePixels));
                    }

                    var img = reader.read(0);
                    if (img == null) {
                        throw new IllegalArgumentException("Failed to decode image " + i);
                    }
                    // Pixels are counted only after a successful decode.
                    cumulativePixels += imagePixels;

                    // Decode to unpremultiplied ARGB
                    var argb = new int[w * h];
                    // getRGB converts to the default ARGB model whatever the source image type,
                    // filling the array in row-major order with scanline stride w.
                    img.getRGB(0, 0, w, h, argb, 0, w);
                    textures.add(new ViewerScene.Texture(w, h, argb));
                } finally {
                    // The reader is disposed on every path, including the format and size
                    // rejections above.
                    reader.dispose();
                }
            } catch (IOException e) {
                // ImageIO read failures become IllegalArgumentException, so callers see one
                // exception type for bad input.
                throw new IllegalArgumentException("Failed to read image " + i, e);
            }
        }
        return textures;
    }

    /**
     * Builds one Material per JSON entry in order, defaulting to white base color, no textures,
     * zero emission, OPAQUE alpha with cutoff 0.5 and single-sided. Texture references go through
     * the textures array to image indices, which equal positions in the decoded texture list.
     */
    private static List<ViewerScene.Material> parseMaterials(List<?> materialsJson, List<?> texturesJson, int textureCount) {
        if (materialsJson == null || materialsJson.isEmpty()) return List.of();
        var materials = new ArrayList<ViewerScene.Material>(materialsJson.size());

        for (var i = 0; i < materialsJson.size(); i++) {
            var mat = (Map<?, ?>) materialsJson.get(i);
            var name = getString(mat, "name", "material_" + i);

            var baseColorFactor = new float[] { 1.0f, 1.0f, 1.0f, 1.0f };
            var baseColorTexture = -1;

            var pbr = (Map<?, ?>) mat.get("pbrMetallicRoughness");
            if (pbr != null) {
                var bcf = asList(pbr.get("baseColorFactor"));
                // A factor list shorter than four entries, or three for emission, is ignored as a
                // whole rather than partly applied.
                if (bcf != null && bcf.size() >= 4) {
                    for (var c = 0; c < 4; c++) {
                        baseColorFactor[c] = ((Number) bcf.get(c)).floatValue();
                    }
                }
                if (pbr.containsKey("baseColorTexture")) {
                    if (pbr.get("baseColorTexture") instanceof Map<?, ?> bct) {
                        var texIdx = getInt(bct, "index", -1);
                        baseColorTexture = mapTextureToImage(texIdx, texturesJson, textureCount);
                    }
                }
            }

            var emissiveTexture = -1;
            if (mat.containsKey("emissiveTexture")) {
                if (mat.get("emissiveTexture") instanceof Map<?, ?> emt) {
                    var texIdx = getInt(emt, "index", -1);
                    emissiveTexture = mapTextureToImage(texIdx, texturesJson, textureCount);
                }
            }

            var emissiveFactor = new float[] { 0.0f, 0.0f, 0.0f };
            var emf = asList(mat.get("emissiveFactor"));
            if (emf != null && emf.size() >= 3) {
                for (var c = 0; c < 3; c++) {
                    emissiveFactor[c] = ((Number) emf.get(c)).floatValue();
                }
            }

            // Unlit is set by the presence of the extension key alone; emissive strength
            // multiplies the emissive factor, so (1, 0.5, 0) with strength 4 becomes (4, 2, 0).
            var unlit = false;
            var exts = (Map<?, ?>) mat.get("extensions");
            if (exts != null) {
                if (exts.containsKey("KHR_materials_unlit")) {
                    unlit = true;
                }
                if (exts.containsKey("KHR_materials_emissive_strength")) {
                    if (exts.get("KHR_materials_emissive_strength") instanceof Map<?, ?> ems) {
                        var strength = getFloat(ems, "emissiveStrength", 1.0f);
                        emissiveFactor[0] *= strength;
                        emissiveFactor[1] *= strength;
                        emissiveFactor[2] *= strength;
                    }
                }
            }

            var alphaMode = getString(mat, "alphaMode", "OPAQUE");
            var alphaCutoff = getFloat(mat, "alphaCutoff", 0.5f);
            // Alpha mode, cutoff and double-sidedness pass through unchecked apart from their JSON
            // types.
            var doubleSided = getBoolean(mat, "doubleSided", false);

            materials.add(new ViewerScene.Material(name, baseColorFactor, baseColorTexture, emissiveTexture, emissiveFactor, alphaMode, alphaCutoff, doubleSided, unlit));
        }
        return materials;
    }

    /**
     * Resolves a texture index to its source image index, returning -1 when either index is
     * missing or out of range; texture 2 with source 5 and only 3 decoded images gives -1.
     */
    private static int mapTextureToImage(int texIdx, List<?> texturesJson, int textureCount) {
        if (texIdx < 0 || texturesJson == null || texIdx >= texturesJson.size()) return -1;
        if (texturesJson.get(texIdx) instanceof Map<?, ?> texMap) {
            var sourceImg = getInt(texMap, "source", -1);
            return (sourceImg >= 0 && sourceImg < textureCount) ? sourceImg : -1;
        }
        return -1;
    }

    /**
     * Checks every view against the BIN payload length: the buffer must be 0, offset and length
     * non-negative and inside the payload, and a nonzero stride a multiple of 4 from 4 to 252.
     */
    private static List<BufferView> parseBufferViews(List<?> bufferViewsJson, int binLength) {
        if (bufferViewsJson == null) return List.of();
        var bvs = new ArrayList<BufferView>(bufferViewsJson.size());
        for (var i = 0; i < bufferViewsJson.size(); i++) {
            var bvMap = (Map<?, ?>) bufferViewsJson.get(i);

            var buffer = getInt(bvMap, "buffer", 0);
            if (buffer != 0) {
                throw new IllegalArgumentException("Only buffer index 0 is supported in embedded GLB: " + buffer);
            }

            var byteOffset = getInt(bvMap, "byteOffset", 0);
            var byteLength = getInt(bvMap, "byteLength", 0);
            var byteStride = getInt(bvMap, "byteStride", 0);

            // The long sum keeps the check from wrapping; with an empty BIN chunk any view of
            // nonzero length fails here.
            if (byteOffset < 0 || byteLength < 0 || (long) byteOffset + byteLength > binLength) {
                throw new IllegalArgumentException("BufferView " + i + " out of bounds");
            }
            if (byteStride != 0 && (byteStride < 4 || byteStride > 252 || byteStride % 4 != 0)) {
                throw new IllegalArgumentException("BufferView " + i + " invalid byteStride: " + byteStride);
            }
            bvs.add(new BufferView(buffer, byteOffset, byteLength, byteStride));
        }
        return bvs;
    }

    /**
     * Checks every accessor so later reads stay inside its buffer view and the BIN payload. Each
     * accessor must name a buffer view, the type fixes the component count, and componentSize
     * rejects unknown component types. A missing type reads as SCALAR.
     */
    private static List<Accessor> parseAccessors(List<?> accessorsJson, List<BufferView> bufferViews, int binLength) {
        if (accessorsJson == null) return List.of();
        var accs = new ArrayList<Accessor>(accessorsJson.size());
        for (var i = 0; i < accessorsJson.size(); i++) {
            var accMap = (Map<?, ?>) accessorsJson.get(i);

            var bvIdx = getInt(accMap, "bufferView", -1);
            if (bvIdx < 0 || bvIdx >= bufferViews.size()) {
                throw new IllegalArgumentException("Accessor " + i + " references invalid bufferView: " + bvIdx);
            }

            var byteOffset = getInt(accMap, "byteOffset", 0);
            if (byteOffset < 0) {
                throw new IllegalArgumentException("Accessor " + i + " byteOffset is negative: " + byteOffset);
            }

            var componentType = getInt(accMap, "componentType", 0);
            var count = getInt(accMap, "count", 0);
            if (count < 0) {
                throw new IllegalArgumentException("Accessor " + i + " count is negative: " + count);
            }

            var type = getString(accMap, "type", "SCALAR");
            var normalized = getBoolean(accMap, "normalized", false);

            var numComponents = switch (type) {
                case "SCALAR" -> 1;
                case "VEC2" -> 2;
                case "VEC3" -> 3;
                case "VEC4" -> 4;
                case "MAT4" -> 16;
                default -> throw new IllegalArgumentException("Unsupported accessor type: " + type);
            };

            var compSize = componentSize(componentType);
            // The offset must be a multiple of the component size; a FLOAT accessor at offset 6
            // fails.
            if (byteOffset % compSize != 0) {
                throw new IllegalArgumentException("Accessor " + i + " byteOffset " + byteOffset + " is not aligned to componentSize " + compSize);
            }

            var bv = bufferViews.get(bvIdx);
            var elementSize = numComponents * compSize;
            // Tightly packed views use the element size as stride; an explicit stride smaller than
            // one element is refused.
            var effectiveStride = bv.byteStride != 0 ? bv.byteStride : elementSize;
            if (effectiveStride < elementSize) {
                throw new IllegalArgumentException("Accessor " + i + " elementSize " + elementSize + " exceeds stride " + effectiveStride);
            }

            // Zero-count accessors skip the extent checks and read back as empty arrays.
            if (count > 0) {
                // The last element ends at offset + (count - 1) * stride + elementSize, computed
                // in long; ten VEC3 floats with stride 16 need 0 + 9 * 16 + 12 = 156 bytes.
                var requiredBytes = (long) byteOffset + (long) (count - 1) * effectiveStride + elementSize;
                if (requiredBytes > bv.byteLength) {
                    throw new IllegalArgumentException("Accessor " + i + " exceeds bufferView " + bvIdx + ": required=" + requiredBytes + " length=" + bv.byteLength);
                }
                // The absolute end, view offset plus required bytes, must also fit inside the BIN
                // payload.
                if ((long) bv.byteOffset + requiredBytes > binLength) {
                    throw new IllegalArgumentException("Accessor " + i + " exceeds binary chunk length");
                }
            }

            accs.add(new Accessor(bvIdx, byteOffset, componentType, count, type, numComponents, normalized));
        }
        return accs;
    }

    /**
     * Reads the controls declared in root extras: at most 256 entries, each a map with a unique id
     * and finite minimum and maximum. A missing id or name reads as the empty string, and absent
     * or non-list data gives an empty list.
     */
    private static List<ViewerScene.Control> parseControls(Map<?, ?> root) {
        if (!(root.get("extras") instanceof Map<?, ?> extras)
                || !(extras.get("calnolixControls") instanceof List<?> raw)) return List.of();
        if (raw.size() > 256) throw new IllegalArgumentException("too many source controls");
        var result = new ArrayList<ViewerScene.Control>();
        var ids = new HashSet<String>();
        for (var item : raw) {
            if (!(item instanceof Map<?, ?> map)) throw new IllegalArgumentException("invalid source control definition");
            var id = getString(map, "id", "");
            // HashSet.add returns false on a repeat, so duplicate ids fail, including two entries
            // that both lack an id.
            if (!ids.add(id)) throw new IllegalArgumentException("duplicate source control definition");
            result.add(new ViewerScene.Control(id,
                    getString(map, "name", ""),
                    requiredControlFloat(map, "minimum"),
                    requiredControlFloat(map, "maximum")));
        }
        return List.copyOf(result);
    }

    /**
     * Rejects missing, non-numeric and non-finite values; the test runs after conversion to float,
     * so a double too large for float also fails.
     */
    private static float requiredControlFloat(Map<?, ?> map, String key) {
        if (!(map.get(key) instanceof Number n) || !Float.isFinite(n.floatValue())) {
            throw new IllegalArgumentException("missing finite control value: " + key);
        }
        return n.floatValue();
    }

    /**
     * Gathers opacity factors from node extras and then primitive extras; each parameter may
     * appear once across both and must name a control spanning exactly 0 to 1, with finite base
     * and target values.
     */
    private static List<ViewerScene.OpacityControl> parseOpacityControls(Map<?, ?> node, Map<?, ?> primitive,
            List<ViewerScene.Control> controls) {
        var result = new ArrayList<ViewerScene.OpacityControl>();
        var seen = new HashSet<String>();
        for (var owner : List.of(node, primitive)) {
            if (owner.get("extras") instanceof Map<?, ?> extra
                    && extra.get("calnolixOpacityControls") instanceof List<?> raw) {
                for (var item : raw) {
                    if (!(item instanceof Map<?, ?> factor)) throw new IllegalArgumentException("invalid opacity factor");
                    var id = getString(factor, "parameter", "");
                    if (!seen.add(id) || controls.stream().noneMatch(c -> c.id().equals(id)
                            && c.minimum() == 0F && c.maximum() == 1F)) {
                        throw new IllegalArgumentException("invalid opacity control definition");
                    }
                    result.add(new ViewerScene.OpacityControl(id,
                            requiredControlFloat(factor, "base"), requiredControlFloat(factor, "target")));
                }
            }
        }
        return List.copyOf(result);
    }

    /**
     * Turns each JSON node into a NodeDef with its local matrix: a matrix list of at least 16
     * finite numbers wins, otherwise translation, rotation and scale are composed with zero,
     * identity rotation and unit scale as defaults. Children are kept as raw indices; range and
     * cycle checks happen in computeWorldTransforms.
     */
    private static List<NodeDef> parseNodes(List<?> nodesJson) {
        if (nodesJson == null) return List.of();
        var nodes = new ArrayList<NodeDef>(nodesJson.size());
        for (var i = 0; i < nodesJson.size(); i++) {
            var nodeMap = (Map<?, ?>) nodesJson.get(i);

            // The name may be null; load then falls back to mesh names.
            var name = getString(nodeMap, "name", null);
            var mesh = getInt(nodeMap, "mesh", -1);
            var skin = getInt(nodeMap, "skin", -1);

            var childrenList = asList(nodeMap.get("children"));
            int[] children;
            if (childrenList != null) {
                children = new int[childrenList.size()];
                for (var c = 0; c < childrenList.size(); c++) {
                    children[c] = ((Number) childrenList.get(c)).intValue();
                }
            } else {
                children = new int[0];
            }

            var weightsList = asList(nodeMap.get("weights"));
            float[] weights;
            if (weightsList != null) {
                weights = new float[weightsList.size()];
                for (var w = 0; w < weightsList.size(); w++) {
                    var weightVal = ((Number) weightsList.get(w)).floatValue();
                    if (Float.isNaN(weightVal) || Float.isInfinite(weightVal)) {
                        throw new IllegalArgumentException("Invalid morph weight in node " + i);
                    }
                    weights[w] = weightVal;
                }
            } else {
                weights = null;
            }

            float[] localMatrix;
            var matList = asList(nodeMap.get("matrix"));
            // A matrix list with fewer than 16 entries is ignored and the TRS path is used.
            if (matList != null && matList.size() >= 16) {
                localMatrix = new float[16];
                for (var m = 0; m < 16; m++) {
                    localMatrix[m] = ((Number) matList.get(m)).floatValue();
                    if (Float.isNaN(localMatrix[m]) || Float.isInfinite(localMatrix[m])) {
                        throw new IllegalArgumentException("NaN or Infinity in node matrix: node=" + i);
                    }
                }
            } else {
                // Each component falls back on its own, so a two-element translation leaves tz at
                // 0.
                var tx = getFloat(nodeMap, "translation", 0, 0.0f);
                var ty = getFloat(nodeMap, "translation", 1, 0.0f);
                var tz = getFloat(nodeMap, "translation", 2, 0.0f);

                var qx = getFloat(nodeMap, "rotation", 0, 0.0f);
                var qy = getFloat(nodeMap, "rotation", 1, 0.0f);
                var qz = getFloat(nodeMap, "rotation", 2, 0.0f);
                var qw = getFloat(nodeMap, "rotation", 3, 1.0f);

                var sx = getFloat(nodeMap, "scale", 0, 1.0f);
                var sy = getFloat(nodeMap, "scale", 1, 1.0f);
                var sz = getFloat(nodeMap, "scale", 2, 1.0f);

                localMatrix = composeTrs(tx, ty, tz, qx, qy, qz, qw, sx, sy, sz);
            }

            nodes.add(new NodeDef(name, mesh, skin, children, weights, localMatrix));
        }
        return nodes;
    }

    /**
     * Depth-first walk that sets each reached node's world matrix to parent times local and marks
     * it visited. visiting flags the current path, so meeting such a node again is a cycle; a node
     * already finished through another parent is skipped and keeps its first matrix. Out-of-range
     * children are ignored.
     */
    private static void computeWorldTransforms(int nodeIdx, float[] parentMatrix, List<NodeDef> nodes, float[][] worldMatrices, boolean[] visited, boolean[] visiting, int depth) {
        // Depth is checked first, so a very long chain fails with the depth error before cycle
        // detection applies.
        if (depth > MAX_NODE_DEPTH) {
            throw new IllegalArgumentException("Node hierarchy depth exceeds limit of " + MAX_NODE_DEPTH + " at node " + nodeIdx);
        }
        if (visiting[nodeIdx]) {
            throw new IllegalArgumentException("Illegal cycle detected in scene nodes at node " + nodeIdx);
        }
        if (visited[nodeIdx]) return;

        visiting[nodeIdx] = true;
        var node = nodes.get(nodeIdx);
        var world = multiplyMatrices(parentMatrix, node.localMatrix);
        worldMatrices[nodeIdx] = world;

        for (var childIdx : node.children) {
            if (childIdx >= 0 && childIdx < nodes.size()) {
                computeWorldTransforms(childIdx, world, nodes, worldMatrices, visited, visiting, depth + 1);
            }
        }

        visiting[nodeIdx] = false;
        visited[nodeIdx] = true;
    }

    /**
     * Builds, per skin, joint matrices equal to the joint node's world matrix times its inverse
     * bind matrix, ready for applySkinning. Skins with no joints become empty entries so skin
     * indices stay aligned, and without inverse bind matrices identity is used for each joint.
     */
    private static List<SkinDef> parseSkins(List<?> skinsJson, List<Accessor> accessors, List<BufferView> bufferViews, byte[] binData, float[][] worldMatrices) {
        if (skinsJson == null || skinsJson.isEmpty()) return List.of();
        var skins = new ArrayList<SkinDef>(skinsJson.size());
        for (var sIdx = 0; sIdx < skinsJson.size(); sIdx++) {
            var skinMap = (Map<?, ?>) skinsJson.get(sIdx);
            var jointsJson = asList(skinMap.get("joints"));
            if (jointsJson == null || jointsJson.isEmpty()) {
                skins.add(new SkinDef(new int[0], new float[0][]));
                continue;
            }

            var jointCount = jointsJson.size();
            var joints = new int[jointCount];
            for (var j = 0; j < jointCount; j++) {
                joints[j] = ((Number) jointsJson.get(j)).intValue();
            }

            var ibms = new float[jointCount][16];
            if (skinMap.containsKey("inverseBindMatrices")) {
                var ibmAccIdx = ((Number) skinMap.get("inverseBindMatrices")).intValue();
                var ibmAcc = accessors.get(ibmAccIdx);
                var bv = bufferViews.get(ibmAcc.bufferView);
                var stride = bv.byteStride != 0 ? bv.byteStride : 64; // 16 floats * 4 bytes
                for (var j = 0; j < jointCount; j++) {
                    // Matrices are read straight from the BIN data as 16 little-endian floats per
                    // joint, column-major, 64 bytes apart unless the view sets a stride.
                    var off = bv.byteOffset + ibmAcc.byteOffset + j * stride;
                    for (var m = 0; m < 16; m++) {
                        var val = Float.intBitsToFloat(getIntLE(binData, off + m * 4));
                        if (Float.isNaN(val) || Float.isInfinite(val)) {
                            throw new IllegalArgumentException("NaN or Infinity in inverseBindMatrices at skin " + sIdx + " joint " + j);
                        }
                        ibms[j][m] = val;
                    }
                }
            } else {
                for (var j = 0; j < jointCount; j++) {
                    ibms[j] = identityMatrix();
                }
            }

            var jointMatrices = new float[jointCount][16];
            for (var j = 0; j < jointCount; j++) {
                var jointNode = joints[j];
                // A joint node index outside the node range uses identity as its world matrix.
                var jw = (jointNode >= 0 && jointNode < worldMatrices.length) ? worldMatrices[jointNode] : identityMatrix();
                jointMatrices[j] = multiplyMatrices(jw, ibms[j]);
            }

            skins.add(new SkinDef(joints, jointMatrices));
        }
        return skins;
    }

    /**
     * Linear blend skinning of four influences per vertex into dstPos and dstNorm. Weights are
     * rescaled when their sum is positive but differs from 1 by more than 1e-4, so 0.5 and 0.3
     * become 0.625 and 0.375. Influences with non-positive weight or an out-of-range joint add
     * nothing, and blended normals are renormalised with a +Y fallback when they cancel out.
     */
    private static void applySkinning(float[] srcPos, float[] srcNorm, int[] joints, float[] weights, float[][] jointMatrices, int vertexCount, float[] dstPos, float[] dstNorm) {
        for (var v = 0; v < vertexCount; v++) {
            var v4 = v * 4;
            var v3 = v * 3;

            var j0 = joints[v4];
            var j1 = joints[v4 + 1];
            var j2 = joints[v4 + 2];
            var j3 = joints[v4 + 3];

            var w0 = weights[v4];
            var w1 = weights[v4 + 1];
            var w2 = weights[v4 + 2];
            var w3 = weights[v4 + 3];

            if (Float.isNaN(w0) || Float.isInfinite(w0) || Float.isNaN(w1) || Float.isInfinite(w1) ||
                Float.isNaN(w2) || Float.isInfinite(w2) || Float.isNaN(w3) || Float.isInfinite(w3)) {
                throw new IllegalArgumentException("NaN or Infinity in vertex skin weights at vertex " + v);
            }

            var sumW = w0 + w1 + w2 + w3;
            if (sumW > 0.0f && Math.abs(sumW - 1.0f) > 1e-4f) {
                var invW = 1.0f / sumW;
                w0 *= invW;
                w1 *= invW;
                w2 *= invW;
                w3 *= invW;
            }

            var x = srcPos[v3];
            var y = srcPos[v3 + 1];
            var z = srcPos[v3 + 2];

            var nx = srcNorm[v3];
            var ny = srcNorm[v3 + 1];
            var nz = srcNorm[v3 + 2];

            float px = 0.0f, py = 0.0f, pz = 0.0f;
            float rnx = 0.0f, rny = 0.0f, rnz = 0.0f;

            if (w0 > 0.0f && j0 >= 0 && j0 < jointMatrices.length) {
                var m = jointMatrices[j0];
                // Column-major layout: m[12] to m[14] hold the translation, added to positions and
                // left out of normals.
                px += w0 * (m[0] * x + m[4] * y + m[8] * z + m[12]);
                py += w0 * (m[1] * x + m[5] * y + m[9] * z + m[13]);
                pz += w0 * (m[2] * x + m[6] * y + m[10] * z + m[14]);
                rnx += w0 * (m[0] * nx + m[4] * ny + m[8] * nz);
                rny += w0 * (m[1] * nx + m[5] * ny + m[9] * nz);
                rnz += w0 * (m[2] * nx + m[6] * ny + m[10] * nz);
            }
            if (w1 > 0.0f && j1 >= 0 && j1 < jointMatrices.length) {
                var m = jointMatrices[j1];
                px += w1 * (m[0] * x + m[4] * y + m[8] * z + m[12]);
                py += w1 * (m[1] * x + m[5] * y + m[9] * z + m[13]);
                pz += w1 * (m[2] * x + m[6] * y + m[10] * z + m[14]);
                rnx += w1 * (m[0] * nx + m[4] * ny + m[8] * nz);
                rny += w1 * (m[1] * nx + m[5] * ny + m[9] * nz);
                rnz += w1 * (m[2] * nx + m[6] * ny + m[10] * nz);
            }
            if (w2 > 0.0f && j2 >= 0 && j2 < jointMatrices.length) {
                var m = jointMatrices[j2];
                px += w2 * (m[0] * x + m[4] * y + m[8] * z + m[12]);
                py += w2 * (m[1] * x + m[5] * y + m[9] * z + m[13]);
                pz += w2 * (m[2] * x + m[6] * y + m[10] * z + m[14]);
                rnx += w2 * (m[0] * nx + m[4] * ny + m[8] * nz);
                rny += w2 * (m[1] * nx + m[5] * ny + m[9] * nz);
                rnz += w2 * (m[2] * nx + m[6] * ny + m[10] * nz);
            }
            if (w3 > 0.0f && j3 >= 0 && j3 < jointMatrices.length) {
                var m = jointMatrices[j3];
                px += w3 * (m[0] * x + m[4] * y + m[8] * z + m[12]);
                py += w3 * (m[1] * x + m[5] * y + m[9] * z + m[13]);
                pz += w3 * (m[2] * x + m[6] * y + m[10] * z + m[14]);
                rnx += w3 * (m[0] * nx + m[4] * ny + m[8] * nz);
                rny += w3 * (m[1] * nx + m[5] * ny + m[9] * nz);
                rnz += w3 * (m[2] * nx + m[6] * ny + m[10] * nz);
            }

            dstPos[v3] = px;
            dstPos[v3 + 1] = py;
            dstPos[v3 + 2] = pz;

            // Normalize dstNorm vector
            var nLen = (float) Math.sqrt(rnx * rnx + rny * rny + rnz * rnz);
            if (nLen > 1e-6f) {
                var invN = 1.0f / nLen;
                dstNorm[v3] = rnx * invN;
                dstNorm[v3 + 1] = rny * invN;
                dstNorm[v3 + 2] = rnz * invN;
            } else {
                dstNorm[v3] = 0.0f;
                dstNorm[v3 + 1] = 1.0f; // fallback to Y-Up
                dstNorm[v3 + 2] = 0.0f;
            }
        }
    }

    /**
     * Transforms positions by the full 4x4 matrix and normals by the cofactor matrix of its upper
     * 3x3, then normalises them, with +Y used when the result is nearly zero. Scale (2, 1, 1) maps
     * normal (1, 1, 0) to (1, 2, 0) before normalising, which stays perpendicular to the stretched
     * surface.
     */
    private static void applyNodeTransform(float[] srcPos, float[] srcNorm, float[] matrix, int vertexCount, float[] dstPos, float[] dstNorm) {
        // Upper-left 3x3 of the column-major matrix, aRC = row R, column C
        var a00 = matrix[0]; var a10 = matrix[1]; var a20 = matrix[2];
        var a01 = matrix[4]; var a11 = matrix[5]; var a21 = matrix[6];
        var a02 = matrix[8]; var a12 = matrix[9]; var a22 = matrix[10];

        // Cofactors of the upper-left 3x3
        var c00 = a11 * a22 - a12 * a21;
        var c01 = a12 * a20 - a10 * a22;
        var c02 = a10 * a21 - a11 * a20;

        var c10 = a02 * a21 - a01 * a22;
        var c11 = a00 * a22 - a02 * a20;
        var c12 = a01 * a20 - a00 * a21;

        var c20 = a01 * a12 - a02 * a11;
        var c21 = a02 * a10 - a00 * a12;
        var c22 = a00 * a11 - a01 * a10;

        // The cofactor matrix is the inverse transpose scaled by the determinant; it serves as the normal transform.

        for (var v = 0; v < vertexCount; v++) {
            var v3 = v * 3;
            var x = srcPos[v3];
            var y = srcPos[v3 + 1];
            var z = srcPos[v3 + 2];

            // Transform position
            var rx = matrix[0] * x + matrix[4] * y + matrix[8] * z + matrix[12];
            var ry = matrix[1] * x + matrix[5] * y + matrix[9] * z + matrix[13];
            var rz = matrix[2] * x + matrix[6] * y + matrix[10] * z + matrix[14];
            var rw = matrix[3] * x + matrix[7] * y + matrix[11] * z + matrix[15];

            // A w of 0 is left undivided, and affine node matrices give exactly 1, so the division
            // only happens for matrices with a non-zero bottom row.
            if (rw != 1.0f && rw != 0.0f) {
                var invW = 1.0f / rw;
                rx *= invW;
                ry *= invW;
                rz *= invW;
            }

            dstPos[v3] = rx;
            dstPos[v3 + 1] = ry;
            dstPos[v3 + 2] = rz;

            // Transform normal
            var nx = srcNorm[v3];
            var ny = srcNorm[v3 + 1];
            var nz = srcNorm[v3 + 2];

            var rnx = c00 * nx + c01 * ny + c02 * nz;
            var rny = c10 * nx + c11 * ny + c12 * nz;
            var rnz = c20 * nx + c21 * ny + c22 * nz;

            var nLen = (float) Math.sqrt(rnx * rnx + rny * rny + rnz * rnz);
            if (nLen > 1e-6f) {
                var invN = 1.0f / nLen;
                dstNorm[v3] = rnx * invN;
                dstNorm[v3 + 1] = rny * invN;
                dstNorm[v3 + 2] = rnz * invN;
            } else {
                dstNorm[v3] = 0.0f;
                dstNorm[v3 + 1] = 1.0f;
                dstNorm[v3 + 2] = 0.0f;
            }
        }
    }

    /**
     * Reads the requested UV set, falling back to TEXCOORD_0 and then to a zeroed array of two
     * floats per vertex; texCoord 1 on a primitive with only TEXCOORD_0 reads set 0.
     */
    private static float[] readTexCoord(Map<?, ?> attrs, int texCoordIndex, List<Accessor> accessors, List<BufferView> bufferViews, byte[] binData, int vertexCount) {
        var key = "TEXCOORD_" + texCoordIndex;
        if (!attrs.containsKey(key)) {
            key = "TEXCOORD_0"; // Fallback to TEXCOORD_0
        }
        if (!attrs.containsKey(key)) {
            return new float[vertexCount * 2];
        }
        var accIdx = ((Number) attrs.get(key)).intValue();
        var acc = accessors.get(accIdx);
        return readFloatArray(acc, bufferViews, binData);
    }

    /**
     * Reads vertexCount colors into RGBA floats, converting each component through
     * readNormalizedFloat; VEC3 colors get alpha 1.
     */
    private static float[] readColorArray(Accessor acc, List<BufferView> bufferViews, byte[] binData, int vertexCount) {
        var bv = bufferViews.get(acc.bufferView);
        var compCount = acc.numComponents;
        var compByteSize = componentSize(acc.componentType);
        var stride = bv.byteStride != 0 ? bv.byteStride : compCount * compByteSize;
        var colors = new float[vertexCount * 4];

        for (var i = 0; i < vertexCount; i++) {
            var off = bv.byteOffset + acc.byteOffset + i * stride;
            var c4 = i * 4;
            for (var c = 0; c < compCount; c++) {
                var compOff = off + c * compByteSize;
                colors[c4 + c] = readNormalizedFloat(binData, compOff, acc.componentType, acc.normalized);
            }
            if (compCount == 3) {
                colors[c4 + 3] = 1.0f;
            }
        }
        return colors;
    }

    /**
     * Reads count elements of numComponents each into a flat array, stepping by the view stride or
     * by the packed element size. FLOAT components are read as raw IEEE bits; other types go
     * through readNormalizedFloat, so integer accessors without the normalized flag give plain
     * integer values. Any NaN or infinity stops the load.
     */
    private static float[] readFloatArray(Accessor acc, List<BufferView> bufferViews, byte[] binData) {
        var bv = bufferViews.get(acc.bufferView);
        var compCount = acc.numComponents;
        var compByteSize = componentSize(acc.componentType);
        var stride = bv.byteStride != 0 ? bv.byteStride : compCount * compByteSize;
        var result = new float[acc.count * compCount];

        for (var i = 0; i < acc.count; i++) {
            var elemOff = bv.byteOffset + acc.byteOffset + i * stride;
            for (var c = 0; c < compCount; c++) {
                var off = elemOff + c * compByteSize;
                float val;
                if (acc.componentType == 5126) { // FLOAT
                    val = Float.intBitsToFloat(getIntLE(binData, off));
                } else {
                    val = readNormalizedFloat(binData, off, acc.componentType, acc.normalized);
                }
                if (Float.isNaN(val) || Float.isInfinite(val)) {
                    throw new IllegalArgumentException("NaN or Infinity encountered in float accessor");
                }
                result[i * compCount + c] = val;
            }
        }
        return result;
    }

    /**
     * Reads integer components into a flat int array: unsigned byte and short are zero-extended,
     * signed ones sign-extended, and unsigned int is kept as its raw 32-bit pattern.
     */
    private static int[] readIntArray(Accessor acc, List<BufferView> bufferViews, byte[] binData) {
        var bv = bufferViews.get(acc.bufferView);
        var compCount = acc.numComponents;
        var compByteSize = componentSize(acc.componentType);
        var stride = bv.byteStride != 0 ? bv.byteStride : compCount * compByteSize;
        var result = new int[acc.count * compCount];

        for (var i = 0; i < acc.count; i++) {
            var elemOff = bv.byteOffset + acc.byteOffset + i * stride;
            for (var c = 0; c < compCount; c++) {
                var off = elemOff + c * compByteSize;
                var val = switch (acc.componentType) {
                    case 5121 -> binData[off] & 0xFF;
                    case 5123 -> getShortLE(binData, off) & 0xFFFF;
                    case 5125 -> getIntLE(binData, off);
                    case 5120 -> (int) binData[off];
                    case 5122 -> (int) getShortLE(binData, off);
                    default -> throw new IllegalArgumentException("Unsupported integer componentType: " + acc.componentType);
                };
                result[i * compCount + c] = val;
            }
        }
        return result;
    }

    /**
     * Normalized signed values are clamped at -1, so -128 and -32768 map to exactly -1; unsigned
     * byte 128 normalized gives about 0.502.
     */
    private static float readNormalizedFloat(byte[] b, int off, int componentType, boolean normalized) {
        float val = switch (componentType) {
            case 5120 -> normalized ? Math.max(-1.0f, b[off] / 127.0f) : (float) b[off];
            case 5121 -> normalized ? (b[off] & 0xFF) / 255.0f : (float) (b[off] & 0xFF);
            case 5122 -> normalized ? Math.max(-1.0f, getShortLE(b, off) / 32767.0f) : (float) getShortLE(b, off);
            case 5123 -> normalized ? (getShortLE(b, off) & 0xFFFF) / 65535.0f : (float) (getShortLE(b, off) & 0xFFFF);
            case 5125 -> (float) (getIntLE(b, off) & 0xFFFFFFFFL);
            case 5126 -> Float.intBitsToFloat(getIntLE(b, off));
            default -> throw new IllegalArgumentException("Unknown componentType: " + componentType);
        };
        if (Float.isNaN(val) || Float.isInfinite(val)) {
            throw new IllegalArgumentException("NaN or Infinity encountered in normalized float");
        }
        return val;
    }

    /**
     * Bytes per component; unknown codes throw, which also stops parseAccessors on unsupported
     * types.
     */
    private static int componentSize(int componentType) {
        return switch (componentType) {
            case 5120 -> 1; // BYTE
            case 5121 -> 1; // UNSIGNED_BYTE
            case 5122 -> 2; // SHORT
            case 5123 -> 2; // UNSIGNED_SHORT
            case 5125 -> 4; // UNSIGNED_INT
            case 5126 -> 4; // FLOAT
            default -> throw new IllegalArgumentException("Unknown componentType size: " + componentType);
        };
    }

    /**
     * Builds a column-major matrix equal to translation times rotation times scale. The quaternion
     * is normalised first, so (0, 0, 0, 2) acts as identity; an all-zero quaternion is left alone
     * and yields a matrix with only the scales on the diagonal.
     */
    private static float[] composeTrs(float tx, float ty, float tz,
                                      float qx, float qy, float qz, float qw,
                                      float sx, float sy, float sz) {
        if (Float.isNaN(tx) || Float.isInfinite(tx) || Float.isNaN(ty) || Float.isInfinite(ty) ||
            Float.isNaN(tz) || Float.isInfinite(tz) || Float.isNaN(qx) || Float.isInfinite(qx) ||
            Float.isNaN(qy) || Float.isInfinite(qy) || Float.isNaN(qz) || Float.isInfinite(qz) ||
            Float.isNaN(qw) || Float.isInfinite(qw) || Float.isNaN(sx) || Float.isInfinite(sx) ||
            Float.isNaN(sy) || Float.isInfinite(sy) || Float.isNaN(sz) || Float.isInfinite(sz)) {
            throw new IllegalArgumentException("NaN or Infinity in node TRS parameters");
        }

        // Normalize quaternion to prevent scaling or skewing
        var qLen = (float) Math.sqrt(qx * qx + qy * qy + qz * qz + qw * qw);
        if (qLen > 0.0f) {
            var invQ = 1.0f / qLen;
            qx *= invQ;
            qy *= invQ;
            qz *= invQ;
            qw *= invQ;
        }

        var xx = qx * qx; var yy = qy * qy; var zz = qz * qz;
        var xy = qx * qy; var xz = qx * qz; var yz = qy * qz;
        var wx = qw * qx; var wy = qw * qy; var wz = qw * qz;

        var m = new float[16];
        // Rotation + Scale composition
        m[0] = (1.0f - 2.0f * (yy + zz)) * sx;
        m[1] = (2.0f * (xy + wz)) * sx;
        m[2] = (2.0f * (xz - wy)) * sx;
        m[3] = 0.0f;

        m[4] = (2.0f * (xy - wz)) * sy;
        m[5] = (1.0f - 2.0f * (xx + zz)) * sy;
        m[6] = (2.0f * (yz + wx)) * sy;
        m[7] = 0.0f;

        m[8] = (2.0f * (xz + wy)) * sz;
        m[9] = (2.0f * (yz - wx)) * sz;
        m[10] = (1.0f - 2.0f * (xx + yy)) * sz;
        m[11] = 0.0f;

        m[12] = tx;
        m[13] = ty;
        m[14] = tz;
        m[15] = 1.0f;

        return m;
    }

    /**
     * Returns a times b for column-major 4x4 arrays; with a as parent and b as local, b is applied
     * to a point first.
     */
    private static float[] multiplyMatrices(float[] a, float[] b) {
        var r = new float[16];
        for (var col = 0; col < 4; col++) {
            var bCol = col * 4;
            for (var row = 0; row < 4; row++) {
                r[bCol + row] = a[row] * b[bCol] + a[4 + row] * b[bCol + 1] + a[8 + row] * b[bCol + 2] + a[12 + row] * b[bCol + 3];
            }
        }
        return r;
    }

    /**
     * A new array on each call, so callers may keep or overwrite the result.
     */
    private static float[] identityMatrix() {
        return new float[] {
                1, 0, 0, 0,
                0, 1, 0, 0,
                0, 0, 1, 0,
                0, 0, 0, 1
        };
    }

    /**
     * Little-endian 16-bit read returned signed; callers mask with 0xFFFF for unsigned values.
     */
    private static short getShortLE(byte[] b, int off) {
        return (short) ((b[off] & 0xFF) | ((b[off + 1] & 0xFF) << 8));
    }

    /**
     * Little-endian 32-bit read, used for header words, unsigned int components and FLOAT bit
     * patterns.
     */
    private static int getIntLE(byte[] b, int off) {
        return (b[off] & 0xFF) |
                ((b[off + 1] & 0xFF) << 8) |
                ((b[off + 2] & 0xFF) << 16) |
                ((b[off + 3] & 0xFF) << 24);
    }

    /**
     * Any Number is truncated through intValue, so 2.7 reads as 2; missing or non-numeric values
     * give def.
     */
    private static int getInt(Map<?, ?> map, String key, int def) {
        var v = map.get(key);
        return v instanceof Number n ? n.intValue() : def;
    }

    private static float getFloat(Map<?, ?> map, String key, float def) {
        var v = map.get(key);
        return v instanceof Number n ? n.floatValue() : def;
    }

    /**
     * Reads one element of a numeric list, returning def when the key is not a list, the list is
     * too short or the item is not a number.
     */
    private static float getFloat(Map<?, ?> map, String key, int index, float def) {
        var v = map.get(key);
        if (v instanceof List<?> list && index < list.size()) {
            var item = list.get(index);
            return item instanceof Number n ? n.floatValue() : def;
        }
        return def;
    }

    /**
     * Only a real Boolean counts; strings such as true fall back to def.
     */
    private static boolean getBoolean(Map<?, ?> map, String key, boolean def) {
        var v = map.get(key);
        return v instanceof Boolean b ? b : def;
    }

    private static String getString(Map<?, ?> map, String key, String def) {
        var v = map.get(key);
        return v instanceof String s ? s : def;
    }

    /**
     * Anything that is not a List becomes null, so callers test for null instead of checking the
     * type again.
     */
    private static List<?> asList(Object obj) {
        return obj instanceof List<?> list ? list : null;
    }

    /**
     * byteOffset is relative to the BIN payload; byteStride 0 means tightly packed elements.
     */
    private record BufferView(int buffer, int byteOffset, int byteLength, int byteStride) {}
    /**
     * byteOffset is relative to the buffer view, and numComponents comes from type.
     */
    private record Accessor(int bufferView, int byteOffset, int componentType, int count, String type, int numComponents, boolean normalized) {}
    /**
     * meshIndex and skinIndex are -1 when absent, and weights is null when the node has none.
     */
    private record NodeDef(String name, int meshIndex, int skinIndex, int[] children, float[] weights, float[] localMatrix) {}
    /**
     * jointMatrices[j] pairs with joints[j] and already includes that joint's inverse bind matrix.
     */
    private record SkinDef(int[] joints, float[][] jointMatrices) {}
}
