/*
 * Installs the skipped-frame mesh setup elision once the preference, the plan's relation decision
 * and a verified host check all pass. Each refusal is logged with its reason and returned through
 * refused.
 */
package dev.calnolix.bootstrap;

import dev.calnolix.config.optimization.OptimizationCatalog;
import dev.calnolix.mapping.verification.HostArtifactDigest;

import java.util.Optional;

final class SkippedFrameMeshSetupElisionHookContributor
    extends NativeOptimizationHookContributor {
  SkippedFrameMeshSetupElisionHookContributor() {
    super("CALNOLIX_MESH_SETUP_ELISION", "cubism.render.mesh-setup-elision");
  }

  @Override
  AutoCloseable installAdmitted(HookEnvironment environment) throws Exception {
    // The validation system property bypasses the preference and relation checks but not host
    // verification.
    boolean validation = Boolean.getBoolean("calnolix.validation.meshSetupElision");
    if (!validation && !NativeOptimizationPolicy.meshSetupElisionEnabled(environment)) {
      debug(environment, id() + " installation=NOT_ADMITTED");
      return refused("preference-disabled");
    }
    if (!validation) {
      // Only a refusal caused by a dependency or conflict relation is present here; a disabled
      // preference was already handled above.
      Optional<OptimizationPlan.Decision.Refused> relation =
          environment.plan().relationRefusal(OptimizationCatalog.MESH_SETUP_ELISION);
      if (relation.isPresent()) {
        debug(environment, id() + " installation=NOT_ADMITTED reason=" + relation.get().reasonCode());
        return refused(relation.get().reasonCode());
      }
    }
    // orElseThrow throws NoSuchElementException when no host class was located.
    HostClassLocator.LocatedHost host = environment.host().orElseThrow();
    if (!VerifiedSkippedFrameMeshSetupElisionInstaller.admitted(
        HostArtifactDigest.cached(host.artifact()),
        environment.plan().policy(),
        true,
        Runtime.version().feature())) {
      debug(environment, id() + " installation=NOT_ADMITTED");
      return refused("host-not-supported-or-hook-disabled");
    }
    VerifiedSkippedFrameMeshSetupElisionInstaller installer =
        new VerifiedSkippedFrameMeshSetupElisionInstaller(InstallContext.of(environment));
    installer.install();

    log(
        environment,
        id()
            + " elision=ACTIVE sites="
            + installer.sites()
            + " target=com/live2d/graphics3d/mesh/GMesh2.setup(Lcom/live2d/graphics3d/a;)V");
    // The installer itself is the closer handed back to the caller.
    return installer;
  }
}
