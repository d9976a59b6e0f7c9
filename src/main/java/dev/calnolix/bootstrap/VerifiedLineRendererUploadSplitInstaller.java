/*
 * Installs the GLineRenderer upload-split rewrite through VerifiedInstall, and only for host
 * artifacts whose digest maps to a known contract. The spec builds a single target for
 * GLineRenderer after checking that the required dependency methods exist. It also creates a
 * bridge and keeps it in a field so snapshot can report on it. install, snapshot and close all
 * synchronize on the installer, and install does nothing once a hook is held.
 */
package dev.calnolix.bootstrap;

import dev.calnolix.adapter.cubism.optimization.HostMemberVerifier;
import dev.calnolix.adapter.cubism.optimization.lineupload.LineRendererUploadSplitBridge;
import dev.calnolix.adapter.cubism.optimization.lineupload.LineRendererUploadSplitTarget;
import dev.calnolix.adapter.cubism.optimization.lineupload.LineRendererUploadSplitTransformer;
import dev.calnolix.config.RuntimeStartupConfig;
import dev.calnolix.mapping.verification.HostArtifactDigest;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Exact-artifact installer for GLineRenderer upload splitting.
 */
final class VerifiedLineRendererUploadSplitInstaller implements AutoCloseable {
    static final String HOOK_ID = "cubism.render.line-renderer-upload-split";
    static final Admission ADMISSION =
            new Admission(HOOK_ID, PolicyCheck.REQUIRED, JvmCheck.ANY);
    /**
     * Exactly one rewritten site in GLineRenderer is accepted; any other count fails verification
     * and undoes the install.
     */
    static final int EXPECTED_MATCHES = 1;
    static final int EXPECTED_OWNERS = 1;

    private final InstallContext context;
    private LineRendererUploadSplitBridge bridge;
    private VerifiedInstall<LineRendererUploadSplitTarget> hook;

    VerifiedLineRendererUploadSplitInstaller(InstallContext context) {
        this.context = context;
    }

    /**
     * Makes the same admission check as install and also checks that the digest maps to a known
     * contract, without using instrumentation.
     */
    static boolean admitted(Path artifact, RuntimeStartupConfig startup, boolean hookRequested) throws IOException {
        return VerifiedInstall.admits(ADMISSION, startup, hookRequested, Runtime.version().feature())
                && LineRendererUploadSplitTarget.of(HostArtifactDigest.cached(artifact)).isPresent();
    }

    private static Optional<LineRendererUploadSplitTarget> resolve(Path artifact) throws Exception {
        return LineRendererUploadSplitTarget.of(HostArtifactDigest.cached(artifact));
    }

    private WeaveSpec<LineRendererUploadSplitTarget> spec() {
        return new WeaveSpec<>(
                ADMISSION,
                "line-renderer upload split",
                VerifiedLineRendererUploadSplitInstaller::resolve,
                new WeavePlan<>(VerifiedLineRendererUploadSplitInstaller::targets, WeavePlan.PostCheck.NONE),
                (contract, launch) -> {
                    // Setting the field here happens during binding, so the bridge exists even if
                    // weaving later fails.
                    bridge = new LineRendererUploadSplitBridge(launch.hostLoader());
                    return BridgeLayer.of(bridge::install, bridge);
                },
                WeaveEffects.none());
    }

    private static List<WeaveTarget> targets(
            LineRendererUploadSplitTarget contract,
            WeaveSource source) throws Exception {
        Class<?> owner = source.load("com/live2d/graphics3d/component/GLineRenderer");
        // Each dependency method must exist on the host before the transformer is built; a missing
        // one throws and stops the install.
        for (LineRendererUploadSplitTarget.Dep dependency : LineRendererUploadSplitTarget.DEPENDENCIES) {
            HostMemberVerifier.requireMethod(
                    source.load(dependency.owner()), dependency.name(), dependency.descriptor());
        }
        LineRendererUploadSplitTransformer transformer = new LineRendererUploadSplitTransformer(
                source.loader(), source.artifact(), source.referenceBytes(owner));
        return List.of(WeaveTarget.single(
                owner, transformer, EXPECTED_MATCHES, transformer::matches, transformer::failure));
    }

    synchronized void install() throws Exception {
        if (hook != null) return;
        // If weaving throws, hook stays null and the exception propagates, so a later call tries
        // again.
        if (VerifiedInstall.install(spec(), context) instanceof VerifiedInstall.Attempt.Installed<LineRendererUploadSplitTarget> installed) {
            hook = installed.hook();
            return;
        }
        // Both kinds of refusal report the same shared reason.
        throw new IllegalStateException("line-renderer upload split refused: " + VerifiedInstall.ADMISSION_REFUSED);
    }

    synchronized Map<String, Long> snapshot() {
        // Empty until binding has created the bridge.
        return bridge == null ? Map.of() : bridge.snapshot();
    }

    @Override
    public synchronized void close() {
        if (hook != null) hook.close();
    }

    boolean restored() {
        // False when no install has succeeded.
        return hook != null && hook.restored();
    }
}
