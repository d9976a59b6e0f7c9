package dev.calnolix.sdk.cubism.textureatlas;

import dev.calnolix.sdk.CubismEditor;

import java.util.List;

/** 多边形纹理图集规划器。 */
@CubismEditor
public interface TextureAtlasPolygonPlanner {

    /**
     * This is the only abstract method, so a lambda can implement it even without the annotation.
     */
    TextureAtlasPolygonPlan plan(List<TextureAtlasPolygonItem> items,
        TextureAtlasPolygonConstraints constraints);

    /**
     * 可选择并行规划；默认忽略 parallel 并委托给两参数版本。
     *
     * @param items 待布局的多边形项目。
     * @param constraints 多边形约束。
     * @param parallel 是否允许并行规划。
     * @return 多边形布局方案。
     */
    default TextureAtlasPolygonPlan plan(List<TextureAtlasPolygonItem> items,
        TextureAtlasPolygonConstraints constraints, boolean parallel) {
        // The parallel flag is dropped unless an implementation overrides this overload.
        return plan(items, constraints);
    }
}
