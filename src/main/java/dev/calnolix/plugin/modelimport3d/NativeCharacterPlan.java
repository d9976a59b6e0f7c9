/*
 * Turns the meshes of a ViewerScene into a plan of Cubism art-mesh partitions and checks the plan
 * against save and cache budgets. prepare and prepareCandidate first fit a camera that scales the
 * scene to a fixed pixel radius. They then reject geometry that is too large before doing any
 * work, and split each mesh with clusterMesh. clusterMesh bisects triangle sets through a queue
 * and hands small sets to convexPatches, which grows patches over shared edges; broadOpenPatch
 * decides which single-sided patches go back into the queue. Each resulting patch becomes a
 * Partition with its own deduplicated vertices, and each partition gets a Sampling entry.
 * GeometryCandidate.finish adds the visibility orders last, so candidate plans carry empty orders
 * until it is called. All methods are static and keep no state between calls.
 */
package dev.calnolix.plugin.modelimport3d;

import dev.calnolix.plugin.modelimport3d.viewer.ViewerScene;
import dev.calnolix.sdk.cubism.model.ParameterInterpolation;
import dev.calnolix.sdk.cubism.model.Point2;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Converts bounded 3D geometry into a deterministic native Cubism art-mesh partition plan. */
public final class NativeCharacterPlan {

    /**
     * Only static members are used, so the private constructor blocks instantiation.
     */
    private NativeCharacterPlan() {}

    /** Keyform angles in degrees, used on both the yaw and the pitch axis. */
    public static final List<Float> KEYS = List.of(-180F, -90F, 0F, 90F, 180F);

    /** Cubism Editor's combined art-mesh keyform vertex limit. */
    public static final long MAX_TOTAL_KEYFORM_SLOTS = 6_000_000L;

    /** Cubism Editor's whole-model normalized interpolation-cache vertex/offset limit. */
    public static final long MAX_CACHE_SLOTS = 64_000_000L;

    /** Per-partition interpolation cache budget. */
    public static final long MAX_MESH_CACHE_SLOTS = 32_000_000L;

    /** Per-partition batch budget, counted as 24 units per vertex slot. */
    public static final long MAX_MESH_BATCH_SLOTS = 2_000_000L;

    /**
     * prepareCandidate passes this through Math.min with 300, so the cap a cluster actually gets
     * is 300 triangles.
     */
    public static final int TARGET_MAX_TRIANGLES_PER_PARTITION = 1200;

    /**
     * fitCamera maps the scene's bounding radius to this many pixels, and prepareCandidate derives
     * its per-partition error bound from the same value.
     */
    public static final double DEFAULT_FRAMING_RADIUS_PIXELS = 400.0;

    /** Default ellipse interpolation with three inserted points per key interval. */
    public static final ParameterInterpolation DEFAULT_INTERPOLATION =
            new ParameterInterpolation(ParameterInterpolation.Method.ELLIPSE, 3, 1F);

    /** Yaw/pitch interpolation of one partition with its cache grid size and error bound. */
    public record Sampling(
            ParameterInterpolation yaw, ParameterInterpolation pitch, long grid, double errorBoundPixels) {}

    /** One source-compatible convex Cubism art-mesh leaf. */
    public record Partition(
            int partitionIndex,
            int sourceMeshIndex,
            int materialIndex,
            boolean doubleSided,
            boolean visible,
            String name,
            List<SurfaceProjection.Vertex> positions,
            List<Point2> uvs,
            List<Integer> indices,
            List<Integer> sourceSlotMapping,
            SurfaceProjection.Vertex center,
            SurfaceProjection.Vertex normal,
            double radius,
            int triangleCount,
            List<Integer> sourceTriangles) {
        /**
         * Builds a partition with no source triangle list by delegating with an empty list.
         */
        public Partition(
                int partitionIndex,
                int sourceMeshIndex,
                int materialIndex,
                boolean doubleSided,
                boolean visible,
                String name,
                List<SurfaceProjection.Vertex> positions,
                List<Point2> uvs,
                List<Integer> indices,
                List<Integer> sourceSlotMapping,
                SurfaceProjection.Vertex center,
                SurfaceProjection.Vertex normal,
                double radius,
                int triangleCount) {
            this(
                    partitionIndex,
                    sourceMeshIndex,
                    materialIndex,
                    doubleSided,
                    visible,
                    name,
                    positions,
                    uvs,
                    indices,
                    sourceSlotMapping,
                    center,
                    normal,
                    radius,
                    triangleCount,
                    List.of());
        }

        /**
         * sourceTriangles is stored in ascending order even though prepareCandidate passes it in
         * depth order, so it matches the sorted triangle lists used as refinement keys. The other
         * lists are replaced by unmodifiable copies.
         */
        public Partition {
            sourceTriangles = sourceTriangles.stream().sorted().toList();
            positions = List.copyOf(positions);
            uvs = List.copyOf(uvs);
            indices = List.copyOf(indices);
            sourceSlotMapping = List.copyOf(sourceSlotMapping);
        }
    }

    /** Side-effect-free prepared plan and deterministic budget/error measurements. */
    public record Plan(
            SurfaceImport.Request request,
            SurfaceProjection.Camera camera,
            List<Float> keys,
            List<Partition> partitions,
            List<List<Integer>> orders,
            List<Sampling> sampling,
            double visibilityLimit,
            long totalSourceSlots,
            long totalPartitionSlots,
            long totalTriangles,
            long totalKeyformSlots,
            long totalCacheSlots,
            double maxInterpolationErrorPixels) {
        public Plan {
            keys = List.copyOf(keys);
            partitions = List.copyOf(partitions);
            orders = List.copyOf(orders);
            sampling = List.copyOf(sampling);
        }
    }

    /** Camera fitted so that the visible scene spans the given framing radius in pixels. */
    public static SurfaceProjection.Camera fitCamera(
            ViewerScene scene, double centerX, double centerY, double framingRadiusPixels) {
        // The bounds are collected first over meshes whose default opacity is positive, and the
        // pivot becomes the centre of that box.
        double minX = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        double minZ = Double.POSITIVE_INFINITY;
        double maxZ = Double.NEGATIVE_INFINITY;
        long visibleVertices = 0L;
        for (var mesh : scene.meshes()) {
            if (mesh.defaultOpacity() <= 0F) {
                continue;
            }
            float[] pos = mesh.positions();
            // Trailing floats that do not make up a full x, y, z triple are ignored.
            int vCount = pos.length / 3;
            double x, y, z;
            for (int i = 0; i < vCount; i++) {
                x = pos[i * 3];
                y = pos[i * 3 + 1];
                z = pos[i * 3 + 2];
                minX = Math.min(minX, x);
                maxX = Math.max(maxX, x);
                minY = Math.min(minY, y);
                maxY = Math.max(maxY, y);
                minZ = Math.min(minZ, z);
                maxZ = Math.max(maxZ, z);
                visibleVertices++;
            }
        }
        // If no mesh with positive opacity has any vertices, the bounds fall back to every mesh so
        // that a fully hidden scene still gets a pivot. If the scene has no vertices at all, the
        // radius stays zero and the check below throws.
        if (visibleVertices == 0L) {
            for (var mesh : scene.meshes()) {
                float[] pos = mesh.positions();
                int vCount = pos.length / 3;
                double x, y, z;
                for (int i = 0; i < vCount; i++) {
                    x = pos[i * 3];
                    y = pos[i * 3 + 1];
                    z = pos[i * 3 + 2];
                    minX = Math.min(minX, x);
                    maxX = Math.max(maxX, x);
                    minY = Math.min(minY, y);
                    maxY = Math.max(maxY, y);
                    minZ = Math.min(minZ, z);
                    maxZ = Math.max(maxZ, z);
                }
            }
        }
        // The pivot is the centre of the bounding box, not the mean of the vertices.
        var pivot = new SurfaceProjection.Vertex((minX + maxX) / 2.0, (minY + maxY) / 2.0, (minZ + maxZ) / 2.0);
        double radius = 0.0;
        for (var mesh : scene.meshes()) {
            // The same opacity filter as the bounds pass applies, unless the fallback to all
            // meshes was taken.
            if (visibleVertices > 0L && mesh.defaultOpacity() <= 0F) {
                continue;
            }
            float[] pos = mesh.positions();
            int vCount = pos.length / 3;
            for (int i = 0; i < vCount; i++) {
                double dx = pos[i * 3] - pivot.x();
                double dy = pos[i * 3 + 1] - pivot.y();
                double dz = pos[i * 3 + 2] - pivot.z();
                // The radius is the largest straight-line distance from the pivot. For example, a
                // vertex at (3, 4, 0) with the pivot at the origin gives 5.
                radius = Math.max(radius, Math.hypot(Math.hypot(dx, dy), dz));
            }
        }
        // This rejects scenes whose vertices all coincide (radius 0) and coordinates that make the
        // distance NaN or infinite.
        if (!Double.isFinite(radius) || radius <= 0.0) {
            throw new IllegalArgumentException("Scene framing radius is degenerate");
        }
        // Example: a framing radius of 400 px with a scene radius of 2 gives a scale of 200 px per
        // unit.
        double scale = framingRadiusPixels / radius;
        // The origin offsets the scaled pivot from the requested centre: the x term is subtracted
        // and the y term is added. The pivot is passed on unchanged.
        return new SurfaceProjection.Camera(
                centerX - scale * pivot.x(), centerY + scale * pivot.y(), scale, pivot);
    }

    /** Finds the bounded interpolation whose normalized ellipse-arc error bound satisfies the caller's budget. */
    public static Sampling sampling(double radius, double maximumError) {
        // The 0.01 floor matches the constant 0.01 that every candidate error includes, so a
        // smaller budget could never be met.
        if (!Double.isFinite(radius) || radius < 0 || !Double.isFinite(maximumError) || maximumError < 0.01) {
            throw new IllegalArgumentException("invalid interpolation sampling budget");
        }
        Sampling best = null;
        // The search covers 0 to 3 inserted points on each axis, which is 16 yaw and pitch
        // combinations taken from DEFAULT_INTERPOLATION.
        int maxInserts = DEFAULT_INTERPOLATION.insertPointCount();
        for (int yaw = 0; yaw <= maxInserts; yaw++) {
            for (int pitch = 0; pitch <= maxInserts; pitch++) {
                // The modelled error is the yaw chord error plus the pitch chord error plus a
                // fixed 0.01 px.
                double error = chordError(radius, yaw) + chordError(radius, pitch) + 0.01;
                if (error > maximumError) {
                    continue;
                }
                // Samples per axis are keys plus inserts in each of the 4 key intervals. Example:
                // yaw 3 and pitch 0 give (5 + 12) × (5 + 0) = 85 grid points.
                long grid = ((long) KEYS.size() + (KEYS.size() - 1L) * yaw) * ((long) KEYS.size() + (KEYS.size() - 1L) * pitch);
                // The smallest grid wins, and a smaller error breaks ties. Because the comparisons
                // are strict, an exact tie keeps the combination found first, with yaw in the
                // outer loop.
                if (best == null
                        || grid < best.grid()
                        || grid == best.grid() && error < best.errorBoundPixels()) {
                    best = new Sampling(
                            new ParameterInterpolation(ParameterInterpolation.Method.ELLIPSE, yaw, 1F),
                            new ParameterInterpolation(ParameterInterpolation.Method.ELLIPSE, pitch, 1F),
                            grid,
                            error);
                }
            }
        }
        // best can be null only when the radius is positive, since a zero radius gives an error of
        // 0.01 that any valid budget accepts. The message reports the error reached with the most
        // inserts.
        if (best == null) {
            double minAchievable = chordError(radius, maxInserts) + chordError(radius, maxInserts) + 0.01;
            throw new IllegalArgumentException("Interpolation error bound cannot satisfy " + maximumError + " px under budget (min achievable: " + minAchievable + " px for radius " + radius + ")");
        }
        return best;
    }

    /** Chord error of a 45 degree arc of the given radius split into inserts + 1 segments. */
    public static double chordError(double radius, int inserts) {
        // A non-positive radius or a negative insert count counts as zero error.
        if (radius <= 0.0 || inserts < 0) {
            return 0.0;
        }
        // The result is r(1 − cos θ) with θ = 45/(inserts + 1) degrees, which is the sagitta of a
        // segment spanning 90/(inserts + 1) degrees, one piece of a 90-degree key interval.
        // Example: r = 400 and 3 inserts give θ = 11.25° and about 7.69 px.
        return radius * (1.0 - Math.cos(Math.toRadians(45.0 / (inserts + 1))));
    }

    /**
     * One source triangle: its index in the mesh, the centroid, and the unit normal from the
     * winding order. The normal is zero for a degenerate triangle.
     */
    private record Face(
            int triangleIndex, double cx, double cy, double cz, double nx, double ny, double nz) {}

    /**
     * This is the public entry point, and it runs with no refinements.
     */
    public static Plan prepare(ViewerScene scene, SurfaceImport.Request request) {
        return prepare(scene, request, Map.of());
    }

    /** Prepares a plan, further splitting every patch whose sorted source triangles appear in the refinements. */
    static Plan prepare(ViewerScene scene, SurfaceImport.Request request, Map<Integer, Set<List<Integer>>> refinements) {
        // Refinement keys are source mesh indices. Each value holds ascending triangle index
        // lists, each naming an exact patch to split further.
        return prepareCandidate(scene, request, refinements).finish();
    }

    /** Geometry-only prepared candidate; finish() compiles the visibility orders. */
    record GeometryCandidate(Plan geometry, ViewerScene scene) {
        /**
         * Copies the geometry plan and fills in only the orders, compiled by
         * NativeCharacterVisibility from the partitions, the camera and the scene. All measured
         * totals carry over unchanged.
         */
        Plan finish() {
            var p = geometry;
            return new Plan(
                    p.request(),
                    p.camera(),
                    p.keys(),
                    p.partitions(),
                    NativeCharacterVisibility.compile(p.partitions(), p.camera(), scene),
                    p.sampling(),
                    p.visibilityLimit(),
                    p.totalSourceSlots(),
                    p.totalPartitionSlots(),
                    p.totalTriangles(),
                    p.totalKeyformSlots(),
                    p.totalCacheSlots(),
                    p.maxInterpolationErrorPixels());
        }
    }

    /**
     * Does all the geometry and budget work except the visibility orders. A budget overrun throws
     * IllegalArgumentException, and a triangle-count mismatch throws IllegalStateException.
     */
    static GeometryCandidate prepareCandidate(
            ViewerScene scene, SurfaceImport.Request request, Map<Integer, Set<List<Integer>>> refinements) {
        java.util.Objects.requireNonNull(scene, "scene");
        java.util.Objects.requireNonNull(request, "request");
        // The camera is always refitted from the scene. Only the centre of the request's camera is
        // kept.
        var camera = fitCamera(
                scene,
                request.camera().centerX(),
                request.camera().centerY(),
                DEFAULT_FRAMING_RADIUS_PIXELS);
        // A copy of the request with every field kept except the camera, which is replaced by the
        // fitted one.
        var framedRequest = new SurfaceImport.Request(
                request.name(),
                request.yaw(),
                request.pitch(),
                camera,
                request.yawLimit(),
                request.pitchLimit(),
                request.maxProjectedVertices(),
                request.roll(),
                request.labels());

        // Count total source slots and triangles
        var rawMeshes = scene.meshes();
        // These totals count every vertex and triangle of every mesh, whether the mesh is visible
        // or its vertices are referenced.
        long sourceSlots = 0L;
        long sourceTriangles = 0L;
        for (var m : rawMeshes) {
            sourceSlots += m.positions().length / 3;
            sourceTriangles += m.indices().length / 3;
        }

        // Check whether the referenced vertices alone would exceed the total keyform limit (5x5 keys = 25x)
        long minimumKeyformSlots = 0L;
        for (var mesh : rawMeshes) {
            // Only vertices that some triangle references are counted, each once per mesh. This is
            // a lower bound on the partitioned total, because a vertex shared by several
            // partitions is counted again in each of them.
            var referenced = new java.util.BitSet(mesh.positions().length / 3);
            for (int index : mesh.indices()) {
                referenced.set(index);
            }
            // A visible mesh costs 25 keyforms per vertex (5 yaw × 5 pitch keys) and a hidden mesh
            // costs 1. Example: 240,000 visible vertices give exactly 6,000,000 and pass, while
            // 240,001 give 6,000,025 and throw.
            minimumKeyformSlots += (long) referenced.cardinality() * (mesh.visible() ? 25L : 1L);
            // The check runs inside the loop, so geometry that is too large fails before later
            // meshes are scanned.
            if (minimumKeyformSlots > MAX_TOTAL_KEYFORM_SLOTS) {
                throw new IllegalArgumentException(
                        "Native character geometry exceeds 6M save budget before partitioning: "
                                + minimumKeyformSlots);
            }
        }

        // 1. Partition the input geometry into clusters of <= 300 triangles
        var partitions = new ArrayList<Partition>();
        // The counter runs across all meshes, so partitionIndex equals the partition's position in
        // the list.
        int partitionCounter = 0;

        for (int mIdx = 0; mIdx < rawMeshes.size(); mIdx++) {
            var mesh = rawMeshes.get(mIdx);
            // A material index out of range counts as single-sided.
            boolean doubleSided = mesh.materialIndex() >= 0
                    && mesh.materialIndex() < scene.materials().size()
                    && scene.materials().get(mesh.materialIndex()).doubleSided();

            // Each mesh is clustered with a 300-triangle cap and with only the refinements listed
            // under its own mesh index.
            var subClusters =
                    clusterMesh(mesh, Math.min(TARGET_MAX_TRIANGLES_PER_PARTITION, 300), refinements.getOrDefault(mIdx, java.util.Set.of()), doubleSided);

            // 2. Map and deduplicate vertices for each of the sub-clusters
            float[] rawPos = mesh.positions();
            float[] rawUv = mesh.uvs();
            int[] rawInd = mesh.indices();

            for (var cluster : subClusters) {
                // Maps a source vertex index to its local index. Local indices are handed out in
                // first-seen order and are shared by partPositions, partUvs and sourceSlotMapping.
                var uniqueSlots = new LinkedHashMap<Integer, Integer>();
                var partPositions = new ArrayList<SurfaceProjection.Vertex>();
                var partUvs = new ArrayList<Point2>();
                var partIndices = new ArrayList<Integer>(cluster.size() * 3);
                var sourceSlotMapping = new ArrayList<Integer>();
                double sumX = 0.0, sumY = 0.0, sumZ = 0.0;
                double sumNx = 0.0, sumNy = 0.0, sumNz = 0.0;

                // Normals are summed once per face, while positions are summed once per distinct
                // vertex, in the branch below.
                for (var f : cluster) {
                    sumNx += f.nx;
                    sumNy += f.ny;
                    sumNz += f.nz;
                    for (int c = 0; c < 3; c++) {
                        int origSlot = rawInd[f.triangleIndex * 3 + c];
                        var localSlot = uniqueSlots.get(origSlot);
                        if (localSlot == null) {
                            localSlot = uniqueSlots.size();
                            uniqueSlots.put(origSlot, localSlot);
                            double px = rawPos[origSlot * 3];
                            double py = rawPos[origSlot * 3 + 1];
                            double pz = rawPos[origSlot * 3 + 2];
                            partPositions.add(new SurfaceProjection.Vertex(px, py, pz));
                            // A UV falls back to 0 when the UV array is null or too short for this
                            // vertex.
                            float u =
                                    rawUv != null && origSlot * 2 < rawUv.length ? rawUv[origSlot * 2] : 0F;
                            float v = rawUv != null && origSlot * 2 + 1 < rawUv.length
                                    ? rawUv[origSlot * 2 + 1]
                                    : 0F;
                            partUvs.add(new Point2(u, v));
                            sourceSlotMapping.add(origSlot);
                            sumX += px;
                            sumY += py;
                            sumZ += pz;
                        }
                        // This first index list is discarded at the clear below. The pass is only
                        // needed to fill the slot mapping and the vertex lists.
                        partIndices.add(localSlot);
                    }
                }
                int vCount = partPositions.size();
                // The triangles are reordered by ascending centroid z, with the triangle index
                // breaking ties, so the order is deterministic. Example: a face with cz −1.0 is
                // emitted before one with cz 0.5.
                var neutralFaces = new ArrayList<>(cluster);
                neutralFaces.sort(
                        java.util.Comparator.comparingDouble(Face::cz)
                                .thenComparingInt(Face::triangleIndex));
                partIndices.clear();
                for (var face : neutralFaces) {
                    for (int c = 0; c < 3; c++) {
                        partIndices.add(uniqueSlots.get(rawInd[face.triangleIndex * 3 + c]));
                    }
                }
                // The centre is the plain mean of the distinct vertices, not weighted by area. The
                // guards keep an empty cluster at the origin instead of dividing by zero.
                var center = new SurfaceProjection.Vertex(
                        vCount > 0 ? sumX / vCount : 0.0,
                        vCount > 0 ? sumY / vCount : 0.0,
                        vCount > 0 ? sumZ / vCount : 0.0);
                double nLen = Math.sqrt(sumNx * sumNx + sumNy * sumNy + sumNz * sumNz);
                // The normal is the normalised sum of the face normals. When they cancel, for
                // example with two opposite faces, or when every face is degenerate, it falls back
                // to +Z.
                var normal = nLen > 1e-9
                        ? new SurfaceProjection.Vertex(sumNx / nLen, sumNy / nLen, sumNz / nLen)
                        : new SurfaceProjection.Vertex(0, 0, 1);

                // Calc bounding radius relative to partition center
                double maxR = 0.0;
                // The radius is the largest distance from the centre to any of the partition's
                // vertices.
                for (var p : partPositions) {
                    double dist = Math.hypot(Math.hypot(p.x() - center.x(), p.y() - center.y()), p.z() - center.z());
                    if (dist > maxR) {
                        maxR = dist;
                    }
                }

                partitions.add(new Partition(
                        partitionCounter++,
                        mIdx,
                        mesh.materialIndex(),
                        doubleSided,
                        mesh.visible(),
                        mesh.name(),
                        partPositions,
                        partUvs,
                        partIndices,
                        sourceSlotMapping,
                        center,
                        normal,
                        maxR,
                        cluster.size(),
                        neutralFaces.stream().map(Face::triangleIndex).toList()));
            }
        }

        // Calculate partition aggregates & verify conservation
        long partitionedTriangles = partitions.stream().mapToLong(Partition::triangleCount).sum();
        // Each source triangle must land in exactly one partition. Comparing counts catches
        // triangles that were dropped or duplicated during clustering.
        if (partitionedTriangles != sourceTriangles) {
            throw new IllegalStateException("Partitioned triangles mismatch: " + partitionedTriangles
                    + " vs source " + sourceTriangles);
        }

        long totalPartitionSlots =
                partitions.stream().mapToLong(p -> p.positions().size()).sum();
        // This recomputes the 25× and 1× weighting over the partitioned vertices. It can exceed
        // the early check because shared vertices are now counted once per partition.
        long totalKeyformSlots = partitions.stream()
                .mapToLong(p -> (long) p.positions().size()
                        * (p.visible() ? (long) KEYS.size() * KEYS.size() : 1L))
                .sum();
        if (totalKeyformSlots > MAX_TOTAL_KEYFORM_SLOTS) {
            throw new IllegalArgumentException("Native character geometry exceeds 6M save budget: "
                    + totalKeyformSlots
                    + " > "
                    + MAX_TOTAL_KEYFORM_SLOTS);
        }
        // More than 1001 partitions is rejected, as the message says.
        if (partitions.size() > 1001) {
            throw new IllegalArgumentException(
                    "Native draw order exceeds 1001 distinct ranks: " + partitions.size());
        }

        // 3. Build each visible partition's interpolation sampling and check it against the
        //    framed error bound and the cache budgets.
        double frameRadiusBound =
                2.0 * chordError(DEFAULT_FRAMING_RADIUS_PIXELS, DEFAULT_INTERPOLATION.insertPointCount()) + 0.01;
        var samplingList = new ArrayList<Sampling>(partitions.size());
        double maxError = 0.0;
        var pivot = camera.pivot();
        long totalCacheSlots = 0L;
        for (var p : partitions) {
            Sampling s;
            if (p.visible()) {
                double maxProjR = 0.0;
                for (var v : p.positions()) {
                    // This is the vertex's distance from the camera pivot, converted to pixels by
                    // the camera scale.
                    double r = camera.scale()
                            * Math.sqrt(Math.pow(v.x() - pivot.x(), 2)
                                    + Math.pow(v.y() - pivot.y(), 2)
                                    + Math.pow(v.z() - pivot.z(), 2));
                    if (r > maxProjR) {
                        maxProjR = r;
                    }
                }
                // 5 keys plus 4 intervals × 3 inserts give 17 samples per axis, so the grid has
                // 289 points.
                long samples = KEYS.size() + (KEYS.size() - 1L) * DEFAULT_INTERPOLATION.insertPointCount();
                // Yaw and pitch use the same insert count, so the two chord errors are equal and
                // the result is doubled.
                double error = 2.0 * chordError(maxProjR, DEFAULT_INTERPOLATION.insertPointCount()) + 0.01;
                // A partition can exceed the framed bound when this partition is visible but its
                // vertices lie outside what fitCamera framed, since fitCamera filters by opacity
                // rather than by the visible flag. The 1e-8 allows for rounding.
                if (error > frameRadiusBound + 1.0e-8) {
                    throw new IllegalArgumentException("Visible geometry exceeds the framed interpolation bound");
                }
                s = new Sampling(
                        DEFAULT_INTERPOLATION, DEFAULT_INTERPOLATION, samples * samples, error);
            } else {
                // A hidden partition gets a grid of 1 and zero error, so it costs one cache slot
                // per vertex.
                s = new Sampling(DEFAULT_INTERPOLATION, DEFAULT_INTERPOLATION, 1, 0.0);
            }
            long partSlots = p.positions().size();
            // Example: a visible partition with 900 vertices, the most a 300-triangle cluster can
            // have, needs 900 × 289 = 260,100 cache slots and 24 × 900 = 21,600 batch slots.
            long meshCacheSlots = partSlots * s.grid();
            // Both the cache slots and the batch slots of a partition are hard save constraints.
            if (meshCacheSlots > MAX_MESH_CACHE_SLOTS || 24L * partSlots > MAX_MESH_BATCH_SLOTS) {
                throw new IllegalArgumentException("Direct mesh interpolation/batch budget exceeded for partition "
                        + p.partitionIndex());
            }
            samplingList.add(s);
            totalCacheSlots += meshCacheSlots;
            if (s.errorBoundPixels() > maxError) {
                maxError = s.errorBoundPixels();
            }
        }
        // The whole-model total is checked after every partition has passed its own limits.
        if (totalCacheSlots > MAX_CACHE_SLOTS) {
            throw new IllegalArgumentException("Native character cache slots exceed 64M budget: "
                    + totalCacheSlots
                    + " > "
                    + MAX_CACHE_SLOTS);
        }

        var bounds = scene.bounds();
        // The visibility limit is the largest side of the scene's bounding box, in the scene's own
        // units.
        double visibilityLimit = Math.max(
                bounds.maxX() - bounds.minX(),
                Math.max(bounds.maxY() - bounds.minY(), bounds.maxZ() - bounds.minZ()));

        // The orders stay empty here, and finish() fills them. totalTriangles uses the source
        // count, which the conservation check has already shown to be equal.
        return new GeometryCandidate(
                new Plan(
                        framedRequest,
                        camera,
                        KEYS,
                        partitions,
                        List.of(),
                        samplingList,
                        visibilityLimit,
                        sourceSlots,
                        totalPartitionSlots,
                        sourceTriangles,
                        totalKeyformSlots,
                        totalCacheSlots,
                        maxError),
                scene);
    }

    private static List<List<Face>> clusterMesh(
            ViewerScene.Mesh mesh,
            int maxTriangles,
            Set<List<Integer>> refinements,
            boolean doubleSided) {
        // Indices are read in triples, and any trailing remainder is ignored.
        int tCount = mesh.indices().length / 3;
        float[] pos = mesh.positions();
        int[] ind = mesh.indices();

        var faces = new ArrayList<Face>(tCount);
        for (int t = 0; t < tCount; t++) {
            int i0 = ind[t * 3], i1 = ind[t * 3 + 1], i2 = ind[t * 3 + 2];
            double x0 = pos[i0 * 3], y0 = pos[i0 * 3 + 1], z0 = pos[i0 * 3 + 2];
            double x1 = pos[i1 * 3], y1 = pos[i1 * 3 + 1], z1 = pos[i1 * 3 + 2];
            double x2 = pos[i2 * 3], y2 = pos[i2 * 3 + 1], z2 = pos[i2 * 3 + 2];

            double cx = (x0 + x1 + x2) / 3.0;
            double cy = (y0 + y1 + y2) / 3.0;
            double cz = (z0 + z1 + z2) / 3.0;

            // The normal is the cross product (v1 − v0) × (v2 − v0), so it follows the winding
            // order.
            double ax = x1 - x0, ay = y1 - y0, az = z1 - z0;
            double bx = x2 - x0, by = y2 - y0, bz = z2 - z0;
            double nx = ay * bz - az * by;
            double ny = az * bx - ax * bz;
            double nz = ax * by - ay * bx;
            double nLen = Math.sqrt(nx * nx + ny * ny + nz * nz);
            if (nLen > 1e-9) {
                nx /= nLen;
                ny /= nLen;
                nz /= nLen;
            } else {
                nx = ny = nz = 0.0;
            }

            faces.add(new Face(t, cx, cy, cz, nx, ny, nz));
        }

        var result = new ArrayList<List<Face>>();
        var queue = new java.util.ArrayDeque<List<Face>>();
        // Processing starts with every face of the mesh as one set. Sets are handled breadth-first
        // until each one is either split or turned into patches.
        queue.add(faces);
        while (!queue.isEmpty()) {
            var current = queue.poll();
            // A set is halved when it is over the cap, or when its exact sorted triangle set
            // appears in the refinements.
            if (current.size() > maxTriangles
                    || refinements.contains(
                            current.stream().map(Face::triangleIndex).sorted().toList())) {
                var minX = Double.POSITIVE_INFINITY;
                var maxX = Double.NEGATIVE_INFINITY;
                var minY = Double.POSITIVE_INFINITY;
                var maxY = Double.NEGATIVE_INFINITY;
                var minZ = Double.POSITIVE_INFINITY;
                var maxZ = Double.NEGATIVE_INFINITY;
                var minNz = Double.POSITIVE_INFINITY;
                var maxNz = Double.NEGATIVE_INFINITY;
                for (var f : current) {
                    minX = Math.min(minX, f.cx);
                    maxX = Math.max(maxX, f.cx);
                    minY = Math.min(minY, f.cy);
                    maxY = Math.max(maxY, f.cy);
                    minZ = Math.min(minZ, f.cz);
                    maxZ = Math.max(maxZ, f.cz);
                    minNz = Math.min(minNz, f.nz);
                    maxNz = Math.max(maxNz, f.nz);
                }
                double dx = maxX - minX, dy = maxY - minY, dz = maxZ - minZ;
                double maxSpatial = Math.max(dx, Math.max(dy, dz));
                // The spread of normal z, at most 2, is multiplied by 0.4 times the largest
                // spatial extent so that it can be compared with the spatial extents.
                double dnz = (maxNz - minNz) * 0.4 * maxSpatial;
                int axis;
                if (dx >= dy && dx >= dz && dx >= dnz) {
                    axis = 0;
                } else if (dy >= dz && dy >= dnz) {
                    axis = 1;
                } else if (dz >= dnz) {
                    axis = 2;
                } else {
                    axis = 3;
                }

                // List.sort is stable, so faces with equal keys keep their earlier relative order.
                current.sort((a, b) -> {
                    double va = axis == 0
                            ? a.cx
                            : (axis == 1 ? a.cy : (axis == 2 ? a.cz : a.nz));
                    double vb = axis == 0
                            ? b.cx
                            : (axis == 1 ? b.cy : (axis == 2 ? b.cz : b.nz));
                    return Double.compare(va, vb);
                });

                // Only refinements can reach this, by naming a set of fewer than two triangles.
                // The size cap alone never halves a single face.
                if (current.size() < 2) {
                    throw new IllegalArgumentException("Cannot refine a single source triangle");
                }
                // The split is at the median. Example: 301 faces become 150 and 151. The halves
                // are new sets, so they are split again only if they are over the cap or are
                // themselves listed.
                int mid = current.size() / 2;
                queue.add(new ArrayList<>(current.subList(0, mid)));
                queue.add(new ArrayList<>(current.subList(mid, current.size())));
                continue;
            }

            for (var patch : convexPatches(mesh, current, doubleSided)) {
                var keys = patch.stream()
                        .map(Face::triangleIndex)
                        .sorted()
                        .toList();
                // A multi-face single-sided patch that broadOpenPatch flags is halved at the
                // median of its widest centroid axis and queued again. This ends, because a patch
                // of one face is always accepted.
                if (patch.size() > 1 && !doubleSided && broadOpenPatch(mesh, patch)) {
                    var split = new ArrayList<>(patch);
                    double[] span = new double[3];
                    for (int axis = 0; axis < 3; axis++) {
                        final int a = axis;
                        var values = split.stream()
                                .mapToDouble(f -> a == 0 ? f.cx : a == 1 ? f.cy : f.cz)
                                .summaryStatistics();
                        span[axis] = values.getMax() - values.getMin();
                    }
                    final int splitAxis =
                            span[0] >= span[1] && span[0] >= span[2] ? 0 : span[1] >= span[2] ? 1 : 2;
                    split.sort(java.util.Comparator.comparingDouble(
                            f -> splitAxis == 0 ? f.cx : splitAxis == 1 ? f.cy : f.cz));
                    int mid = split.size() / 2;
                    queue.add(new ArrayList<>(split.subList(0, mid)));
                    queue.add(new ArrayList<>(split.subList(mid, split.size())));
                } else if (patch.size() > 1 && refinements.contains(keys)) {
                    // A requested refinement is split on its next pass through the queue.
                    queue.add(patch);
                } else {
                    result.add(patch);
                }
            }
        }
        return result;
    }

    /** A patch with opposing face normals whose edges are not all shared by exactly two faces. */
    private static boolean broadOpenPatch(ViewerScene.Mesh mesh, List<Face> patch) {
        // The normals of all faces in the patch are summed to get their shared direction.
        double nx = 0, ny = 0, nz = 0;
        for (var face : patch) {
            nx += face.nx;
            ny += face.ny;
            nz += face.nz;
        }
        double length = Math.sqrt(nx * nx + ny * ny + nz * nz);
        // The patch counts as broad when the normals nearly cancel, or when any face's normal
        // points against the summed direction beyond a tiny tolerance.
        boolean broad = length < patch.size() * 1.0e-8;
        for (var face : patch) {
            if (!broad && ((face.nx * nx + face.ny * ny + face.nz * nz) / length < -1.0e-6)) {
                broad = true;
                break;
            }
        }
        if (!broad) {
            return false;
        }

        float[] pos = mesh.positions();
        int[] ind = mesh.indices();
        double[] lo = {
            Double.POSITIVE_INFINITY,
            Double.POSITIVE_INFINITY,
            Double.POSITIVE_INFINITY
        };
        double[] hi = {
            Double.NEGATIVE_INFINITY,
            Double.NEGATIVE_INFINITY,
            Double.NEGATIVE_INFINITY
        };
        for (var face : patch) {
            for (int c = 0; c < 3; c++) {
                for (int axis = 0; axis < 3; axis++) {
                    double v = pos[ind[face.triangleIndex * 3 + c] * 3 + axis];
                    lo[axis] = Math.min(lo[axis], v);
                    hi[axis] = Math.max(hi[axis], v);
                }
            }
        }
        // The grid step is 1e-7 of the patch's largest extent. Example: an extent of 2 gives a
        // step of 2e-7.
        double epsilon = Math.max(hi[0] - lo[0], Math.max(hi[1] - lo[1], hi[2] - lo[2])) * 1.0e-7;
        // A zero or NaN extent means vertices cannot be quantised, so the patch is not reported as
        // open.
        if (!(epsilon > 0.0)) {
            return false;
        }

        // Vertices are snapped to the grid as strings so that nearly coincident positions with
        // different indices still match. Each edge key puts its two ends in a fixed order, so both
        // directions of an edge count together.
        var counts = new HashMap<String, Integer>();
        for (var face : patch) {
            var vertices = new String[3];
            for (int c = 0; c < 3; c++) {
                int i = ind[face.triangleIndex * 3 + c] * 3;
                vertices[c] = Math.round((pos[i] - lo[0]) / epsilon) + ":"
                        + Math.round((pos[i + 1] - lo[1]) / epsilon) + ":"
                        + Math.round((pos[i + 2] - lo[2]) / epsilon);
            }
            for (int c = 0; c < 3; c++) {
                var a = vertices[c];
                var b = vertices[(c + 1) % 3];
                var key = a.compareTo(b) < 0 ? a + "/" + b : b + "/" + a;
                counts.merge(key, 1, Integer::sum);
            }
        }
        // The patch is open when any edge is used by only one face, a boundary, or by three or
        // more faces.
        return counts.values().stream().anyMatch(count -> count != 2);
    }

    private static List<List<Face>> convexPatches(
            ViewerScene.Mesh mesh, List<Face> input, boolean doubleSided) {
        float[] pos = mesh.positions();
        int[] ind = mesh.indices();
        // Sorting by triangle index makes the choice of seeds and the adjacency independent of the
        // order the faces arrive in.
        var faces = new ArrayList<>(input);
        faces.sort(Comparator.comparingInt(Face::triangleIndex));
        // Vertices are matched on a grid scaled to the extent of the input faces.
        var lo = new double[] {
            Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY
        };
        var hi = new double[] {
            Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY
        };
        for (var face : faces) {
            for (int c = 0; c < 3; c++) {
                for (int axis = 0; axis < 3; axis++) {
                    double v = pos[ind[face.triangleIndex * 3 + c] * 3 + axis];
                    lo[axis] = Math.min(lo[axis], v);
                    hi[axis] = Math.max(hi[axis], v);
                }
            }
        }
        double span = Math.max(hi[0] - lo[0], Math.max(hi[1] - lo[1], hi[2] - lo[2]));
        // The tolerance is the larger of 16 ulps of the span and 1e-7 of it. It serves both for
        // vertex matching and for the plane tests below.
        double epsilon = Math.max(Math.ulp(span) * 16.0, span * 1.0e-7);
        // This happens only when the span is NaN. A zero span still gives a positive ulp-based
        // epsilon, and an empty input gives an infinite one.
        if (!(epsilon > 0.0)) return List.of(faces);

        // For each quantised edge, the map keeps the faces already seen on it. Each new face is
        // linked both ways to all of them, and the TreeSets keep neighbour ids in ascending order
        // so that expansion is deterministic.
        var edges = new LinkedHashMap<String, List<Integer>>();
        var adjacent = new ArrayList<java.util.Set<Integer>>();
        for (int t = 0; t < faces.size(); t++) {
            adjacent.add(new java.util.TreeSet<>());
        }
        for (int t = 0; t < faces.size(); t++) {
            var face = faces.get(t);
            var vertices = new String[3];
            for (int c = 0; c < 3; c++) {
                int i = ind[face.triangleIndex * 3 + c] * 3;
                vertices[c] = Math.round((pos[i] - lo[0]) / epsilon) + ":"
                        + Math.round((pos[i + 1] - lo[1]) / epsilon) + ":"
                        + Math.round((pos[i + 2] - lo[2]) / epsilon);
            }
            for (int c = 0; c < 3; c++) {
                var a = vertices[c];
                var b = vertices[(c + 1) % 3];
                var key = a.compareTo(b) < 0 ? a + "/" + b : b + "/" + a;
                var prior = edges.computeIfAbsent(key, unused -> new ArrayList<>());
                for (int other : prior) {
                    adjacent.get(t).add(other);
                    adjacent.get(other).add(t);
                }
                prior.add(t);
            }
        }

        // Patches grow greedily. Each unassigned face, in index order, seeds a breadth-first walk
        // over shared edges, and a face joins only if it passes the plane test against every face
        // already in the patch.
        var assigned = new boolean[faces.size()];
        var result = new ArrayList<List<Face>>();
        for (int seed = 0; seed < faces.size(); seed++) {
            if (assigned[seed]) continue;
            // Cancellation is checked once per seed, via the thread's interrupt flag.
            if (Thread.currentThread().isInterrupted()) {
                throw new java.util.concurrent.CancellationException("Native partitioning cancelled");
            }
            var patch = new ArrayList<Face>();
            var frontier = new ArrayDeque<Integer>();
            frontier.add(seed);
            // This flag is reset for each seed, so a face rejected by one patch can still seed a
            // later patch or join one.
            var considered = new boolean[faces.size()];
            while (!frontier.isEmpty()) {
                int id = frontier.remove();
                if (assigned[id] || considered[id]) continue;
                considered[id] = true;
                var face = faces.get(id);
                boolean compatible = true;
                for (var other : patch) {
                    // Each face's vertices must lie behind (double-sided: on) the other face's plane.
                    for (int c = 0; c < 3; c++) {
                        int i = ind[other.triangleIndex * 3 + c] * 3;
                        int j = ind[face.triangleIndex * 3 + c] * 3;
                        // Example for single-sided faces: two faces that meet at a ridge each have
                        // the other's far vertex behind their plane, so they pass, while a valley
                        // puts it in front and fails. A degenerate face with a zero normal never
                        // rejects through its own plane.
                        double first = face.nx * (pos[i] - face.cx)
                                + face.ny * (pos[i + 1] - face.cy)
                                + face.nz * (pos[i + 2] - face.cz);
                        double second = other.nx * (pos[j] - other.cx)
                                + other.ny * (pos[j + 1] - other.cy)
                                + other.nz * (pos[j + 2] - other.cz);
                        if (doubleSided
                                ? Math.abs(first) > epsilon || Math.abs(second) > epsilon
                                : first > epsilon || second > epsilon) {
                            compatible = false;
                        }
                    }
                    if (!compatible) break;
                }
                if (compatible) {
                    patch.add(face);
                    assigned[id] = true;
                    frontier.addAll(adjacent.get(id));
                }
            }
            // Each patch holds at least its seed, because the seed is tested against an empty
            // patch and always passes.
            result.add(patch);
        }
        return result;
    }
}
