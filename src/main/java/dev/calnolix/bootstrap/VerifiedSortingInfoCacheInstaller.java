/*
 * Installs a verified bytecode weave that caches sorting info in the host Cubism renderer, at most
 * once per instance. The static spec ties three pieces together: an admission rule (policy
 * required, any JVM), target resolution from the host artifact's cached digest, and a plan that
 * rewrites two host classes. install passes the spec to VerifiedInstall and keeps the returned
 * hook until close. admitted lets callers test the same conditions beforehand.
 */
package dev.calnolix.bootstrap;

import dev.calnolix.adapter.cubism.optimization.HostMemberVerifier;
import dev.calnolix.adapter.cubism.optimization.sorting.MeshContainerLookupTransformer;
import dev.calnolix.adapter.cubism.optimization.sorting.SortingInfoCacheTarget;
import dev.calnolix.adapter.cubism.optimization.sorting.SortingInfoCacheTransformer;
import dev.calnolix.config.RuntimeStartupConfig;
import dev.calnolix.mapping.verification.HostArtifactDigest;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

final class VerifiedSortingInfoCacheInstaller implements AutoCloseable {
    static final String HOOK_ID = "cubism.render.sorting-info-cache";
    static final Admission ADMISSION = new Admission(
            HOOK_ID,
            PolicyCheck.REQUIRED,
            JvmCheck.ANY);
    static final String ENABLE_PROPERTY = "calnolix.optimization.sortingInfoCache";
    /**
     * Each of the two rewritten classes must yield exactly one match.
     */
    static final int EXPECTED_MATCHES = 1;
    static final int EXPECTED_OWNERS = 2;
    static final WeaveSpec<SortingInfoCacheTarget> SPEC = new WeaveSpec<>(
            ADMISSION,
            "sorting-info cache",
            VerifiedSortingInfoCacheInstaller::resolve,
            new WeavePlan<>(VerifiedSortingInfoCacheInstaller::targets, WeavePlan.PostCheck.NONE),
            BridgeFactory.none(),
            WeaveEffects.none());
    private final InstallContext context;
    private VerifiedInstall<SortingInfoCacheTarget> hook;

    VerifiedSortingInfoCacheInstaller(InstallContext context) {
        this.context = context;
    }

    /**
     * True only when admission passes for the running JVM's feature version and the artifact
     * digest maps to a known target; the digest lookup runs only if admission already passed.
     */
    static boolean admitted(
            Path artifact,
            RuntimeStartupConfig config,
            boolean requested) throws IOException {
        return VerifiedInstall.admits(
                ADMISSION,
                config,
                requested,
                Runtime.version().feature())
                && SortingInfoCacheTarget.of(HostArtifactDigest.cached(artifact)).isPresent();
    }

    private static Optional<SortingInfoCacheTarget> resolve(Path artifact) throws Exception {
        return SortingInfoCacheTarget.of(HostArtifactDigest.cached(artifact));
    }

    /**
     * Every dependency method is verified on its owner before any transformer is built, so a host
     * missing a member fails here rather than mid-rewrite. Each transformer receives the reference
     * bytes of its own owner class.
     */
    private static List<WeaveTarget> targets(SortingInfoCacheTarget target, WeaveSource source)
            throws Exception {
        Class<?> sortingOwner = source.load("com/live2d/graphics3d/component/a/b");
        Class<?> meshRendererOwner = source.load("com/live2d/graphics3d/component/GMeshRenderer");
        for (SortingInfoCacheTarget.Dep dep : target.dependencies()) {
            HostMemberVerifier.requireMethod(source.load(dep.owner()), dep.name(), dep.descriptor());
        }
        SortingInfoCacheTransformer sortingTransformer = new SortingInfoCacheTransformer(
                source.loader(),
                source.artifact(),
                source.referenceBytes(sortingOwner),
                target);
        MeshContainerLookupTransformer containerTransformer = new MeshContainerLookupTransformer(
                source.loader(),
                source.artifact(),
                source.referenceBytes(meshRendererOwner));
        return List.of(
                WeaveTarget.single(sortingOwner, sortingTransformer, EXPECTED_MATCHES,
                        sortingTransformer::matches, sortingTransformer::failure),
                WeaveTarget.single(meshRendererOwner, containerTransformer, EXPECTED_MATCHES,
                        containerTransformer::matches, containerTransformer::failure));
    }

    /**
     * A repeat call after success returns without weaving again. Any attempt result other than
     * Installed throws and leaves hook null, so a later call tries again.
     */
    synchronized void install() throws Exception {
        if (hook != null) {
            return;
        }
        if (VerifiedInstall.install(SPEC, context)
                instanceof VerifiedInstall.Attempt.Installed<SortingInfoCacheTarget> installed) {
            hook = installed.hook();
            return;
        }
        throw new IllegalStateException("sorting-info cache refused: host-not-supported-or-hook-disabled");
    }

    @Override
    public synchronized void close() {
        if (hook != null) {
            hook.close();
        }
    }

    /**
     * False until an install has succeeded.
     */
    boolean restored() {
        return hook != null && hook.restored();
    }
}
