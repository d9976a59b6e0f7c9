/*
 * Installs the verified clip-mask probe only when activation is requested through the system
 * property or a flag file under the home directory, and returns the installer as the closeable.
 * The activation channel is logged with the site count, Cubism version, woven and pending owners
 * and any failure.
 */
package dev.calnolix.bootstrap;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Per-frame clip-mask probe behind {@code calnolix.validation.clipMaskProbe}, off by default,
 * enablable as a JVM property or a home flag file.
 */
final class ClipMaskProbeHookContributor extends NativeOptimizationHookContributor {

    /**
     * Relative path, resolved against the home directory by activationChannel.
     */
    static final String ENABLE_FLAG =
            "state/dev.calnolix.validation.clip-mask-probe/enabled.flag";

    ClipMaskProbeHookContributor() {
        super("CALNOLIX_CLIP_MASK_PROBE");
    }

    @Override
    AutoCloseable installAdmitted(HookEnvironment environment) throws Exception {
        String channel = activationChannel(environment.options().home());
        // A null channel means neither source requested the probe, so a refusal handle is
        // returned.
        if (channel == null) {
            debug(environment, id() + " installation=NOT_ADMITTED");
            return refused("preference-disabled");
        }
        HostClassLocator.LocatedHost host = environment.host().orElseThrow();
        VerifiedClipMaskProbeInstaller installer = new VerifiedClipMaskProbeInstaller(
                environment.instrumentation(), host.artifact(), host.classLoader(),
                environment.loadedClasses());
        installer.install();
        log(environment, id() + " probe=ACTIVE via=" + channel
                + " sites=" + installer.sites()
                + " version=" + installer.cubismVersion()
                + " owners=" + installer.wovenOwners()
                + " pending=" + installer.pendingOwners()
                + ((installer.failure() == null) ? "" : " refused=" + installer.failure()));
        return installer;
    }

    /** How activation was requested — the property wins over the home flag, which wins over nothing. */
    static String activationChannel(Path home) {
        if (Boolean.getBoolean("calnolix.validation.clipMaskProbe")) {
            return "property";
        }
        // A null home skips the flag check, and the flag must be a regular file, so a directory at
        // that path does not count.
        if (home != null && Files.isRegularFile(home.resolve(ENABLE_FLAG))) {
            return "home-flag";
        }
        return null;
    }
}
