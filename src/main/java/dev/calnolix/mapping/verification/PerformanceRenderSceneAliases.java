/*
 * Defines seven dotted string keys that share one common prefix, and gathers them all in ALL, an
 * immutable set for membership checks.
 */
package dev.calnolix.mapping.verification;

import java.util.Set;

public final class PerformanceRenderSceneAliases {
    private PerformanceRenderSceneAliases() {}

    public static final String RENDER_SYSTEM =
            "cubism.performance.render-system";
    public static final String RENDER_SCENE =
            "cubism.performance.render-scene";
    public static final String RENDERER_DISPATCH =
            "cubism.performance.renderer-dispatch";
    public static final String SCENE_TRAVERSAL =
            "cubism.performance.scene-traversal";

    public static final String REINIT_MODEL_INSTANCE =
            "cubism.performance.reinit-model-instance";
    public static final String MODELING_PRE_RENDER_UPDATE =
            "cubism.performance.modeling-pre-render-update";
    public static final String UPDATE_MODEL_INSTANCES =
            "cubism.performance.update-model-instances";

    /**
     * Set.of throws on duplicate elements, so every key must stay distinct; a new constant joins
     * ALL only when it is listed here.
     */
    public static final Set<String> ALL = Set.of(
            RENDER_SYSTEM, RENDER_SCENE, RENDERER_DISPATCH,
            SCENE_TRAVERSAL, REINIT_MODEL_INSTANCE,
            MODELING_PRE_RENDER_UPDATE, UPDATE_MODEL_INSTANCES);
}
