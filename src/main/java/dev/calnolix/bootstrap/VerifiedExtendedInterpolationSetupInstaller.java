package dev.calnolix.bootstrap;

import dev.calnolix.adapter.cubism.optimization.extendedinterpolation.ExtendedInterpolationSetupBridge;
import dev.calnolix.adapter.cubism.optimization.extendedinterpolation.ExtendedInterpolationSetupTransformer;
import dev.calnolix.mapping.verification.HostArtifactDigest;
import dev.calnolix.mapping.verification.ReviewedHostArtifacts;

import java.lang.instrument.Instrumentation;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Weaves the incremental extended-interpolation setup transformer into the host's
 * {@code CModelSource} and publishes its bridge on the host loader.
 *
 * @see ExtendedInterpolationSetupBridge
 * @see ExtendedInterpolationSetupTransformer
 */
final class VerifiedExtendedInterpolationSetupInstaller implements AutoCloseable {

    /**
     * PolicyCheck.SKIP here, against REQUIRED on the sibling hook, means this admission does not
     * go through the policy check that the sibling's admits() performs.
     */
    static final String HOOK_ID = "cubism.editor-model.extended-interpolation-incremental-setup";
    static final Admission ADMISSION = new Admission(HOOK_ID, PolicyCheck.SKIP, JvmCheck.ANY);

    /** The number of matches the edit expects. */
    static final int EXPECTED_MATCHES = 2;

    /** The number of distinct classes edited. */
    static final int EXPECTED_OWNERS = 1;

    private final InstallContext context;
    private ExtendedInterpolationSetupBridge bridge;
    private VerifiedInstall<String> hook;

    VerifiedExtendedInterpolationSetupInstaller(
        Instrumentation instrumentation,
        Path artifact,
        ClassLoader loader
    ) {
        context = InstallContext.of(instrumentation, artifact, loader);
    }

    private WeaveSpec<String> spec() {
        return new WeaveSpec<>(
            ADMISSION,
            "incremental setup",
            VerifiedExtendedInterpolationSetupInstaller::resolve,
            new WeavePlan<>(
                VerifiedExtendedInterpolationSetupInstaller::targets,
                WeavePlan.PostCheck.NONE
            ),
            (version, launch) -> {
                // The bridge lives on the host loader: the edited class calls it
                // from the host side.
                bridge = new ExtendedInterpolationSetupBridge(launch.hostLoader());
                // The bridge field stays null until VerifiedInstall runs this factory, so
                // snapshot() throws NullPointerException before a successful install.
                return BridgeLayer.of(bridge::install, bridge);
            },
            WeaveEffects.none()
        );
    }

    private static Optional<String> resolve(Path artifact) throws Exception {
        // An empty result means no reviewed version matches the artifact's digest, which refuses
        // the install.
        return ReviewedHostArtifacts.cubismVersionOf(HostArtifactDigest.cached(artifact));
    }

    private static List<WeaveTarget> targets(String cubismVersion, WeaveSource source)
        throws Exception {
        Class<?> target = source.load("com/live2d/cubism/doc/model/CModelSource");
        ExtendedInterpolationSetupTransformer transformer =
            new ExtendedInterpolationSetupTransformer(
                source.loader(),
                source.artifact(),
                source.referenceBytes(target)
            );
        // One owner class with two expected matches, matching EXPECTED_OWNERS 1 and
        // EXPECTED_MATCHES 2.
        return List.of(WeaveTarget.single(
            target,
            transformer,
            EXPECTED_MATCHES,
            transformer::sites,
            transformer::failure
        ));
    }

    /** The number of sites the transformer rewrote. */
    int sites() {
        return transformer().sites();
    }

    String cubismVersion() {
        // Requires a successful install, because hook is null before it.
        return hook.contract();
    }

    /** The transformer's failure reason. */
    String failure() {
        return transformer().failure();
    }

    /** The bridge's counter snapshot. */
    Map<String, Long> snapshot() {
        return bridge.snapshot();
    }

    private ExtendedInterpolationSetupTransformer transformer() {
        // targets() always returns exactly one target, so index 0 is the CModelSource transformer.
        return hook.targets().get(0).transformer(ExtendedInterpolationSetupTransformer.class);
    }

    /** Installs the hook; a no-op when already installed. */
    synchronized void install() throws Exception {
        // Repeat calls return early, and synchronized keeps install and close from interleaving.
        if (hook != null) {
            return;
        }
        // Any attempt other than Installed becomes the refusal below. Exceptions thrown by install
        // itself propagate unchanged.
        if (VerifiedInstall.install(spec(), context) instanceof
                VerifiedInstall.Attempt.Installed<String> installed) {
            hook = installed.hook();
            return;
        }
        throw new IllegalStateException(
            "incremental setup refused: host-not-supported-or-hook-disabled");
    }

    /** Closes the installed hook, if any. */
    @Override
    public synchronized void close() {
        // close does not clear hook, so a later install() returns early and does not weave again.
        if (hook != null) {
            hook.close();
        }
    }

    boolean restored() {
        return hook != null && hook.restored();
    }
}
