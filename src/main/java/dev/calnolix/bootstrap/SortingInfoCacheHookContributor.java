/*
 * Installs the sorting-info cache hook once two gates pass: the plan must admit the catalog entry,
 * and the verified installer must accept the located host artifact under the plan's policy. Either
 * refusal logs at debug level and returns a refused handle with its reason; on success the
 * installer itself is the closeable handle.
 */
package dev.calnolix.bootstrap;

import dev.calnolix.config.optimization.OptimizationCatalog;

final class SortingInfoCacheHookContributor extends NativeOptimizationHookContributor {
    SortingInfoCacheHookContributor() {
        super("CALNOLIX_SORTING_INFO_CACHE", "cubism.render.sorting-info-cache");
    }

    @Override
    AutoCloseable installAdmitted(HookEnvironment environment) throws Exception {
        if (!environment.plan().admitted(OptimizationCatalog.SORTING_INFO_CACHE)) {
            debug(environment, id() + " installation=NOT_ADMITTED");
            return refused("preference-disabled");
        }
        // orElseThrow fails when no host was located, so this path needs the environment to carry
        // one.
        HostClassLocator.LocatedHost host = environment.host().orElseThrow();
        if (!VerifiedSortingInfoCacheInstaller.admitted(host.artifact(), environment.plan().policy(), true)) {
            debug(environment, id() + " installation=NOT_ADMITTED");
            return refused("host-not-supported-or-hook-disabled");
        }
        VerifiedSortingInfoCacheInstaller installer = new VerifiedSortingInfoCacheInstaller(InstallContext.of(environment));
        installer.install();
        log(environment, id() + " sortingCache=ACTIVE meshContainerIndexed=ACTIVE");
        return installer;
    }
}
