/*
 * Names the string keys of the core group, one public String constant per key, and collects every
 * constant into the immutable set ALL. Each key is the shared prefix, a group segment such as
 * drawables, parameters or model, and a member, and every group has a .class key. Constants are
 * declared in sorted order of their key text, and ALL lists them in the same order, several per
 * line, so a missing entry shows when the two lists are compared side by side.
 */
package dev.calnolix.mapping.verification;

import java.util.Set;

public final class CoreAliases {
    /**
     * Compile-time String constants are copied into each class that reads them when that class is
     * compiled. Changing a key's text has no effect on callers that are already compiled until
     * they are rebuilt.
     */
    public static final String CANVAS_INFO_CLASS = "cubism.core.canvas-info.class";
    public static final String CANVAS_INFO_ORIGIN_IN_PIXELS = "cubism.core.canvas-info.origin-in-pixels";
    public static final String CANVAS_INFO_PIXELS_PER_UNIT = "cubism.core.canvas-info.pixels-per-unit";
    public static final String CANVAS_INFO_SIZE_IN_PIXELS = "cubism.core.canvas-info.size-in-pixels";
    /**
     * deformers, drawables and glues each have count, ids, parameter-counts and parameters members
     * with identical text after the group segment. Only the group segment tells those keys apart.
     */
    public static final String DEFORMERS_CLASS = "cubism.core.deformers.class";
    public static final String DEFORMERS_COUNT = "cubism.core.deformers.count";
    public static final String DEFORMERS_IDS = "cubism.core.deformers.ids";
    public static final String DEFORMERS_PARAMETER_COUNTS = "cubism.core.deformers.parameter-counts";
    public static final String DEFORMERS_PARAMETERS = "cubism.core.deformers.parameters";
    /**
     * parent-deformer-indices also appears under drawables, and parent-part-indices appears under
     * both drawables and parts. Each of these is a separate key with its own constant.
     */
    public static final String DEFORMERS_PARENT_DEFORMER_INDICES =
            "cubism.core.deformers.parent-deformer-indices";
    /**
     * drawables has the most members here. The count-and-value neighbours index-counts with
     * indices, mask-counts with masks, and vertex-counts with vertex-positions and vertex-uvs sit
     * together only because of the sort order.
     */
    public static final String DRAWABLES_BLEND_MODES = "cubism.core.drawables.blend-modes";
    public static final String DRAWABLES_CLASS = "cubism.core.drawables.class";
    public static final String DRAWABLES_CONSTANT_FLAGS = "cubism.core.drawables.constant-flags";
    public static final String DRAWABLES_COUNT = "cubism.core.drawables.count";
    public static final String DRAWABLES_DRAW_ORDERS = "cubism.core.drawables.draw-orders";
    public static final String DRAWABLES_DYNAMIC_FLAGS = "cubism.core.drawables.dynamic-flags";
    public static final String DRAWABLES_IDS = "cubism.core.drawables.ids";
    public static final String DRAWABLES_INDEX_COUNTS = "cubism.core.drawables.index-counts";
    public static final String DRAWABLES_INDICES = "cubism.core.drawables.indices";
    public static final String DRAWABLES_MASK_COUNTS = "cubism.core.drawables.mask-counts";
    public static final String DRAWABLES_MASKS = "cubism.core.drawables.masks";
    public static final String DRAWABLES_MULTIPLY_COLORS = "cubism.core.drawables.multiply-colors";
    public static final String DRAWABLES_OPACITIES = "cubism.core.drawables.opacities";
    public static final String DRAWABLES_PARAMETER_COUNTS = "cubism.core.drawables.parameter-counts";
    public static final String DRAWABLES_PARAMETERS = "cubism.core.drawables.parameters";
    public static final String DRAWABLES_PARENT_DEFORMER_INDICES =
            "cubism.core.drawables.parent-deformer-indices";
    public static final String DRAWABLES_PARENT_PART_INDICES =
            "cubism.core.drawables.parent-part-indices";
    /**
     * drawables.render-orders is a different key from model.get-render-orders, and ALL holds both.
     */
    public static final String DRAWABLES_RENDER_ORDERS = "cubism.core.drawables.render-orders";
    public static final String DRAWABLES_SCREEN_COLORS = "cubism.core.drawables.screen-colors";
    public static final String DRAWABLES_TEXTURE_INDICES = "cubism.core.drawables.texture-indices";
    public static final String DRAWABLES_VERTEX_COUNTS = "cubism.core.drawables.vertex-counts";
    public static final String DRAWABLES_VERTEX_POSITIONS = "cubism.core.drawables.vertex-positions";
    public static final String DRAWABLES_VERTEX_UVS = "cubism.core.drawables.vertex-uvs";
    public static final String GLUES_CLASS = "cubism.core.glues.class";
    public static final String GLUES_COUNT = "cubism.core.glues.count";
    /**
     * drawables-a and drawables-b are two distinct glue keys whose text differs only in the last
     * letter.
     */
    public static final String GLUES_DRAWABLES_A = "cubism.core.glues.drawables-a";
    public static final String GLUES_DRAWABLES_B = "cubism.core.glues.drawables-b";
    public static final String GLUES_IDS = "cubism.core.glues.ids";
    public static final String GLUES_PARAMETER_COUNTS = "cubism.core.glues.parameter-counts";
    public static final String GLUES_PARAMETERS = "cubism.core.glues.parameters";
    /**
     * The live2d group has a class key and four query keys starting with get- or has-, but no
     * count or ids members.
     */
    public static final String LIVE2D_CLASS = "cubism.core.live2d.class";
    public static final String LIVE2D_GET_LATEST_MOC_VERSION = "cubism.core.live2d.get-latest-moc-version";
    public static final String LIVE2D_GET_MOC_VERSION = "cubism.core.live2d.get-moc-version";
    public static final String LIVE2D_GET_VERSION = "cubism.core.live2d.get-version";
    public static final String LIVE2D_HAS_MOC_CONSISTENCY = "cubism.core.live2d.has-moc-consistency";
    /**
     * The moc and model groups both have class, close and get-native-handle keys. MOC_CLOSE and
     * MODEL_CLOSE are different strings and are not interchangeable.
     */
    public static final String MOC_CLASS = "cubism.core.moc.class";
    public static final String MOC_CLOSE = "cubism.core.moc.close";
    public static final String MOC_GET_NATIVE_HANDLE = "cubism.core.moc.get-native-handle";
    public static final String MOC_INSTANTIATE = "cubism.core.moc.instantiate";
    public static final String MOC_INSTANTIATE_MODEL = "cubism.core.moc.instantiate-model";
    public static final String MODEL_CLASS = "cubism.core.model.class";
    public static final String MODEL_CLOSE = "cubism.core.model.close";
    /**
     * The model getters name exactly canvas-info, deformers, drawables, glues, parameters, parts
     * and render-orders. live2d, moc, parameter-type and version have no model getter key.
     */
    public static final String MODEL_GET_CANVAS_INFO = "cubism.core.model.get-canvas-info";
    public static final String MODEL_GET_DEFORMERS = "cubism.core.model.get-deformers";
    public static final String MODEL_GET_DRAWABLES = "cubism.core.model.get-drawables";
    public static final String MODEL_GET_GLUES = "cubism.core.model.get-glues";
    public static final String MODEL_GET_NATIVE_HANDLE = "cubism.core.model.get-native-handle";
    public static final String MODEL_GET_PARAMETERS = "cubism.core.model.get-parameters";
    public static final String MODEL_GET_PARTS = "cubism.core.model.get-parts";
    public static final String MODEL_GET_RENDER_ORDERS = "cubism.core.model.get-render-orders";
    public static final String MODEL_UPDATE = "cubism.core.model.update";
    /**
     * The singular parameter-type is its own group, distinct from parameters and from its types
     * member. Its text sorts before parameters because '-' precedes 's'.
     */
    public static final String PARAMETER_TYPE_CLASS = "cubism.core.parameter-type.class";
    public static final String PARAMETER_TYPE_NUMBER = "cubism.core.parameter-type.number";
    public static final String PARAMETERS_CLASS = "cubism.core.parameters.class";
    public static final String PARAMETERS_COUNT = "cubism.core.parameters.count";
    /**
     * parameters has default-values, maximum-values, minimum-values and values, plus key-counts
     * with key-values. PARAMETERS_VALUES and PARAMETERS_KEY_VALUES are different keys.
     */
    public static final String PARAMETERS_DEFAULT_VALUES = "cubism.core.parameters.default-values";
    public static final String PARAMETERS_IDS = "cubism.core.parameters.ids";
    public static final String PARAMETERS_KEY_COUNTS = "cubism.core.parameters.key-counts";
    public static final String PARAMETERS_KEY_VALUES = "cubism.core.parameters.key-values";
    public static final String PARAMETERS_MAXIMUM_VALUES = "cubism.core.parameters.maximum-values";
    public static final String PARAMETERS_MINIMUM_VALUES = "cubism.core.parameters.minimum-values";
    public static final String PARAMETERS_REPEATS = "cubism.core.parameters.repeats";
    public static final String PARAMETERS_TYPES = "cubism.core.parameters.types";
    public static final String PARAMETERS_VALUES = "cubism.core.parameters.values";
    public static final String PARTS_CLASS = "cubism.core.parts.class";
    public static final String PARTS_COUNT = "cubism.core.parts.count";
    public static final String PARTS_IDS = "cubism.core.parts.ids";
    public static final String PARTS_OPACITIES = "cubism.core.parts.opacities";
    public static final String PARTS_PARENT_PART_INDICES = "cubism.core.parts.parent-part-indices";
    public static final String VERSION_CLASS = "cubism.core.version.class";
    public static final String VERSION_MAJOR = "cubism.core.version.major";
    public static final String VERSION_MINOR = "cubism.core.version.minor";
    public static final String VERSION_PATCH = "cubism.core.version.patch";

    private CoreAliases() {
    }

    /**
     * Set.of throws IllegalArgumentException during class initialization if two constants share
     * text, and every constant above appears here exactly once. The set is immutable, throws
     * NullPointerException from contains(null) and iterates in no fixed order, so code that prints
     * or compares ALL should sort it first.
     */
    public static final Set<String> ALL = Set.of(
            CANVAS_INFO_CLASS, CANVAS_INFO_ORIGIN_IN_PIXELS, CANVAS_INFO_PIXELS_PER_UNIT, CANVAS_INFO_SIZE_IN_PIXELS,
            DEFORMERS_CLASS, DEFORMERS_COUNT, DEFORMERS_IDS, DEFORMERS_PARAMETER_COUNTS,
            DEFORMERS_PARAMETERS, DEFORMERS_PARENT_DEFORMER_INDICES,
            DRAWABLES_BLEND_MODES, DRAWABLES_CLASS, DRAWABLES_CONSTANT_FLAGS,
            DRAWABLES_COUNT, DRAWABLES_DRAW_ORDERS, DRAWABLES_DYNAMIC_FLAGS,
            DRAWABLES_IDS, DRAWABLES_INDEX_COUNTS, DRAWABLES_INDICES, DRAWABLES_MASK_COUNTS,
            DRAWABLES_MASKS, DRAWABLES_MULTIPLY_COLORS, DRAWABLES_OPACITIES, DRAWABLES_PARAMETER_COUNTS,
            DRAWABLES_PARAMETERS, DRAWABLES_PARENT_DEFORMER_INDICES,
            DRAWABLES_PARENT_PART_INDICES, DRAWABLES_RENDER_ORDERS,
            DRAWABLES_SCREEN_COLORS, DRAWABLES_TEXTURE_INDICES, DRAWABLES_VERTEX_COUNTS,
            DRAWABLES_VERTEX_POSITIONS, DRAWABLES_VERTEX_UVS, GLUES_CLASS, GLUES_COUNT, GLUES_DRAWABLES_A,
            GLUES_DRAWABLES_B, GLUES_IDS, GLUES_PARAMETER_COUNTS, GLUES_PARAMETERS, LIVE2D_CLASS,
            LIVE2D_GET_LATEST_MOC_VERSION, LIVE2D_GET_MOC_VERSION, LIVE2D_GET_VERSION,
            LIVE2D_HAS_MOC_CONSISTENCY, MOC_CLASS, MOC_CLOSE, MOC_GET_NATIVE_HANDLE,
            MOC_INSTANTIATE, MOC_INSTANTIATE_MODEL, MODEL_CLASS, MODEL_CLOSE,
            MODEL_GET_CANVAS_INFO, MODEL_GET_DEFORMERS, MODEL_GET_DRAWABLES,
            MODEL_GET_GLUES, MODEL_GET_NATIVE_HANDLE, MODEL_GET_PARAMETERS, MODEL_GET_PARTS,
            MODEL_GET_RENDER_ORDERS, MODEL_UPDATE, PARAMETER_TYPE_CLASS,
            PARAMETER_TYPE_NUMBER, PARAMETERS_CLASS, PARAMETERS_COUNT, PARAMETERS_DEFAULT_VALUES,
            PARAMETERS_IDS, PARAMETERS_KEY_COUNTS, PARAMETERS_KEY_VALUES,
            PARAMETERS_MAXIMUM_VALUES, PARAMETERS_MINIMUM_VALUES, PARAMETERS_REPEATS,
            PARAMETERS_TYPES, PARAMETERS_VALUES, PARTS_CLASS, PARTS_COUNT,
            PARTS_IDS, PARTS_OPACITIES, PARTS_PARENT_PART_INDICES, VERSION_CLASS,
            VERSION_MAJOR, VERSION_MINOR, VERSION_PATCH);
}
