/*
 * Installs the render-pass traversal rewrite for a host whose artifact digest maps to a known
 * target. admits and the static admitted combine the policy admission with that digest lookup.
 * install builds a fresh spec each time and lets VerifiedInstall resolve the target again, load
 * and verify the host classes through targets, and accept the rewrite only when sitesProven
 * agrees. A RenderPassTraversalBridge is created for each install and serves both as the install
 * action and as the closeable of its bridge layer.
 */
package dev.calnolix.bootstrap;

import dev.calnolix.adapter.cubism.optimization.HostMemberVerifier;
import dev.calnolix.adapter.cubism.optimization.renderpass.RenderPassTraversalBridge;
import dev.calnolix.adapter.cubism.optimization.renderpass.RenderPassTraversalTarget;
import dev.calnolix.adapter.cubism.optimization.renderpass.RenderPassTraversalTransformer;
import dev.calnolix.config.RuntimeStartupConfig;
import dev.calnolix.mapping.verification.HostArtifactDigest;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

/**
 * Weaves the render-pass traversal into the host's render system: the version's render-system
 * class is resolved from the artifact digest, its members are verified, and the rewrite must apply
 * the target's exact site count. The bridge publishes the cached draw labels the rewrite reads.
 */
final class VerifiedRenderPassTraversalInstaller implements VerifiedHookInstaller {
    static final String HOOK_ID = "cubism.render.render-pass-traversal";
    /**
     * Unlike the FPS hook, this admission requires the policy check to pass.
     */
    static final Admission ADMISSION = new Admission(HOOK_ID, PolicyCheck.REQUIRED, JvmCheck.ANY);
    /**
     * Number of render-system classes the transformer must report as matched; the separate site
     * count is checked by sitesProven.
     */
    static final int EXPECTED_MATCHES = 1;

    private final InstallContext context;
    private VerifiedInstall<RenderPassTraversalTarget> hook;

    VerifiedRenderPassTraversalInstaller(InstallContext context) {
        this.context = context;
    }

    /**
     * A policy refusal short-circuits before the digest is read, so the artifact is opened only
     * once policy admits the hook; admits always passes true for requested.
     */
    static boolean admitted(Path artifact, RuntimeStartupConfig config, boolean requested, int jvm)
            throws IOException {
        return VerifiedInstall.admits(ADMISSION, config, requested, jvm)
                && RenderPassTraversalTarget.of(HostArtifactDigest.cached(artifact)).isPresent();
    }

    private static WeaveSpec<RenderPassTraversalTarget> spec() {
        return new WeaveSpec<>(ADMISSION,
                "render-pass traversal", VerifiedRenderPassTraversalInstaller::resolve,
                new WeavePlan<>(VerifiedRenderPassTraversalInstaller::targets,
                        VerifiedRenderPassTraversalInstaller::sitesProven),
                (target, launch) -> {
                    RenderPassTraversalBridge bridge = new RenderPassTraversalBridge();
                    return BridgeLayer.of(bridge::install, bridge);
                },
                WeaveEffects.none());
    }

    private static Optional<RenderPassTraversalTarget> resolve(Path artifact) throws Exception {
        // An empty result, a digest with no known target, leads install to its refusal branch
        // rather than an exception.
        return RenderPassTraversalTarget.of(HostArtifactDigest.cached(artifact));
    }

    private static List<WeaveTarget> targets(RenderPassTraversalTarget target, WeaveSource source)
            throws Exception {
        Class<?> renderSystem = source.load(target.renderSystemOwner());
        // Loaded without keeping the result, so an absent shader helper or sorting-info class
        // fails the install here, before any class is transformed.
        source.load(target.shaderHelperOwner());
        source.load(RenderPassTraversalTarget.SORTING_INFO_OWNER);
        for (RenderPassTraversalTarget.Dep dep : target.dependencies()) {
            // Every dependency method the target names must exist with its exact descriptor; the
            // first missing one aborts targets.
            HostMemberVerifier.requireMethod(source.load(dep.owner()), dep.name(), dep.descriptor());
        }
        RenderPassTraversalTransformer transformer = new RenderPassTraversalTransformer(
                source.loader(), source.artifact(), source.referenceBytes(renderSystem), target);
        return List.of(WeaveTarget.single(renderSystem, transformer,
                EXPECTED_MATCHES, transformer::matches, transformer::failure));
    }

    private static String sitesProven(List<WeaveTarget> targets) {
        RenderPassTraversalTransformer transformer = targets.get(0).transformer(RenderPassTraversalTransformer.class);
        // Null means the check passed; otherwise the message carries the actual count, for example
        // sites=0 when the transformer found no site.
        return transformer.sites() == transformer.expectedSites() ? null : "sites=" + transformer.sites();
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
                instanceof VerifiedInstall.Attempt.Installed<RenderPassTraversalTarget> installed) {
            hook = installed.hook();
            return;
        }
        throw new IllegalStateException("render-pass traversal refused: " + VerifiedInstall.ADMISSION_REFUSED);
    }

    @Override
    public synchronized void close() {
        if (hook != null) {
            hook.close();
        }
    }
}
