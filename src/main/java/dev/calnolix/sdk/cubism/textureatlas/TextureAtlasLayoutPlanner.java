package dev.calnolix.sdk.cubism.textureatlas;

import dev.calnolix.sdk.CubismEditor;

import java.util.List;

/** 纹理图集布局规划器。 */
@FunctionalInterface
@CubismEditor
public interface TextureAtlasLayoutPlanner {

    /**
     * 为给定的布局项目生成布局方案。
     *
     * @param items 待布局的项目。
     * @param constraints 图集约束。
     * @return 布局方案。
     */
    TextureAtlasLayoutPlan plan(List<TextureAtlasLayoutItem> items,
        TextureAtlasLayoutConstraints constraints);

    /**
     * 规划器是否支持规划完整图集。
     *
     * @return 支持时为 true
     */
    default boolean supportsCompleteAtlas() {
        // Planners that cannot lay out a whole atlas must override this to return false.
        return true;
    }

    /**
     * 可选择并行规划；默认忽略 parallel 并委托给两参数版本。
     *
     * @param items 待布局的项目。
     * @param constraints 图集约束。
     * @param parallel 是否允许并行规划。
     * @return 布局方案。
     */
    default TextureAtlasLayoutPlan plan(List<TextureAtlasLayoutItem> items,
        TextureAtlasLayoutConstraints constraints, boolean parallel) {
        // Only the two-argument plan is abstract; override this one to actually use parallel.
        return plan(items, constraints);
    }
}
