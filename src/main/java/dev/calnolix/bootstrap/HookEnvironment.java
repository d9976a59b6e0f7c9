/*
 * Holds the immutable view of startup state that the agent passes to every hook contributor. Each
 * phase gets a new instance built from the previous one: premain starts with the options,
 * instrumentation, plan and a loaded-class snapshot. hostResolved adds the located host and its
 * compatibility resolution, and runtimeStarted adds the kernel runtime; each takes a fresh
 * snapshot. withInstrumentation swaps only the instrumentation, so the views of all contributors
 * in one phase share a single snapshot. The admission helpers read the resolution's mode and
 * flags. Together they decide how much host-specific code may run, and they give the cautious
 * answer whenever no resolution exists yet.
 */
package dev.calnolix.bootstrap;

import dev.calnolix.config.RuntimeStartupConfig;
import dev.calnolix.kernel.KernelRuntime;
import dev.calnolix.mapping.verification.CompatibilityResolution;

import java.lang.instrument.Instrumentation;
import java.util.Objects;
import java.util.Optional;

/**
 * What a hook contributor sees of the start: the agent's options, its instrumentation (each
 * contributor gets its own guarded view), the optimization plan with the startup policy, and, as
 * the start goes on, the located host with the outcome of its compatibility probe and then the
 * started kernel runtime. Each phase gets a new environment; earlier ones stay as they were.
 */
final class HookEnvironment {
    private final AgentOptions options;
    private final Instrumentation instrumentation;
    private final OptimizationPlan plan;
    /**
     * Taken once per phase and shared by every contributor view of that phase.
     */
    private final LoadedClassSnapshot loadedClasses;
    private final HostClassLocator.LocatedHost host;
    /**
     * Null in the PREMAIN phase. After that it is set and never null, because hostResolved rejects
     * a null resolution.
     */
    private final CompatibilityResolution admission;
    private final KernelRuntime runtime;

    private HookEnvironment(AgentOptions options, Instrumentation instrumentation, OptimizationPlan plan,
            LoadedClassSnapshot loadedClasses, HostClassLocator.LocatedHost host,
            CompatibilityResolution admission, KernelRuntime runtime) {
        this.options = options;
        // The instrumentation and the plan are required, while the options, host, admission and
        // runtime may be null.
        this.instrumentation = Objects.requireNonNull(instrumentation, "instrumentation");
        this.plan = Objects.requireNonNull(plan, "plan");
        this.loadedClasses = loadedClasses;
        this.host = host;
        this.admission = admission;
        this.runtime = runtime;
    }

    /** The environment of the PREMAIN phase: no host yet. */
    static HookEnvironment premain(AgentOptions options, Instrumentation instrumentation, OptimizationPlan plan) {
        return new HookEnvironment(options, instrumentation, plan, new LoadedClassSnapshot(instrumentation),
                null, null, null);
    }

    /** The environment of the HOST_RESOLVED phase, with a fresh loaded-class snapshot. */
    HookEnvironment hostResolved(HostClassLocator.LocatedHost located, CompatibilityResolution resolution) {
        // A new snapshot is taken because the host's classes may have loaded since premain.
        return new HookEnvironment(options, instrumentation, plan, new LoadedClassSnapshot(instrumentation),
                Objects.requireNonNull(located, "located"), Objects.requireNonNull(resolution, "resolution"), null);
    }

    /** The environment of the RUNTIME_STARTED phase, with a fresh loaded-class snapshot. */
    HookEnvironment runtimeStarted(KernelRuntime started) {
        return new HookEnvironment(options, instrumentation, plan, new LoadedClassSnapshot(instrumentation),
                host, admission, Objects.requireNonNull(started, "started"));
    }

    /** The same environment seen through one contributor's instrumentation. */
    HookEnvironment withInstrumentation(Instrumentation contributorInstrumentation) {
        // Reuses this phase's snapshot instead of taking a new one, so contributors of one phase
        // see the same loaded classes.
        return new HookEnvironment(options, contributorInstrumentation, plan, loadedClasses, host, admission,
                runtime);
    }

    AgentOptions options() {
        return options;
    }

    Instrumentation instrumentation() {
        return instrumentation;
    }

    OptimizationPlan plan() {
        return plan;
    }

    RuntimeStartupConfig startupPolicy() {
        // The startup policy is read from the plan rather than stored separately, so the two can
        // never disagree.
        return plan.policy();
    }

    Optional<HostClassLocator.LocatedHost> host() {
        return Optional.ofNullable(host);
    }

    /** The Cubism release the host declares, for example {@code 5.3.04}; null before or without one. */
    String profile() {
        return admission == null ? null : admission.declaredVersion();
    }

    /** Whether the host was admitted at all: a reviewed build, or a compatible one. */
    boolean hookRuntimeAdmitted() {
        // False before the host resolves. After that, any mode except REJECTED counts, which
        // includes a compatible host as well as an exact one.
        return admission != null && admission.mode() != CompatibilityResolution.Mode.REJECTED;
    }

    /**
     * Whether the host is a reviewed build whose base slices verified on a release admitted for the
     * full runtime. A compatible host runs the runtime without this: code bound to reviewed bytes
     * stays off on it.
     */
    boolean fullRuntimeAdmission() {
        // Needs both an EXACT mode and the resolution's runtimeAdmitted flag; either one alone is
        // not enough.
        return admission != null && admission.mode() == CompatibilityResolution.Mode.EXACT
                && admission.runtimeAdmitted();
    }

    /** The release hooks with a declared-generation contract may rely on; null when not admitted. */
    String admittedRuntimeGeneration() {
        // Gives the declared version only when hookRuntimeAdmitted is true, so a rejected host
        // yields null even if it declared a version.
        return hookRuntimeAdmitted() ? profile() : null;
    }

    LoadedClassSnapshot loadedClassSnapshot() {
        return loadedClasses;
    }

    LoadedClassIndex loadedClasses() {
        // Asks the shared snapshot for its current index on every call rather than caching it in
        // the environment.
        return loadedClasses.current();
    }

    Optional<KernelRuntime> runtime() {
        return Optional.ofNullable(runtime);
    }
}
