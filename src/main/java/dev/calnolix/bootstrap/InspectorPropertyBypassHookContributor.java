/*
 * Installs the verified inspector property bypass when it is enabled by either a validation system
 * property or the native optimization policy. It also requires the located host's artifact to pass
 * the installer's admission check for the running Java feature version. Otherwise it returns a
 * refusal with a reason. On success it logs the result and returns a closer that shuts the
 * installer down.
 */
package dev.calnolix.bootstrap;

import java.util.Map;

final class InspectorPropertyBypassHookContributor extends NativeOptimizationHookContributor {
    InspectorPropertyBypassHookContributor() {
        super("CALNOLIX_INSPECTOR_PROPERTY_BYPASS", "cubism.editor-model.inspector-property-bypass");
    }

    @Override
    AutoCloseable installAdmitted(HookEnvironment environment) throws Exception {
        // Boolean.getBoolean is true only when the system property equals "true", ignoring case.
        // Either this flag or the policy is enough to proceed.
        boolean validation = Boolean.getBoolean("calnolix.validation.inspectorPropertyBypass");
        boolean production = NativeOptimizationPolicy.inspectorPropertyBypassEnabled(environment);
        if (!validation && !production) {
            debug(environment, id() + " installation=NOT_ADMITTED");
            return refused("preference-disabled");
        }
        // Throws if no host was located.
        HostClassLocator.LocatedHost host = environment.host().orElseThrow();
        if (!VerifiedInspectorPropertyBypassInstaller.admitted(host.artifact(), true, Runtime.version().feature())) {
            debug(environment, id() + " installation=NOT_ADMITTED");
            return refused("host-not-supported-or-hook-disabled");
        }
        VerifiedInspectorPropertyBypassInstaller installer = new VerifiedInspectorPropertyBypassInstaller(
                environment.instrumentation(), host.artifact(), host.classLoader());
        installer.install();
        // A non-null failure still logs COMPLETE, with the refusal reason appended, and still
        // returns the closer.
        log(environment, id() + " installation=COMPLETE version=" + installer.cubismVersion()
                + " sites=" + installer.sites() + " stats=" + installer.snapshot()
                + (installer.failure() == null ? "" : " refused=" + installer.failure()));
        return () -> {
            // The stats are captured before close so that the log reflects their state before the
            // installer shuts down.
            Map<String, Long> stats = installer.snapshot();
            installer.close();
            log(environment, id() + " installation=CLOSED stats=" + stats);
        };
    }
}
