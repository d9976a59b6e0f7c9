/*
 * Builds display names for the objects created when a 3D model is imported. It first resolves a
 * label map from a text lookup, with built-in fallback templates, and then fills `{n}`
 * placeholders in those templates for each object. Several helpers rewrite a name only when a
 * given key is present in the map and otherwise return the raw or legacy form, so the keys in the
 * map choose between localized and older naming. Regexes recognize the synthetic names produced
 * for unnamed meshes, node groups and joints, and replace them with localized forms.
 * `localizePresetScene` applies this to a bundled preset's scene.
 */
package dev.calnolix.plugin.modelimport3d;

import dev.calnolix.plugin.modelimport3d.viewer.ViewerScene;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ModelObjectNames {
    /**
     * `rotationName` appends the lowercased axis to this prefix, so it only finds a label when the
     * result equals one of the three rotation keys below.
     */
    static final String KEY_ROTATION_PREFIX = "object.rotation.";
    static final String KEY_ROTATION_X = "object.rotation.x";
    static final String KEY_ROTATION_Y = "object.rotation.y";
    static final String KEY_ROTATION_Z = "object.rotation.z";
    static final String KEY_PLACEMENT = "object.placement";
    static final String KEY_WARP = "object.warp";
    static final String KEY_LOCAL_ACTION = "object.local-action";
    static final String KEY_PARTITION = "object.partition";
    static final String KEY_SURFACE = "object.surface";
    static final String KEY_DEFORMER = "object.deformer";
    static final String KEY_JOINT = "object.joint";
    static final String KEY_MESH = "object.mesh";
    static final String KEY_MESH_NAMED = "object.mesh.named";

    /**
     * These fallbacks are passed to the lookup as defaults and reused by `getOrDefault` below.
     * Their `{0}`, `{1}` and `{2}` placeholders are filled positionally by `formatTemplate`.
     */
    static final String FALLBACK_ROTATION_X = "X 旋转";
    static final String FALLBACK_ROTATION_Y = "Y 旋转";
    static final String FALLBACK_ROTATION_Z = "Z 旋转";
    static final String FALLBACK_ROTATION_SUFFIX = " 旋转";
    static final String FALLBACK_PLACEMENT = "整体定位";
    static final String FALLBACK_WARP = "曲面变形";
    static final String FALLBACK_LOCAL_ACTION = "分区 {0} 局部动作";
    static final String FALLBACK_PARTITION = "{0} 分区 {1}";
    static final String FALLBACK_SURFACE = "{0} 曲面 {1}";
    static final String FALLBACK_DEFORMER = "{0} 变形器 {1}";
    static final String FALLBACK_JOINT = "关节 {0}";
    static final String FALLBACK_MESH = "{0} 网格 {1}";
    static final String FALLBACK_MESH_NAMED = "{0} {1} 网格 {2}";

    /**
     * `defaultDeformerGroup` uses this prefix when the labels lack the deformer key; for example,
     * source mesh 3 becomes "Mesh 3".
     */
    static final String LEGACY_DEFAULT_GROUP_PREFIX = "Mesh ";

    /**
     * Matches generated mesh names such as `mesh_4` or `mesh_4_1`, which `partitionMeshName`
     * treats as carrying no useful name.
     */
    private static final Pattern SYNTHETIC_MESH_NAME =
            Pattern.compile("^mesh_\\d+(?:_\\d+)?$");
    /**
     * Matches generated node groups such as `mesh_2 [5]`. Group 1 captures the bracketed number,
     * here 5, which becomes the deformer index.
     */
    private static final Pattern SYNTHETIC_NODE_GROUP =
            Pattern.compile("^mesh_\\d+ \\[(\\d+)]$");
    /**
     * Matches generated body parts such as `Joint [node 7]` and captures the node number, here 7.
     */
    private static final Pattern SYNTHETIC_JOINT_PART =
            Pattern.compile("^Joint \\[node (\\d+)]$");

    private ModelObjectNames() {
    }

    /**
     * Calls the lookup once per key, passing the key and its fallback. `Map.ofEntries` builds an
     * immutable map and rejects null values, so a lookup that returns null causes a
     * `NullPointerException`.
     */
    static Map<String, String> labels(BiFunction<String, String, String> textLookup) {
        Objects.requireNonNull(textLookup, "textLookup");
        return Map.ofEntries(
                Map.entry(KEY_ROTATION_X, textLookup.apply(KEY_ROTATION_X, FALLBACK_ROTATION_X)),
                Map.entry(KEY_ROTATION_Y, textLookup.apply(KEY_ROTATION_Y, FALLBACK_ROTATION_Y)),
                Map.entry(KEY_ROTATION_Z, textLookup.apply(KEY_ROTATION_Z, FALLBACK_ROTATION_Z)),
                Map.entry(KEY_PLACEMENT, textLookup.apply(KEY_PLACEMENT, FALLBACK_PLACEMENT)),
                Map.entry(KEY_WARP, textLookup.apply(KEY_WARP, FALLBACK_WARP)),
                Map.entry(KEY_LOCAL_ACTION, textLookup.apply(KEY_LOCAL_ACTION, FALLBACK_LOCAL_ACTION)),
                Map.entry(KEY_PARTITION, textLookup.apply(KEY_PARTITION, FALLBACK_PARTITION)),
                Map.entry(KEY_SURFACE, textLookup.apply(KEY_SURFACE, FALLBACK_SURFACE)),
                Map.entry(KEY_DEFORMER, textLookup.apply(KEY_DEFORMER, FALLBACK_DEFORMER)),
                Map.entry(KEY_JOINT, textLookup.apply(KEY_JOINT, FALLBACK_JOINT)),
                Map.entry(KEY_MESH, textLookup.apply(KEY_MESH, FALLBACK_MESH)),
                Map.entry(KEY_MESH_NAMED, textLookup.apply(KEY_MESH_NAMED, FALLBACK_MESH_NAMED)));
    }

    /**
     * Replaces every literal `{i}` with `String.valueOf(arguments[i])`, in index order, so a null
     * argument becomes "null" and a placeholder with no argument stays as written. For example,
     * "{0} x {1}" with ("Cube", 2) gives "Cube x 2". Because the passes run one after another,
     * text inserted for `{0}` is itself scanned by the later passes.
     */
    static String formatTemplate(String template, Object... arguments) {
        String formatted = Objects.requireNonNull(template, "template");
        for (int index = 0; index < arguments.length; index++) {
            formatted = formatted.replace("{" + index + "}", String.valueOf(arguments[index]));
        }
        return formatted;
    }

    static String rotationName(String modelName, Map<String, String> labels, String axis) {
        // `Locale.ROOT` keeps the lowercasing independent of the default locale, so "X" always
        // yields `object.rotation.x`. For any other axis string, the key is absent and the name
        // falls back to the axis followed by the suffix.
        String key = KEY_ROTATION_PREFIX + axis.toLowerCase(Locale.ROOT);
        return modelName + " " + labels.getOrDefault(key, axis + FALLBACK_ROTATION_SUFFIX);
    }

    static String placementName(String modelName, Map<String, String> labels) {
        return modelName + " " + labels.getOrDefault(KEY_PLACEMENT, FALLBACK_PLACEMENT);
    }

    static String warpName(String modelName, Map<String, String> labels) {
        return modelName + " " + labels.getOrDefault(KEY_WARP, FALLBACK_WARP);
    }

    /**
     * The local-action template carries only the partition index and no model name.
     */
    static String localActionName(Map<String, String> labels, int partitionIndex) {
        return formatTemplate(labels.getOrDefault(KEY_LOCAL_ACTION, FALLBACK_LOCAL_ACTION), partitionIndex);
    }

    static String partitionName(String modelName, Map<String, String> labels, int partitionIndex) {
        return formatTemplate(labels.getOrDefault(KEY_PARTITION, FALLBACK_PARTITION), modelName, partitionIndex);
    }

    static String surfaceName(String modelName, Map<String, String> labels, int surfaceIndex) {
        return formatTemplate(labels.getOrDefault(KEY_SURFACE, FALLBACK_SURFACE), modelName, surfaceIndex);
    }

    static String deformerName(String modelName, Map<String, String> labels, int deformerIndex) {
        return formatTemplate(labels.getOrDefault(KEY_DEFORMER, FALLBACK_DEFORMER), modelName, deformerIndex);
    }

    /**
     * Having the deformer key in the request's labels selects localized naming; without it, the
     * legacy "Mesh <index>" form is kept.
     */
    static String defaultDeformerGroup(SurfaceImport.Request request, int sourceMeshIndex) {
        if (request.labels().containsKey(KEY_DEFORMER)) {
            return deformerName(request.name(), request.labels(), sourceMeshIndex);
        }
        return LEGACY_DEFAULT_GROUP_PREFIX + sourceMeshIndex;
    }

    static String meshName(String modelName, Map<String, String> labels, int meshIndex) {
        return formatTemplate(labels.getOrDefault(KEY_MESH, FALLBACK_MESH), modelName, meshIndex);
    }

    static String partitionMeshName(
            String modelName,
            Map<String, String> labels,
            String sourceMeshName,
            int partitionIndex) {
        // Without a mesh label, this keeps the legacy form of model, source name and index joined
        // by spaces; a null source name prints as "null".
        if (!labels.containsKey(KEY_MESH)) {
            return modelName + " " + sourceMeshName + " " + partitionIndex;
        }
        String trimmed = sourceMeshName == null ? "" : sourceMeshName.strip();
        // A blank source name, one equal to the model name ignoring case, or a synthetic name adds
        // no information, so the plain mesh template is used instead. For example, model "Robot"
        // with source "mesh_0_1" and index 2 goes through `meshName`.
        if (trimmed.isEmpty()
                || trimmed.equalsIgnoreCase(modelName)
                || SYNTHETIC_MESH_NAME.matcher(trimmed).matches()) {
            return meshName(modelName, labels, partitionIndex);
        }
        return formatTemplate(
                labels.getOrDefault(KEY_MESH_NAMED, FALLBACK_MESH_NAMED),
                modelName,
                trimmed,
                partitionIndex);
    }

    static String appearanceGroupName(
            String modelName,
            Map<String, String> labels,
            String rawGroup,
            boolean singleSourceMesh) {
        // Naming is only rewritten when the labels hold the deformer key or the warp key; a null
        // group is returned as null.
        if (rawGroup == null || (!labels.containsKey(KEY_DEFORMER) && !labels.containsKey(KEY_WARP))) {
            return rawGroup;
        }
        Matcher synthetic = SYNTHETIC_NODE_GROUP.matcher(rawGroup);
        if (!synthetic.matches()) {
            return rawGroup;
        }
        // With a single source mesh, the group is named as the model's warp. Otherwise, for
        // example, "mesh_0 [3]" becomes `deformerName(model, labels, 3)`. A bracket number beyond
        // `int` range makes `Integer.parseInt` throw `NumberFormatException`.
        if (singleSourceMesh) {
            return warpName(modelName, labels);
        }
        return deformerName(modelName, labels, Integer.parseInt(synthetic.group(1)));
    }

    static String bodyPartName(Map<String, String> labels, String rawBodyPart) {
        if (rawBodyPart == null || rawBodyPart.isEmpty() || !labels.containsKey(KEY_JOINT)) {
            return rawBodyPart;
        }
        Matcher synthetic = SYNTHETIC_JOINT_PART.matcher(rawBodyPart);
        if (!synthetic.matches()) {
            return rawBodyPart;
        }
        // The captured node number is inserted as text, so any leading zeros are kept.
        return formatTemplate(labels.getOrDefault(KEY_JOINT, FALLBACK_JOINT), synthetic.group(1));
    }

    static ViewerScene localizePresetScene(
            ViewerScene scene,
            String presetId,
            SurfaceImport.Request request) {
        Objects.requireNonNull(scene, "scene");
        Objects.requireNonNull(presetId, "presetId");
        Objects.requireNonNull(request, "request");

        // Requiring " [" after the id means a group such as "cube [2]" matches the "cube" preset,
        // while "cubes" does not.
        String presetGroupPrefix = presetId + " [";
        String localizedWarp = request.warpName();
        // Every mesh is rebuilt field by field, and only two fields can change. A name equal to
        // the preset id becomes empty. An appearance group equal to the id, or starting with the
        // prefix, becomes the request's warp name. Null and unrelated groups are kept.
        List<ViewerScene.Mesh> localizedMeshes = scene.meshes()
                .stream()
                .map(mesh -> new ViewerScene.Mesh(
                        presetId.equals(mesh.name()) ? "" : mesh.name(),
                        mesh.positions(),
                        mesh.normals(),
                        mesh.uvs(),
                        mesh.emissiveUvs(),
                        mesh.colors(),
                        mesh.indices(),
                        mesh.materialIndex(),
                        mesh.visible(),
                        mesh.appearanceGroup() == null
                                || !(mesh.appearanceGroup().equals(presetId)
                                || mesh.appearanceGroup().startsWith(presetGroupPrefix))
                                ? mesh.appearanceGroup()
                                : localizedWarp,
                        mesh.bodyPart(),
                        mesh.controlSamples(),
                        mesh.opacityControls()))
                .toList();
        // The materials, textures, bounds, stats and controls of the input scene are passed
        // through unchanged.
        return new ViewerScene(
                localizedMeshes,
                scene.materials(),
                scene.textures(),
                scene.bounds(),
                scene.stats(),
                scene.controls());
    }
}
