/*
 * Runs one bytecode rewrite as a guarded transaction. bind checks admission and resolves a host
 * contract from the artifact, and the constructor creates the bridge from that contract. weave
 * collects targets from the plan, installs the bridge, registers transformers, retransforms the
 * target classes and verifies the results before confirming effects. close undoes this in order:
 * it removes transformers, withdraws effects, retransforms the classes without the transformers
 * and closes the bridge. Weaving and release share the registered targets and transformer set, so
 * release acts only on what weaving added.
 */
package dev.calnolix.bootstrap;

import dev.calnolix.config.RuntimeStartupConfig;
import dev.calnolix.core.runtime.work.FatalErrors;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.jar.JarFile;

/**
 * A single-use transaction: resolve, bind, target, weave, and release one rewrite.
 *
 * @param <T> host-shaped contract produced by the resolver
 */
final class VerifiedInstall<T> implements AutoCloseable {
    /**
     * Returned for both kinds of refusal from bind, a failed admission and a resolver that finds
     * no contract, so the reason alone cannot tell them apart.
     */
    static final String ADMISSION_REFUSED = "host-not-supported-or-hook-disabled";

    private final WeaveSpec<T> spec;
    private final InstallContext context;
    private final T contract;
    private final BridgeLayer bridge;
    /**
     * Targets accepted so far, in plan order; because it fills during weaving, a partly built list
     * is still undone when a later step fails.
     */
    private final List<WeaveTarget> registered = new ArrayList<>();
    /**
     * Identity-based, so a transformer shared by several targets is added once; an entry leaves
     * only after removeTransformer confirms removal.
     */
    private final Set<ClassFileTransformer> registrations =
            Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Set only when removal and restore both succeed; until then another close reruns the cleanup.
     */
    private boolean closed;
    private boolean restored;

    private VerifiedInstall(WeaveSpec<T> spec, InstallContext context, T contract) throws Exception {
        this.spec = spec;
        this.context = context;
        this.contract = contract;
        // The bridge exists from bind time, so even a bound but unwoven instance owns a bridge
        // that close must release.
        this.bridge = spec.bridge().create(contract, context);
    }

    static boolean admits(
            Admission admission,
            RuntimeStartupConfig policy,
            boolean requested,
            int jvmFeature) {
        return requested
                && admission.jvmCheck().admits(jvmFeature)
                && admission.policyCheck().admits(policy, admission.hookId());
    }

    /**
     * Because of short-circuiting, the target test runs only after the request, JVM and policy
     * checks pass.
     */
    static boolean admits(
            Admission admission,
            RuntimeStartupConfig policy,
            boolean requested,
            int jvmFeature,
            BooleanSupplier target) {
        return admits(admission, policy, requested, jvmFeature) && target.getAsBoolean();
    }

    /**
     * Admits and binds the resolved contract without weaving; weaving is left to a separate call.
     */
    static <T> Attempt<T> bind(WeaveSpec<T> spec, InstallContext context) throws Exception {
        if (!admits(spec.admission(), context.policy(), true, context.jvmFeature())) {
            return new Attempt.Refused<>(ADMISSION_REFUSED);
        }
        Optional<T> contract = spec.resolver().resolve(context.artifact());
        if (contract.isEmpty()) return new Attempt.Refused<>(ADMISSION_REFUSED);
        return new Attempt.Installed<>(new VerifiedInstall<>(spec, context, contract.orElseThrow()));
    }

    static <T> Attempt<T> install(WeaveSpec<T> spec, InstallContext context) throws Exception {
        Attempt<T> attempt = bind(spec, context);
        // Only an installed attempt is woven; a refusal is returned unchanged. If weave throws,
        // the instance has already been cleaned up.
        if (attempt instanceof Attempt.Installed<T> result) result.hook().weave();
        return attempt;
    }

    T contract() {
        return contract;
    }

    InstallContext context() {
        return context;
    }

    List<WeaveTarget> targets() {
        return List.copyOf(registered);
    }

    boolean restored() {
        return restored;
    }

    @Override
    public void close() {
        // A repeat call after a fully successful release finds nothing to do and returns quietly.
        Throwable failure = release();
        if (failure != null) throw FatalErrors.propagate(failure);
    }

    void weave() throws Exception {
        try {
            runProtocol();
        } catch (Exception | Error failure) {
            VerifiedHookInstallerSupport.closeOnInstallFailure(failure, this);
            throw failure;
        }
    }

    private void runProtocol() throws Exception {
        Instrumentation instrumentation = context.instrumentation();
        if (!instrumentation.isRetransformClassesSupported()) {
            throw new IllegalStateException(spec.feature() + " host cannot be transformed");
        }
        try (JarFile artifact = new JarFile(context.artifact().toFile())) {
            WeaveSource source = new WeaveSource(spec.feature(), context, artifact);
            for (WeaveTarget target : spec.plan().targets().create(contract, source)) {
                // Targets with no class skip this check and the retransform; for example, a typed
                // and an untyped target retransform only the typed class.
                if (target.type() != null && !instrumentation.isModifiableClass(target.type())) {
                    throw new IllegalStateException(
                            spec.feature() + " target unmodifiable: " + target.type().getName());
                }
                registered.add(target);
            }
        }

        context.invalidateLoadedClassesUnlessContains(registered.stream()
                .map(WeaveTarget::type)
                .filter(Objects::nonNull)
                .toList());
        bridge.install();

        for (WeaveTarget target : registered) {
            // The true flag lets the transformer run on retransformation, which the
            // retransformClasses call below relies on.
            if (registrations.add(target.transformer())) {
                instrumentation.addTransformer(target.transformer(), true);
            }
        }
        Class<?>[] retransformable = registered.stream()
                .map(WeaveTarget::type)
                .filter(Objects::nonNull)
                .toArray(Class[]::new);
        // This runs the new transformers over already loaded classes, so verifyWeave can read what
        // they reported.
        if (retransformable.length > 0) instrumentation.retransformClasses(retransformable);

        verifyWeave();
        spec.effects().confirmed(this);
    }

    private void verifyWeave() {
        for (WeaveTarget target : registered) {
            String failure = target.failure().get();
            if (failure != null) {
                throw new IllegalStateException(spec.feature() + " rewrite was not admitted: " + failure);
            }
            int matches = target.matches().getAsInt();
            // A negative expected count turns the count check off: expected 1 with 0 matches
            // fails, while expected -1 accepts any count.
            if (target.expectedMatches() >= 0 && matches != target.expectedMatches()) {
                throw new IllegalStateException(spec.feature()
                        + " rewrite was not admitted: matched " + matches + " site(s) in "
                        + target.type().getName() + ", expected " + target.expectedMatches());
            }
        }
        String ownFailure = spec.plan().postCheck().unsatisfied(registered);
        if (ownFailure != null) {
            throw new IllegalStateException(spec.feature() + " post-check failed: " + ownFailure);
        }
    }

    private synchronized Throwable release() {
        if (closed) return null;
        // Each step runs through attempt, so one failure does not skip the rest. Transformers are
        // removed first, so the restore retransform runs without them.
        Throwable removed = attempt(this::removeEveryTransformer);
        Throwable withdrawn = attempt(() -> spec.effects().withdrawn(this));
        Throwable restoredBytes = attempt(this::restoreOriginalDefinitions);
        Throwable bridgeFailure = attempt(bridge::close);
        // Only a clean removal and restore ends the transaction; otherwise a later close retries.
        closed = removed == null && restoredBytes == null;
        // Failures are merged in step order and returned, not thrown, which leaves close to raise
        // them.
        return FatalErrors.mergeForCleanup(
                FatalErrors.mergeForCleanup(removed, withdrawn),
                FatalErrors.mergeForCleanup(restoredBytes, bridgeFailure));
    }

    private void removeEveryTransformer() {
        List<WeaveTarget> inReverse = new ArrayList<>(registered);
        Collections.reverse(inReverse);
        Throwable failure = null;
        for (WeaveTarget target : inReverse) {
            ClassFileTransformer transformer = target.transformer();
            // Skips transformers that were never added or were removed by an earlier release, so a
            // retry handles only what is left.
            if (!registrations.contains(transformer)) continue;
            Throwable removal = attempt(() -> remove(transformer));
            // Only a confirmed removal drops the entry; a failed one stays for the next release.
            if (removal == null) registrations.remove(transformer);
            failure = FatalErrors.mergeForCleanup(failure, removal);
        }
        if (failure != null) throw FatalErrors.propagate(failure);
    }

    private void remove(ClassFileTransformer transformer) {
        // A false result means the instrumentation did not remove it, and that counts as a
        // failure.
        if (!context.instrumentation().removeTransformer(transformer)) {
            throw new IllegalStateException(
                    spec.feature() + " transformer removal not proven: " + transformer.getClass().getName());
        }
    }

    private void restoreOriginalDefinitions() throws Exception {
        // The LinkedHashSet merges classes shared by several targets while keeping plan order.
        Set<Class<?>> targets = new LinkedHashSet<>();
        for (WeaveTarget target : registered) {
            if (target.type() != null) targets.add(target.type());
        }
        if (!targets.isEmpty()) {
            context.instrumentation().retransformClasses(targets.toArray(Class[]::new));
        }
        // True only if the preceding removal step cleared every registration.
        restored = registrations.isEmpty();
    }

    /**
     * Turns a step's exception or error into a return value, where null means success.
     */
    private static Throwable attempt(Step step) {
        try {
            step.run();
            return null;
        } catch (Exception | Error failure) {
            return failure;
        }
    }

    @FunctionalInterface
    private interface Step {
        void run() throws Exception;
    }

    /**
     * The outcome of bind or install: Installed carries a live instance that the caller must
     * close, and Refused carries the reason.
     */
    sealed interface Attempt<T> permits Attempt.Installed, Attempt.Refused {
        record Installed<T>(VerifiedInstall<T> hook) implements Attempt<T> {}

        record Refused<T>(String reason) implements Attempt<T> {}
    }
}
