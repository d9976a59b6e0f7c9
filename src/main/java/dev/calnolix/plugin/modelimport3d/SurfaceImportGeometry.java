/*
 * Turns a compiled surface import plan into art meshes on a Cubism model and prepares their
 * keyform bakes. The main create validates names, axes and per-patch UV modes, checks both model
 * parameters against the plan's grid keys, and builds all geometry before the first drawable is
 * created. Each patch then gets a drawable bound to the yaw and pitch parameters, and its bake is
 * compiled from the mesh snapshot taken after both bindings. The returned Created must have bake
 * called to write and then check the keyform positions.
 */
package dev.calnolix.plugin.modelimport3d;

import dev.calnolix.sdk.cubism.id.ArtMeshId;
import dev.calnolix.sdk.cubism.id.ParameterBindingPointId;
import dev.calnolix.sdk.cubism.id.ParameterId;
import dev.calnolix.sdk.cubism.model.ArtMeshGeometry;
import dev.calnolix.sdk.cubism.model.CubismModel;
import dev.calnolix.sdk.cubism.model.Drawable;
import dev.calnolix.sdk.cubism.model.Parameter;
import dev.calnolix.sdk.cubism.model.ParameterBindingPoint;
import dev.calnolix.sdk.cubism.model.ParameterBindingTarget;
import dev.calnolix.sdk.cubism.model.ParameterType;
import dev.calnolix.sdk.cubism.model.Part;
import dev.calnolix.sdk.cubism.model.Point2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.IntFunction;

/** Creates art meshes for planned patches and compiles their keyform bakes. */
final class SurfaceImportGeometry {
    private SurfaceImportGeometry() {}

    enum UvMode {
        SOURCE,
        IMAGE_PIXELS,
        /**
         * Maps UVs onto a 256x128 region offset by one pixel inside a 512x256 image.
         */
        EDGE_PADDED_IMAGE_PIXELS,
        /** Maps UVs into the central half of the image. */
        FLAT_COLOR_INTERIOR;

        /**
         * SOURCE and IMAGE_PIXELS return an unchanged copy of the UVs. EDGE_PADDED_IMAGE_PIXELS
         * maps (0,0) to (1/512, 1/256) and (1,1) to (257/512, 129/256). FLAT_COLOR_INTERIOR maps
         * (0,0) to (0.25,0.25) and (1,1) to (0.75,0.75).
         */
        List<Point2> map(List<Point2> source) {
            if (this == EDGE_PADDED_IMAGE_PIXELS) {
                return source.stream()
                        .map(p ->
                                new Point2((1.0f + 256f * p.x()) / 512f, (1.0f + 128f * p.y()) / 256f))
                        .toList();
            }
            return this != FLAT_COLOR_INTERIOR
                    ? List.copyOf(source)
                    : source.stream()
                            .map(
                                    p ->
                                            new Point2(
                                                    0.25f + 0.5f * p.x(),
                                                    0.25f + 0.5f * p.y()))
                            .toList();
        }
    }

    /** Binding between one source patch and the art mesh created for it. */
    record BoundPatch(SurfacePatchPlan.Patch source, ArtMeshId meshId, SurfaceKeyformBake.Plan bake) {}

    /** Created meshes and their bake plans. */
    record Created(List<BoundPatch> patches) {
        /**
         * The copy keeps later changes to the caller's list from altering which meshes are baked.
         */
        Created {
            patches = List.copyOf(patches);
        }

        /**
         * Every mesh is written before any is read back, so a verification failure is thrown only
         * after all writes are applied. Each write throws if its mesh no longer equals the
         * snapshot its plan was compiled from, so any edit to these meshes between create and bake
         * makes it fail.
         */
        void bake(CubismModel model) {
            for (var patch : patches) {
                patch.bake().write(model.drawables().find(patch.meshId()));
            }
            for (var patch : patches) {
                patch.bake().verify(model.drawables().find(patch.meshId()));
            }
        }
    }

    /**
     * Uses SOURCE UV mode for every patch.
     */
    static Created create(
            CubismModel model,
            SurfaceImportPlan.Plan plan,
            ParameterId yawAxis,
            ParameterId pitchAxis,
            Part part,
            String meshName) {
        return create(model, plan, yawAxis, pitchAxis, part, meshName, UvMode.SOURCE);
    }

    /**
     * Repeats one UV mode for every patch, rejecting a null mode up front with a named message.
     */
    static Created create(
            CubismModel model,
            SurfaceImportPlan.Plan plan,
            ParameterId yawAxis,
            ParameterId pitchAxis,
            Part part,
            String meshName,
            UvMode uvMode) {
        Objects.requireNonNull(uvMode, "uvMode");
        return create(
                model, plan, yawAxis, pitchAxis, part, meshName, Collections.nCopies(plan.patches().size(), uvMode));
    }

    /**
     * Names submeshes with a 1-based suffix, so patch index 0 becomes meshName_1 and index 2
     * becomes meshName_3.
     */
    static Created create(
            CubismModel model,
            SurfaceImportPlan.Plan plan,
            ParameterId yawAxis,
            ParameterId pitchAxis,
            Part part,
            String meshName,
            List<UvMode> uvModes) {
        return create(model, plan, yawAxis, pitchAxis, part, meshName, index -> meshName + "_" + (index + 1), uvModes);
    }

    static Created create(
            CubismModel model,
            SurfaceImportPlan.Plan plan,
            ParameterId yawAxis,
            ParameterId pitchAxis,
            Part part,
            String meshName,
            IntFunction<String> submeshNames,
            List<UvMode> uvModes) {
        Objects.requireNonNull(submeshNames, "meshNames");
        // Copying rejects null entries and fixes the list before its size is compared with the
        // patch count.
        uvModes = List.copyOf(uvModes);
        if (uvModes.size() != plan.patches().size()) {
            throw new IllegalArgumentException("UV mode/patch count differs");
        }
        if (meshName == null
                || meshName.isBlank()
                || yawAxis.equals(pitchAxis)
                || plan.patches().isEmpty()) {
            throw new IllegalArgumentException("invalid import geometry identity/axes");
        }
        // The grid keys become the float binding keys that the parameters must match. bindingKeys
        // throws unless they are finite, strictly increasing and include 0.
        var baseYaw = SurfaceKeyformBake.bindingKeys(plan.grid().yawKeys());
        var basePitch = SurfaceKeyformBake.bindingKeys(plan.grid().pitchKeys());
        validateAxis(model.parameters().find(yawAxis), baseYaw);
        validateAxis(model.parameters().find(pitchAxis), basePitch);
        // The neutral projection of each patch, at yaw 0 and pitch 0, is the mesh geometry in
        // SOURCE mode and the separate source geometry in every other mode.
        var neutral = plan.patches().stream()
                .map(patch -> SurfaceProjection.project(
                                patch.source().positions(), plan.camera(), new SurfaceProjection.Pose(0, 0))
                        .positions())
                .toList();
        var geometries = new ArrayList<ArtMeshGeometry>();
        for (var index = 0; index < plan.patches().size(); index++) {
            var patch = plan.patches().get(index).source();
            var uvMode = uvModes.get(index);
            var uvs = uvMode.map(patch.textureUvs());
            // Other modes lay the mesh out in pixel space from the mapped UVs.
            // EDGE_PADDED_IMAGE_PIXELS scales by 512x256, so UV (1/512, 1/256) lands on pixel
            // (1,1). The rest scale by 256x128, so UV (1,1) lands on (256,128) and
            // FLAT_COLOR_INTERIOR's (0.25,0.25) lands on (64,32).
            var source = uvMode == UvMode.SOURCE
                    ? neutral.get(index)
                    : uvs.stream()
                            .map(
                                    uv ->
                                            new Point2(
                                                    uv.x()
                                                            * (uvMode == UvMode.EDGE_PADDED_IMAGE_PIXELS
                                                                    ? 512
                                                                    : 256),
                                                    uv.y()
                                                            * (uvMode == UvMode.EDGE_PADDED_IMAGE_PIXELS
                                                                    ? 256
                                                                    : 128)))
                            .toList();
            geometries.add(new ArtMeshGeometry(source, uvs, patch.indices()));
        }
        // One set of binding points per axis is built once and bound to every mesh.
        var yawPoints = bindingPoints(baseYaw, "YAW");
        var pitchPoints = bindingPoints(basePitch, "PITCH");
        var bound = new ArrayList<BoundPatch>();
        for (var index = 0; index < plan.patches().size(); index++) {
            // A null name from the supplied function throws here, after the meshes of earlier
            // patches already exist in the model.
            var partName = Objects.requireNonNull(submeshNames.apply(index), "meshName");
            var mesh = uvModes.get(index) == UvMode.SOURCE
                    ? model.drawables().create(partName, part, -1, geometries.get(index))
                    : model.drawables()
                            .createWithSourceGeometry(
                                    partName, part, -1, geometries.get(index), neutral.get(index));
            // Both bindings must exist before the snapshot below is taken, because compile
            // requires exactly two axes whose keys match the grid.
            model.parameterBindings(yawAxis).bind(ParameterBindingTarget.artMesh(mesh.id()), yawPoints);
            model.parameterBindings(pitchAxis).bind(ParameterBindingTarget.artMesh(mesh.id()), pitchPoints);
            var source = plan.patches().get(index).source();
            // The bake is compiled against this snapshot, and Created.bake later refuses to write
            // if the mesh no longer matches it.
            var bake = SurfaceKeyformBake.compile(
                    mesh.authoringSnapshot(), yawAxis, pitchAxis, source.positions(), plan.camera(), plan.grid());
            bound.add(new BoundPatch(source, mesh.id(), bake));
        }
        return new Created(bound);
    }

    /**
     * Ids are numbered from 0 per axis, so yaw keys [-30, 0, 30] become MI3D_YAW_0, MI3D_YAW_1 and
     * MI3D_YAW_2 carrying those values.
     */
    private static List<ParameterBindingPoint> bindingPoints(List<Float> keys, String axis) {
        var points = new ArrayList<ParameterBindingPoint>();
        for (var index = 0; index < keys.size(); index++) {
            points.add(new ParameterBindingPoint(new ParameterBindingPointId("MI3D_" + axis + "_" + index), keys.get(
                    index)));
        }
        return List.copyOf(points);
    }

    /**
     * The parameter must be NORMAL and non-repeating (an empty repeat setting also fails), with
     * default and current value both 0. Its minimum and maximum must equal exactly the first and
     * last of at least three ascending binding keys.
     */
    private static void validateAxis(Parameter axis, List<Float> keys) {
        if (keys.size() < 3
                || axis.type() != ParameterType.NORMAL
                || !axis.repeat().equals(Optional.of(false))
                || axis.getDefaultValue() != 0
                || axis.getValue() != 0
                || axis.getMinimumValue() != keys.get(0)
                || axis.getMaximumValue() != keys.get(keys.size() - 1)) {
            throw new IllegalArgumentException(
                    "import requires neutral, existing axes with exact planned domains");
        }
    }
}
