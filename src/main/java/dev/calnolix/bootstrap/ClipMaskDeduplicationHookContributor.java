/*
 * Installs the verified clip-mask deduplication hook when either the validation system property or
 * the production policy enables it. After install it logs dedupe and scissor status, site count,
 * Cubism version and any refusal reasons. The returned closeable snapshots the statistics, closes
 * the installer and logs those stats.
 */
package dev.calnolix.bootstrap;

import dev.calnolix.adapter.cubism.optimization.clipmask.ClipMaskScissorBridge;

import java.util.Map;

/**
 * Per-frame clip-mask deduplication, installed when the preference allows it or
 * {@code calnolix.validation.clipMaskDeduplication} is set.
 */
final class ClipMaskDeduplicationHookContributor extends NativeOptimizationHookContributor {

    ClipMaskDeduplicationHookContributor() {
        super("CALNOLIX_CLIP_MASK_DEDUPE", "cubism.render.clip-mask-dedupe");
    }

    @Override
    AutoCloseable installAdmitted(HookEnvironment environment) throws Exception {
        // Boolean.getBoolean is true only when the system property equals "true", ignoring case.
        boolean validation = Boolean.getBoolean("calnolix.validation.clipMaskDeduplication");
        boolean production = NativeOptimizationPolicy.clipMaskDeduplicationEnabled(environment);
        if (!validation && !production) {
            debug(environment, id() + " installation=NOT_ADMITTED");
            return refused("preference-disabled");
        }
        HostClassLocator.LocatedHost host = environment.host().orElseThrow();
        VerifiedClipMaskDeduplicationInstaller installer = new VerifiedClipMaskDeduplicationInstaller(
                environment.instrumentation(), host.artifact(), host.classLoader());
        installer.install();
        // Scissor reads REFUSED when it has a failure, otherwise ACTIVE or DISABLED by preference;
        // each refusal field is appended only when non-null.
        log(environment, id() + " dedupe=ACTIVE scissor="
                + ((installer.scissorFailure() != null) ? "REFUSED"
                        : ClipMaskScissorBridge.enabledByPreference() ? "ACTIVE" : "DISABLED")
                + " sites=" + installer.sites()
                + " version=" + installer.cubismVersion()
                + ((installer.failure() == null) ? "" : " refused=" + installer.failure())
                + ((installer.scissorFailure() == null) ? "" : " scissorRefused=" + installer.scissorFailure()));
        return () -> {
            // The snapshot is taken before close so the final counts are read while the installer
            // is still open.
            Map<String, Long> stats = installer.snapshot();
            installer.close();
            log(environment, id() + " dedupe=CLOSED stats=" + stats);
        };
    }
}
