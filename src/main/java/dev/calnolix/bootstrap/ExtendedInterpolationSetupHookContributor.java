/*
 * Installs the incremental-setup optimization for extended interpolation when either a system
 * property or the native policy enables it. Otherwise it logs the decision and returns a refusal.
 * Once enabled, it builds the verified installer from the located host and installs it. It then
 * returns a handle that captures the installer's statistics, closes the installer and logs the
 * statistics.
 */
package dev.calnolix.bootstrap;

import java.util.Map;

final class ExtendedInterpolationSetupHookContributor extends NativeOptimizationHookContributor {
    ExtendedInterpolationSetupHookContributor() {
        super(
                "CALNOLIX_EXTENDED_INTERPOLATION_INCREMENTAL_SETUP",
                "cubism.editor-model.extended-interpolation-incremental-setup");
    }

    @Override
    AutoCloseable installAdmitted(HookEnvironment environment) throws Exception {
        // `Boolean.getBoolean` is true only when the system property exists and equals "true",
        // ignoring case.
        boolean validation = Boolean.getBoolean("calnolix.validation.extendedInterpolationIncrementalSetup");
        boolean production = NativeOptimizationPolicy.extendedInterpolationIncrementalSetupEnabled(environment);
        if (!validation && !production) {
            debug(environment, id() + " installation=NOT_ADMITTED");
            return refused("preference-disabled");
        }
        // `orElseThrow` throws `NoSuchElementException` if no host was located.
        HostClassLocator.LocatedHost host = environment.host().orElseThrow();
        VerifiedExtendedInterpolationSetupInstaller installer =
                new VerifiedExtendedInterpolationSetupInstaller(
                        environment.instrumentation(), host.artifact(), host.classLoader());
        installer.install();
        // The `refused=` part is added only when `failure()` is non-null. The close handle below
        // is returned in both cases.
        log(environment, id() + " incremental-setup=ACTIVE sites=" + installer.sites()
                + " version=" + installer.cubismVersion()
                + (installer.failure() == null ? "" : " refused=" + installer.failure()));
        return () -> {
            // The snapshot is taken before `close()`, so the logged stats show the state just
            // before shutdown.
            Map<String, Long> stats = installer.snapshot();
            installer.close();
            log(environment, id() + " incremental-setup=CLOSED stats=" + stats);
        };
    }
}
