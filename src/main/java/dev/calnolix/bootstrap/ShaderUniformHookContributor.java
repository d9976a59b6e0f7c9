/*
 * Gates the shader uniform hook on the startup policy and the user preference, then installs it
 * through VerifiedShaderUniformInstaller during the premain phase. A callback turns installer
 * codes into installed or not-installed diagnostics, so the state stays pending until the target
 * class loads. The returned closer reports a closed state, and a declined or failed install
 * returns a no-op closer.
 */
package dev.calnolix.bootstrap;

import dev.calnolix.adapter.cubism.shader.VerifiedShaderUniformInstaller;
import dev.calnolix.config.NativeOptimizationDiagnostics;
import dev.calnolix.config.RuntimeStartupConfig;
import dev.calnolix.runtime.log.RuntimeDiagnostics;

import java.util.function.Consumer;

final class ShaderUniformHookContributor implements ReportedHookContributor {
  /** Persisted policy identity; distinct from the reported detector id. */
  static final String HOOK_POLICY_ID = "cubism.shader.uniform";

  @Override
  public String id() {
    return "CALNOLIX_SHADER_UNIFORM";
  }

  @Override
  public String policyId() {
    return HOOK_POLICY_ID;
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
    // A missing policy refuses before the preference is read, so no preference line is logged in
    // that case.
    if (policy == null) {
      NativeOptimizationDiagnostics.installed(id(), "not-installed", "policy-missing");
      return false;
    }
    // The preference alone does not admit; CalnolixAgent combines it with the policy.
    boolean requested = NativeOptimizationPolicy.shaderUniformEnabled(environment);
    boolean admitted =
        CalnolixAgent.shaderUniformEnabled(policy, requested);
    // The reason tells the two refusals apart: a requested but refused hook reports
    // policy-disabled.
    if (!admitted) {
      NativeOptimizationDiagnostics.installed(
          id(),
          "not-installed",
          requested ? "policy-disabled" : "preference-disabled");
    }
    return admitted;
  }

  @Override
  public AutoCloseable install(HookEnvironment environment) throws Exception {
    NativeOptimizationDiagnostics.installed(id(), "pending", "waiting-class-load");
    Consumer<String> diagnosticCallback =
        code -> {
          RuntimeDiagnostics.debug("shader-uniform", code);
          // A code such as SHADER_UNIFORM_PATCHED_X is reported as installed with detail
          // PATCHED_X; codes with neither prefix are only debug-logged.
          if (code.startsWith("SHADER_UNIFORM_PATCHED_")) {
            NativeOptimizationDiagnostics.installed(
                id(), "installed", code.substring("SHADER_UNIFORM_".length()));
          } else if (code.startsWith("SHADER_UNIFORM_DECLINED_")) {
            NativeOptimizationDiagnostics.installed(
                id(), "not-installed", code.substring("SHADER_UNIFORM_".length()));
          }
        };
    try {
      VerifiedShaderUniformInstaller.Installation handle =
          VerifiedShaderUniformInstaller.install(
              environment.instrumentation(), diagnosticCallback);
      // A null handle means the installer declined.
      if (handle != null) {
        return () -> {
          // The finally block records the closed state even if closing the handle throws.
          try {
            handle.close();
          } finally {
            NativeOptimizationDiagnostics.installed(
                id(), "not-installed", "closed");
          }
        };
      }
      NativeOptimizationDiagnostics.installed(id(), "not-installed", "declined");
      return () -> {};
    } catch (RuntimeException | LinkageError failure) {
      RuntimeDiagnostics.error("shader-uniform", "Shader uniform optimization admission declined", failure);
      NativeOptimizationDiagnostics.installed(
          id(), "not-installed", "failed");
      return () -> {};
    }
  }
}
