/*
 * Builds a character into a model from a NativeCharacterPlan. It first checks that the yaw, pitch
 * and optional roll parameter IDs are new, that the slot budgets hold and that the
 * visibility-order table is complete. It then creates a root part with one child part per
 * partition, an optional roll rotation deformer, warp deformers grouped per owner (body part, else
 * appearance group), and one ArtMesh per partition in batches. Each visible mesh is bound to yaw
 * and pitch keys and given projected keyform positions and draw orders, and every write stage is
 * checked by comparing snapshots read back from the mesh. The shorter assemble overloads fill in
 * defaults and forward to the longest one. Frame holds one padded bounding box per owner, which
 * both sizes that owner's warp and normalizes positions into its 0..1 space.
 */
package dev.calnolix.plugin.modelimport3d;

import dev.calnolix.sdk.cubism.id.ArtMeshId;
import dev.calnolix.sdk.cubism.id.DeformerId;
import dev.calnolix.sdk.cubism.id.ParameterBindingPointId;
import dev.calnolix.sdk.cubism.id.ParameterGroupId;
import dev.calnolix.sdk.cubism.id.ParameterId;
import dev.calnolix.sdk.cubism.model.ArtMeshAuthoringSnapshot;
import dev.calnolix.sdk.cubism.model.ArtMeshGeometry;
import dev.calnolix.sdk.cubism.model.ArtMeshKeyformDrawOrder;
import dev.calnolix.sdk.cubism.model.ArtMeshKeyformPositions;
import dev.calnolix.sdk.cubism.model.CubismModel;
import dev.calnolix.sdk.cubism.model.Drawable;
import dev.calnolix.sdk.cubism.model.Drawables;
import dev.calnolix.sdk.cubism.model.ParameterBindingPoint;
import dev.calnolix.sdk.cubism.model.ParameterBindingTarget;
import dev.calnolix.sdk.cubism.model.ParameterDefinition;
import dev.calnolix.sdk.cubism.model.ParameterType;
import dev.calnolix.sdk.cubism.model.Part;
import dev.calnolix.sdk.cubism.model.PartId;
import dev.calnolix.sdk.cubism.model.Point2;
import dev.calnolix.sdk.cubism.model.RotationDeformer;
import dev.calnolix.sdk.cubism.model.WarpDeformer;
import dev.calnolix.sdk.cubism.model.WarpGrid;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.ObjIntConsumer;
import java.util.stream.IntStream;

/** Assembles native ArtMesh keyforms into a Cubism document. */
public final class NativeCharacterAuthoring {
    /**
     * Partitions are turned into meshes this many at a time, one createManyWithSourceGeometry call
     * per group, with readback checks and progress reported per mesh inside each group.
     */
    static final int MESH_CREATION_BATCH_SIZE = 32;
    /**
     * Swaps the second and third index of each triangle, which reverses its winding: [0,1,2,
     * 3,4,5] becomes [0,2,1, 3,5,4]. The loop steps by three and reads i+1 and i+2, so the source
     * size must be a multiple of three or get throws IndexOutOfBoundsException. The result is
     * unmodifiable.
     */
    static List<Integer> targetWinding(List<Integer> source) {
        var result = new ArrayList<Integer>(source.size());
        for (var i = 0; i < source.size(); i += 3) {
            result.add(source.get(i));
            result.add(source.get(i + 2));
            result.add(source.get(i + 1));
        }
        return List.copyOf(result);
    }
    private NativeCharacterAuthoring() {}
    /**
     * Called once per created mesh with the new mesh ID and its partition's source mesh index,
     * after the mesh is recorded in the result lists and before its parent deformer is set.
     */
    @FunctionalInterface
    public interface MeshMaterialBinder {
        void bind(ArtMeshId meshId, int sourceMeshIndex);
    }

    /**
     * Pixel size of the image that a source mesh's UVs refer to; UVs are multiplied by width and
     * height to get image positions. Zero or negative sides fail at construction.
     */
    public record ImageDimensions(int width, int height) {
        public ImageDimensions {
            if (width <= 0 || height <= 0)
                throw new IllegalArgumentException(
                    "Image dimensions must be positive: " + width + "x" + height);
        }
    }

    /**
     * Per-source-mesh image size lookup. In the main assemble a null provider, or a null result
     * from it, falls back to 1024x1024.
     */
    @FunctionalInterface
    public interface ImageDimensionProvider {
        ImageDimensions dimensions(int sourceMeshIndex);
    }

    /**
     * Handles that assemble returns. meshIds and meshes are in partition order, and
     * meshToSourceIndex maps each mesh back to its source mesh index.
     * maxNeutralConversionErrorPixels holds the largest neutral round-trip error when a
     * rotationRestorer was given, and is empty otherwise.
     */
    public record Created(
        PartId rootPartId,
        DeformerId rollDeformerId,
        List<ArtMeshId> meshIds,
        Map<ArtMeshId, Integer> meshToSourceIndex,
        OptionalDouble maxNeutralConversionErrorPixels,
        List<Drawable> meshes) {
        /**
         * Builds a record with no error value and no mesh handles; such a record cannot serve
         * mesh(int) once meshIds is non-empty, because the two sizes then differ.
         */
        public Created(
            PartId rootPartId,
            DeformerId rollDeformerId,
            List<ArtMeshId> meshIds,
            Map<ArtMeshId, Integer> meshToSourceIndex) {
            this(
                rootPartId,
                rollDeformerId,
                meshIds,
                meshToSourceIndex,
                OptionalDouble.empty(),
                List.of());
        }

        /**
         * Copies make the record unmodifiable. List.copyOf and Map.copyOf reject null elements,
         * keys and values, so a null ID or index fails here with NullPointerException.
         */
        public Created {
            meshIds = List.copyOf(meshIds);
            meshToSourceIndex = Map.copyOf(meshToSourceIndex);
            meshes = List.copyOf(meshes);
        }

        /**
         * Returns the mesh handle for a partition index. The size check guards records built by
         * the four-argument constructor, whose meshes list is empty.
         */
        public Drawable mesh(int index) {
            if (meshes.size() != meshIds.size())
                throw new IllegalStateException(
                    "Created handles are unavailable for this assembly");
            return meshes.get(index);
        }
    }

    /**
     * Treats NoSuchElementException from find as "absent"; any other exception from find
     * propagates.
     */
    private static boolean parameterExists(CubismModel model, ParameterId id) {
        try {
            model.parameters().find(id);
            return true;
        } catch (NoSuchElementException absent) {
            return false;
        }
    }

    public static Created assemble(
        CubismModel model,
        NativeCharacterPlan.Plan plan,
        MeshMaterialBinder binder) {
        // Every source mesh gets a 1024x1024 image.
        return assemble(model, plan, binder, idx -> new ImageDimensions(1024, 1024));
    }

    public static Created assemble(
        CubismModel model,
        NativeCharacterPlan.Plan plan,
        MeshMaterialBinder binder,
        ImageDimensionProvider imageDimensions) {
        // Appearance groups default to ModelObjectNames.defaultDeformerGroup for the plan's
        // request.
        return assemble(
            model,
            plan,
            binder,
            imageDimensions,
            idx -> ModelObjectNames.defaultDeformerGroup(plan.request(), idx));
    }

    public static Created assemble(
        CubismModel model,
        NativeCharacterPlan.Plan plan,
        MeshMaterialBinder binder,
        ImageDimensionProvider imageDimensions,
        IntFunction<String> appearanceGroups) {
        // Body-part names are all empty, so isBlank holds and every partition uses its appearance
        // group as owner.
        return assemble(model, plan, binder, imageDimensions, appearanceGroups, idx -> "");
    }

    public static Created assemble(
        CubismModel model,
        NativeCharacterPlan.Plan plan,
        MeshMaterialBinder binder,
        ImageDimensionProvider imageDimensions,
        IntFunction<String> appearanceGroups,
        IntFunction<String> bodyParts) {
        // sourceWrites does nothing.
        return assemble(
            model, plan, binder, imageDimensions, appearanceGroups, bodyParts, created -> {});
    }

    static Created assemble(
        CubismModel model,
        NativeCharacterPlan.Plan plan,
        MeshMaterialBinder binder,
        ImageDimensionProvider imageDimensions,
        IntFunction<String> appearanceGroups,
        IntFunction<String> bodyParts,
        Consumer<Created> sourceWrites) {
        // No parameter group is passed on.
        return assemble(
            model,
            plan,
            binder,
            imageDimensions,
            appearanceGroups,
            bodyParts,
            sourceWrites,
            Optional.empty());
    }

    static Created assemble(
        CubismModel model,
        NativeCharacterPlan.Plan plan,
        MeshMaterialBinder binder,
        ImageDimensionProvider imageDimensions,
        IntFunction<String> appearanceGroups,
        IntFunction<String> bodyParts,
        Consumer<Created> sourceWrites,
        Optional<ParameterGroupId> parameterGroup) {
        // beforeRotation does nothing and rotationLocalizer returns the points unchanged.
        return assemble(
            model,
            plan,
            binder,
            imageDimensions,
            appearanceGroups,
            bodyParts,
            sourceWrites,
            parameterGroup,
            created -> {},
            (partition, points) -> points);
    }

    static Created assemble(
        CubismModel model,
        NativeCharacterPlan.Plan plan,
        MeshMaterialBinder binder,
        ImageDimensionProvider imageDimensions,
        IntFunction<String> appearanceGroups,
        IntFunction<String> bodyParts,
        Consumer<Created> sourceWrites,
        Optional<ParameterGroupId> parameterGroup,
        Consumer<Created> beforeRotation,
        BiFunction<Integer, List<Point2>, List<Point2>> rotationLocalizer) {
        // Runnable::run executes each source batch at once on the calling thread.
        return assemble(
            model,
            plan,
            binder,
            imageDimensions,
            appearanceGroups,
            bodyParts,
            sourceWrites,
            parameterGroup,
            beforeRotation,
            rotationLocalizer,
            Runnable::run);
    }

    static Created assemble(
        CubismModel model,
        NativeCharacterPlan.Plan plan,
        MeshMaterialBinder binder,
        ImageDimensionProvider imageDimensions,
        IntFunction<String> appearanceGroups,
        IntFunction<String> bodyParts,
        Consumer<Created> sourceWrites,
        Optional<ParameterGroupId> parameterGroup,
        Consumer<Created> beforeRotation,
        BiFunction<Integer, List<Point2>, List<Point2>> rotationLocalizer,
        Consumer<Runnable> sourceBatch) {
        // prepareHierarchy keeps the computed parents. A null rotationRestorer turns off the
        // neutral round-trip check, so Created gets an empty error value.
        return assemble(
            model,
            plan,
            binder,
            imageDimensions,
            appearanceGroups,
            bodyParts,
            sourceWrites,
            parameterGroup,
            beforeRotation,
            rotationLocalizer,
            sourceBatch,
            hierarchy -> hierarchy.parents(),
            null);
    }

    /**
     * Input to prepareHierarchy: the root part, each partition's source mesh index, and each
     * partition's chosen parent deformer (empty for hidden partitions), all in partition order.
     * The constructor copies both lists and requires equal sizes.
     */
    record Hierarchy(
        PartId rootPartId, List<Integer> sourceIndices, List<Optional<DeformerId>> parents) {
        Hierarchy {
            sourceIndices = List.copyOf(sourceIndices);
            parents = List.copyOf(parents);
            if (sourceIndices.size() != parents.size())
                throw new IllegalArgumentException("Hierarchy size differs");
        }
    }

    static Created assemble(
        CubismModel model,
        NativeCharacterPlan.Plan plan,
        MeshMaterialBinder binder,
        ImageDimensionProvider imageDimensions,
        IntFunction<String> appearanceGroups,
        IntFunction<String> bodyParts,
        Consumer<Created> sourceWrites,
        Optional<ParameterGroupId> parameterGroup,
        Consumer<Created> beforeRotation,
        BiFunction<Integer, List<Point2>, List<Point2>> rotationLocalizer,
        Consumer<Runnable> sourceBatch,
        Function<Hierarchy, List<Optional<DeformerId>>> prepareHierarchy,
        BiFunction<Integer, List<Point2>, List<Point2>> rotationRestorer) {
        // meshProgress does nothing.
        return assemble(
            model,
            plan,
            binder,
            imageDimensions,
            appearanceGroups,
            bodyParts,
            sourceWrites,
            parameterGroup,
            beforeRotation,
            rotationLocalizer,
            sourceBatch,
            prepareHierarchy,
            rotationRestorer,
            (completed, total) -> {});
    }

    static Created assemble(
        CubismModel model,
        NativeCharacterPlan.Plan plan,
        MeshMaterialBinder binder,
        ImageDimensionProvider imageDimensions,
        IntFunction<String> appearanceGroups,
        IntFunction<String> bodyParts,
        Consumer<Created> sourceWrites,
        Optional<ParameterGroupId> parameterGroup,
        Consumer<Created> beforeRotation,
        BiFunction<Integer, List<Point2>, List<Point2>> rotationLocalizer,
        Consumer<Runnable> sourceBatch,
        Function<Hierarchy, List<Optional<DeformerId>>> prepareHierarchy,
        BiFunction<Integer, List<Point2>, List<Point2>> rotationRestorer,
        ObjIntConsumer<Integer> meshProgress) {
        // imageDimensions and rotationRestorer are not checked here because null is a handled
        // value for both below.
        Objects.requireNonNull(beforeRotation, "beforeRotation");
        Objects.requireNonNull(rotationLocalizer, "rotationLocalizer");
        Objects.requireNonNull(sourceWrites, "sourceWrites");
        Objects.requireNonNull(bodyParts, "bodyParts");
        Objects.requireNonNull(appearanceGroups, "appearanceGroups");
        Objects.requireNonNull(model, "model");
        Objects.requireNonNull(plan, "plan");
        Objects.requireNonNull(binder, "binder");
        Objects.requireNonNull(prepareHierarchy, "prepareHierarchy");
        Objects.requireNonNull(sourceBatch, "sourceBatch");
        var request = plan.request();
        var camera = plan.camera();
        // Roll is checked only when the request has one. Existing IDs are rejected before any
        // part, deformer or mesh is created.
        var axes = new ArrayList<ParameterId>();
        axes.add(request.yaw());
        axes.add(request.pitch());
        request.roll().ifPresent(axes::add);
        for (var axis : axes) if (parameterExists(model, axis))
            throw new IllegalArgumentException(
                "Import parameter ID already exists in model: " + axis);
        if (plan.totalKeyformSlots() > 6_000_000L)
            throw new IllegalArgumentException(
                "Plan exceeds 6M save budget: " + plan.totalKeyformSlots());
        if (plan.totalCacheSlots() > 64_000_000L)
            throw new IllegalArgumentException(
                "Plan exceeds 64M cache budget: " + plan.totalCacheSlots());
        // orders needs one row per pair of keys, so plan.keys().size() squared rows (5 keys give
        // 25), and each row needs one draw order per partition. Rows are later addressed as
        // yawKeyIndex * KEYS.size() + pitchKeyIndex.
        if (plan.orders().size() != plan.keys().size() * plan.keys().size()
            || plan.orders().stream().anyMatch(row -> row.size() != plan.partitions().size()))
            throw new IllegalArgumentException("Native character plan has incomplete visibility orders");
        // Root part at the top level, then one child part per partition named by
        // request.partitionName(index), so patchParts.get(i) is partition i's part.
        var rootPart = model.parts().create(request.name(), null, -1);
        List<PartId> patchParts;
        patchParts = model
                             .parts()
                             .createMany(
                                 IntStream
                                     .range(0, plan.partitions().size())
                                     .mapToObj(
                                         request::partitionName)
                                     .toList(),
                                 rootPart)
                             .stream()
                             .map(Part::id)
                             .toList();
        // The roll deformer exists only when a roll parameter is requested; a non-null
        // rollDeformer is the switch for the roll-local coordinate shift used throughout.
        RotationDeformer rollDeformer = null;
        if (request.roll().isPresent())
            rollDeformer = SurfaceRotationAuthoring.create(
                model, rootPart, request, parameterGroup);
        // (ox, oy) is the camera pivot on the canvas; the pivot's y is subtracted because its y
        // runs opposite to canvas y. For example centerX 500, scale 100 and pivot x 0.2 give ox
        // 520. With a roll deformer, positions are shifted by this point into roll-local
        // coordinates.
        var ox =
            (float)(camera.centerX() + camera.scale() * camera.pivot().x());
        var oy =
            (float)(camera.centerY() - camera.scale() * camera.pivot().y());
        // opacityDeformers is keyed by the pair [owner, appearance], appearanceDeformers and
        // appearanceFrames by owner. Linked maps keep creation in first-seen order.
        var meshIds = new ArrayList<ArtMeshId>();
        var meshes = new ArrayList<Drawable>();
        var meshToIndex = new LinkedHashMap<ArtMeshId, Integer>();
        var opacityDeformers = new LinkedHashMap<List<String>, DeformerId>();
        var appearanceDeformers = new LinkedHashMap<String, DeformerId>();
        var appearanceFrames = new LinkedHashMap<String, Frame>();
        // First pass: grows each owner's bounding box over the neutral projection (yaw 0, pitch 0)
        // of every partition, hidden ones included. Points are shifted into roll-local coordinates
        // when a roll deformer exists, so the box matches the positions normalized later.
        for (var partition : plan.partitions()) {
            var bodyPart = bodyParts.apply(partition.sourceMeshIndex());
            var appearance = appearanceGroups.apply(partition.sourceMeshIndex());
            var owner = bodyPart.isBlank() ? appearance : bodyPart;
            var frame = appearanceFrames.computeIfAbsent(owner, ignored -> new Frame());
            for (var point : SurfaceProjection
                                 .project(
                                     partition.positions(),
                                     camera,
                                     new SurfaceProjection.Pose(0, 0))
                                 .positions())
                frame.include(
                    point.x() - (rollDeformer != null ? ox : 0),
                    point.y() - (rollDeformer != null ? oy : 0));
        }
        // Padding by 16 on every side keeps a box non-degenerate: a frame whose points all share
        // one x still gets width 32, so normalize does not divide by zero.
        appearanceFrames.values().forEach(Frame::pad);
        // Second pass picks a parent for each partition. Hidden partitions get none. Each owner
        // gets one warp over its padded frame, placed under the roll deformer when there is one. A
        // non-blank body part adds a unit-grid warp per (body part, appearance) pair beneath the
        // owner's warp, so one body part split across appearance groups gets a separate child per
        // group. The unit grid spans 0..1, the same space Frame.normalize produces.
        var parents = new ArrayList<Optional<DeformerId>>();
        for (var index = 0; index < plan.partitions().size(); index++) {
            var partition = plan.partitions().get(index);
            if (!partition.visible()) {
                parents.add(Optional.empty());
                continue;
            }
            var appearance =
                Objects.requireNonNull(appearanceGroups.apply(partition.sourceMeshIndex()));
            final var partPart =
                Objects.requireNonNull(bodyParts.apply(partition.sourceMeshIndex()));
            var owner = partPart.isBlank() ? appearance : partPart;
            var frame = appearanceFrames.get(owner);
            var parent = appearanceDeformers.get(owner);
            if (parent == null) {
                var deformer = model
                                   .deformers()
                                   .createWarp(
                                       owner, rootPart, -1,
                                       rollDeformer == null
                                           ? Optional.empty()
                                           : Optional.of(rollDeformer.id()),
                                       frame.grid());
                parent = deformer.id();
                deformer.setOpacity(1);
                appearanceDeformers.put(owner, parent);
            }
            var output = parent;
            if (!partPart.isBlank()) {
                var key = List.of(owner, appearance);
                output = opacityDeformers.get(key);
                if (output == null) {
                    var opacity = model
                                      .deformers()
                                      .createWarp(
                                          appearance, rootPart,
                                          -1, Optional.of(parent),
                                          Frame.unitGrid());
                    output = opacity.id();
                    opacity.setOpacity(1);
                    opacityDeformers.put(key, output);
                }
            }
            parents.add(Optional.of(output));
        }
        // prepareHierarchy may replace any parent; its result must keep one entry per partition,
        // and List.copyOf rejects null entries.
        var finalParents = List.copyOf(
            prepareHierarchy.apply(
                new Hierarchy(
                    rootPart.id(),
                    plan
                        .partitions()
                        .stream()
                        .map(NativeCharacterPlan.Partition::sourceMeshIndex)
                        .toList(),
                    parents)));
        if (finalParents.size() != plan.partitions().size())
            throw new IllegalStateException("Prepared parent count differs from partitions");
        // Row of the order table for the neutral pose: the index of key 0 on both axes, combined
        // as row * KEYS.size() + column. If 0 sat at index 2 of five keys, this would be 2 * 5 + 2
        // = 12.
        var neutralReadbackIndex = NativeCharacterPlan.KEYS.indexOf(0f)
            * NativeCharacterPlan.KEYS.size()
            + NativeCharacterPlan.KEYS.indexOf(0f);
        var maxNeutralErrorPixels = 0.0;
        // Batches cover the partitions in order; 70 partitions give [0,32), [32,64) and [64,70),
        // since batchEnd is clipped to the list size.
        for (var batchStart = 0; batchStart < plan.partitions().size();
             batchStart += MESH_CREATION_BATCH_SIZE) {
            var batchEnd = Math.min(
                plan.partitions().size(), batchStart + MESH_CREATION_BATCH_SIZE);
            var inputs = new ArrayList<Drawables.SourceGeometryRequest>();
            for (var index = batchStart; index < batchEnd; index++) {
                var partition = plan.partitions().get(index);
                // The neutral projection becomes the mesh's default canvas positions.
                var defaultSample = SurfaceProjection.project(
                    partition.positions(), camera, new SurfaceProjection.Pose(0, 0));
                var imageSize = imageDimensions != null
                    ? imageDimensions.dimensions(partition.sourceMeshIndex())
                    : new ImageDimensions(1024, 1024);
                if (imageSize == null)
                    imageSize = new ImageDimensions(1024, 1024);
                // UVs are scaled to pixels: uv (0.5, 0.25) on a 1024x512 image gives (512, 128).
                var imagePositions = new ArrayList<Point2>(partition.uvs().size());
                for (var uv : partition.uvs())
                    imagePositions.add(
                        new Point2(uv.x() * imageSize.width(), uv.y() * imageSize.height()));
                // Each request names the mesh from the partition name and index, puts it under
                // that partition's own part, and carries geometry with reversed winding plus the
                // neutral canvas positions.
                inputs.add(
                    new Drawables.SourceGeometryRequest(
                        request.partitionMeshName(partition.name(), index),
                        Optional.of(patchParts.get(index)),
                        new ArtMeshGeometry(
                            imagePositions,
                            partition.uvs(),
                            targetWinding(partition.indices())),
                        defaultSample.positions()));
            }
            // Results are paired with inputs by offset, so the model must return one mesh per
            // request in request order.
            var createdMeshes = model.drawables().createManyWithSourceGeometry(inputs);
            if (createdMeshes.size() != inputs.size())
                throw new IllegalStateException("Created mesh batch size differs");
            for (var offset = 0; offset < inputs.size(); offset++) {
                var index = batchStart + offset;
                var partition = plan.partitions().get(index);
                var defaultCanvasPositions = inputs.get(offset).defaultPositions();
                var validatedGeometry = inputs.get(offset).sourceGeometry();
                var mesh = createdMeshes.get(offset);
                // Culling is on only for single-sided partitions; hidden partitions still get a
                // mesh, set invisible and skipped by the later keyform and interpolation steps.
                mesh.setCulling(!partition.doubleSided());
                mesh.setVisible(partition.visible());
                var id = mesh.id();
                meshIds.add(id);
                meshes.add(mesh);
                meshToIndex.put(id, partition.sourceMeshIndex());
                binder.bind(id, partition.sourceMeshIndex());
                if (finalParents.get(index).isPresent())
                    mesh.setTargetDeformer(finalParents.get(index));
                // The snapshot is taken after the parent is set, so the round trip below compares
                // against positions as stored under that parent.
                var neutralSnapshot = mesh.authoringSnapshot();
                // Neutral round-trip check. The expected positions are the neutral canvas
                // positions, made roll-local if needed and normalized to the owner's frame.
                // rotationRestorer maps the mesh's single stored form back into that space. Each
                // vertex's gap, scaled by frame width and height to canvas units, must be finite
                // and at most 0.001: a normalized dx of 1e-6 in a 400-wide frame is 0.0004 and
                // passes. childSource is used only for its size and the error text.
                if (rotationRestorer != null && partition.visible()) {
                    var appearance =
                        appearanceGroups.apply(partition.sourceMeshIndex());
                    var partPart =
                        bodyParts.apply(partition.sourceMeshIndex());
                    var frame =
                        appearanceFrames.get(partPart.isBlank() ? appearance : partPart);
                    var defaultPositions = frame.normalize(
                        rollDeformer != null
                            ? local(defaultCanvasPositions, ox, oy)
                            : defaultCanvasPositions);
                    var childSource =
                        rotationLocalizer.apply(index, defaultPositions);
                    var capturedForms = neutralSnapshot.forms();
                    if (capturedForms.size() != 1)
                        throw new IllegalStateException("New mesh must have one form");
                    var capturedPositions = capturedForms.get(0).positions();
                    if (childSource.size() != capturedPositions.size())
                        throw new IllegalStateException("Parent changed vertex slots");
                    var localPositions =
                        rotationRestorer.apply(index, capturedPositions);
                    if (localPositions.size() != defaultPositions.size())
                        throw new IllegalStateException("Restored vertex slots differ");
                    for (var pointIndex = 0; pointIndex < localPositions.size(); pointIndex++) {
                        var dx = (localPositions.get(pointIndex).x() - defaultPositions
                                                                           .get(pointIndex)
                                                                           .x())
                            * (frame.maxX - frame.minX);
                        var dy = (localPositions.get(pointIndex).y() - defaultPositions
                                                                           .get(pointIndex)
                                                                           .y())
                            * (frame.maxY - frame.minY);
                        var error = Math.hypot(dx, dy);
                        if (!Double.isFinite(error) || error > 0.001)
                            throw new IllegalStateException(
                                "canvasError="
                                    + error
                                    + "px at partition "
                                    + index
                                    + ", expected="
                                    + childSource.get(pointIndex)
                                    + ", actual="
                                    + capturedPositions.get(pointIndex));
                        maxNeutralErrorPixels = Math.max(maxNeutralErrorPixels, error);
                    }
                }
                // Source geometry must read back exactly as sent, whatever the parent or restorer
                // did.
                if (!neutralSnapshot.sourceGeometry().equals(validatedGeometry))
                    throw new IllegalStateException(
                        "Source geometry readback changed for partition " + index);
                // Reports meshes completed so far (1-based) against the total partition count.
                meshProgress.accept(index + 1, plan.partitions().size());
            }
        }
        // Draw orders for the neutral pose are set inside sourceBatch, so a caller can group these
        // writes; each mesh takes its entry from the neutral row.
        sourceBatch.accept((Runnable) () -> {
            for (var index = 0; index < meshIds.size(); index++)
                meshes
                    .get(index)
                    .setDrawOrder(plan.orders().get(neutralReadbackIndex).get(index));
        });
        // Yaw is named with "Y" and pitch with "X", both ranging -180 to 180 with default 0; they
        // are created only after all meshes exist.
        model.parameters().createMany(List.of(
            new ParameterDefinition(
                request.yaw(), request.rotationName("Y"),
                -180, 0, 180, ParameterType.NORMAL, false),
            new ParameterDefinition(
                request.pitch(), request.rotationName("X"),
                -180, 0, 180, ParameterType.NORMAL, false)), parameterGroup);
        var rollDeformerId =
            rollDeformer != null ? rollDeformer.id() : null;
        // Built before keyforms are written so that beforeRotation, and later sourceWrites,
        // receive the same handles that are returned.
        var createdHandles =
            new Created(
                rootPart.id(),
                rollDeformerId,
                meshIds,
                meshToIndex,
                rotationRestorer == null
                    ? OptionalDouble.empty()
                    : OptionalDouble.of(maxNeutralErrorPixels),
                meshes);
        beforeRotation.accept(createdHandles);
        var hasRollParent = rollDeformer != null;
        // One snapshot per mesh in partition order: hidden meshes as they stand, visible ones
        // after their keyform writes. These are the reference for the placement check below.
        var directBanks = new ArrayList<ArtMeshAuthoringSnapshot>();
        sourceBatch.accept((Runnable) () -> {
            for (var index = 0; index < meshIds.size(); index++) {
                var mesh = meshes.get(index);
                var partition = plan.partitions().get(index);
                if (!partition.visible()) {
                    directBanks.add(mesh.authoringSnapshot());
                    continue;
                }
                var appearance =
                    Objects.requireNonNull(appearanceGroups.apply(partition.sourceMeshIndex()));
                var partPart =
                    Objects.requireNonNull(bodyParts.apply(partition.sourceMeshIndex()));
                var frame = appearanceFrames.get(partPart.isBlank() ? appearance : partPart);
                var valueIndex = index;
                // Binds the mesh to yaw and to pitch with one binding point per KEYS value. Point
                // IDs combine mesh index, axis ID and key index, e.g. mesh 3 and key 0 give
                // "CHAR_3_" + the axis value + "_0".
                for (var axis : List.of(request.yaw(), request.pitch())) {
                    var bindings = new ArrayList<ParameterBindingPoint>();
                    for (var key = 0; key < NativeCharacterPlan.KEYS.size(); key++)
                        bindings.add(
                            new ParameterBindingPoint(
                                new ParameterBindingPointId(
                                    "CHAR_"
                                        + valueIndex
                                        + "_"
                                        + axis.value()
                                        + "_"
                                        + key),
                                NativeCharacterPlan.KEYS.get(key)));
                    model
                        .parameterBindings(axis)
                        .bind(ParameterBindingTarget.artMesh(meshIds.get(index)), bindings);
                }
                // After both bindings the mesh must show 25 forms and cells over exactly two axes,
                // a 5 by 5 key grid; any other shape stops the import.
                var source = mesh.authoringSnapshot();
                if (source.forms().size() != 25
                    || source.cells().size() != 25
                    || source.axes().size() != 2)
                    throw new IllegalStateException(
                        "ArtMesh 25-form grid required, found forms=" + source.forms().size());
                // The yaw and pitch axis entries are looked up by parameter ID to get the GUIDs
                // that cell coordinates use.
                var yaw = source.axes()
                              .stream()
                              .filter(value -> value.parameterId().equals(request.yaw()))
                              .findFirst()
                              .orElseThrow();
                var pitch = source.axes()
                                .stream()
                                .filter(value -> value.parameterId().equals(request.pitch()))
                                .findFirst()
                                .orElseThrow();
                var sourcePositions = new ArrayList<ArtMeshKeyformPositions>();
                var sourceOrders = new ArrayList<ArtMeshKeyformDrawOrder>();
                // For each cell, y is the yaw value and x the pitch value, read by GUID. orderKey
                // uses the same row layout as neutralReadbackIndex. The neutral cell (0, 0) is
                // skipped because its positions and draw order were set at creation and in the
                // first batch.
                for (var cell : source.cells()) {
                    var y = cell
                                .coordinates()
                                .stream()
                                .filter(value -> value.parameterGuid().equals(yaw.parameterGuid()))
                                .findFirst()
                                .orElseThrow()
                                .value();
                    var x = cell
                                .coordinates()
                                .stream()
                                .filter(value -> value.parameterGuid().equals(pitch.parameterGuid()))
                                .findFirst()
                                .orElseThrow()
                                .value();
                    var orderKey =
                        NativeCharacterPlan.KEYS.indexOf(y) * NativeCharacterPlan.KEYS.size()
                        + NativeCharacterPlan.KEYS.indexOf(x);
                    var order = plan.orders().get(orderKey).get(valueIndex);
                    if (y == 0 && x == 0)
                        continue;
                    var keyframe = SurfaceProjection.project(
                            partition.positions(), camera,
                            new SurfaceProjection.Pose(y, x));
                    // The same chain as the neutral check: roll-local shift, frame normalization,
                    // then rotationLocalizer for this partition.
                    var positions =
                        frame.normalize(hasRollParent ? local(keyframe.positions(), ox, oy)
                                                      : keyframe.positions());
                    positions =
                        rotationLocalizer.apply(valueIndex, positions);
                    sourcePositions.add(
                        new ArtMeshKeyformPositions(cell.coordinates(), cell.formGuid(), positions));
                    sourceOrders.add(
                        new ArtMeshKeyformDrawOrder(cell.coordinates(), cell.formGuid(), order));
                }
                // Writes the non-neutral cells together, then describeEdits compares them with a
                // fresh readback; a non-null description means some position or order did not
                // stick.
                mesh.setOrdinaryKeyforms(source, sourcePositions, sourceOrders);
                var readback = mesh.authoringSnapshot();
                var writeFailure =
                    ArtMeshAuthoringMatch.describeEdits(sourcePositions, sourceOrders, readback);
                if (writeFailure != null)
                    throw new IllegalStateException(
                        "ArtMesh p" + valueIndex + " keyform readback: " + writeFailure);
                directBanks.add(readback);
            }
        });
        // Placement wrapping runs after all keyform writes; each mesh's snapshot must then still
        // match its reference in directBanks, so the wrap may not alter mesh source data.
        if (rollDeformer != null)
            SurfacePlacementAuthoring.wrap(model, rootPart, request, rollDeformer);
        for (var index = 0; index < meshIds.size(); index++) {
            var changed = ArtMeshAuthoringMatch.describe(
                directBanks.get(index), meshes.get(index).authoringSnapshot());
            if (changed != null)
                throw new IllegalStateException(
                    "Placement changed direct source banks for partition " + index + ": " + changed);
        }
        // sourceWrites sees the handles after placement is verified and before interpolation is
        // set.
        sourceWrites.accept(createdHandles);
        // Sets each visible mesh's yaw and pitch interpolation from plan.sampling at the same
        // index, then requires unchanged source banks and the same parent part as at creation.
        for (var index = 0; index < meshIds.size(); index++) {
            var mesh = meshes.get(index);
            if (!plan.partitions().get(index).visible())
                continue;
            var beforeInterpolation = mesh.authoringSnapshot();
            var sampling = plan.sampling().get(index);
            model.parameterBindingBatch()
                .setInterpolations(
                    ParameterBindingTarget.artMesh(meshIds.get(index)),
                    Map.of(
                        request.yaw(), sampling.yaw(),
                        request.pitch(), sampling.pitch()));
            var type = ArtMeshAuthoringMatch.describe(
                beforeInterpolation, mesh.authoringSnapshot());
            if (type != null)
                throw new IllegalStateException(
                    "Interpolation changed source banks for partition " + index + ": " + type);
            if (!mesh.parentPartId().equals(Optional.of(patchParts.get(index))))
                throw new IllegalStateException(
                    "Interpolation changed local patch refresh scope for partition " + index);
        }
        return createdHandles;
    }

    /**
     * Bounding box of one owner. Bounds start at opposite infinities so the first include sets all
     * four.
     */
    static final class Frame {
        float minX = Float.POSITIVE_INFINITY,
              minY = Float.POSITIVE_INFINITY,
              maxX = Float.NEGATIVE_INFINITY,
              maxY = Float.NEGATIVE_INFINITY;
        void include(float x, float y) {
            minX = Math.min(minX, x);
            minY = Math.min(minY, y);
            maxX = Math.max(maxX, x);
            maxY = Math.max(maxY, y);
        }

        void pad() {
            minX -= 16;
            minY -= 16;
            maxX += 16;
            maxY += 16;
        }

        /**
         * A 2x2-cell warp grid over the current bounds.
         */
        WarpGrid grid() { return grid(minX, minY, maxX, maxY); }

        static WarpGrid unitGrid() { return grid(0, 0, 1, 1); }

        /**
         * Nine control points in rows from (x0, y0): bounds (0, 0) to (100, 50) give x values 0,
         * 50, 100 and y values 0, 25, 50.
         */
        static WarpGrid grid(float x0, float y0, float x1, float y1) {
            var points = new ArrayList<Point2>();
            for (var y = 0; y <= 2; y++) for (var x = 0; x <= 2; x++)
                points.add(
                    new Point2(
                        x0 + (x1 - x0) * x / 2f, y0 + (y1 - y0) * y / 2f));
            return new WarpGrid(2, 2, true, points);
        }

        /**
         * Maps points into the box's 0..1 space: (minX, maxY) becomes (0, 1). Points outside the
         * box map outside 0..1.
         */
        List<Point2> normalize(List<Point2> positions) {
            return positions
                .stream()
                .map(p ->
                    new Point2(
                        (p.x() - minX) / (maxX - minX), (p.y() - minY) / (maxY - minY)))
                .toList();
        }
    }

    /**
     * Shifts every point by (-ox, -oy) into a new list; the input list is not changed.
     */
    private static List<Point2> local(List<Point2> world, float ox, float oy) {
        var result = new ArrayList<Point2>(world.size());
        for (var point : world) result.add(
            new Point2(point.x() - ox, point.y() - oy));
        return result;
    }
}
