/*
 * Gates and installs one bytecode hook on a host artifact: the admission policy requires a policy
 * check and accepts any JVM, and the artifact must resolve to a reviewed contract built from the
 * transformer's target classes. On install, the contract is resolved, the host model class is
 * loaded and the transformer is woven into it. Install and close are synchronized and share the
 * single installed hook.
 */
package dev.calnolix.bootstrap;

import dev.calnolix.adapter.cubism.optimization.ReviewedHostContract;
import dev.calnolix.adapter.cubism.optimization.pair.ReinitPairElisionTransformer;
import dev.calnolix.config.RuntimeStartupConfig;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

final class VerifiedReinitPairElisionInstaller implements VerifiedHookInstaller {
    static final String HOOK_ID = "cubism.model.reinit-pair-elision";
    static final Admission ADMISSION =
            new Admission(HOOK_ID, PolicyCheck.REQUIRED, JvmCheck.ANY);
    /**
     * Every candidate version maps to HOOK_ID, and both admitted and resolve check this same list.
     */
    private static final List<ReviewedHostContract.Candidate<String>> CANDIDATES =
            ReviewedHostContract.candidates(
                    ReinitPairElisionTransformer.targetClasses(),
                    version -> HOOK_ID);
    /**
     * No bridge, weave effects or post-check are attached; only the resolver and target list do
     * work.
     */
    static final WeaveSpec<ReviewedHostContract.Bound<String>> SPEC = new WeaveSpec<>(
            ADMISSION,
            "reinit Pair elision",
            VerifiedReinitPairElisionInstaller::resolve,
            new WeavePlan<>(VerifiedReinitPairElisionInstaller::targets, WeavePlan.PostCheck.NONE),
            BridgeFactory.none(),
            WeaveEffects.none());
    private final InstallContext context;
    private VerifiedInstall<ReviewedHostContract.Bound<String>> hook;

    VerifiedReinitPairElisionInstaller(InstallContext context) {
        this.context = context;
    }

    /**
     * Contract resolution is passed as a supplier, not run here, together with the running JVM's
     * feature version.
     */
    static boolean admitted(Path artifact, RuntimeStartupConfig config, boolean requested) {
        return VerifiedInstall.admits(
                ADMISSION, config, requested, Runtime.version().feature(),
                () -> ReviewedHostContract.resolved(artifact, CANDIDATES));
    }

    private static Optional<ReviewedHostContract.Bound<String>> resolve(Path artifact) {
        // Any resolution result other than Bound becomes empty.
        return ReviewedHostContract.resolve(artifact, CANDIDATES) instanceof ReviewedHostContract.Bound<String> bound
                ? Optional.of(bound)
                : Optional.empty();
    }

    private static List<WeaveTarget> targets(
            ReviewedHostContract.Bound<String> contract, WeaveSource source) throws Exception {
        Class<?> target = source.load("com/live2d/cubism/doc/model/CModel");
        ReinitPairElisionTransformer transformer = new ReinitPairElisionTransformer(
                source.loader(), source.artifact(), source.referenceBytes(target));
        // The contract is re-checked against the artifact after the transformer reads its
        // reference bytes and before the target is returned.
        contract.requireUnchanged(source.artifact());
        return List.of(WeaveTarget.single(
                target, transformer, 1, transformer::matches, transformer::failure));
    }

    @Override
    public boolean admits(InstallContext context) {
        // Always reports the hook as requested, so only policy, JVM and contract decide.
        return admitted(context.artifact(), context.policy(), true);
    }

    @Override
    public synchronized void install() throws Exception {
        // A repeat call after success does nothing.
        if (hook != null) return;
        // A refused attempt leaves hook null, so a later call tries again.
        if (!(VerifiedInstall.install(SPEC, context) instanceof VerifiedInstall.Attempt.Installed<ReviewedHostContract.Bound<String>> installed)) {
            throw new IllegalStateException("reinit Pair elision refused: host-not-supported-or-hook-disabled");
        }
        hook = installed.hook();
    }

    @Override
    public synchronized void close() {
        // Does nothing if no install has succeeded.
        if (hook != null) hook.close();
    }
}
