/*
 * Installs the camera matrix cache hook on the host's GCamera class when its admission, policy and
 * JVM checks pass and the host artifact's digest maps to a known target. spec builds a WeaveSpec
 * on each call. In it, resolve maps the digest to a target, and targets loads GCamera and
 * GMatrix44, checks every declared dependency method and builds a transformer from GCamera's
 * reference bytes. sitesProven then reports a reason string unless that transformer found exactly
 * one site. The bridge is created per install with the host loader, and install, close and
 * restored share the kept hook.
 */
package dev.calnolix.bootstrap;

import dev.calnolix.adapter.cubism.optimization.HostMemberVerifier;
import dev.calnolix.adapter.cubism.optimization.camera.CameraMatrixCacheBridge;
import dev.calnolix.adapter.cubism.optimization.camera.CameraMatrixCacheTarget;
import dev.calnolix.adapter.cubism.optimization.camera.CameraMatrixCacheTransformer;
import dev.calnolix.config.RuntimeStartupConfig;
import dev.calnolix.mapping.verification.HostArtifactDigest;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

final class VerifiedCameraMatrixCacheInstaller implements VerifiedHookInstaller {
    static final String HOOK_ID = "cubism.render.camera-matrix-cache";
    static final Admission ADMISSION = new Admission(
            HOOK_ID, PolicyCheck.REQUIRED, JvmCheck.AT_LEAST_17);
    static final int EXPECTED_MATCHES = 1;
    static final int EXPECTED_OWNERS = 1;
    /**
     * Number of rewrite sites the transformer must report inside GCamera for the weave to count as
     * proven.
     */
    private static final int EXPECTED_SITES = 1;

    private final InstallContext context;
    private VerifiedInstall<CameraMatrixCacheTarget> hook;

    VerifiedCameraMatrixCacheInstaller(InstallContext context) {
        this.context = context;
    }

    /**
     * The && short-circuits, so the artifact digest is read only once admission passes; an
     * unreadable artifact throws IOException to the caller.
     */
    static boolean admitted(Path artifact, RuntimeStartupConfig config,
            boolean enabled, int jvm) throws IOException {
        return VerifiedInstall.admits(ADMISSION, config, enabled, jvm)
                && CameraMatrixCacheTarget.of(HostArtifactDigest.cached(artifact)).isPresent();
    }

    private WeaveSpec<CameraMatrixCacheTarget> spec() {
        return new WeaveSpec<>(ADMISSION,
                "camera matrix cache", VerifiedCameraMatrixCacheInstaller::resolve,
                new WeavePlan<>(VerifiedCameraMatrixCacheInstaller::targets,
                        VerifiedCameraMatrixCacheInstaller::sitesProven),
                (target, launch) -> {
                    // A new bridge is built on each install and bound to the host class loader
                    // from the launch.
                    CameraMatrixCacheBridge bridge = new CameraMatrixCacheBridge(launch.hostLoader());
                    return BridgeLayer.of(bridge::install, bridge);
                },
                WeaveEffects.none());
    }

    private static Optional<CameraMatrixCacheTarget> resolve(Path artifact) throws Exception {
        return CameraMatrixCacheTarget.of(HostArtifactDigest.cached(artifact));
    }

    private static List<WeaveTarget> targets(
            CameraMatrixCacheTarget target, WeaveSource source) throws Exception {
        Class<?> cameraOwner = source.load("com/live2d/graphics3d/GCamera");
        // GMatrix44 is loaded only to require that it is present; the returned class is not used.
        source.load("com/live2d/graphics3d/type/GMatrix44");
        for (CameraMatrixCacheTarget.Dep dep : target.dependencies()) {
            // Each dependency must exist on its owner with the exact name and descriptor, or the
            // weave stops before any transformer is built.
            HostMemberVerifier.requireMethod(source.load(dep.owner()), dep.name(), dep.descriptor());
        }
        CameraMatrixCacheTransformer transformer = new CameraMatrixCacheTransformer(
                source.loader(), source.artifact(), source.referenceBytes(cameraOwner));
        return List.of(WeaveTarget.single(cameraOwner, transformer,
                EXPECTED_MATCHES, transformer::matches, transformer::failure));
    }

    private static String sitesProven(List<WeaveTarget> targets) {
        // get(0) relies on targets always returning exactly one entry.
        int sites = targets.get(0).transformer(CameraMatrixCacheTransformer.class).sites();
        // null means proven; a transformer that found no site yields "sites=0".
        return sites == EXPECTED_SITES ? null : "sites=" + sites;
    }

    @Override
    public boolean admits(InstallContext context) {
        try {
            // enabled is passed as true, so only the admission rule, policy, JVM feature and
            // digest decide.
            return admitted(context.artifact(), context.policy(), true, context.jvmFeature());
        } catch (IOException unreadable) {
            // An unreadable artifact counts as not admitted instead of propagating.
            return false;
        }
    }

    @Override
    public synchronized void install() throws Exception {
        if (hook != null) {
            return;
        }
        if (VerifiedInstall.install(spec(), context) instanceof VerifiedInstall.Attempt.Installed<CameraMatrixCacheTarget> installed) {
            hook = installed.hook();
            return;
        }
        throw new IllegalStateException(
                "camera matrix cache refused: host-not-supported-or-hook-disabled");
    }

    @Override
    public synchronized void close() {
        // A no-op before a successful install; the hook is kept afterwards so restored can still
        // report.
        if (hook != null) {
            hook.close();
        }
    }

    boolean restored() {
        return hook != null && hook.restored();
    }
}
