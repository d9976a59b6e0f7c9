/*
 * Declares a fixed, ordered list of optimization hooks and finds a hook by its derived key. Each
 * hook is built by `of` from a catalog `Optimization`, which must declare exactly one hook id;
 * `of` takes the first protocol id as the report id and sets the plan-admission check as the
 * default predicate. `withPreference` swaps that predicate for a `NativeOptimizationPolicy` check.
 * The installer factory is kept as a constructor reference and is not called here.
 */
package dev.calnolix.bootstrap;

import dev.calnolix.config.optimization.Optimization;
import dev.calnolix.config.optimization.OptimizationCatalog;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;

/// Binds each declarative [Optimization](dev.calnolix.config.optimization.Optimization)
/// to its registry key (the hook-id), protocol id, and verified installer factory.
///
/// Activation is driven by the optimization plan's admission, optionally narrowed by a
/// [NativeOptimizationPolicy] preference.
final class DeclarativeHooks {
    /**
     * `List.of` keeps this order and the list cannot be changed. Every entry is validated while
     * the class initializes, so one catalog entry with zero or several hook ids, or a protocol id
     * without the prefix, fails class initialization. Entries without `withPreference` keep the
     * plan-admission predicate from `of`.
     */
    private static final List<DeclarativeHook> ALL = List.of(
            DeclarativeHook.of(OptimizationCatalog.IMAGE_ARCHIVE_REUSE, VerifiedImageArchiveReuseInstaller::new)
                    .withPreference(NativeOptimizationPolicy::imageArchiveReuseEnabled),
            DeclarativeHook.of(OptimizationCatalog.FLOAT_ARRAY_PARSE_CACHE, VerifiedFloatArrayParseCacheInstaller::new)
                    .withPreference(NativeOptimizationPolicy::floatArrayParseCacheEnabled),
            DeclarativeHook.of(OptimizationCatalog.TEXTURE_UPLOAD_PREPARATION, VerifiedTextureUploadPreparationInstaller::new)
                    .withPreference(NativeOptimizationPolicy::textureUploadPreparationEnabled),
            DeclarativeHook.of(OptimizationCatalog.WARP_POSITION_PROJECTION, VerifiedWarpPositionProjectionInstaller::new)
                    .withPreference(NativeOptimizationPolicy::warpPositionProjectionEnabled),
            DeclarativeHook.of(OptimizationCatalog.MODEL_UPDATE_SKIP, VerifiedModelUpdateSkipInstaller::new)
                    .withPreference(NativeOptimizationPolicy::modelUpdateSkipEnabled),
            DeclarativeHook.of(OptimizationCatalog.INCREMENTAL_UPDATE, VerifiedIncrementalUpdateInstaller::new)
                    .withPreference(NativeOptimizationPolicy::incrementalUpdateEnabled),
            DeclarativeHook.of(OptimizationCatalog.REINIT_PAIR_ELISION, VerifiedReinitPairElisionInstaller::new)
                    .withPreference(NativeOptimizationPolicy::reinitPairElisionEnabled),
            DeclarativeHook.of(OptimizationCatalog.CURSOR_VALIDATION_ELISION, VerifiedCursorValidationElisionInstaller::new),
            DeclarativeHook.of(OptimizationCatalog.SCENE_HANDLER_CACHE, VerifiedSceneHandlerCacheInstaller::new),
            DeclarativeHook.of(OptimizationCatalog.CAMERA_MATRIX_CACHE, VerifiedCameraMatrixCacheInstaller::new),
            DeclarativeHook.of(OptimizationCatalog.WARP_NORMAL_POINT_ELISION, VerifiedWarpNormalPointElisionInstaller::new),
            DeclarativeHook.of(OptimizationCatalog.WARP_GRID_INTERPOLATION, VerifiedWarpGridInterpolationInstaller::new),
            DeclarativeHook.of(OptimizationCatalog.PARAMETER_ROW_REPAINT, VerifiedParameterRowRepaintInstaller::new),
            DeclarativeHook.of(OptimizationCatalog.MESH_HIT_TEST, VerifiedMeshHitTestInstaller::new),
            DeclarativeHook.of(OptimizationCatalog.RENDER_PASS_TRAVERSAL, VerifiedRenderPassTraversalInstaller::new),
            DeclarativeHook.of(OptimizationCatalog.EXTENDED_INTERPOLATION_SIBLING_ELISION, VerifiedExtendedInterpolationSiblingInstaller::new));

    private DeclarativeHooks() {
    }

    /**
     * Callers all share this same unmodifiable list instance.
     */
    static List<DeclarativeHook> all() {
        return ALL;
    }

    /**
     * Scans in list order and returns the first hook whose derived key equals `key`. It matches on
     * `key()`, which comes from `reportId`, not on `hookId`. An unknown key gives an empty
     * `Optional`.
     */
    static Optional<DeclarativeHook> byKey(String key) {
        return ALL.stream().filter(hook -> hook.key().equals(key)).findFirst();
    }

    /**
     * `reportId` is the protocol id, and `hookId` is the single hook id taken from the
     * optimization. `preference` decides activation against a `HookEnvironment`, and `installer`
     * builds the installer from an `InstallContext`.
     */
    record DeclarativeHook(
            String reportId,
            String hookId,
            Predicate<HookEnvironment> preference,
            Function<InstallContext, VerifiedHookInstaller> installer
    ) {
        static final String TOKEN_PREFIX = "verified-";
        private static final String PROTOCOL_PREFIX = "CALNOLIX_";
        /**
         * `of` accepts only optimizations whose hook-id set has exactly this many elements, so
         * `iterator().next()` yields the single id.
         */
        private static final int DERIVABLE_HOOK_IDS = 1;

        /**
         * Runs for every instance, including the copies made by `withPreference`. It guarantees
         * that `key()` can strip the prefix with `substring`.
         */
        DeclarativeHook {
            if (!reportId.startsWith(PROTOCOL_PREFIX)) {
                throw new IllegalArgumentException("declarative hook protocol id must start with " + PROTOCOL_PREFIX);
            }
        }

        /**
         * Needs a non-empty `protocols()` list, because `get(0)` on an empty list throws
         * `IndexOutOfBoundsException`, and this happens even while the error message is being
         * built.
         */
        static DeclarativeHook of(Optimization optimization, Function<InstallContext, VerifiedHookInstaller> installer) {
            if (optimization.hookIds().size() != DERIVABLE_HOOK_IDS) {
                throw new IllegalArgumentException("declarative hook " + optimization.protocols().get(0)
                        + " must declare exactly one hook id, not " + optimization.hookIds());
            }
            return new DeclarativeHook(optimization.protocols().get(0),
                    optimization.hookIds().iterator().next(),
                    environment -> environment.plan().admitted(optimization),
                    installer);
        }

        /**
         * Builds a new record and does not combine predicates. The plan-admission predicate set by
         * `of` is dropped and replaced by the given one.
         */
        DeclarativeHook withPreference(Predicate<HookEnvironment> preference) {
            return new DeclarativeHook(reportId, hookId, preference, installer);
        }

        String key() {
            // For example, CALNOLIX_MESH_HIT_TEST gives verified-mesh-hit-test. Locale.ROOT keeps
            // lowercasing independent of the default locale.
            return TOKEN_PREFIX + reportId.substring(PROTOCOL_PREFIX.length()).toLowerCase(Locale.ROOT).replace('_', '-');
        }
    }
}
