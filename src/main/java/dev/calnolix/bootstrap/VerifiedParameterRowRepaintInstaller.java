package dev.calnolix.bootstrap;

import dev.calnolix.adapter.cubism.optimization.HostMemberVerifier;
import dev.calnolix.adapter.cubism.optimization.paramrow.ParameterRowRepaintBridge;
import dev.calnolix.adapter.cubism.optimization.paramrow.ParameterRowRepaintTarget;
import dev.calnolix.adapter.cubism.optimization.paramrow.ParameterRowRepaintTransformer;
import dev.calnolix.config.RuntimeStartupConfig;
import dev.calnolix.mapping.verification.HostArtifactDigest;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

/**
 * Installer for the Cubism parameter row repaint hook (the hook
 * {@code cubism.ui.parameter-row-repaint}): the declarative {@link WeaveSpec}
 * handed to {@link VerifiedInstall}, which admission-gates, resolves the
 * {@link ParameterRowRepaintTarget} from the host digest, verifies the
 * controller's member dependencies, runs the
 * {@link ParameterRowRepaintTransformer}, demands all three sites prove, and
 * installs the {@link ParameterRowRepaintBridge}.
 */
final class VerifiedParameterRowRepaintInstaller implements VerifiedHookInstaller {

    static final String HOOK_ID = "cubism.ui.parameter-row-repaint";
    static final Admission ADMISSION = new Admission(HOOK_ID, PolicyCheck.REQUIRED,
            JvmCheck.AT_LEAST_17);

    /**
     * The weave must match the controller exactly once.
     */
    static final int EXPECTED_MATCHES = 1;
    static final int EXPECTED_OWNERS = 1;

    private static final String FEATURE_NAME = "parameter row repaint";
    private static final String SITES_PREFIX = "sites=";
    private static final String REFUSED_MESSAGE =
            "parameter row repaint refused: host-not-supported-or-hook-disabled";

    static final WeaveSpec<ParameterRowRepaintTarget> SPEC = new WeaveSpec<>(
            ADMISSION,
            FEATURE_NAME,
            VerifiedParameterRowRepaintInstaller::resolve,
            new WeavePlan<>(
                    VerifiedParameterRowRepaintInstaller::targets,
                    VerifiedParameterRowRepaintInstaller::sitesProven),
            (target, launch) -> {
                // The bridge is bound to the host's class loader and the resolved target.
                ParameterRowRepaintBridge bridge = new ParameterRowRepaintBridge(
                        launch.hostLoader(), target);
                return BridgeLayer.of(bridge::install, bridge);
            },
            WeaveEffects.none());

    private final InstallContext context;
    private VerifiedInstall<ParameterRowRepaintTarget> hook;

    VerifiedParameterRowRepaintInstaller(InstallContext context) {
        this.context = context;
    }

    /**
     * The pre-install gate: {@code REQUIRED} admission, then the host digest
     * resolving a target.
     *
     * @param artifact  the host jar whose digest gates the resolve
     * @param config    the startup admission inputs
     * @param requested whether the hook is requested
     * @param jvm       the running JVM feature version
     * @return {@code true} when the hook is admitted and a target resolves
     */
    static boolean admitted(Path artifact, RuntimeStartupConfig config,
            boolean requested, int jvm) throws IOException {
        // Short-circuits: the host digest is only read once admission passes.
        return VerifiedInstall.admits(ADMISSION, config, requested, jvm)
                && ParameterRowRepaintTarget.of(
                        HostArtifactDigest.cached(artifact)).isPresent();
    }

    /**
     * Resolves the target from the host digest.
     *
     * @param artifact the host jar
     * @return the resolved target, or empty when the host has none
     */
    private static Optional<ParameterRowRepaintTarget> resolve(Path artifact)
            throws Exception {
        return ParameterRowRepaintTarget.of(HostArtifactDigest.cached(artifact));
    }

    /**
     * The controller as a single weave target, after verifying that every
     * referenced method and field exists on its owner.
     *
     * @param target the resolved coordinates
     * @param source the per-load source handed by the weaver
     * @return the single target
     */
    private static List<WeaveTarget> targets(ParameterRowRepaintTarget target,
            WeaveSource source) throws Exception {
        Class<?> controllerOwner = source.load(target.controllerOwner());
        // Every method and field dependency is checked on its loaded owner before the transformer
        // is built, so a host missing a member fails here rather than during rewriting.
        for (ParameterRowRepaintTarget.MethodDep dep : target.methodDependencies()) {
            HostMemberVerifier.requireMethod(
                    source.load(dep.owner()), dep.name(), dep.descriptor());
        }
        for (ParameterRowRepaintTarget.FieldDep dep : target.fieldDependencies()) {
            HostMemberVerifier.requireField(
                    source.load(dep.owner()), dep.name(), dep.descriptor());
        }
        ParameterRowRepaintTransformer transformer = new ParameterRowRepaintTransformer(
                source.loader(), source.artifact(),
                source.referenceBytes(controllerOwner), target);
        return List.of(WeaveTarget.single(controllerOwner, transformer,
                EXPECTED_MATCHES, transformer::matches, transformer::failure));
    }

    /**
     * All-or-nothing site check: anything but all three sites is refused.
     *
     * @param targets the scope's targets
     * @return the mismatch token, or {@code null} when all sites prove
     */
    private static String sitesProven(List<WeaveTarget> targets) {
        // Index 0 relies on targets() always returning a one-element list holding the controller.
        int sites = targets.get(0)
                .transformer(ParameterRowRepaintTransformer.class).sites();
        // All-or-nothing: only exactly three proven sites returns null, meaning proven. Any other
        // count comes back as a token, so two sites gives "sites=2" and zero gives "sites=0".
        return sites == 3 ? null : SITES_PREFIX + sites;
    }

    @Override
    public boolean admits(InstallContext context) {
        try {
            // The hook counts as requested whenever this installer is asked.
            return admitted(context.artifact(), context.policy(), true,
                    context.jvmFeature());
        } catch (IOException unreadable) {
            return false;
        }
    }

    @Override
    public synchronized void install() throws Exception {
        // Repeat calls after a successful install return without weaving again.
        if (hook != null) {
            return;
        }
        var attempt = VerifiedInstall.install(SPEC, context);
        if (attempt instanceof VerifiedInstall.Attempt.Installed<ParameterRowRepaintTarget> installed) {
            this.hook = installed.hook();
        } else {
            // Every outcome other than Installed is refused with the same message. The hook stays
            // null, so a later call tries again.
            throw new IllegalStateException(REFUSED_MESSAGE);
        }
    }

    @Override
    public synchronized void close() {
        // The hook is not cleared on close, so restored() still reads the closed hook and a later
        // install() returns early.
        if (hook != null) {
            hook.close();
        }
    }

    boolean restored() {
        return hook != null && hook.restored();
    }
}
