/*
 * Installs model-instance update coalescing when the preference enables it and the installer
 * admits the host artifact on the running JVM feature release, returning the installer as the
 * handle that undoes it.
 */
package dev.calnolix.bootstrap;

final class ModelInstanceCoalesceHookContributor extends NativeOptimizationHookContributor {
    ModelInstanceCoalesceHookContributor() {
        super("CALNOLIX_MODEL_INSTANCE_COALESCE", "cubism.model-instance-update-coalesce");
    }

    @Override
    AutoCloseable installAdmitted(HookEnvironment environment) throws Exception {
        boolean production = NativeOptimizationPolicy.modelInstanceCoalesceEnabled(environment);
        if (!production) {
            debug(environment, id() + " installation=NOT_ADMITTED");
            return refused("preference-disabled");
        }
        var host = environment.host().orElseThrow();
        if (!VerifiedModelInstanceCoalesceInstaller.admitted(
                host.artifact(), true, Runtime.version().feature())) {
            debug(environment, id() + " installation=NOT_ADMITTED");
            return refused("host-not-supported-or-hook-disabled");
        }
        VerifiedModelInstanceCoalesceInstaller installer = new VerifiedModelInstanceCoalesceInstaller(
                environment.instrumentation(), host.artifact(), host.classLoader());
        // If install() throws, the exception propagates and nothing is logged, so the completion
        // line appears only after a successful installation.
        installer.install();
        // The log records the installer's source version and its stats snapshot taken right after
        // installing.
        log(environment, id() + " installation=COMPLETE version="
                + installer.sourceVersion() + " stats=" + installer.snapshot());
        return installer;
    }
}
