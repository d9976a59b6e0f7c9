/*
 * Enumerates the probed host stages, pairing each with a fixed integer id and an alias from
 * PerformanceRenderSceneAliases. Woven code carries only the int, and byId turns it back into the
 * constant by scanning the values.
 */
package dev.calnolix.adapter.cubism.performance;

import dev.calnolix.mapping.verification.PerformanceRenderSceneAliases;

import java.util.Objects;

/**
 * The host stages a performance probe times: the render path and the model-update stages named by
 * {@link PerformanceRenderSceneAliases}. Woven code passes the numeric id, which never changes for
 * a metric.
 */
public enum PerformanceProbeMetric {
  /**
   * Ids run 0 to 6 here. byId matches the stored id, not the ordinal, so constants can be
   * reordered as long as each keeps its number.
   */
  RENDER_SYSTEM(0, PerformanceRenderSceneAliases.RENDER_SYSTEM),
  RENDER_SCENE(1, PerformanceRenderSceneAliases.RENDER_SCENE),
  RENDERER_DISPATCH(2, PerformanceRenderSceneAliases.RENDERER_DISPATCH),
  SCENE_TRAVERSAL(3, PerformanceRenderSceneAliases.SCENE_TRAVERSAL),
  REINIT_MODEL_INSTANCE(4, PerformanceRenderSceneAliases.REINIT_MODEL_INSTANCE),
  MODELING_PRE_RENDER_UPDATE(5, PerformanceRenderSceneAliases.MODELING_PRE_RENDER_UPDATE),
  UPDATE_MODEL_INSTANCES(6, PerformanceRenderSceneAliases.UPDATE_MODEL_INSTANCES);

  private final int id;
  private final String alias;

  PerformanceProbeMetric(int id, String alias) {
    this.id = id;
    // A null alias fails while the enum is initialised, so alias() never returns null.
    this.alias = Objects.requireNonNull(alias, "alias");
  }

  public int id() {
    return id;
  }

  public String alias() {
    return alias;
  }

  /** The metric with this id; an unknown id throws IllegalArgumentException. */
  public static PerformanceProbeMetric byId(int id) {
    // A linear scan over the seven constants: byId(4) returns REINIT_MODEL_INSTANCE, while byId(7)
    // falls through to the throw.
    for (PerformanceProbeMetric metric : values()) {
      if (metric.id == id) {
        return metric;
      }
    }
    throw new IllegalArgumentException("unknown performance probe metric id: " + id);
  }
}
