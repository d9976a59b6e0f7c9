/*
 * Declares a fixed table of native optimization entries as constants and, when the class is first
 * initialized, checks that table and builds lookups from it. The static block runs validate over
 * ALL before anything else. validate rejects duplicate config keys, contribution ids, protocols
 * and settings rows, relations that point to a later entry, and entries whose identity fields do
 * not fit their access. A failure there surfaces as an ExceptionInInitializerError on first use of
 * the class. Only then does the block derive the persisted list, the placement-sorted list and the
 * maps by key, contribution id and protocol. Every list and map handed out is unmodifiable;
 * lookups return Optional, except requireByKey, which throws.
 */
package dev.calnolix.config.optimization;

import java.net.URI;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

/**
 * The closed set of native optimizations.
 */
public final class OptimizationCatalog {
    /**
     * CLIP_MASK_SCISSOR_CLEAR names this constant in its protocol list. validate lets a protocol
     * string belong to one entry only, so using this value in any other entry would fail class
     * initialization.
     */
    public static final String PROTOCOL_CLIP_MASK_SCISSOR_CLEAR =
            "CALNOLIX_CLIP_MASK_SCISSOR_CLEAR";
    /**
     * INCREMENTAL_UPDATE_AFFECTERS names this constant as its only protocol, so byProtocol with
     * this string returns that entry.
     */
    public static final String PROTOCOL_INCREMENTAL_UPDATE_AFFECTERS =
            "CALNOLIX_INCREMENTAL_UPDATE_AFFECTERS";
    /**
     * URI.create throws IllegalArgumentException for a malformed string, and that would fail class
     * initialization before validate runs. In this class it is used only as the target of
     * EXTENDED_INTERPOLATION_SIBLING_ELISION's reference link.
     */
    public static final URI EXTENDED_INTERPOLATION_SIBLING_REFERENCE_URI = URI.create(
            "https://community.live2d.com/discussion/comment/4556#Comment_4556");

    /**
     * Settings sections in display order. The settings screen is sorted by this
     * list first and by placement index second.
     */
    public static final List<String> SECTIONS = List.of(
            "hotpath",
            "heavy-model",
            "model",
            "rendering",
            "upload",
            "mesh",
            "jvm");

    /**
     * UPLOAD_ELISION, MESH_SETUP_ELISION and SORTING_INFO_CACHE name this entry as a relation
     * target. validateRelations rejects a target that is not earlier in the validated list, so
     * this entry must stay ahead of all three in ALL.
     */
    public static final Optimization MODEL_UPDATE_SKIP =
            new Optimization(
                    "modelUpdateSkip",
                    "model-update-skip",
                    Optimization.Access.PERSISTED_LAUNCHER,
                    List.of("calnolix.optimization.modelUpdateSkip"),
                    List.of("CALNOLIX_MODEL_UPDATE_SKIP"),
                    Set.of("cubism.model-update.unchanged-frame-skip"),
                    Optional.of(new Optimization.Placement("heavy-model", 62)),
                    "settings.optimization.model-update-skip",
                    "settings.optimization.model-update-skip.tooltip",
                    List.of());
    /**
     * INCREMENTAL_UPDATE_AFFECTERS requires this entry, so this entry must come before it in ALL.
     */
    public static final Optimization INCREMENTAL_UPDATE =
            new Optimization(
                    "incrementalUpdate",
                    "incremental-update",
                    Optimization.Access.PERSISTED_LAUNCHER,
                    List.of("calnolix.optimization.incrementalUpdate"),
                    List.of("CALNOLIX_INCREMENTAL_UPDATE"),
                    Set.of("cubism.model-update.incremental"),
                    Optional.of(new Optimization.Placement("model", 72)),
                    "settings.optimization.incremental-update",
                    "settings.optimization.incremental-update.tooltip",
                    List.of());
    /**
     * The Set argument repeats INCREMENTAL_UPDATE's value. validate puts no uniqueness rule on
     * that argument, so the overlap passes. Its placement is model#73, the row right after
     * INCREMENTAL_UPDATE's model#72.
     */
    public static final Optimization INCREMENTAL_UPDATE_AFFECTERS =
            new Optimization(
                    "incrementalUpdateAffecters",
                    "incremental-update-affecters",
                    Optimization.Access.PERSISTED_LAUNCHER,
                    List.of("calnolix.optimization.incrementalUpdateAffecters"),
                    List.of(PROTOCOL_INCREMENTAL_UPDATE_AFFECTERS),
                    Set.of("cubism.model-update.incremental"),
                    Optional.of(new Optimization.Placement("model", 73)),
                    "settings.optimization.incremental-update-affecters",
                    "settings.optimization.incremental-update-affecters.tooltip",
                    List.of(new Optimization.Relation(
                            Optimization.Relation.Kind.REQUIRES,
                            INCREMENTAL_UPDATE,
                            "incrementalUpdate-disabled")));
    /**
     * UPLOAD_ELISION declares a CONFLICTS relation on this entry, so this entry must precede
     * UPLOAD_ELISION in ALL as well.
     */
    public static final Optimization UNIFORM_LOCATION_CACHE =
            new Optimization(
                    "uniformLocationCache",
                    "uniform-location-cache",
                    Optimization.Access.PERSISTED_LAUNCHER,
                    List.of("calnolix.optimization.uniformLocationCache"),
                    List.of("CALNOLIX_UNIFORM_LOCATION"),
                    Set.of("cubism.render.uniform-location-cache"),
                    Optional.of(new Optimization.Placement("rendering", 81)),
                    "settings.optimization.uniform-location-cache",
                    "settings.optimization.uniform-location-cache.tooltip",
                    List.of());
    /**
     * Both protocol strings go into BY_PROTOCOL pointing at this entry, and each must be unused by
     * every other entry. Its two relations give different dedupe strings, "Native optimization
     * uploadElision REQUIRES modelUpdateSkip" and "Native optimization uploadElision CONFLICTS
     * uniformLocationCache", so validateRelations accepts both.
     */
    public static final Optimization UPLOAD_ELISION =
            new Optimization(
                    "uploadElision",
                    "upload-elision",
                    Optimization.Access.PERSISTED_LAUNCHER,
                    List.of("calnolix.optimization.uploadElision"),
                    List.of(
                            "CALNOLIX_UPLOAD_ELISION",
                            "CALNOLIX_LINE_RENDERER_UPLOAD_SPLIT"),
                    Set.of(
                            "cubism.render.upload-elision",
                            "cubism.render.line-renderer-upload-split"),
                    Optional.of(new Optimization.Placement("upload", 91)),
                    "settings.optimization.upload-elision",
                    "settings.optimization.upload-elision.tooltip",
                    List.of(
                            new Optimization.Relation(
                                    Optimization.Relation.Kind.REQUIRES,
                                    MODEL_UPDATE_SKIP,
                                    "modelUpdateSkip-disabled"),
                            new Optimization.Relation(
                                    Optimization.Relation.Kind.CONFLICTS,
                                    UNIFORM_LOCATION_CACHE,
                                    "uniformLocationCache-enabled")));
    /**
     * Declared before INPUT_PATH_ELISION but placed at upload#93 against its upload#92. placed()
     * therefore lists input-path-elision first, while all() and persisted() keep this entry first.
     */
    public static final Optimization MESH_SETUP_ELISION =
            new Optimization(
                    "meshSetupElision",
                    "mesh-setup-elision",
                    Optimization.Access.PERSISTED_LAUNCHER,
                    List.of("calnolix.optimization.meshSetupElision"),
                    List.of("CALNOLIX_MESH_SETUP_ELISION"),
                    Set.of("cubism.render.mesh-setup-elision"),
                    Optional.of(new Optimization.Placement("upload", 93)),
                    "settings.optimization.mesh-setup-elision",
                    "settings.optimization.mesh-setup-elision.tooltip",
                    List.of(
                            new Optimization.Relation(
                                    Optimization.Relation.Kind.REQUIRES,
                                    MODEL_UPDATE_SKIP,
                                    "modelUpdateSkip-disabled")));
    /**
     * Sorts to upload#92, between UPLOAD_ELISION (91) and MESH_SETUP_ELISION (93), in placed().
     */
    public static final Optimization INPUT_PATH_ELISION =
            new Optimization(
                    "inputPathElision",
                    "input-path-elision",
                    Optimization.Access.PERSISTED_LAUNCHER,
                    List.of("calnolix.optimization.inputPathElision"),
                    List.of("CALNOLIX_INPUT_PATH"),
                    Set.of("cubism.render.input-path-elision"),
                    Optional.of(new Optimization.Placement("upload", 92)),
                    "settings.optimization.input-path-elision",
                    "settings.optimization.input-path-elision.tooltip",
                    List.of());
    /**
     * The protocol string does not follow the key. validate ties only the override property to the
     * key and checks protocols for uniqueness alone, so any unused protocol name passes.
     */
    public static final Optimization MESA_GL_THREAD =
            new Optimization(
                    "mesaGlThread",
                    "mesa-gl-thread",
                    Optimization.Access.PERSISTED_LAUNCHER,
                    List.of("calnolix.optimization.mesaGlThread"),
                    List.of("CALNOLIX_DEFERRED_GL_ERROR_CHECK"),
                    Set.of("cubism.render.mesa-gl-thread"),
                    Optional.of(new Optimization.Placement("heavy-model", 61)),
                    "settings.optimization.mesa-gl-thread",
                    "settings.optimization.mesa-gl-thread.tooltip",
                    List.of());
    /**
     * heavy-model is index 1 in SECTIONS. This row's sort pair is therefore (1, 69), placing it
     * after every hotpath row and before every model row.
     */
    public static final Optimization ASYNC_READBACK =
            new Optimization(
                    "asyncReadback",
                    "async-readback",
                    Optimization.Access.PERSISTED_LAUNCHER,
                    List.of("calnolix.optimization.asyncReadback"),
                    List.of("CALNOLIX_ASYNC_READBACK"),
                    Set.of("cubism.render.async-readback"),
                    Optional.of(new Optimization.Placement("heavy-model", 69)),
                    "settings.optimization.async-readback",
                    "settings.optimization.async-readback.tooltip",
                    List.of());
    /**
     * Two property strings are declared. validate checks only that property() equals
     * calnolix.optimization.meshInterpolation; nothing in this class checks the second string.
     */
    public static final Optimization MESH_INTERPOLATION =
            new Optimization(
                    "meshInterpolation",
                    "mesh-interpolation",
                    Optimization.Access.PERSISTED_LAUNCHER,
                    List.of(
                            "calnolix.optimization.meshInterpolation",
                            "calnolix.meshInterpolation.enabled"),
                    List.of("CALNOLIX_MESH_INTERPOLATION"),
                    Set.of("cubism.mesh.interpolation"),
                    Optional.of(new Optimization.Placement("model", 74)),
                    "settings.optimization.mesh-interpolation",
                    "settings.optimization.mesh-interpolation.tooltip",
                    List.of());
    /**
     * Like MESH_INTERPOLATION, this entry declares two property strings, and the key rule checks
     * only property() against calnolix.optimization.shaderUniform.
     */
    public static final Optimization SHADER_UNIFORM =
            new Optimization(
                    "shaderUniform",
                    "shader-uniform",
                    Optimization.Access.PERSISTED_LAUNCHER,
                    List.of(
                            "calnolix.optimization.shaderUniform",
                            "calnolix.shaderUniform.enabled"),
                    List.of("CALNOLIX_SHADER_UNIFORM"),
                    Set.of("cubism.shader.uniform"),
                    Optional.of(new Optimization.Placement("rendering", 82)),
                    "settings.optimization.shader-uniform",
                    "settings.optimization.shader-uniform.tooltip",
                    List.of());
    /**
     * rendering#83 sorts between SHADER_UNIFORM (82) and WARP_POSITION_PROJECTION (84).
     */
    public static final Optimization MATRIX_SCRATCH =
            new Optimization(
                    "matrixScratch",
                    "matrix-scratch",
                    Optimization.Access.PERSISTED_LAUNCHER,
                    List.of("calnolix.optimization.matrixScratch"),
                    List.of("CALNOLIX_MATRIX_SCRATCH"),
                    Set.of("cubism.render.matrix-scratch"),
                    Optional.of(new Optimization.Placement("rendering", 83)),
                    "settings.optimization.matrix-scratch",
                    "settings.optimization.matrix-scratch.tooltip",
                    List.of());
    /**
     * The mesh section holds the launcher rows 105 and 106 after the four root rows 101 to 104, so
     * placed() mixes access kinds within one section.
     */
    public static final Optimization IMAGE_ARCHIVE_REUSE =
            new Optimization(
                    "imageArchiveReuse",
                    "image-archive-reuse",
                    Optimization.Access.PERSISTED_LAUNCHER,
                    List.of("calnolix.optimization.imageArchiveReuse"),
                    List.of("CALNOLIX_IMAGE_ARCHIVE_REUSE"),
                    Set.of("cubism.image-archive-reuse"),
                    Optional.of(new Optimization.Placement("mesh", 105)),
                    "settings.optimization.image-archive-reuse",
                    "settings.optimization.image-archive-reuse.tooltip",
                    List.of());
    public static final Optimization FLOAT_ARRAY_PARSE_CACHE =
            new Optimization(
                    "floatArrayParseCache",
                    "float-array-parse-cache",
                    Optimization.Access.PERSISTED_LAUNCHER,
                    List.of("calnolix.optimization.floatArrayParseCache"),
                    List.of("CALNOLIX_FLOAT_ARRAY_PARSE_CACHE"),
                    Set.of("cubism.float-array-parse-cache"),
                    Optional.of(new Optimization.Placement("mesh", 106)),
                    "settings.optimization.float-array-parse-cache",
                    "settings.optimization.float-array-parse-cache.tooltip",
                    List.of());
    /**
     * heavy-model#70 is the last heavy-model row, although this entry is declared before
     * REINIT_PAIR_ELISION and the other heavy-model entries.
     */
    public static final Optimization TEXTURE_UPLOAD_PREPARATION =
            new Optimization(
                    "textureUploadPreparation",
                    "texture-upload-preparation",
                    Optimization.Access.PERSISTED_LAUNCHER,
                    List.of("calnolix.optimization.textureUploadPreparation"),
                    List.of("CALNOLIX_TEXTURE_UPLOAD_PREPARATION"),
                    Set.of("cubism.texture-upload-preparation"),
                    Optional.of(new Optimization.Placement("heavy-model", 70)),
                    "settings.optimization.texture-upload-preparation",
                    "settings.optimization.texture-upload-preparation.tooltip",
                    List.of());
    /**
     * rendering#84 is the last rendering row in placed().
     */
    public static final Optimization WARP_POSITION_PROJECTION =
            new Optimization(
                    "warpPositionProjection",
                    "warp-position-projection",
                    Optimization.Access.PERSISTED_LAUNCHER,
                    List.of("calnolix.optimization.warpPositionProjection"),
                    List.of("CALNOLIX_WARP_POSITION_PROJECTION"),
                    Set.of("cubism.warp-position-projection"),
                    Optional.of(new Optimization.Placement("rendering", 84)),
                    "settings.optimization.warp-position-projection",
                    "settings.optimization.warp-position-projection.tooltip",
                    List.of());
    /**
     * heavy-model#66 falls between EXTENDED_INTERPOLATION_INCREMENTAL_SETUP (65) and
     * MODEL_INSTANCE_COALESCE (67), regardless of declaration order.
     */
    public static final Optimization REINIT_PAIR_ELISION =
            new Optimization(
                    "reinitPairElision",
                    "reinit-pair-elision",
                    Optimization.Access.PERSISTED_LAUNCHER,
                    List.of("calnolix.optimization.reinitPairElision"),
                    List.of("CALNOLIX_REINIT_PAIR_ELISION"),
                    Set.of("cubism.model.reinit-pair-elision"),
                    Optional.of(new Optimization.Placement("heavy-model", 66)),
                    "settings.optimization.reinit-pair-elision",
                    "settings.optimization.reinit-pair-elision.tooltip",
                    List.of());
    /**
     * Target of CLIP_MASK_SCISSOR_CLEAR's REQUIRES relation and of one of SORTING_INFO_CACHE's
     * DERIVED_FROM relations, so it has to precede both in ALL.
     */
    public static final Optimization CLIP_MASK_DEDUPLICATION =
            new Optimization(
                    "clipMaskDeduplication",
                    "clip-mask-deduplication",
                    Optimization.Access.PERSISTED_LAUNCHER,
                    List.of("calnolix.optimization.clipMaskDeduplication"),
                    List.of("CALNOLIX_CLIP_MASK_DEDUPE"),
                    Set.of("cubism.render.clip-mask-dedupe"),
                    Optional.of(new Optimization.Placement("heavy-model", 63)),
                    "settings.optimization.clip-mask-deduplication",
                    "settings.optimization.clip-mask-deduplication.tooltip",
                    List.of());
    /**
     * The Set argument repeats CLIP_MASK_DEDUPLICATION's value, which validate allows. The
     * protocol, by contrast, must be unique, so it uses its own constant.
     */
    public static final Optimization CLIP_MASK_SCISSOR_CLEAR =
            new Optimization(
                    "clipMaskScissorClear",
                    "clip-mask-scissor-clear",
                    Optimization.Access.PERSISTED_LAUNCHER,
                    List.of("calnolix.optimization.clipMaskScissorClear"),
                    List.of(PROTOCOL_CLIP_MASK_SCISSOR_CLEAR),
                    Set.of("cubism.render.clip-mask-dedupe"),
                    Optional.of(new Optimization.Placement("heavy-model", 64)),
                    "settings.optimization.clip-mask-scissor-clear",
                    "settings.optimization.clip-mask-scissor-clear.tooltip",
                    List.of(new Optimization.Relation(
                            Optimization.Relation.Kind.REQUIRES,
                            CLIP_MASK_DEDUPLICATION,
                            "clipMaskDeduplication-disabled")));
    /**
     * heavy-model#65 sits directly after CLIP_MASK_SCISSOR_CLEAR's row 64 in placed().
     */
    public static final Optimization EXTENDED_INTERPOLATION_INCREMENTAL_SETUP =
            new Optimization(
                    "extendedInterpolationIncrementalSetup",
                    "extended-interpolation-incremental-setup",
                    Optimization.Access.PERSISTED_LAUNCHER,
                    List.of(
                            "calnolix.optimization.extendedInterpolationIncrementalSetup"),
                    List.of("CALNOLIX_EXTENDED_INTERPOLATION_INCREMENTAL_SETUP"),
                    Set.of(
                            "cubism.editor-model.extended-interpolation-incremental-setup"),
                    Optional.of(new Optimization.Placement("heavy-model", 65)),
                    "settings.optimization.extended-interpolation-incremental-setup",
                    "settings.optimization.extended-interpolation-incremental-setup.tooltip",
                    List.of());
    /**
     * heavy-model#67 in placed().
     */
    public static final Optimization MODEL_INSTANCE_COALESCE =
            new Optimization(
                    "modelInstanceCoalesce",
                    "model-instance-coalesce",
                    Optimization.Access.PERSISTED_LAUNCHER,
                    List.of("calnolix.optimization.modelInstanceCoalesce"),
                    List.of("CALNOLIX_MODEL_INSTANCE_COALESCE"),
                    Set.of("cubism.model-instance-update-coalesce"),
                    Optional.of(new Optimization.Placement("heavy-model", 67)),
                    "settings.optimization.model-instance-coalesce",
                    "settings.optimization.model-instance-coalesce.tooltip",
                    List.of());
    /**
     * heavy-model#68 in placed().
     */
    public static final Optimization INSPECTOR_PROPERTY_BYPASS =
            new Optimization(
                    "inspectorPropertyBypass",
                    "inspector-property-bypass",
                    Optimization.Access.PERSISTED_LAUNCHER,
                    List.of("calnolix.optimization.inspectorPropertyBypass"),
                    List.of("CALNOLIX_INSPECTOR_PROPERTY_BYPASS"),
                    Set.of("cubism.editor-model.inspector-property-bypass"),
                    Optional.of(new Optimization.Placement("heavy-model", 68)),
                    "settings.optimization.inspector-property-bypass",
                    "settings.optimization.inspector-property-bypass.tooltip",
                    List.of());
    /**
     * Uses the constructor form that takes a trailing reference link. validateIdentity forbids a
     * reference link only on diagnostic-only entries, so this persisted entry may carry one.
     * hotpath#51 makes it the first row of placed().
     */
    public static final Optimization EXTENDED_INTERPOLATION_SIBLING_ELISION =
            new Optimization(
                    "extendedInterpolationSiblingElision",
                    "extended-interpolation-sibling-elision",
                    Optimization.Access.PERSISTED_LAUNCHER,
                    List.of(
                            "calnolix.optimization.extendedInterpolationSiblingElision"),
                    List.of("CALNOLIX_EXTENDED_INTERPOLATION_SIBLING_ELISION"),
                    Set.of("cubism.editor-model.extended-interpolation-sibling-elision"),
                    Optional.of(new Optimization.Placement("hotpath", 51)),
                    "settings.optimization.extended-interpolation-sibling-elision",
                    "settings.optimization.extended-interpolation-sibling-elision.tooltip",
                    List.of(),
                    Optional.of(new Optimization.ReferenceLink(
                            "settings.optimization.sibling-elision.reference",
                            EXTENDED_INTERPOLATION_SIBLING_REFERENCE_URI)));
    /**
     * hotpath#52, directly after the sibling-elision row.
     */
    public static final Optimization WARP_GRID_INTERPOLATION =
            new Optimization(
                    "warpGridInterpolation",
                    "warp-grid-interpolation",
                    Optimization.Access.PERSISTED_LAUNCHER,
                    List.of("calnolix.optimization.warpGridInterpolation"),
                    List.of("CALNOLIX_WARP_GRID_INTERPOLATION"),
                    Set.of("cubism.deformer.warp-grid-interpolation"),
                    Optional.of(new Optimization.Placement("hotpath", 52)),
                    "settings.optimization.warp-grid-interpolation",
                    "settings.optimization.warp-grid-interpolation.tooltip",
                    List.of());
    /**
     * hotpath#53 in placed().
     */
    public static final Optimization WARP_NORMAL_POINT_ELISION =
            new Optimization(
                    "warpNormalPointElision",
                    "warp-normal-point-elision",
                    Optimization.Access.PERSISTED_LAUNCHER,
                    List.of("calnolix.optimization.warpNormalPointElision"),
                    List.of("CALNOLIX_WARP_NORMAL_POINT_ELISION"),
                    Set.of("cubism.deformer.warp-normal-point-elision"),
                    Optional.of(new Optimization.Placement("hotpath", 53)),
                    "settings.optimization.warp-normal-point-elision",
                    "settings.optimization.warp-normal-point-elision.tooltip",
                    List.of());
    /**
     * hotpath#54 in placed().
     */
    public static final Optimization CAMERA_MATRIX_CACHE =
            new Optimization(
                    "cameraMatrixCache",
                    "camera-matrix-cache",
                    Optimization.Access.PERSISTED_LAUNCHER,
                    List.of("calnolix.optimization.cameraMatrixCache"),
                    List.of("CALNOLIX_CAMERA_MATRIX_CACHE"),
                    Set.of("cubism.render.camera-matrix-cache"),
                    Optional.of(new Optimization.Placement("hotpath", 54)),
                    "settings.optimization.camera-matrix-cache",
                    "settings.optimization.camera-matrix-cache.tooltip",
                    List.of());
    /**
     * hotpath#55 in placed().
     */
    public static final Optimization RENDER_PASS_TRAVERSAL =
            new Optimization(
                    "renderPassTraversal",
                    "render-pass-traversal",
                    Optimization.Access.PERSISTED_LAUNCHER,
                    List.of("calnolix.optimization.renderPassTraversal"),
                    List.of("CALNOLIX_RENDER_PASS_TRAVERSAL"),
                    Set.of("cubism.render.render-pass-traversal"),
                    Optional.of(new Optimization.Placement("hotpath", 55)),
                    "settings.optimization.render-pass-traversal",
                    "settings.optimization.render-pass-traversal.tooltip",
                    List.of());
    /**
     * hotpath#56 in placed().
     */
    public static final Optimization MESH_HIT_TEST =
            new Optimization(
                    "meshHitTest",
                    "mesh-hit-test",
                    Optimization.Access.PERSISTED_LAUNCHER,
                    List.of("calnolix.optimization.meshHitTest"),
                    List.of("CALNOLIX_MESH_HIT_TEST"),
                    Set.of("cubism.mesh.hit-test"),
                    Optional.of(new Optimization.Placement("hotpath", 56)),
                    "settings.optimization.mesh-hit-test",
                    "settings.optimization.mesh-hit-test.tooltip",
                    List.of());
    /**
     * hotpath#57 in placed().
     */
    public static final Optimization SCENE_HANDLER_CACHE =
            new Optimization(
                    "sceneHandlerCache",
                    "scene-handler-cache",
                    Optimization.Access.PERSISTED_LAUNCHER,
                    List.of("calnolix.optimization.sceneHandlerCache"),
                    List.of("CALNOLIX_SCENE_HANDLER_CACHE"),
                    Set.of("cubism.input.scene-handler-cache"),
                    Optional.of(new Optimization.Placement("hotpath", 57)),
                    "settings.optimization.scene-handler-cache",
                    "settings.optimization.scene-handler-cache.tooltip",
                    List.of());
    /**
     * hotpath#58 in placed().
     */
    public static final Optimization CURSOR_VALIDATION_ELISION =
            new Optimization(
                    "cursorValidationElision",
                    "cursor-validation-elision",
                    Optimization.Access.PERSISTED_LAUNCHER,
                    List.of("calnolix.optimization.cursorValidationElision"),
                    List.of("CALNOLIX_CURSOR_VALIDATION_ELISION"),
                    Set.of("cubism.input.cursor-validation-elision"),
                    Optional.of(new Optimization.Placement("hotpath", 58)),
                    "settings.optimization.cursor-validation-elision",
                    "settings.optimization.cursor-validation-elision.tooltip",
                    List.of());
    /**
     * hotpath#59 is the last hotpath row, so the next row in placed() is MESA_GL_THREAD at
     * heavy-model#61.
     */
    public static final Optimization PARAMETER_ROW_REPAINT =
            new Optimization(
                    "parameterRowRepaint",
                    "parameter-row-repaint",
                    Optimization.Access.PERSISTED_LAUNCHER,
                    List.of("calnolix.optimization.parameterRowRepaint"),
                    List.of("CALNOLIX_PARAMETER_ROW_REPAINT"),
                    Set.of("cubism.ui.parameter-row-repaint"),
                    Optional.of(new Optimization.Placement("hotpath", 59)),
                    "settings.optimization.parameter-row-repaint",
                    "settings.optimization.parameter-row-repaint.tooltip",
                    List.of());
    /**
     * The key ends in "Fix" while the constant and contribution id do not. BY_KEY,
     * rootFieldNames() and the property rule all use the key, so the property must stay
     * calnolix.optimization.meshTriangulationHashFix as long as the key does.
     */
    public static final Optimization MESH_TRIANGULATION_HASH =
            new Optimization(
                    "meshTriangulationHashFix",
                    "mesh-triangulation-hash",
                    Optimization.Access.PERSISTED_ROOT,
                    List.of("calnolix.optimization.meshTriangulationHashFix"),
                    List.of("CALNOLIX_MESH_TRIANGULATION_HASH"),
                    Set.of("cubism.mesh.triangulation-hash"),
                    Optional.of(new Optimization.Placement("mesh", 101)),
                    "settings.mesh-triangulation.hash-degeneracy",
                    "settings.mesh-triangulation.hash-degeneracy.tooltip",
                    List.of());
    /**
     * PERSISTED_ROOT, so rootFieldNames reports the key, not the contribution id. The property
     * follows the key, as the validate rule requires. The Set argument also repeats the protocol
     * string; validate never compares the two.
     */
    public static final Optimization TRIANGULATION_EDGE_INDEX =
            new Optimization(
                    "meshTriangulationEdgeIndex",
                    "triangulation-edge-index",
                    Optimization.Access.PERSISTED_ROOT,
                    List.of("calnolix.optimization.meshTriangulationEdgeIndex"),
                    List.of("CALNOLIX_TRIANGULATION_EDGE_INDEX"),
                    Set.of(
                            "CALNOLIX_TRIANGULATION_EDGE_INDEX",
                            "cubism.mesh.triangulation-edge-index"),
                    Optional.of(new Optimization.Placement("mesh", 102)),
                    "settings.mesh-triangulation.edge-index",
                    "settings.mesh-triangulation.edge-index.tooltip",
                    List.of());
    /**
     * Another PERSISTED_ROOT entry, reported by rootFieldNames and kept out of launcherFieldNames.
     */
    public static final Optimization ATLAS_TILE_BBOX =
            new Optimization(
                    "atlasTileBbox",
                    "atlas-tile-bbox",
                    Optimization.Access.PERSISTED_ROOT,
                    List.of("calnolix.optimization.atlasTileBbox"),
                    List.of("CALNOLIX_ATLAS_TILE_BBOX"),
                    Set.of("cubism.textureatlas.tile-bbox"),
                    Optional.of(new Optimization.Placement("mesh", 103)),
                    "settings.atlas.tile-bbox",
                    "settings.atlas.tile-bbox.tooltip",
                    List.of());
    /**
     * mesh#104 is the last root row, so FLOAT_ARRAY_PARSE_CACHE and IMAGE_ARCHIVE_REUSE follow it
     * in placed().
     */
    public static final Optimization ATLAS_CACHE_REUSE =
            new Optimization(
                    "atlasCacheReuse",
                    "atlas-cache-reuse",
                    Optimization.Access.PERSISTED_ROOT,
                    List.of("calnolix.optimization.atlasCacheReuse"),
                    List.of("CALNOLIX_ATLAS_CACHE_REUSE"),
                    Set.of("cubism.textureatlas.cache-reuse"),
                    Optional.of(new Optimization.Placement("mesh", 104)),
                    "settings.atlas.cache-reuse",
                    "settings.atlas.cache-reuse.tooltip",
                    List.of());

    // Diagnostic-only entries: no config key, contribution id or settings row.
    public static final Optimization CANVAS_COMPOSITE_ELISION =
            new Optimization(
                    "",
                    "",
                    Optimization.Access.DIAGNOSTIC_ONLY,
                    List.of("calnolix.validation.canvasCompositeElision"),
                    List.of("CALNOLIX_CANVAS_COMPOSITE"),
                    Set.of("CALNOLIX_CANVAS_COMPOSITE"),
                    Optional.empty(),
                    "",
                    "",
                    List.of());

    /**
     * Its properties use the calnolix.validation. prefix, which passes only because the key rule
     * applies to persisted entries. byProtocol("CALNOLIX_CLIP_MASK_PROBE") still finds this entry,
     * because protocols are indexed for every entry.
     */
    public static final Optimization CLIP_MASK_PROBE =
            new Optimization(
                    "",
                    "",
                    Optimization.Access.DIAGNOSTIC_ONLY,
                    List.of("calnolix.validation.clipMaskProbe"),
                    List.of("CALNOLIX_CLIP_MASK_PROBE"),
                    Set.of("CALNOLIX_CLIP_MASK_PROBE"),
                    Optional.empty(),
                    "",
                    "",
                    List.of());

    /**
     * With an empty key, describe names this entry "Native optimization CALNOLIX_GL_ERROR_ELISION"
     * in any validation message.
     */
    public static final Optimization GL_GET_ERROR_ELISION =
            new Optimization(
                    "",
                    "",
                    Optimization.Access.DIAGNOSTIC_ONLY,
                    List.of("calnolix.validation.glGetErrorElision"),
                    List.of("CALNOLIX_GL_ERROR_ELISION"),
                    Set.of("CALNOLIX_GL_ERROR_ELISION"),
                    Optional.empty(),
                    "",
                    "",
                    List.of());

    /**
     * Empty key and contribution id keep it out of BY_KEY and BY_CONTRIBUTION_ID; only BY_PROTOCOL
     * holds it.
     */
    public static final Optimization REDUNDANT_STATE_ELISION =
            new Optimization(
                    "",
                    "",
                    Optimization.Access.DIAGNOSTIC_ONLY,
                    List.of("calnolix.validation.redundantStateElision"),
                    List.of("CALNOLIX_STATE_ELISION"),
                    Set.of("CALNOLIX_STATE_ELISION"),
                    Optional.empty(),
                    "",
                    "",
                    List.of());

    /**
     * Diagnostic-only entries may still carry relations; validateIdentity does not restrict them.
     * The property rule covers only persisted entries, so a calnolix.optimization. name is not
     * checked here. The three targets have distinct non-empty keys, so the relation dedupe keys
     * differ.
     */
    public static final Optimization SORTING_INFO_CACHE =
            new Optimization(
                    "",
                    "",
                    Optimization.Access.DIAGNOSTIC_ONLY,
                    List.of("calnolix.optimization.sortingInfoCache"),
                    List.of("CALNOLIX_SORTING_INFO_CACHE"),
                    Set.of("cubism.render.sorting-info-cache"),
                    Optional.empty(),
                    "",
                    "",
                    List.of(
                            new Optimization.Relation(
                                    Optimization.Relation.Kind.DERIVED_FROM,
                                    MODEL_UPDATE_SKIP,
                                    ""),
                            new Optimization.Relation(
                                    Optimization.Relation.Kind.DERIVED_FROM,
                                    MESH_SETUP_ELISION,
                                    ""),
                            new Optimization.Relation(
                                    Optimization.Relation.Kind.DERIVED_FROM,
                                    CLIP_MASK_DEDUPLICATION,
                                    "")));

    /**
     * The order of this list drives validate's relation check, the order of all(), persisted(),
     * launcherFieldNames() and rootFieldNames(), and the map iteration order. A constant left out
     * of this list is never validated and is absent from every lookup.
     */
    private static final List<Optimization> ALL =
            List.of(
                    MODEL_UPDATE_SKIP,
                    INCREMENTAL_UPDATE,
                    INCREMENTAL_UPDATE_AFFECTERS,
                    UNIFORM_LOCATION_CACHE,
                    UPLOAD_ELISION,
                    MESH_SETUP_ELISION,
                    INPUT_PATH_ELISION,
                    MESA_GL_THREAD,
                    ASYNC_READBACK,
                    MESH_INTERPOLATION,
                    SHADER_UNIFORM,
                    MATRIX_SCRATCH,
                    IMAGE_ARCHIVE_REUSE,
                    FLOAT_ARRAY_PARSE_CACHE,
                    TEXTURE_UPLOAD_PREPARATION,
                    WARP_POSITION_PROJECTION,
                    REINIT_PAIR_ELISION,
                    CLIP_MASK_DEDUPLICATION,
                    CLIP_MASK_SCISSOR_CLEAR,
                    EXTENDED_INTERPOLATION_INCREMENTAL_SETUP,
                    MODEL_INSTANCE_COALESCE,
                    INSPECTOR_PROPERTY_BYPASS,
                    EXTENDED_INTERPOLATION_SIBLING_ELISION,
                    WARP_GRID_INTERPOLATION,
                    WARP_NORMAL_POINT_ELISION,
                    CAMERA_MATRIX_CACHE,
                    RENDER_PASS_TRAVERSAL,
                    MESH_HIT_TEST,
                    SCENE_HANDLER_CACHE,
                    CURSOR_VALIDATION_ELISION,
                    PARAMETER_ROW_REPAINT,
                    MESH_TRIANGULATION_HASH,
                    TRIANGULATION_EDGE_INDEX,
                    ATLAS_TILE_BBOX,
                    ATLAS_CACHE_REUSE,
                    CANVAS_COMPOSITE_ELISION,
                    CLIP_MASK_PROBE,
                    GL_GET_ERROR_ELISION,
                    REDUNDANT_STATE_ELISION,
                    SORTING_INFO_CACHE);

    /**
     * Entries whose persisted() is true, in ALL order; set only after validate has passed.
     */
    private static final List<Optimization> PERSISTED;
    /**
     * PERSISTED sorted by section position in SECTIONS, then by placement index.
     */
    private static final List<Optimization> PLACED;
    /**
     * Holds only non-empty keys, so no diagnostic-only entry can be found by key.
     */
    private static final Map<String, Optimization> BY_KEY;
    private static final Map<String, Optimization> BY_CONTRIBUTION_ID;
    /**
     * Covers every entry, diagnostic-only ones included, with one map entry per protocol string.
     */
    private static final Map<String, Optimization> BY_PROTOCOL;

    static {
        // Must run first. The orElseThrow calls below rely on validateIdentity having rejected any
        // persisted entry without a placement. The index builders rely on uniqueness, so no later
        // put overwrites an earlier one.
        validate(ALL);
        PERSISTED = ALL.stream().filter(Optimization::persisted).toList();
        // The sort key is (position of the section in SECTIONS, index). For example,
        // ASYNC_READBACK gives (1, 69), INPUT_PATH_ELISION (4, 92) and MESH_SETUP_ELISION (4, 93),
        // so they appear in that order. validate makes every pair distinct, so there are no ties
        // to break.
        PLACED =
                PERSISTED.stream()
                        .sorted(
                                Comparator.comparingInt(
                                                (Optimization entry) ->
                                                        SECTIONS.indexOf(
                                                                entry.placement()
                                                                        .orElseThrow()
                                                                        .section()))
                                        .thenComparingInt(
                                                entry -> entry.placement().orElseThrow().index()))
                        .toList();
        // Both index builds are given ALL, not PERSISTED. The empty-value skip in indexPersisted
        // is what leaves out the diagnostic-only entries, whose key and contribution id are empty.
        BY_KEY = indexPersisted(ALL, Optimization::key);
        BY_CONTRIBUTION_ID = indexPersisted(ALL, Optimization::contributionId);
        // Runs after validate, so every protocol string is unique and each maps to exactly one
        // entry.
        BY_PROTOCOL = indexProtocols(ALL);
    }

    /**
     * The constructor is private, so the class is never instantiated; all access goes through the
     * static members.
     */
    private OptimizationCatalog() {}

    /** Every optimization, in declaration order. */
    public static List<Optimization> all() {
        // ALL comes from List.of, so callers cannot modify the returned list.
        return ALL;
    }

    /** The persisted entries, in declaration order. */
    public static List<Optimization> persisted() {
        // Stream.toList produced an unmodifiable list.
        return PERSISTED;
    }

    /**
     * The entries the settings screen shows: section first, then index, so the
     * screen is ordered by the placement numbers and not by declaration order.
     */
    public static List<Optimization> placed() {
        return PLACED;
    }

    /** The persisted entry with {@code key}, or throws for a key that was never declared. */
    public static Optimization requireByKey(String key) {
        // A null key reaches LinkedHashMap.get, which returns null, so the call throws with the
        // message ending in "null" rather than with a NullPointerException. An empty key also
        // throws, since empty keys are never indexed.
        Optimization entry = BY_KEY.get(key);
        if (entry == null) {
            throw new IllegalArgumentException("Unknown native optimization: " + key);
        }
        return entry;
    }

    /** The persisted entry whose config key is {@code key}. */
    public static Optional<Optimization> byKey(String key) {
        // Returns empty for null, for the empty string and for any undeclared key, never throwing.
        return Optional.ofNullable(key == null ? null : BY_KEY.get(key));
    }

    /** The entry that names {@code protocolId} in {@link Optimization#protocols()}. */
    public static Optional<Optimization> byProtocol(String protocolId) {
        // Can return a diagnostic-only entry, unlike byKey and byContributionId. Either protocol
        // of UPLOAD_ELISION returns that same entry.
        return Optional.ofNullable(protocolId == null ? null : BY_PROTOCOL.get(protocolId));
    }

    /** The persisted entry whose contribution id is {@code contributionId}. */
    public static Optional<Optimization> byContributionId(String contributionId) {
        // Diagnostic-only entries have an empty contribution id, so they are never returned here.
        return Optional.ofNullable(
                contributionId == null ? null : BY_CONTRIBUTION_ID.get(contributionId));
    }

    /** Protocol id to entry. */
    public static Map<String, Optimization> protocols() {
        // An unmodifiable map in declaration order, one entry per protocol string, so an entry
        // with two protocols appears twice as a value.
        return BY_PROTOCOL;
    }

    /** Same list as {@link #launcherFieldNames()}. */
    public static List<String> booleanLauncherFieldNames() {
        // Delegates to launcherFieldNames, so it also builds a new list on each call.
        return launcherFieldNames();
    }

    /** The launcher optimizer field names in declaration order. */
    public static List<String> launcherFieldNames() {
        // Filters on access, not on persisted(), and builds a fresh unmodifiable list on every
        // call. It starts with modelUpdateSkip, incrementalUpdate and incrementalUpdateAffecters,
        // and leaves out the root and diagnostic-only entries.
        return ALL.stream()
                .filter(entry -> entry.access() == Optimization.Access.PERSISTED_LAUNCHER)
                .map(Optimization::key)
                .toList();
    }

    /** The persisted root keys in declaration order. */
    public static List<String> rootFieldNames() {
        // Yields, in order, the keys of MESH_TRIANGULATION_HASH, TRIANGULATION_EDGE_INDEX,
        // ATLAS_TILE_BBOX and ATLAS_CACHE_REUSE, the PERSISTED_ROOT entries of ALL.
        return ALL.stream()
                .filter(entry -> entry.access() == Optimization.Access.PERSISTED_ROOT)
                .map(Optimization::key)
                .toList();
    }

    /**
     * Maps each non-empty identity value to its entry. It does not check for duplicates itself; it
     * leans on validate having already rejected a repeated key or contribution id.
     */
    private static Map<String, Optimization> indexPersisted(
            List<Optimization> entries, Function<Optimization, String> identity) {
        // LinkedHashMap keeps the iteration order of the map the same as ALL.
        Map<String, Optimization> index = new LinkedHashMap<>();
        for (Optimization entry : entries) {
            String value = identity.apply(entry);
            if (value.isEmpty()) {
                // Diagnostic-only entries have no identity to index.
                continue;
            }
            index.put(value, entry);
        }
        // Wrapped as unmodifiable so callers of the lookups cannot change the catalog.
        return Collections.unmodifiableMap(index);
    }

    private static Map<String, Optimization> indexProtocols(List<Optimization> entries) {
        Map<String, Optimization> index = new LinkedHashMap<>();
        for (Optimization entry : entries) {
            for (String protocol : entry.protocols()) {
                // validate has already rejected any repeated protocol, so this put never replaces
                // an earlier entry.
                index.put(protocol, entry);
            }
        }
        return Collections.unmodifiableMap(index);
    }

    /**
     * Rejects every collision a declaration can introduce.
     */
    static void validate(List<Optimization> entries) {
        // One set per rule, local to each call. A fresh call therefore starts with no remembered
        // keys, protocols, rows or relations.
        Set<String> keys = new LinkedHashSet<>();
        Set<String> contributionIds = new LinkedHashSet<>();
        Set<String> protocols = new LinkedHashSet<>();
        Set<String> placements = new LinkedHashSet<>();
        Set<String> relations = new LinkedHashSet<>();
        // A relation may only name an entry declared before it.
        Set<Optimization> declared = new LinkedHashSet<>();
        for (Optimization entry : entries) {
            // The name is computed before the identity check, so even a malformed entry gets a
            // readable label in the messages below.
            String name = describe(entry);
            validateIdentity(entry, name);
            // declared holds only the entries before this one at this point, which makes a
            // relation to a later entry, or to itself, fail.
            validateRelations(entry, name, declared, relations);
            // Added only after its relations are checked, so later entries may target this one.
            declared.add(entry);
            // Empty keys are skipped, so the five diagnostic-only entries do not collide on "".
            if (!entry.key().isEmpty() && !keys.add(entry.key())) {
                throw new IllegalArgumentException(
                        "Two native optimizations declare the config key " + entry.key());
            }
            if (!entry.contributionId().isEmpty()
                    && !contributionIds.add(entry.contributionId())) {
                throw new IllegalArgumentException(
                        "Two native optimizations declare the contribution id "
                                + entry.contributionId());
            }
            // Every entry needs at least one protocol, diagnostic-only ones included, since a
            // protocol is the only identity those entries have for byProtocol and describe.
            if (entry.protocols().isEmpty()) {
                throw new IllegalArgumentException(
                        name + " declares no diagnostics protocol");
            }
            // The protocol set spans all entries, so a string reused across two entries, or
            // repeated within one entry's list, fails here.
            for (String protocol : entry.protocols()) {
                if (!protocols.add(protocol)) {
                    throw new IllegalArgumentException(
                            "Two native optimizations declare the protocol " + protocol);
                }
            }
            // Applies to every access kind, so diagnostic-only entries also need at least one
            // property.
            if (entry.overrideProperties().isEmpty()) {
                throw new IllegalArgumentException(
                        name + " declares no -D override property");
            }
            // Example: key meshInterpolation requires property() to be exactly
            // calnolix.optimization.meshInterpolation.
            if (entry.persisted()
                    && !entry.property().equals("calnolix.optimization." + entry.key())) {
                throw new IllegalArgumentException(
                        name
                                + " must be overridable as calnolix.optimization."
                                + entry.key()
                                + ", not "
                                + entry.property());
            }
            // Diagnostic-only entries have no placement and skip this block; validateIdentity has
            // already required one for persisted entries.
            entry.placement()
                    .ifPresent(
                            placement -> {
                                // Because of this check, the SECTIONS.indexOf call in the PLACED
                                // comparator always finds the section.
                                if (!SECTIONS.contains(placement.section())) {
                                    throw new IllegalArgumentException(
                                            name
                                                    + " is placed in the unknown section "
                                                    + placement.section());
                                }
                                // The row is keyed as section#index, for example "heavy-model#61"
                                // for MESA_GL_THREAD, so the same index in two different sections
                                // is allowed.
                                if (!placements.add(
                                        placement.section() + "#" + placement.index())) {
                                    throw new IllegalArgumentException(
                                            name
                                                    + " reuses the settings row "
                                                    + placement.section()
                                                    + "#"
                                                    + placement.index());
                                }
                            });
        }
    }

    /**
     * Checks one entry's relations: each target must already be in declared, and each (source,
     * kind, target key) triple must be new across the whole validated list.
     */
    private static void validateRelations(
            Optimization entry,
            String name,
            Set<Optimization> declared,
            Set<String> relations) {
        for (Optimization.Relation relation : entry.relations()) {
            // Comparison is by the set's equality, and declared does not yet contain the current
            // entry, so a relation to itself is rejected here.
            if (!declared.contains(relation.target())) {
                throw new IllegalArgumentException(
                        name
                                + " relates to "
                                + describe(relation.target())
                                + ", which is not declared before it");
            }
            // The string includes the source name, so the same kind and target used by two
            // different entries, such as REQUIRES modelUpdateSkip from both UPLOAD_ELISION and
            // MESH_SETUP_ELISION, does not collide.
            if (!relations.add(name + " " + relation.kind() + " " + relation.target().key())) {
                throw new IllegalArgumentException(
                        name
                                + " declares the "
                                + relation.kind()
                                + " "
                                + relation.target().key()
                                + " relation twice");
            }
        }
    }

    /**
     * Splits on persisted(): non-persisted entries must leave every persisted field empty, while
     * persisted entries must have a key, a contribution id and a placement.
     */
    private static void validateIdentity(Optimization entry, String name) {
        if (!entry.persisted()) {
            // Diagnostic-only entries must leave every persisted identity empty.
            if (entry.key().isEmpty()
                    && entry.contributionId().isEmpty()
                    && entry.placement().isEmpty()
                    && entry.labelKey().isEmpty()
                    && entry.tooltipKey().isEmpty()
                    && entry.referenceLink().isEmpty()) {
                // The reference link counts too, so a diagnostic-only entry with a link fails even
                // when every string field is empty.
                return;
            }
            throw new IllegalArgumentException(
                    name + " is diagnostic-only but declares a persisted identity");
        }
        // The checks run in the order key, contribution id, placement, so the message reports the
        // first missing field only.
        if (entry.key().isEmpty()) {
            throw new IllegalArgumentException(name + " is persisted but declares no config key");
        }
        if (entry.contributionId().isEmpty()) {
            throw new IllegalArgumentException(
                    name + " is persisted but declares no contribution id");
        }
        if (entry.placement().isEmpty()) {
            throw new IllegalArgumentException(
                    name + " is persisted but declares no settings placement");
        }
    }

    /**
     * Builds the label used in every message from validate and validateRelations.
     */
    private static String describe(Optimization entry) {
        // Persisted entries are named by key. Diagnostic ones are named by their protocols, e.g.
        // "Native optimization CALNOLIX_CLIP_MASK_PROBE". validateIdentity runs after this, so a
        // persisted entry missing its key is also named by its protocols.
        if (!entry.key().isEmpty()) {
            // For example, UPLOAD_ELISION is labelled "Native optimization uploadElision".
            return "Native optimization " + entry.key();
        }
        // Multiple protocols are joined with "/". An entry with an empty key and no protocols gets
        // just "Native optimization " before the protocol check rejects it.
        return "Native optimization " + String.join("/", entry.protocols());
    }
}
