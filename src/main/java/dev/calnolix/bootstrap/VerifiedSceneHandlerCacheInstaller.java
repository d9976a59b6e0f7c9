/*
 * Admission combines the required policy check with a digest lookup of a SceneHandlerCacheTarget.
 * install rebuilds the spec, and VerifiedInstall resolves the target, runs targets to load and
 * verify the host classes, and applies one shared transformer to the view context, entity and
 * component classes. The bridge is built on the host loader and serves both as the install step
 * and as the closeable. With no post-check, success rests on each target's match count.
 */
package dev.calnolix.bootstrap;

import dev.calnolix.adapter.cubism.optimization.HostMemberVerifier;
import dev.calnolix.adapter.cubism.optimization.scenehandler.SceneHandlerCacheBridge;
import dev.calnolix.adapter.cubism.optimization.scenehandler.SceneHandlerCacheTarget;
import dev.calnolix.adapter.cubism.optimization.scenehandler.SceneHandlerCacheTransformer;
import dev.calnolix.config.RuntimeStartupConfig;
import dev.calnolix.mapping.verification.HostArtifactDigest;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

/**
 * Weaves the scene-handler cache: the view context's input path reads its handler list from the
 * bridge, and the entity and component mutators invalidate it. One transformer serves the three
 * host classes, so each target expects the three rewritten classes.
 */
final class VerifiedSceneHandlerCacheInstaller implements VerifiedHookInstaller {
    static final String HOOK_ID = "cubism.input.scene-handler-cache";
    static final Admission ADMISSION = new Admission(HOOK_ID, PolicyCheck.REQUIRED, JvmCheck.ANY);
    /**
     * matches is a single counter on the shared transformer, so every target checks the same
     * total: a run that rewrote all three classes reads 3 from any of them.
     */
    static final int EXPECTED_MATCHES = 3;

    private final InstallContext context;
    private VerifiedInstall<SceneHandlerCacheTarget> hook;

    VerifiedSceneHandlerCacheInstaller(InstallContext context) {
        this.context = context;
    }

    static boolean admitted(Path artifact, RuntimeStartupConfig config, boolean requested, int jvm)
            throws IOException {
        // Policy is checked first, so the digest is read only once policy admits the hook.
        return VerifiedInstall.admits(ADMISSION, config, requested, jvm)
                && SceneHandlerCacheTarget.of(HostArtifactDigest.cached(artifact)).isPresent();
    }

    private static WeaveSpec<SceneHandlerCacheTarget> spec() {
        return new WeaveSpec<>(ADMISSION,
                "scene-handler cache", VerifiedSceneHandlerCacheInstaller::resolve,
                new WeavePlan<>(VerifiedSceneHandlerCacheInstaller::targets, WeavePlan.PostCheck.NONE),
                (target, launch) -> {
                    SceneHandlerCacheBridge bridge = new SceneHandlerCacheBridge(launch.hostLoader());
                    return BridgeLayer.of(bridge::install, bridge);
                },
                WeaveEffects.none());
    }

    private static Optional<SceneHandlerCacheTarget> resolve(Path artifact) throws Exception {
        // An empty result, a digest with no known target, leads install to its refusal branch.
        return SceneHandlerCacheTarget.of(HostArtifactDigest.cached(artifact));
    }

    private static List<WeaveTarget> targets(SceneHandlerCacheTarget target, WeaveSource source)
            throws Exception {
        Class<?> view = source.load(SceneHandlerCacheTarget.VIEW_CONTEXT_OWNER);
        Class<?> entities = source.load(SceneHandlerCacheTarget.ENTITIES_OWNER);
        Class<?> components = source.load(SceneHandlerCacheTarget.COMPONENTS_OWNER);
        // Loaded but not rewritten, so an absent mouse handler class fails the install before
        // anything is transformed.
        source.load(SceneHandlerCacheTarget.MOUSE_HANDLER_OWNER);
        for (SceneHandlerCacheTarget.Dep dep : target.dependencies()) {
            // Each dependency method must exist with its exact descriptor; the first missing one
            // aborts targets.
            HostMemberVerifier.requireMethod(source.load(dep.owner()), dep.name(), dep.descriptor());
        }
        SceneHandlerCacheTransformer transformer = new SceneHandlerCacheTransformer(
                source.loader(), source.artifact(), target,
                source.referenceBytes(view), source.referenceBytes(entities), source.referenceBytes(components));
        // The three targets share one transformer instance, so their matches and failure suppliers
        // all read the same values; the order is view, entities, components.
        return List.of(
                WeaveTarget.single(view, transformer, EXPECTED_MATCHES, transformer::matches, transformer::failure),
                WeaveTarget.single(entities, transformer, EXPECTED_MATCHES, transformer::matches,
                        transformer::failure),
                WeaveTarget.single(components, transformer, EXPECTED_MATCHES, transformer::matches,
                        transformer::failure));
    }

    @Override
    public boolean admits(InstallContext context) {
        try {
            // An IOException while reading the digest counts as not admitted rather than as an
            // error.
            return admitted(context.artifact(), context.policy(), true, context.jvmFeature());
        } catch (IOException unreadable) {
            return false;
        }
    }

    @Override
    public synchronized void install() throws Exception {
        if (hook != null) {
            return;
        }
        // Installed is the only success; any other attempt becomes the refusal exception, while
        // exceptions from loading or weaving propagate unchanged.
        if (VerifiedInstall.install(spec(), context)
                instanceof VerifiedInstall.Attempt.Installed<SceneHandlerCacheTarget> installed) {
            hook = installed.hook();
            return;
        }
        throw new IllegalStateException("scene-handler cache refused: " + VerifiedInstall.ADMISSION_REFUSED);
    }

    @Override
    public synchronized void close() {
        if (hook != null) {
            hook.close();
        }
    }
}
