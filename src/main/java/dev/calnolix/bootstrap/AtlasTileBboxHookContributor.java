/*
 * Decides at startup whether to install the atlas tile bounding-box hook, then installs it. The
 * checks run in order: the optimization plan's preference, then the startup policy, then whether
 * the located host jar matches a reviewed Cubism version and target class. Only after all three
 * pass does it hand the guarded instrumentation to the verified installer. Any outcome other than
 * INSTALLED is turned into a reported refusal.
 */
package dev.calnolix.bootstrap;

import dev.calnolix.adapter.cubism.optimization.ReviewedHostContract;
import dev.calnolix.adapter.cubism.textureatlas.image.AtlasTileBboxTarget;
import dev.calnolix.adapter.cubism.textureatlas.image.VerifiedAtlasTileBboxInstaller;
import dev.calnolix.config.optimization.OptimizationCatalog;

import java.util.List;

/**
 * Starts the atlas tile bounding-box instrumentation when the preference and the startup policy
 * ask for it and the host is a reviewed build with a reviewed target class; declines everywhere
 * else.
 */
final class AtlasTileBboxHookContributor extends NativeOptimizationHookContributor {
    /**
     * Each reviewed target becomes one candidate keyed by its Cubism version. The target's dotted
     * class name is turned into the slash-separated internal form, so a target such as a.b.C is
     * matched as a/b/C.
     */
    private static final List<ReviewedHostContract.Candidate<AtlasTileBboxTarget>> CANDIDATES =
            AtlasTileBboxTarget.REVIEWED.stream()
                    .map(target -> new ReviewedHostContract.Candidate<>(target.cubismVersion(),
                            List.of(target.className().replace('.', '/')), target))
                    .toList();

    AtlasTileBboxHookContributor() {
        super("CALNOLIX_ATLAS_TILE_BBOX", "cubism.textureatlas.tile-bbox");
    }

    @Override
    AutoCloseable installAdmitted(HookEnvironment environment) {
        if (!environment.plan().admitted(OptimizationCatalog.ATLAS_TILE_BBOX)) {
            return refused("preference-disabled");
        }
        // The host lookup cannot be empty here, because runPhase calls admitted first and the base
        // class admits only when a host is present.
        if (!PolicyCheck.REQUIRED.admits(environment.startupPolicy(), policyId())
                || !ReviewedHostContract.resolved(environment.host().orElseThrow().artifact(), CANDIDATES)) {
            return refused(VerifiedInstall.ADMISSION_REFUSED);
        }
        VerifiedAtlasTileBboxInstaller.Installation installation = VerifiedAtlasTileBboxInstaller.install(
                environment.instrumentation(), code -> log(environment, id() + " " + code));
        // Any status other than INSTALLED is reported as a refusal whose reason is the status
        // name, and the caller gets back a handle with nothing to close.
        return installation.status() == VerifiedAtlasTileBboxInstaller.Status.INSTALLED
                ? installation : refused(installation.status().name());
    }
}
