/*
 * Imports a binary glTF character into a Cubism model in two phases. The prepare entry points
 * check the bytes, build a scene (localizing names for presets) and combine material, geometry and
 * control-warp plans into a Prepared bundle, retrying geometry with finer triangle limits until
 * visibility and control fitting succeed. planAtlas lays out one atlas item per material image,
 * and assemble adds a parameter group and drives NativeCharacterAuthoring with callbacks that bind
 * images to meshes, apply that atlas and build the source-control hierarchy. The atlas must be
 * planned from the same Prepared, because both sides use the "native-img-<index>" keys.
 * Cancellation is checked between stages and raised as CancellationException.
 */
package dev.calnolix.plugin.modelimport3d;

import dev.calnolix.plugin.modelimport3d.viewer.GlbViewerLoader;
import dev.calnolix.plugin.modelimport3d.viewer.ViewerScene;
import dev.calnolix.sdk.cubism.id.ArtMeshId;
import dev.calnolix.sdk.cubism.id.ParameterGroupId;
import dev.calnolix.sdk.cubism.model.CubismModel;
import dev.calnolix.sdk.cubism.model.ModelImageBinding;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasLayoutItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntFunction;
import java.util.function.ObjIntConsumer;

final class NativeModelImport {
    /**
     * Byte cap of 128 * 1024 * 1024 = 134,217,728; a file of exactly this size is accepted because
     * the checks reject only lengths above it.
     */
    static final int MAX_BYTES = 128 * 1024 * 1024;

    private NativeModelImport() {}

    /**
     * faceColors is true only when the FACE_COLORS appearance was requested; it makes assemble
     * hand out images round-robin instead of using each mesh's own material image.
     */
    record Prepared(
            NativeCharacterPlan.Plan geometry,
            NativeMaterialPlan materials,
            NativeControlWarpPlan.Plan controls,
            boolean faceColors
    ) {
        /**
         * Defaults faceColors to false, so meshes are bound by their source material image.
         */
        Prepared(
                NativeCharacterPlan.Plan geometry,
                NativeMaterialPlan materials,
                NativeControlWarpPlan.Plan controls
        ) {
            this(geometry, materials, controls, false);
        }
    }

    /**
     * Tests for the four-byte ASCII "glTF" magic that opens a binary glTF file; null or arrays
     * shorter than four bytes yield false without indexing.
     */
    static boolean isGlb(byte[] bytes) {
        return bytes != null
                && bytes.length >= 4
                && bytes[0] == 'g'
                && bytes[1] == 'l'
                && bytes[2] == 'T'
                && bytes[3] == 'F';
    }

    /**
     * Reads the preset bytes, applies the same magic and size checks as prepare, then localizes
     * the scene's object names for this preset and request before planning; presets always use the
     * source-material appearance.
     */
    static Prepared preparePreset(
            ModelPreset preset,
            SurfaceImport.Request request,
            BooleanSupplier cancelled
    ) throws IOException {
        byte[] bytes = preset.read();
        // A bad or oversized file is reported as IllegalArgumentException, not IOException, so
        // callers must handle both.
        if (!isGlb(bytes) || bytes.length > MAX_BYTES) {
            throw new IllegalArgumentException("Native character import requires a GLB within 128 MiB");
        }
        ViewerScene rawScene = GlbViewerLoader.loadWithSourceControls(bytes, cancelled);
        ViewerScene scene = ModelObjectNames.localizePresetScene(
                rawScene,
                preset.id(),
                request
        );
        return prepareScene(
                scene,
                request,
                SurfaceBaseColorPlan.Appearance.SOURCE_MATERIAL,
                cancelled
        );
    }

    /**
     * Shortcut for prepare with the SOURCE_MATERIAL appearance.
     */
    static Prepared prepare(
            byte[] bytes,
            SurfaceImport.Request request,
            BooleanSupplier cancelled
    ) throws IOException {
        return prepare(
                bytes,
                request,
                SurfaceBaseColorPlan.Appearance.SOURCE_MATERIAL,
                cancelled
        );
    }

    static Prepared prepare(
            byte[] bytes,
            SurfaceImport.Request request,
            SurfaceBaseColorPlan.Appearance appearance,
            BooleanSupplier cancelled
    ) throws IOException {
        if (!isGlb(bytes) || bytes.length > MAX_BYTES) {
            throw new IllegalArgumentException("Native character import requires a GLB within 128 MiB");
        }
        ViewerScene scene = GlbViewerLoader.loadWithSourceControls(bytes, cancelled);
        return prepareScene(scene, request, appearance, cancelled);
    }

    /**
     * Materials are planned once, before geometry, because every geometry candidate and control
     * plan reads materials.scene() rather than the raw scene.
     */
    private static Prepared prepareScene(
            ViewerScene scene,
            SurfaceImport.Request request,
            SurfaceBaseColorPlan.Appearance appearance,
            BooleanSupplier cancelled
    ) {
        boolean faceColors = appearance
                == SurfaceBaseColorPlan.Appearance.FACE_COLORS;
        NativeMaterialPlan materials = faceColors
                ? NativeMaterialPlan.faceColors(scene)
                : NativeMaterialPlan.prepare(scene, cancelled);
        if (cancelled.getAsBoolean()) {
            throw new CancellationException();
        }
        // Maps a source mesh index to the triangle sets that later candidates must split; it and
        // the fit cache persist across attempts, so each candidate sees every limit recorded so
        // far.
        Map<Integer, Set<List<Integer>>> limits = new HashMap<>();
        NativeControlWarpPlan.FitCache fits =
                new NativeControlWarpPlan.FitCache();
        // Each failed attempt records the offending triangle set so the next candidate splits it further.
        for (int visibilityRetries = 0, retry = 0; retry < 512; retry++) {
            // Two budgets apply: at most 512 candidates in total, and at most 32 of them may fail
            // visibility; fit failures consume only the outer budget.
            NativeCharacterPlan.GeometryCandidate candidate =
                    NativeCharacterPlan.prepareCandidate(
                            materials.scene(),
                            request,
                            limits
                    );
            NativeCharacterPlan.Plan geometry = candidate.geometry();
            if (cancelled.getAsBoolean()) {
                throw new CancellationException();
            }
            try {
                NativeControlWarpPlan.Plan controls =
                        NativeControlWarpPlan.prepare(
                                materials.scene(),
                                geometry,
                                fits
                        );
                if (cancelled.getAsBoolean()) {
                    throw new CancellationException();
                }
                // finish() runs only on the candidate whose control plan succeeded; failed
                // candidates are discarded unfinished.
                return new Prepared(candidate.finish(), materials, controls, faceColors);
            } catch (NativeCharacterVisibility.RefinementRequired failure) {
                // The pre-increment makes the 33rd visibility failure throw, with the failure as
                // its cause.
                if (++visibilityRetries > 32) {
                    throw new IllegalArgumentException(
                            "Native visibility refinement budget exceeded",
                            failure
                    );
                }
                // If this mesh already holds the same triangle set, another candidate would make
                // no progress, so the original failure is rethrown instead of looping.
                if (!limits.computeIfAbsent(
                        failure.sourceMesh,
                        ignored -> new HashSet<>()
                ).add(failure.triangles)) {
                    throw failure;
                }
            } catch (NativeControlWarpPlan.FitFailure failure) {
                // Collects the thrown FitFailure plus any FitFailure suppressed inside it, so
                // failures from several meshes are recorded in one retry; other suppressed
                // exceptions are ignored.
                ArrayList<NativeControlWarpPlan.FitFailure> failures =
                        new ArrayList<>();
                failures.add(failure);
                for (Throwable suppressed : failure.getSuppressed()) {
                    if (suppressed instanceof NativeControlWarpPlan.FitFailure fit) {
                        failures.add(fit);
                    }
                }
                for (NativeControlWarpPlan.FitFailure fit : failures) {
                    // A set of one triangle cannot be split further, so that failure is rethrown
                    // and ends preparation.
                    if (fit.triangles.size() <= 1) {
                        throw fit;
                    }
                    limits.computeIfAbsent(
                            fit.sourceMesh,
                            ignored -> new HashSet<>()
                    ).add(fit.triangles);
                }
            }
        }
        // Reached only after 512 candidates end in recorded failures without a successful plan.
        throw new IllegalArgumentException("Native control refinement did not converge");
    }

    /**
     * Items follow image order and are named "native-img-<index>", the same keys assemble puts in
     * its sources map, so the atlas and the bindings refer to the same images.
     */
    static ModelTextureAtlasPlanner.PlannedAtlas planAtlas(
            Prepared prepared,
            IntFunction<String> pageNames
    ) {
        ArrayList<TextureAtlasLayoutItem> items = new ArrayList<>();
        List<NativeMaterialPlan.Image> images = prepared.materials().images();
        for (int i = 0; i < images.size(); i++) {
            NativeMaterialPlan.Image image = images.get(i);
            items.add(new TextureAtlasLayoutItem(
                    "native-img-" + i,
                    image.width(),
                    image.height()
            ));
        }
        return ModelTextureAtlasPlanner.plan(
                items,
                ModelTextureAtlasPlanner.Options.DEFAULT,
                pageNames
        );
    }

    /**
     * Uses a no-op progress consumer.
     */
    static NativeCharacterAuthoring.Created assemble(
            CubismModel model,
            Prepared prepared,
            ModelTextureAtlasPlanner.PlannedAtlas atlas
    ) {
        return assemble(model, prepared, atlas, ignored -> {});
    }

    /**
     * Runs each source batch immediately on the calling thread.
     */
    static NativeCharacterAuthoring.Created assemble(
            CubismModel model,
            Prepared prepared,
            ModelTextureAtlasPlanner.PlannedAtlas atlas,
            Consumer<String> progress
    ) {
        return assemble(
                model,
                prepared,
                atlas,
                progress,
                Runnable::run
        );
    }

    /**
     * Uses a no-op per-mesh progress consumer.
     */
    static NativeCharacterAuthoring.Created assemble(
            CubismModel model,
            Prepared prepared,
            ModelTextureAtlasPlanner.PlannedAtlas atlas,
            Consumer<String> progress,
            Consumer<Runnable> sourceBatch
    ) {
        return assemble(
                model,
                prepared,
                atlas,
                progress,
                sourceBatch,
                (done, count) -> {}
        );
    }

    static NativeCharacterAuthoring.Created assemble(
            CubismModel model,
            Prepared prepared,
            ModelTextureAtlasPlanner.PlannedAtlas atlas,
            Consumer<String> progress,
            Consumer<Runnable> sourceBatch,
            ObjIntConsumer<Integer> meshProgress
    ) {
        // A parameter group named after the request is created before authoring; the same Optional
        // id goes to both mesh authoring and the control hierarchy.
        Optional<ParameterGroupId> parameterGroup = Optional.of(
                model.parameterGroups()
                        .addGroup(prepared.geometry().request().name())
                        .id()
        );
        progress.accept("source-geometry");
        Map<String, ModelImageBinding> sources =
                new LinkedHashMap<>();
        Map<ArtMeshId, ModelImageBinding> meshes =
                new LinkedHashMap<>();
        NativeMaterialPlan materials = prepared.materials();
        SurfaceImport.Request request = prepared.geometry().request();
        // Passed to appearanceGroupName so a scene with one mesh can be named differently from a
        // multi-mesh one.
        boolean singleSourceMesh = materials.scene().meshes().size() == 1;
        // Holder for the hierarchy's finish step: the hierarchy callback sets it, and the
        // post-creation callback runs it after the atlas is applied; if the hierarchy callback has
        // not run by then, requireNonNull fails with "source hierarchy not prepared".
        AtomicReference<Runnable> finishSourceControls =
                new AtomicReference<>();
        // Round-robin counter for face-color mode: with three images, meshes bound in call order
        // get images 0, 1, 2, 0, and so on.
        AtomicInteger materialOrdinal = new AtomicInteger();
        return NativeCharacterAuthoring.assemble(
                model,
                prepared.geometry(),
                (meshId, sourceIndex) -> {
                    int imageIndex = prepared.faceColors()
                            ? materialOrdinal.getAndIncrement()
                            % materials.images().size()
                            : materials.imageIndexForMesh(sourceIndex);
                    // Any index outside the image list stops authoring rather than binding a mesh
                    // to a wrong image.
                    if (imageIndex < 0
                            || imageIndex >= materials.images().size()) {
                        throw new IllegalStateException(
                                "Native mesh has no material image"
                        );
                    }
                    String key = "native-img-" + imageIndex;
                    // The first mesh using an image registers it through a fresh grant; later
                    // meshes bind to that model image's id, so each image is registered at most
                    // once.
                    ModelImageBinding existing = sources.get(key);
                    ModelImageBinding binding = existing == null
                            ? model.textures().registerImageAndBind(
                            materials.images().get(imageIndex).newGrant(),
                            meshId
                    )
                            : model.textures().bindModelImage(
                            existing.modelImageId(),
                            meshId
                    );
                    // putIfAbsent keeps the first registration per key; meshes records each mesh's
                    // own binding for the atlas step.
                    sources.putIfAbsent(key, binding);
                    meshes.put(meshId, binding);
                },
                sourceIndex -> {
                    // Dimensions come from the mesh's material image through imageForMesh,
                    // independent of the face-color round-robin.
                    NativeMaterialPlan.Image image =
                            materials.imageForMesh(sourceIndex);
                    return new NativeCharacterAuthoring.ImageDimensions(
                            image.width(),
                            image.height()
                    );
                },
                sourceIndex -> request.appearanceGroupName(
                        materials.scene().meshes()
                                .get(sourceIndex)
                                .appearanceGroup(),
                        singleSourceMesh
                ),
                sourceIndex -> request.bodyPartName(
                        materials.scene().meshes()
                                .get(sourceIndex)
                                .bodyPart()
                ),
                created -> {
                    // Runs after all meshes exist: the atlas is applied first, then the deferred
                    // source-control finish step, with progress reported before each.
                    progress.accept("texture-atlas");
                    ModelTextureAtlasAuthoring.apply(
                            model,
                            created.meshIds(),
                            sources,
                            meshes,
                            atlas
                    );
                    progress.accept("source-controls");
                    Objects.requireNonNull(
                            finishSourceControls.get(),
                            "source hierarchy not prepared"
                    ).run();
                    progress.accept("rotation-interpolation-cache");
                },
                parameterGroup,
                created -> {
                    // Reports the largest neutral conversion error in pixels only when authoring
                    // produced one.
                    created.maxNeutralConversionErrorPixels().ifPresent(
                            error -> progress.accept(
                                    "neutral-parent-error-pixels " + error
                            )
                    );
                    progress.accept("rotation-keyforms");
                },
                NativeControlAuthoring.rotationLocalizer(prepared.controls()),
                sourceBatch,
                hierarchy -> {
                    // Builds the control hierarchy with a "<yaw>_Control_" name prefix, saves its
                    // finish step for the post-creation callback, and returns the parents used for
                    // mesh authoring; progress then switches back to "source-geometry".
                    progress.accept("source-control-hierarchy");
                    NativeControlAuthoring.PreparedHierarchy controls =
                            NativeControlAuthoring.prepareHierarchy(
                                    model,
                                    hierarchy,
                                    materials.scene(),
                                    prepared.controls(),
                                    progress,
                                    parameterGroup,
                                    prepared.geometry().request()
                                            .yaw().value() + "_Control_",
                                    prepared.geometry().request()::localActionName
                            );
                    finishSourceControls.set(controls.finish());
                    progress.accept("source-geometry");
                    return controls.parents();
                },
                NativeControlAuthoring.rotationRestorer(prepared.controls()),
                meshProgress
        );
    }
}
