/*
 * Derives for each mesh a set of parameter keys and the opacity that mesh has at each one, so that
 * moving one parameter across 0..n-1 shows the n frame meshes in turn. getOrCreateParameter
 * supplies the parameter. bindFrameOpacities gets each mesh's map from calculateOpacitiesForMesh
 * and binds those keys to the mesh. It then walks the union of all keys in ascending order,
 * setting the parameter to each key and writing opacities for the meshes that own that key. It
 * finishes with the parameter at its default. EPSILON places keys just before integer steps so
 * that frames switch abruptly.
 */
package dev.calnolix.plugin.frameanimation.service;

import dev.calnolix.plugin.frameanimation.domain.DisplayStrategy;
import dev.calnolix.plugin.frameanimation.domain.KeyformBindingMode;
import dev.calnolix.plugin.frameanimation.domain.ParameterConfig;
import dev.calnolix.sdk.cubism.id.ParameterBindingPointId;
import dev.calnolix.sdk.cubism.id.ParameterId;
import dev.calnolix.sdk.cubism.model.CubismModel;
import dev.calnolix.sdk.cubism.model.Drawable;
import dev.calnolix.sdk.cubism.model.Parameter;
import dev.calnolix.sdk.cubism.model.ParameterBindingPoint;
import dev.calnolix.sdk.cubism.model.ParameterBindingTarget;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;

/**
 * 维护动画参数并把多个 ArtMesh 的不透明度绑定到同一参数。
 */
public final class FrameKeyformBinder {

    /**
     * 关键帧之间阶梯切换的极小偏移量。
     */
    private static final float EPSILON = 0.01f;

    /**
     * Only static helpers; never instantiated.
     */
    private FrameKeyformBinder() {
    }

    /**
     * 获取已存在的参数或在当前模型中创建它。
     *
     * @param model 当前可写模型视图
     * @param config 参数配置
     * @return 动画参数
     */
    public static Parameter getOrCreateParameter(CubismModel model, ParameterConfig config) {
        Objects.requireNonNull(model, "model");
        Objects.requireNonNull(config, "config");

        ParameterId targetId = config.id();

        // Lookup is by id only; when the parameter already exists, the rest of config is not
        // applied, and its existing range, default and repeat flag then decide the keys computed
        // in bindFrameOpacities.
        return model.parameters()
                .findById(targetId)
                .orElseGet(() -> model.parameters().create(config.toDefinition()));
    }

    /**
     * 为各 ArtMesh 计算参数关键点并写入对应的不透明度。
     * <ol>
     *   <li>计算每个网格的关键点及其在各关键点处的目标不透明度。</li>
     *   <li>把关键点绑定到各网格。</li>
     *   <li>按升序把参数设到每个关键点，写入对应网格的不透明度。</li>
     * </ol>
     *
     * @param model 当前可写模型视图
     * @param parameter 目标参数
     * @param meshes 按逻辑时间顺序排列的 ArtMesh 列表
     * @param strategy 连续帧显示策略
     * @param bindingMode 绑定模式
     */
    public static void bindFrameOpacities(
            CubismModel model,
            Parameter parameter,
            List<Drawable> meshes,
            DisplayStrategy strategy,
            KeyformBindingMode bindingMode) {
        Objects.requireNonNull(model, "model");
        Objects.requireNonNull(parameter, "parameter");
        Objects.requireNonNull(meshes, "meshes");
        Objects.requireNonNull(strategy, "strategy");
        Objects.requireNonNull(bindingMode, "bindingMode");

        int count = meshes.size();
        // An empty list binds nothing and leaves the parameter value untouched.
        if (count == 0) {
            return;
        }

        ParameterId paramId = parameter.id();

        // 1. 采集所有关键点与各网格在该关键点下的不透明度
        // allKeyValues 保存去重后按升序排列的全部关键点
        TreeSet<Float> allKeyValues = new TreeSet<>();
        // meshKeyOpacityMap 缓存每个网格的关键点到不透明度映射表
        Map<Integer, Map<Float, Float>> meshKeyOpacityMap = new HashMap<>();

        // These values come from the parameter as it stands, which may be a reused one.
        float minVal = parameter.getMinimumValue();
        float maxVal = parameter.getMaximumValue();
        float defVal = parameter.getDefaultValue();
        // A parameter with no repeat setting is treated as non-repeating.
        boolean isRepeat = parameter.repeat().orElse(false);

        for (int i = 0; i < count; i++) {
            // 计算每个网格的关键点与不透明度
            Map<Float, Float> opacities = calculateOpacitiesForMesh(
                    i, count, minVal, maxVal, defVal, isRepeat, strategy, bindingMode);
            // Keyed by list position, so the lookups in step 3 line up with meshes.get(i).
            meshKeyOpacityMap.put(i, opacities);
            // The TreeSet merges keys shared by several meshes, e.g. key 1.0 owned by frames 0, 1
            // and 2 is visited once.
            allKeyValues.addAll(opacities.keySet());

            // 2. 将该网格的关键点按升序绑定到参数
            List<ParameterBindingPoint> points = new ArrayList<>(opacities.size());
            int pointIdx = 0;
            // A HashMap key set has no order, so it is sorted first; point ids then run
            // PT_<meshId>_0, _1 and so on in ascending key order.
            for (float val : new TreeSet<>(opacities.keySet())) {
                points.add(new ParameterBindingPoint(
                        new ParameterBindingPointId("PT_" + meshes.get(i).id().value() + "_" + (pointIdx++)),
                        val));
            }
            // Each mesh is bound only at its own keys, which differ from mesh to mesh in local
            // mode.
            model.parameterBindings(paramId).bind(
                    ParameterBindingTarget.artMesh(meshes.get(i).id()),
                    points);
        }

        // 3. 按升序把参数设到每个关键点，并写入各网格在该处的不透明度
        for (float keyVal : allKeyValues) {
            // model.update() follows every parameter change before any opacity is written at that
            // key.
            parameter.setValue(keyVal);
            model.update();

            for (int i = 0; i < count; i++) {
                Map<Float, Float> opacities = meshKeyOpacityMap.get(i);
                // 仅在该网格拥有此关键点时写入
                if (opacities.containsKey(keyVal)) {
                    float targetOpacity = opacities.get(keyVal);
                    meshes.get(i).setOpacity(targetOpacity);
                }
            }
        }

        // 4. 将参数重置为默认值
        parameter.resetToDefault();
        // Resetting and updating again keeps the import from leaving the parameter at the last key
        // visited.
        model.update();
    }

    /**
     * 计算单个网格的参数值到不透明度的关键帧映射。
     *
     * @param index 当前处理的帧索引
     * @param totalFrames 整段动画总帧数
     * @param minValue 参数最小值（循环参数时用于补全首尾关键点）
     * @param maxValue 参数最大值
     * @param defaultValue 参数默认值
     * @param isRepeat 参数是否首尾循环
     * @param strategy 显示策略
     * @param bindingMode 绑定模式
     * @return 参数值与不透明度关键帧的映射表
     */
    private static Map<Float, Float> calculateOpacitiesForMesh(
            int index, int totalFrames, float minValue, float maxValue, float defaultValue, boolean isRepeat, DisplayStrategy strategy, KeyformBindingMode bindingMode) {
        Map<Float, Float> map = new HashMap<>();

        // Example with 3 frames and index 1: keys 0, 1 and 2 get opacities 0, 1 and 0.
        if (bindingMode == KeyformBindingMode.FULL_RANGE) {
            // 全程绑定：为每个网格定义 [0, totalFrames-1] 上的全部关键点
            for (int k = 0; k < totalFrames; k++) {
                map.put((float) k, k == index ? 1.0f : 0.0f);
            }

            if (strategy == DisplayStrategy.STEP_FLIPBOOK) {
                // 在 index 前后加入偏移关键点，形成阶梯切换
                if (index < totalFrames - 1) {
                    // With STEP_FLIPBOOK the same example adds 1.99 -> 1 and 0.99 -> 0, so the
                    // frame is hidden up to 0.99, shown from 1 through 1.99 and hidden at 2.
                    map.put((float) (index + 1) - EPSILON, 1.0f);
                }
                if (index > 0) {
                    map.put((float) index - EPSILON, 0.0f);
                }
            }
        } else {
            // 局部绑定：仅为网格定义其相邻区间内的关键点
            if (strategy == DisplayStrategy.CROSSFADE) {
                // Crossfade：与相邻帧之间的不透明度过渡
                if (index > 0) {
                    // Example, index 1 of 3: {0: 0, 1: 1, 2: 0}; the first and last frames drop
                    // the key that would fall outside 0..n-1.
                    map.put((float) (index - 1), 0.0f);
                }
                map.put((float) index, 1.0f);
                if (index < totalFrames - 1) {
                    map.put((float) (index + 1), 0.0f);
                }
            } else {
                // Step：区间内的阶梯切换
                if (index > 0) {
                    // Example, index 1 of 3: {0.99: 0, 1: 1, 1.99: 1, 2: 0}; frame 0 gets {0: 1,
                    // 0.99: 1, 1: 0}, and the last frame only gets its index minus EPSILON and its
                    // index.
                    map.put((float) index - EPSILON, 0.0f);
                }
                map.put((float) index, 1.0f);
                if (index < totalFrames - 1) {
                    map.put((float) (index + 1) - EPSILON, 1.0f);
                    map.put((float) (index + 1), 0.0f);
                }
            }
        }

        // 补充默认值处的关键点：仅首帧可见
        map.putIfAbsent(defaultValue, index == 0 ? 1.0f : 0.0f);
        // putIfAbsent never overrides a frame key; a default of 0 changes nothing, while a default
        // outside 0..n-1 adds a key at which only frame 0 shows.
        if (isRepeat) {
            // 循环参数：补全最小值与最大值处的关键点
            map.putIfAbsent(minValue, index == 0 ? 1.0f : 0.0f);
            // For a repeating parameter the minimum shows the first frame and the maximum the
            // last, each only where no key already sits.
            map.putIfAbsent(maxValue, index == totalFrames - 1 ? 1.0f : 0.0f);
        }

        // Read-only, so the maps cached in bindFrameOpacities stay the same between binding and
        // writing.
        return Collections.unmodifiableMap(map);
    }
}
