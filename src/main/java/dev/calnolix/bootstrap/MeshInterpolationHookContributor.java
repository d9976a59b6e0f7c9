/*
 * Decides on and installs mesh interpolation and model serialization during premain, reporting
 * interpolation status through NativeOptimizationDiagnostics. admitted() and install() each
 * recompute both flags from the startup policy, the interpolation preference and the
 * "calnolix.modelSerialization.enabled" property. The hook proceeds when either flag is on, but
 * only interpolation status is recorded. install() returns a handle whose close undoes the
 * installation; a null installer result or a runtime or linkage failure yields a handle that does
 * nothing.
 */
package dev.calnolix.bootstrap;

import dev.calnolix.adapter.cubism.interpolation.VerifiedMeshInterpolationInstaller;
import dev.calnolix.config.NativeOptimizationDiagnostics;
import dev.calnolix.config.RuntimeStartupConfig;
import dev.calnolix.runtime.log.RuntimeDiagnostics;

import java.util.function.Consumer;

final class MeshInterpolationHookContributor implements ReportedHookContributor {
    static final String INTERPOLATION_POLICY_ID = "cubism.mesh.interpolation";
    static final String SERIALIZATION_POLICY_ID = "cubism.model.serialization";

    @Override
    public String id() {
        return "CALNOLIX_MESH_INTERPOLATION";
    }

    @Override
    public String policyId() {
        return INTERPOLATION_POLICY_ID;
    }

    @Override
    public Phase phase() {
        return Phase.PREMAIN;
    }

    @Override
    public boolean closesOnProcessExit() {
        return true;
    }

    @Override
    public boolean admitted(HookEnvironment environment) {
        RuntimeStartupConfig policy = environment.startupPolicy();
        // Without a policy neither feature is admitted.
        if (policy == null) {
            NativeOptimizationDiagnostics.installed(id(), "not-installed", "policy-missing");
            return false;
        }
        boolean requested = NativeOptimizationPolicy.meshInterpolationEnabled(environment);
        boolean interpolation = CalnolixAgent.meshInterpolationEnabled(
                policy, requested);
        boolean serialization = CalnolixAgent.modelSerializationEnabled(
                policy, Boolean.parseBoolean(System.getProperty(
                        "calnolix.modelSerialization.enabled", "false")));
        // Serialization alone admits the hook, even while interpolation is reported as not
        // installed.
        boolean admitted = interpolation || serialization;
        if (!interpolation) {
            NativeOptimizationDiagnostics.installed(id(), "not-installed",
                    requested ? "policy-disabled" : "preference-disabled");
        }
        return admitted;
    }

    @Override
    public AutoCloseable install(HookEnvironment environment) throws Exception {
        RuntimeStartupConfig policy = environment.startupPolicy();
        boolean requested = NativeOptimizationPolicy.meshInterpolationEnabled(environment);
        boolean interpolation = CalnolixAgent.meshInterpolationEnabled(
                policy, requested);
        boolean serialization = CalnolixAgent.modelSerializationEnabled(
                policy, Boolean.parseBoolean(System.getProperty(
                        "calnolix.modelSerialization.enabled", "false")));
        if (interpolation) {
            // Status stays pending until the installer reports a patch or decline through the
            // callback below.
            NativeOptimizationDiagnostics.installed(id(), "pending", "waiting-class-load");
        } else {
            NativeOptimizationDiagnostics.installed(id(), "not-installed",
                    requested ? "policy-disabled" : "preference-disabled");
        }
        // Every code is logged at debug level, but only when interpolation is on do patch and
        // decline codes update status; for example, "MESH_INTERPOLATION_DECLINED_x" records reason
        // "DECLINED_x".
        Consumer<String> diagnosticCallback = code -> {
            RuntimeDiagnostics.debug(
                    "mesh-interpolation", code);
            if (interpolation) {
                if (code.startsWith("MESH_INTERPOLATION_PATCHED_")) {
                    NativeOptimizationDiagnostics.installed(id(), "installed",
                            code.substring("MESH_INTERPOLATION_".length()));
                } else if (code.startsWith("MESH_INTERPOLATION_DECLINED_")) {
                    NativeOptimizationDiagnostics.installed(id(), "not-installed",
                            code.substring("MESH_INTERPOLATION_".length()));
                }
            }
        };
        try {
            VerifiedMeshInterpolationInstaller.Installation handle =
                    VerifiedMeshInterpolationInstaller.install(environment.instrumentation(),
                            diagnosticCallback, interpolation, serialization);
            // A null handle means nothing was installed, so a no-op closer is returned.
            if (handle == null) {
                NativeOptimizationDiagnostics.installed(id(), "not-installed",
                        requested ? "declined" : "preference-disabled");
                return () -> {
                };
            }
            return () -> {
                // The finally block marks the status closed even when handle.close() throws.
                try {
                    handle.close();
                } finally {
                    NativeOptimizationDiagnostics.installed(id(), "not-installed", "closed");
                }
            };
        } catch (RuntimeException | LinkageError failure) {
            RuntimeDiagnostics.error(
                    "mesh-interpolation", "Interpolation optimization admission declined", failure);
            NativeOptimizationDiagnostics.installed(id(), "not-installed", "failed");
            return () -> {
            };
        }
    }
}
