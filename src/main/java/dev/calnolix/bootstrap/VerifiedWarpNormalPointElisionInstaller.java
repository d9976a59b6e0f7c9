/*
 * Installs a verified bytecode weave on one host class, driven by SPEC. Unlike the bridge-based
 * installers, it opens no bridge, and a post-weave check must prove the transformer rewrote
 * exactly one site. targets loads the owner, checks the method and field dependencies, and builds
 * the transformer. Once weaving finishes, sitesProven reads that transformer's site count. install
 * and close share the hook field under the instance lock.
 */
package dev.calnolix.bootstrap;

import dev.calnolix.adapter.cubism.optimization.HostMemberVerifier;
import dev.calnolix.adapter.cubism.optimization.warpdraw.WarpNormalPointElisionTarget;
import dev.calnolix.adapter.cubism.optimization.warpdraw.WarpNormalPointElisionTransformer;
import dev.calnolix.config.RuntimeStartupConfig;
import dev.calnolix.mapping.verification.HostArtifactDigest;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

final class VerifiedWarpNormalPointElisionInstaller implements VerifiedHookInstaller {
    static final String HOOK_ID = "cubism.deformer.warp-normal-point-elision";
    static final Admission ADMISSION = new Admission(HOOK_ID, PolicyCheck.REQUIRED, JvmCheck.ANY);
    /**
     * Compared against transformer::matches, which is distinct from the site count checked after
     * weaving.
     */
    static final int EXPECTED_MATCHES = 1;
    static final int EXPECTED_OWNERS = 1;

    /**
     * Checked by sitesProven after weaving; a count of 0 or 2 refuses the weave.
     */
    private static final int EXPECTED_SITES = 1;

    static final WeaveSpec<WarpNormalPointElisionTarget> SPEC = new WeaveSpec<>(
            ADMISSION,
            "warp normal-point elision",
            VerifiedWarpNormalPointElisionInstaller::resolve,
            new WeavePlan<>(VerifiedWarpNormalPointElisionInstaller::targets,
                    VerifiedWarpNormalPointElisionInstaller::sitesProven),
            BridgeFactory.none(),
            WeaveEffects.none());

    private final InstallContext context;
    private VerifiedInstall<WarpNormalPointElisionTarget> hook;

    VerifiedWarpNormalPointElisionInstaller(InstallContext context) {
        this.context = context;
    }

    /**
     * The && short-circuits, so the digest is only read when admission passes.
     */
    static boolean admitted(Path artifact, RuntimeStartupConfig config, boolean requested) throws IOException {
        return VerifiedInstall.admits(ADMISSION, config, requested, Runtime.version().feature())
                && WarpNormalPointElisionTarget.of(HostArtifactDigest.cached(artifact)).isPresent();
    }

    private static Optional<WarpNormalPointElisionTarget> resolve(Path artifact) throws Exception {
        return WarpNormalPointElisionTarget.of(HostArtifactDigest.cached(artifact));
    }

    // Resolves the deformer owner, verifies the method and field dependencies and registers the
    // normal-point-elision transformer. The owner is loaded through the host loader and attested.
    private static List<WeaveTarget> targets(WarpNormalPointElisionTarget t, WeaveSource s) throws Exception {
        // Loaded without initialization and attested against the registered artifact.
        Class<?> owner = s.load("com/live2d/cubism/doc/model/deformer/warp/WarpDeformer_Draw");
        for (WarpNormalPointElisionTarget.MethodDep dep : t.methodDependencies()) {
            // Each dependency owner goes through s.load, so it is attested with the generic
            // mismatch message before its member is checked.
            HostMemberVerifier.requireMethod(s.load(dep.owner()), dep.name(), dep.descriptor());
        }
        for (WarpNormalPointElisionTarget.FieldDep dep : t.fieldDependencies()) {
            HostMemberVerifier.requireField(s.load(dep.owner()), dep.name(), dep.descriptor());
        }
        WarpNormalPointElisionTransformer transformer = new WarpNormalPointElisionTransformer(
                s.loader(), s.artifact(), s.referenceBytes(owner), t);
        return List.of(WeaveTarget.single(owner, transformer, EXPECTED_MATCHES,
                transformer::matches, transformer::failure));
    }

    private static String sitesProven(List<WeaveTarget> targets) {
        // Only the first target is read, which matches the one-element list from targets; the cast
        // throws if that transformer is of another type.
        int sites = targets.get(0).transformer(WarpNormalPointElisionTransformer.class).sites();
        // For example, sites=1 gives null (pass), while sites=0 gives the reason "sites=0".
        return sites == EXPECTED_SITES ? null : "sites=" + sites;
    }

    @Override
    public boolean admits(InstallContext context) {
        try {
            // Any IOException from the digest lookup makes the answer false.
            return admitted(context.artifact(), context.policy(), true);
        } catch (IOException unreadable) {
            return false;
        }
    }

    @Override
    public synchronized void install() throws Exception {
        // A successful install is kept, and repeat calls do nothing.
        if (hook != null) return;
        // Any other attempt result falls through to the exception.
        if (VerifiedInstall.install(SPEC, context) instanceof VerifiedInstall.Attempt.Installed<WarpNormalPointElisionTarget> installed) {
            hook = installed.hook();
            return;
        }
        throw new IllegalStateException("warp normal-point elision refused: host-not-supported-or-hook-disabled");
    }

    @Override
    public synchronized void close() {
        // The hook is not cleared, so install after close returns early.
        if (hook != null) hook.close();
    }

    boolean restored() {
        // False until an install succeeds; this read is unsynchronized.
        return hook != null && hook.restored();
    }
}
