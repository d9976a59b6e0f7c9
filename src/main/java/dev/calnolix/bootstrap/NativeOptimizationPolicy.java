/*
 * Loads the startup policy and turns each catalog optimization's resolved user preference into a
 * boolean for the hook contributors. The load method wraps the config loader so that any rejection
 * message swaps the loaded result for a fixed fallback config. Every per-optimization method goes
 * through requested, which reads the choice from the environment's optimization plan, records it
 * in diagnostics and writes a debug line. Several methods also push that boolean into a bridge's
 * configured default before returning it. The result is the preference only; admission against
 * relations is read separately from the plan.
 */
package dev.calnolix.bootstrap;

import dev.calnolix.adapter.cubism.optimization.geometry.WarpPositionProjectionBridge;
import dev.calnolix.adapter.cubism.optimization.image.ImageArchiveReuseBridge;
import dev.calnolix.adapter.cubism.optimization.image.TextureUploadPreparationBridge;
import dev.calnolix.adapter.cubism.optimization.inspector.InspectorPropertyBypassBridge;
import dev.calnolix.adapter.cubism.optimization.modelupdate.ModelUpdateSkipBridge;
import dev.calnolix.adapter.cubism.optimization.modelupdate.incremental.IncrementalUpdateBridge;
import dev.calnolix.adapter.cubism.optimization.serialization.FloatArrayParseBridge;
import dev.calnolix.adapter.cubism.optimization.uniform.UniformLocationHookBridge;
import dev.calnolix.config.NativeOptimizationConfig;
import dev.calnolix.config.NativeOptimizationDiagnostics;
import dev.calnolix.config.RuntimeStartupConfig;
import dev.calnolix.config.optimization.Optimization;
import dev.calnolix.config.optimization.OptimizationCatalog;

import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Loads startup policy and resolves each admitted host optimization capability.
 */
final class NativeOptimizationPolicy {
  private NativeOptimizationPolicy() {}

  /** Keep an invalid configuration from letting later optimization hooks run. */
  static RuntimeStartupConfig load(Path home) {
    // An AtomicBoolean serves as a mutable flag that the callback lambda below can set, since a
    // captured local must be effectively final.
    AtomicBoolean rejected = new AtomicBoolean();
    // Any message passed to the callback marks the load as rejected; the message text itself is
    // ignored.
    RuntimeStartupConfig config = RuntimeStartupConfig.load(home, message -> rejected.set(true));
    // On rejection the config the loader returned is discarded even if it was usable, and a config
    // built from fixed constructor values is used instead.
    return rejected.get()
        ? new RuntimeStartupConfig(true, false, false, false)
        : config;
  }

  /** Logs the persisted or derived user preference separately from verifier admission. */
  private static boolean requested(HookEnvironment environment, Optimization probe) {
    // The plan throws IllegalArgumentException for an optimization it has no choice for, so the
    // probe must come from the catalog the plan was resolved from.
    NativeOptimizationConfig.Choice choice = environment.plan().choice(probe);
    NativeOptimizationDiagnostics.requested(probe, choice);
    // Produces a line such as "NATIVE_OPTIMIZATION preference=<key> requested=true
    // source=jvm-override config=<home>/config.json", or config=unavailable when there are no
    // options.
    NativeOptimizationHookContributor.debug(
        environment,
        "NATIVE_OPTIMIZATION preference="
            + probe.key()
            + " requested="
            + choice.enabled()
            + " source="
            + choice.source()
            + " config="
            + (environment.options() == null
                ? "unavailable"
                : environment.options().home().resolve("config.json")));
    // This is the choice's enabled flag only; dependency and conflict relations are not consulted
    // here, so a true result can still belong to a refused decision.
    return choice.enabled();
  }

  static boolean modelUpdateSkipEnabled(HookEnvironment environment) {
    boolean enabled = requested(environment, OptimizationCatalog.MODEL_UPDATE_SKIP);
    // The bridge default follows the preference even when the hook is later not admitted, so the
    // bridge sees the same value that was logged.
    ModelUpdateSkipBridge.setConfiguredDefault(enabled);
    return enabled;
  }

  static boolean incrementalUpdateEnabled(HookEnvironment environment) {
    boolean enabled = requested(environment, OptimizationCatalog.INCREMENTAL_UPDATE);
    IncrementalUpdateBridge.setConfiguredDefault(enabled);
    // The affecter preference is read, logged and pushed only when incremental update itself is
    // enabled; otherwise the affecter default is left as it was.
    if (enabled) {
      IncrementalUpdateBridge.setAffecterConfiguredDefault(
          requested(environment, OptimizationCatalog.INCREMENTAL_UPDATE_AFFECTERS));
    }
    return enabled;
  }

  static boolean uniformLocationCacheEnabled(HookEnvironment environment) {
    boolean enabled = requested(environment, OptimizationCatalog.UNIFORM_LOCATION_CACHE);
    UniformLocationHookBridge.setConfiguredDefault(enabled);
    return enabled;
  }

  /**
   * Optimizations without a bridge just return the preference; each call logs the preference
   * again.
   */
  static boolean uploadElisionEnabled(HookEnvironment environment) {
    return requested(environment, OptimizationCatalog.UPLOAD_ELISION);
  }

  static boolean meshSetupElisionEnabled(HookEnvironment environment) {
    return requested(environment, OptimizationCatalog.MESH_SETUP_ELISION);
  }

  static boolean inputPathElisionEnabled(HookEnvironment environment) {
    return requested(environment, OptimizationCatalog.INPUT_PATH_ELISION);
  }

  static boolean mesaGlThreadEnabled(HookEnvironment environment) {
    return requested(environment, OptimizationCatalog.MESA_GL_THREAD);
  }

  static boolean asyncReadbackEnabled(HookEnvironment environment) {
    return requested(environment, OptimizationCatalog.ASYNC_READBACK);
  }

  static boolean meshInterpolationEnabled(HookEnvironment environment) {
    return requested(environment, OptimizationCatalog.MESH_INTERPOLATION);
  }

  static boolean shaderUniformEnabled(HookEnvironment environment) {
    return requested(environment, OptimizationCatalog.SHADER_UNIFORM);
  }

  static boolean matrixScratchEnabled(HookEnvironment environment) {
    return requested(environment, OptimizationCatalog.MATRIX_SCRATCH);
  }

  /**
   * Image archive reuse, float array parse cache, texture upload preparation and warp position
   * projection follow the same pattern: the preference is stored as the bridge default, then
   * returned.
   */
  static boolean imageArchiveReuseEnabled(HookEnvironment environment) {
    boolean enabled = requested(environment, OptimizationCatalog.IMAGE_ARCHIVE_REUSE);
    ImageArchiveReuseBridge.setConfiguredDefault(enabled);
    return enabled;
  }

  static boolean floatArrayParseCacheEnabled(HookEnvironment environment) {
    boolean enabled = requested(environment, OptimizationCatalog.FLOAT_ARRAY_PARSE_CACHE);
    FloatArrayParseBridge.setConfiguredDefault(enabled);
    return enabled;
  }

  static boolean textureUploadPreparationEnabled(HookEnvironment environment) {
    boolean enabled = requested(environment, OptimizationCatalog.TEXTURE_UPLOAD_PREPARATION);
    TextureUploadPreparationBridge.setConfiguredDefault(enabled);
    return enabled;
  }

  static boolean warpPositionProjectionEnabled(HookEnvironment environment) {
    boolean enabled = requested(environment, OptimizationCatalog.WARP_POSITION_PROJECTION);
    WarpPositionProjectionBridge.setConfiguredDefault(enabled);
    return enabled;
  }

  static boolean reinitPairElisionEnabled(HookEnvironment environment) {
    return requested(environment, OptimizationCatalog.REINIT_PAIR_ELISION);
  }

  static boolean clipMaskDeduplicationEnabled(HookEnvironment environment) {
    return requested(environment, OptimizationCatalog.CLIP_MASK_DEDUPLICATION);
  }

  static boolean clipMaskScissorClearEnabled(HookEnvironment environment) {
    return requested(environment, OptimizationCatalog.CLIP_MASK_SCISSOR_CLEAR);
  }

  static boolean extendedInterpolationIncrementalSetupEnabled(HookEnvironment environment) {
    return requested(
        environment, OptimizationCatalog.EXTENDED_INTERPOLATION_INCREMENTAL_SETUP);
  }

  static boolean modelInstanceCoalesceEnabled(HookEnvironment environment) {
    return requested(environment, OptimizationCatalog.MODEL_INSTANCE_COALESCE);
  }

  static boolean inspectorPropertyBypassEnabled(HookEnvironment environment) {
    boolean enabled = requested(environment, OptimizationCatalog.INSPECTOR_PROPERTY_BYPASS);
    InspectorPropertyBypassBridge.setConfiguredDefault(enabled);
    return enabled;
  }

}
