/*
 * Installs the mesh-setup elision through VerifiedInstall like the verified hooks, but it is not a
 * VerifiedHookInstaller: it has no admits method, its static admitted takes an already computed
 * digest, and its caller reads the guarded site count through sites after install. targets refuses
 * a setup method whose reference body is not the reviewed shape before any transformer is built.
 */
package dev.calnolix.bootstrap;

import dev.calnolix.adapter.cubism.optimization.ReviewedMethodShape;
import dev.calnolix.adapter.cubism.optimization.meshsetup.SkippedFrameMeshSetupElisionBridge;
import dev.calnolix.adapter.cubism.optimization.meshsetup.SkippedFrameMeshSetupElisionTarget;
import dev.calnolix.adapter.cubism.optimization.meshsetup.SkippedFrameMeshSetupElisionTransformer;
import dev.calnolix.config.RuntimeStartupConfig;
import dev.calnolix.mapping.verification.HostArtifactDigest;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

/**
 * Weaves the skipped-frame elision into {@code GMesh2.setup}: on a frame the model update skipped,
 * a mesh whose buffers are unchanged skips its GPU setup. The reference body must be the reviewed
 * straight-line sequence of buffer refreshes, and exactly one setup method is rewritten.
 */
final class VerifiedSkippedFrameMeshSetupElisionInstaller implements AutoCloseable {
    static final String HOOK_ID = "cubism.render.mesh-setup-elision";
    static final Admission ADMISSION = new Admission(HOOK_ID, PolicyCheck.REQUIRED, JvmCheck.ANY);
    /**
     * Number of mesh classes the transformer must report as matched; the guarded sites are a
     * separate count read through sites.
     */
    static final int EXPECTED_MATCHES = 1;

    private final InstallContext context;
    private VerifiedInstall<SkippedFrameMeshSetupElisionTarget> hook;

    VerifiedSkippedFrameMeshSetupElisionInstaller(InstallContext context) {
        this.context = context;
    }

    /**
     * Takes the digest directly and so throws nothing; policy is checked first and the target
     * lookup runs only once policy admits the hook.
     */
    static boolean admitted(HostArtifactDigest digest, RuntimeStartupConfig config, boolean requested, int jvm) {
        return VerifiedInstall.admits(ADMISSION, config, requested, jvm)
                && SkippedFrameMeshSetupElisionTarget.of(digest).isPresent();
    }

    private static WeaveSpec<SkippedFrameMeshSetupElisionTarget> spec() {
        return new WeaveSpec<>(ADMISSION,
                "mesh setup elision", VerifiedSkippedFrameMeshSetupElisionInstaller::resolve,
                new WeavePlan<>(VerifiedSkippedFrameMeshSetupElisionInstaller::targets, WeavePlan.PostCheck.NONE),
                (target, launch) -> {
                    SkippedFrameMeshSetupElisionBridge bridge = new SkippedFrameMeshSetupElisionBridge(launch.hostLoader());
                    return BridgeLayer.of(bridge::install, bridge);
                },
                WeaveEffects.none());
    }

    private static Optional<SkippedFrameMeshSetupElisionTarget> resolve(Path artifact) throws IOException {
        // The same lookup as admitted, but on the cached digest of the artifact; an empty result
        // leads install to its refusal branch.
        return SkippedFrameMeshSetupElisionTarget.of(HostArtifactDigest.cached(artifact));
    }

    private static List<WeaveTarget> targets(SkippedFrameMeshSetupElisionTarget target, WeaveSource source)
            throws Exception {
        Class<?> mesh = source.load(SkippedFrameMeshSetupElisionTarget.OWNER);
        // Loaded without keeping the result, so an absent base or frame class fails the install
        // before the mesh class is transformed.
        source.load(SkippedFrameMeshSetupElisionTarget.BASE_OWNER);
        source.load(SkippedFrameMeshSetupElisionTarget.FRAME_OWNER);
        // Read once and used twice: for the shape check below and as the transformer's reference.
        byte[] reference = source.referenceBytes(mesh);
        // The shape check runs on the artifact copy, so an unexpected body fails with a named
        // message before any class is touched.
        if (!SkippedFrameMeshSetupElisionTarget.hasReviewedSetupShape(ReviewedMethodShape.read(reference,
                SkippedFrameMeshSetupElisionTarget.OWNER, SkippedFrameMeshSetupElisionTarget.METHOD,
                SkippedFrameMeshSetupElisionTarget.DESCRIPTOR))) {
            throw new IllegalStateException("GMesh2.setup is not the reviewed buffer refresh sequence");
        }
        // The transformer gets the same reference bytes, so the live class is compared with the
        // body just checked.
        SkippedFrameMeshSetupElisionTransformer transformer = new SkippedFrameMeshSetupElisionTransformer(
                source.loader(), source.artifact(), reference);
        return List.of(WeaveTarget.single(mesh, transformer, EXPECTED_MATCHES,
                transformer::matches, transformer::failure));
    }

    synchronized void install() throws Exception {
        if (hook != null) {
            return;
        }
        // Installed is the only success; any other attempt becomes the refusal exception, while
        // exceptions from loading or weaving propagate unchanged.
        if (VerifiedInstall.install(spec(), context)
                instanceof VerifiedInstall.Attempt.Installed<SkippedFrameMeshSetupElisionTarget> installed) {
            hook = installed.hook();
            return;
        }
        throw new IllegalStateException("mesh setup elision refused: " + VerifiedInstall.ADMISSION_REFUSED);
    }

    /** The guarded setup sites of the installed rewrite; call only after a successful install. */
    int sites() {
        // Goes through the hook's single target to the transformer that did the rewrite, so the
        // count reflects the installed class.
        return hook.targets().get(0).transformer(SkippedFrameMeshSetupElisionTransformer.class).guarded();
    }

    @Override
    public synchronized void close() {
        if (hook != null) {
            hook.close();
        }
    }
}
