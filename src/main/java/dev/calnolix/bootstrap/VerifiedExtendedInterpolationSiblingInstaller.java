/*
 * Weaves, at most once per installer instance, a verified edit into one host interpolator class
 * and reports whether it is admitted and later restored. admits defers to admitted, which needs
 * both the policy check and a known sibling target for the artifact's digest. install hands the
 * static SPEC and this instance's context to VerifiedInstall.install; SPEC supplies resolve to map
 * the artifact to a target, targets to check host methods and build the transformer, and
 * sitesProven as the post-check. The hook field is the only mutable state, and install and close
 * both synchronize on the instance.
 */
package dev.calnolix.bootstrap;

import dev.calnolix.adapter.cubism.optimization.HostMemberVerifier;
import dev.calnolix.adapter.cubism.optimization.extinterpsibling.ExtendedInterpolationSiblingTarget;
import dev.calnolix.adapter.cubism.optimization.extinterpsibling.ExtendedInterpolationSiblingTransformer;
import dev.calnolix.config.RuntimeStartupConfig;
import dev.calnolix.mapping.verification.HostArtifactDigest;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

/**
 * Weaves the sibling extended-interpolation elision into the host's extended
 * interpolator class.
 *
 * @see ExtendedInterpolationSiblingTransformer
 */
final class VerifiedExtendedInterpolationSiblingInstaller implements VerifiedHookInstaller {

    /** The hook identity. */
    static final String HOOK_ID = "cubism.editor-model.extended-interpolation-sibling-elision";

    /** Eligibility owner for this hook. */
    static final Admission ADMISSION = new Admission(HOOK_ID, PolicyCheck.REQUIRED, JvmCheck.ANY);

    private static final String FEATURE_NAME = "sibling extended-interpolation elision";

    /**
     * Used by sitesProven to build its failure reason, such as "sites=0".
     */
    private static final String SITES_PREFIX = "sites=";

    private static final String REFUSED_MESSAGE =
        "sibling extended-interpolation elision refused: host-not-supported-or-hook-disabled";

    /** The number of matches the edit expects. */
    static final int EXPECTED_MATCHES = 1;

    /** The number of distinct classes edited. */
    static final int EXPECTED_OWNERS = 1;

    /**
     * Static and shared by every instance; the per-launch inputs come from the InstallContext
     * passed to install, and sitesProven runs as the post-check.
     */
    static final WeaveSpec<ExtendedInterpolationSiblingTarget> SPEC = new WeaveSpec<>(
        ADMISSION,
        FEATURE_NAME,
        VerifiedExtendedInterpolationSiblingInstaller::resolve,
        new WeavePlan<>(
            VerifiedExtendedInterpolationSiblingInstaller::targets,
            VerifiedExtendedInterpolationSiblingInstaller::sitesProven
        ),
        BridgeFactory.none(),
        WeaveEffects.none()
    );

    private final InstallContext context;
    private VerifiedInstall<ExtendedInterpolationSiblingTarget> hook;

    VerifiedExtendedInterpolationSiblingInstaller(InstallContext context) {
        this.context = context;
    }

    /**
     * Whether the policy admits this hook and the host artifact resolves to a known
     * sibling target.
     */
    static boolean admitted(Path artifact, RuntimeStartupConfig config, boolean requested)
            throws IOException {
        // The && short-circuits, so the artifact is only digested when the policy check for this
        // JVM's feature version passes.
        return VerifiedInstall.admits(
            ADMISSION,
            config,
            requested,
            Runtime.version().feature()
        ) && ExtendedInterpolationSiblingTarget.of(HostArtifactDigest.cached(artifact)).isPresent();
    }

    private static Optional<ExtendedInterpolationSiblingTarget> resolve(Path artifact)
            throws Exception {
        return ExtendedInterpolationSiblingTarget.of(HostArtifactDigest.cached(artifact));
    }

    private static List<WeaveTarget> targets(
            ExtendedInterpolationSiblingTarget target,
            WeaveSource source) throws Exception {
        // The owner must be loaded first, because its reference bytes feed the transformer.
        Class<?> owner = source.load("com/live2d/cubism/doc/model/interpolator/extendedInterpolation/l");
        source.load("com/live2d/type/Guid");
        // Every method the transformer relies on must exist on the host.
        for (ExtendedInterpolationSiblingTarget.MethodDep dep : target.methodDependencies()) {
            // Each dependency's owner is loaded and the method is matched by name and descriptor,
            // all before any transformer is built.
            HostMemberVerifier.requireMethod(source.load(dep.owner()), dep.name(), dep.descriptor());
        }
        ExtendedInterpolationSiblingTransformer transformer =
            new ExtendedInterpolationSiblingTransformer(
                source.loader(), source.artifact(), source.referenceBytes(owner), target);
        // One target is returned, expecting one match, with the transformer's match count and
        // failure reason as its reporting hooks.
        return List.of(WeaveTarget.single(
            owner,
            transformer,
            EXPECTED_MATCHES,
            transformer::matches,
            transformer::failure
        ));
    }

    /**
     * Reads only the first target because targets always returns a single-element list; null means
     * proven, so one rewritten site passes and two sites yields "sites=2".
     */
    private static String sitesProven(List<WeaveTarget> targets) {
        int sites =
            targets.get(0).transformer(ExtendedInterpolationSiblingTransformer.class).sites();
        return sites == EXPECTED_MATCHES ? null : SITES_PREFIX + sites;
    }

    @Override
    public boolean admits(InstallContext context) {
        // Always passes requested as true; an unreadable artifact counts as not admitted instead
        // of propagating.
        try {
            return admitted(context.artifact(), context.policy(), true);
        } catch (IOException unreadable) {
            return false;
        }
    }

    @Override
    public synchronized void install() throws Exception {
        if (hook != null) {
            return;
        }
        // Any outcome other than Installed becomes an IllegalStateException and leaves hook null,
        // so a later call tries again.
        if (VerifiedInstall.install(SPEC, context) instanceof
                VerifiedInstall.Attempt.Installed<ExtendedInterpolationSiblingTarget> installed) {
            hook = installed.hook();
            return;
        }
        throw new IllegalStateException(REFUSED_MESSAGE);
    }

    @Override
    public synchronized void close() {
        // hook is not cleared, so after close restored() still reports and install stays a no-op.
        if (hook != null) {
            hook.close();
        }
    }

    /** Whether the installed hook has been restored. */
    boolean restored() {
        return hook != null && hook.restored();
    }
}
