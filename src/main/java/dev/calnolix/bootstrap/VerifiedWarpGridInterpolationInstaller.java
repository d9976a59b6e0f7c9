/*
 * Installs a verified bytecode weave on one host class, driven entirely by SPEC. resolve looks up
 * a target description from the cached artifact digest, and targets loads and checks the owner
 * class and its dependencies, then builds the single transformer. The bridge factory opens a
 * bridge in the host loader, and its install method is handed to the weave. admits is a pre-check
 * over the same admission and digest lookup. install and close share the hook field under the
 * instance lock.
 */
package dev.calnolix.bootstrap;

import dev.calnolix.adapter.cubism.optimization.HostMemberVerifier;
import dev.calnolix.adapter.cubism.optimization.warpgrid.WarpGridInterpolationBridge;
import dev.calnolix.adapter.cubism.optimization.warpgrid.WarpGridInterpolationTarget;
import dev.calnolix.adapter.cubism.optimization.warpgrid.WarpGridInterpolationTransformer;
import dev.calnolix.config.RuntimeStartupConfig;
import dev.calnolix.mapping.verification.HostArtifactDigest;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

final class VerifiedWarpGridInterpolationInstaller implements VerifiedHookInstaller {
    static final String HOOK_ID = "cubism.deformer.warp-grid-interpolation";
    /**
     * Both admitted and the weave use this admission; admitted supplies the running JVM's feature
     * release.
     */
    static final Admission ADMISSION = new Admission(HOOK_ID, PolicyCheck.REQUIRED, JvmCheck.ANY);
    /**
     * Passed as the weave target's expected match count, alongside transformer::matches.
     */
    static final int EXPECTED_MATCHES = 1;
    static final int EXPECTED_OWNERS = 1;

    private static final String FEATURE_NAME = "warp grid interpolation";
    private static final String DEP_SOURCE_MISMATCH = "warp grid dependency loader/source mismatch";

    /**
     * PostCheck.NONE always returns null, so no check runs after weaving.
     */
    static final WeaveSpec<WarpGridInterpolationTarget> SPEC = new WeaveSpec<>(
            ADMISSION,
            FEATURE_NAME,
            VerifiedWarpGridInterpolationInstaller::resolve,
            new WeavePlan<>(VerifiedWarpGridInterpolationInstaller::targets, WeavePlan.PostCheck.NONE),
            (target, context) -> {
                // The bridge is opened in the host loader and installed as part of the weave.
                WarpGridInterpolationBridge bridge = WarpGridInterpolationBridge.open(context.hostLoader());
                return BridgeLayer.of(bridge::install, bridge);
            },
            WeaveEffects.none());

    private final InstallContext context;
    /**
     * Stays null until an install succeeds; it is written only inside synchronized install.
     */
    private VerifiedInstall<WarpGridInterpolationTarget> hook;

    VerifiedWarpGridInterpolationInstaller(InstallContext context) {
        this.context = context;
    }

    /**
     * The && short-circuits, so the artifact digest is only read when admission passes; an
     * IOException from reading it propagates to the caller.
     */
    static boolean admitted(Path artifact, RuntimeStartupConfig config, boolean requested) throws IOException {
        return VerifiedInstall.admits(ADMISSION, config, requested, Runtime.version().feature())
                && WarpGridInterpolationTarget.of(HostArtifactDigest.cached(artifact)).isPresent();
    }

    /**
     * This is the same digest lookup as admitted; an empty result means this host artifact has no
     * known target.
     */
    private static Optional<WarpGridInterpolationTarget> resolve(Path artifact) throws Exception {
        return WarpGridInterpolationTarget.of(HostArtifactDigest.cached(artifact));
    }

    // Resolves the deformer owner, verifies its dependencies and registers the warp-grid
    // interpolator transformer. The owner is loaded through the host loader and attested.
    private static List<WeaveTarget> targets(WarpGridInterpolationTarget t, WeaveSource s) throws Exception {
        // s.load resolves the class without initializing it and attests that it came from the
        // registered artifact.
        Class<?> owner = s.load("com/live2d/cubism/doc/model/deformer/warp/o");
        // Each dependency must come from the host artifact and still declare the expected method.
        for (WarpGridInterpolationTarget.Dep dep : t.dependencies()) {
            Class<?> depOwner = s.load(dep.owner());
            // s.load already attested this class with the generic message; this repeat reports a
            // failure with the dependency-specific message.
            VerifiedHookInstallerSupport.attestClassSource(depOwner, s.loader(), s.artifact(), DEP_SOURCE_MISMATCH);
            HostMemberVerifier.requireMethod(depOwner, dep.name(), dep.descriptor());
        }
        WarpGridInterpolationTransformer transformer = new WarpGridInterpolationTransformer(
                s.loader(), s.artifact(), s.referenceBytes(owner), t);
        return List.of(WeaveTarget.single(owner, transformer, EXPECTED_MATCHES,
                transformer::matches, transformer::failure));
    }

    @Override
    public boolean admits(InstallContext context) {
        try {
            // An unreadable artifact counts as not admitted rather than failing the caller.
            return admitted(context.artifact(), context.policy(), true);
        } catch (IOException unreadable) {
            return false;
        }
    }

    @Override
    public synchronized void install() throws Exception {
        // Once an install has succeeded, later calls return without weaving again.
        if (hook != null) return;
        // Any attempt result other than Installed ends in the exception below.
        if (VerifiedInstall.install(SPEC, context) instanceof VerifiedInstall.Attempt.Installed<WarpGridInterpolationTarget> installed) {
            hook = installed.hook();
            return;
        }
        throw new IllegalStateException(FEATURE_NAME + " refused: host-not-supported-or-hook-disabled");
    }

    @Override
    public synchronized void close() {
        // The hook reference is kept after close, so a later install returns early and restored
        // still queries the closed hook.
        if (hook != null) hook.close();
    }

    boolean restored() {
        // False before any successful install; this read is not synchronized.
        return hook != null && hook.restored();
    }
}
