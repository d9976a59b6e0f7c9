/*
 * Bootstraps the agent in three phases and keeps every installed hook so it can be rebound and
 * closed later. Premain reads the policy and preferences into a plan and runs the PREMAIN
 * contributors on the JVM's own thread. A daemon thread waits for the host entry class and window,
 * probes the verification records, and rebinds the earlier hooks before running the HOST_RESOLVED
 * contributors. It then starts the kernel, whose second callback rebinds again and runs
 * RUNTIME_STARTED. The installed list is shared with the shutdown hook, which closes the
 * process-exit hooks newest first; a failed start closes the others.
 */
package dev.calnolix.bootstrap;

import dev.calnolix.config.NativeOptimizationConfig;
import dev.calnolix.config.NativeOptimizationDiagnostics;
import dev.calnolix.config.RuntimeStartupConfig;
import dev.calnolix.core.runtime.work.FatalErrors;
import dev.calnolix.kernel.KernelRuntime;
import dev.calnolix.runtime.log.RuntimeDiagnostics;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * The Java agent ({@code Premain-Class}). Premain opens the startup splash, loads the startup
 * policy and the optimization plan, installs the PREMAIN hooks and starts watching for the host.
 * A daemon thread then waits for the host's entry class and main window, probes the host with its
 * verification records, installs the HOST_RESOLVED hooks and starts the kernel, which calls back
 * before and after loading the plugins; the RUNTIME_STARTED hooks install in the second callback.
 * Nothing here may throw out of premain: a failing start leaves the editor running without
 * Calnolix and says so on the splash and on standard error.
 */
public final class CalnolixAgent {
    private static final String LOG_COMPONENT = "bootstrap";
    /** As long as the splash waits before it reports a timeout. */
    private static final long HOST_WINDOW_WAIT_NANOS = TimeUnit.SECONDS.toNanos(180L);

    private final AgentOptions options;
    private final Instrumentation instrumentation;
    private final StartupLoadingWindow loading;
    private final List<HookContributor> contributors;
    /** Each contributor's guarded instrumentation, kept so it can later remove what it added. */
    private final Map<HookContributor, Instrumentation> guarded = new IdentityHashMap<>();
    /** Installed hooks in install order; guarded by itself. */
    private final List<Installed> installed = new ArrayList<>();

    /**
     * Pairs a contributor with the handle its install returned. That handle is what closeHooks
     * later closes.
     */
    private record Installed(HookContributor contributor, AutoCloseable handle) {
    }

    private CalnolixAgent(AgentOptions options, Instrumentation instrumentation, StartupLoadingWindow loading,
            List<HookContributor> contributors) {
        this.options = options;
        this.instrumentation = instrumentation;
        this.loading = loading;
        this.contributors = contributors;
    }

    /**
     * Every hook contributor the agent runs, each in the phase it declares. New contributors are
     * added here and nowhere else.
     */
    static List<HookContributor> contributors() {
        // List order is install order within a phase, because runPhase walks this list. Since
        // closeHooks works newest first, it is also the reverse of close order.
        List<HookContributor> all = new ArrayList<>(List.of(
                new MeshInterpolationHookContributor(),
                new ShaderUniformHookContributor(),
                new FpsHookContributor(),
                new AsyncReadbackHookContributor(),
                new ClipMaskDeduplicationHookContributor(),
                new ClipMaskProbeHookContributor(),
                new ExtendedInterpolationSetupHookContributor(),
                new InspectorPropertyBypassHookContributor(),
                new LineRendererUploadSplitHookContributor(),
                new ModelInstanceCoalesceHookContributor(),
                new AtlasTileBboxHookContributor(),
                new SkippedFrameMeshSetupElisionHookContributor(),
                new SortingInfoCacheHookContributor(),
                new AutoMeshGuardHookContributor(),
                new BoundingBoxOverlayHookContributor()));
        // Declarative hooks are appended after the hand-written contributors, so within a shared
        // phase they install after them.
        for (DeclarativeHooks.DeclarativeHook hook : DeclarativeHooks.all()) {
            all.add(DeclarativeHookContributor.of(hook));
        }
        // The result is an immutable copy. The agent iterates it from the startup thread and never
        // changes it.
        return List.copyOf(all);
    }

    public static void premain(String arguments, Instrumentation instrumentation) {
        // The splash is opened before any parsing so that even a failure inside option parsing can
        // be shown as FAILED on it.
        StartupLoadingWindow loading = StartupLoadingWindow.open();
        try {
            AgentOptions options = AgentOptions.parse(arguments,
                    message -> RuntimeDiagnostics.warn(LOG_COMPONENT, message));
            new CalnolixAgent(options, Objects.requireNonNull(instrumentation, "instrumentation"), loading,
                    contributors()).start();
        } catch (Throwable failure) {
            // Fatal errors propagate; every other failure is only reported, so the host's own main
            // still runs without the agent.
            FatalErrors.rethrowIfFatal(failure);
            loading.phase(StartupLoadingWindow.Phase.FAILED);
            RuntimeDiagnostics.error(LOG_COMPONENT, "Calnolix agent could not start", failure);
        }
    }

    /** The mesh interpolation hook runs when it is requested and the policy enables it. */
    static boolean meshInterpolationEnabled(RuntimeStartupConfig policy, boolean requested) {
        // A null policy disables the hook even when it is requested; the two methods below follow
        // the same rule for their own policy switches.
        return requested && policy != null && policy.hookEnabled(RuntimeStartupConfig.MESH_INTERPOLATION_HOOK);
    }

    /** Model serialization rides on the mesh interpolation hook under a policy switch of its own. */
    static boolean modelSerializationEnabled(RuntimeStartupConfig policy, boolean requested) {
        return requested && policy != null && policy.hookEnabled(RuntimeStartupConfig.MODEL_SERIALIZATION_HOOK);
    }

    static boolean shaderUniformEnabled(RuntimeStartupConfig policy, boolean requested) {
        return requested && policy != null && policy.hookEnabled(RuntimeStartupConfig.SHADER_UNIFORM_HOOK);
    }

    private void start() {
        // The policy and preferences are loaded before anything is installed, because both the
        // plan and the safe-mode check in runPhase read them.
        RuntimeStartupConfig policy = NativeOptimizationPolicy.load(options.home());
        NativeOptimizationConfig preferences = NativeOptimizationConfig.load(options.home(),
                message -> RuntimeDiagnostics.warn("config", message));
        NativeOptimizationDiagnostics.startup(preferences.settings());
        HookEnvironment environment = HookEnvironment.premain(options, instrumentation,
                OptimizationPlan.resolve(preferences, policy));
        // The locator starts watching before the PREMAIN hooks run, so an entry class loaded while
        // they install is still seen; install also catches a class that is already loaded.
        HostClassLocator locator = HostClassLocator.install(instrumentation);
        runPhase(HookContributor.Phase.PREMAIN, environment);
        // The shutdown hook closes only contributors that close on process exit. The rest are
        // closed only after a failed start.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> closeHooks(true), "calnolix-hooks-exit"));
        Thread startup = new Thread(() -> startWhenHostLoads(locator, environment), "calnolix-startup");
        // The agent must never keep a JVM alive whose host never shows up.
        startup.setDaemon(true);
        startup.start();
    }

    private void startWhenHostLoads(HostClassLocator locator, HookEnvironment premain) {
        try {
            // Blocks until the entry class has loaded, with no time limit; this is acceptable only
            // because the thread is a daemon.
            HostClassLocator.LocatedHost host = locator.await();
            awaitHostWindow();
            loading.phase(StartupLoadingWindow.Phase.INITIALIZING);
            // The home and records options are checked only now, after the host loads. A missing
            // one reaches the catch below, which marks the splash FAILED and closes the non-exit
            // hooks.
            if (options.home() == null || options.records() == null) {
                throw new IllegalStateException("The agent needs the options home=<folder> and records=<folder>");
            }
            VerificationRecordFolder.Probed probed = new VerificationRecordFolder(options.records())
                    .probe(host.artifact(), options.core());
            RuntimeDiagnostics.info(LOG_COMPONENT, "Cubism host " + host.artifact() + " probed: "
                    + probed.resolution().mode() + " runtimeAdmitted=" + probed.resolution().runtimeAdmitted()
                    + " (" + probed.resolution().detail() + ")");
            // Binding comes before runPhase: bindInstalled copies the list at call time, so only
            // hooks from earlier phases are rebound, and the contributors installed in this phase
            // start with the new environment.
            HookEnvironment resolved = premain.hostResolved(host, probed.resolution());
            bindInstalled(resolved);
            runPhase(HookContributor.Phase.HOST_RESOLVED, resolved);
            // Admission proper happens first thing in the kernel: a refused host stops there,
            // before the home folder is touched.
            KernelRuntime.start(options.home(),
                    probed.record(VerificationRecordFolder.PROJECT_WORKSPACE).orElse(null),
                    probed.record(VerificationRecordFolder.EDITOR_MODEL).orElse(null),
                    probed.record(VerificationRecordFolder.CORE_MODEL_READ).orElse(null),
                    probed.record(VerificationRecordFolder.MAIN_TOOLBAR).orElse(null),
                    probed.record(VerificationRecordFolder.EMBEDDED_PANEL).orElse(null),
                    probed.record(VerificationRecordFolder.TOP_MENU).orElse(null),
                    probed.record(VerificationRecordFolder.BOUNDING_BOX_OVERLAY).orElse(null),
                    probed.record(VerificationRecordFolder.STATUS_BAR),
                    probed.record(VerificationRecordFolder.CLIP_MASK),
                    probed.record(VerificationRecordFolder.AUTO_BACKUP).orElse(null),
                    probed.record(VerificationRecordFolder.PROTECTED_EXPORT),
                    probed.record(VerificationRecordFolder.WORKSPACE_CONTROL),
                    host.artifact(),
                    options.core(),
                    host.classLoader(),
                    probed.resolution(),
                    runtime -> loading.phase(StartupLoadingWindow.Phase.PLUGINS),
                    runtime -> {
                        // This callback runs inside KernelRuntime.start once the kernel's runtime
                        // exists, so the RUNTIME_STARTED environment can carry it.
                        loading.phase(StartupLoadingWindow.Phase.INTERFACE);
                        HookEnvironment started = resolved.runtimeStarted(runtime);
                        bindInstalled(started);
                        runPhase(HookContributor.Phase.RUNTIME_STARTED, started);
                    });
            // Reached only when KernelRuntime.start returns normally; a throw from either callback
            // ends up in the catch below instead.
            loading.close();
        } catch (Throwable failure) {
            FatalErrors.rethrowIfFatal(failure);
            loading.phase(StartupLoadingWindow.Phase.FAILED);
            RuntimeDiagnostics.error(LOG_COMPONENT, "Calnolix did not start", failure);
            // Without a runtime the hooks bound to it have nothing to serve.
            closeHooks(false);
        }
    }

    /** Waits, at most as long as the splash does, until the host shows a window. */
    private static void awaitHostWindow() throws InterruptedException {
        // With no display there is no window to wait for, so the host is taken as ready at once.
        if (GraphicsEnvironment.isHeadless()) {
            return;
        }
        // The deadline uses the monotonic nanoTime clock, so a change of the wall clock cannot
        // shorten or stretch the 180-second wait.
        long deadline = System.nanoTime() + HOST_WINDOW_WAIT_NANOS;
        while (System.nanoTime() < deadline) {
            for (Frame frame : Frame.getFrames()) {
                if (frame.isShowing()) {
                    return;
                }
            }
            // Polls every 100 ms, which is roughly 1800 checks before the deadline; an interrupt
            // while sleeping leaves through the throws clause.
            Thread.sleep(100L);
        }
        // A timeout only logs a warning, and startup goes on as if the window had appeared.
        RuntimeDiagnostics.warn(LOG_COMPONENT, "The Cubism host showed no window; starting anyway");
    }

    /** Installs the admitted contributors of one phase; a failing contributor never stops the others. */
    private void runPhase(HookContributor.Phase phase, HookEnvironment environment) {
        for (HookContributor contributor : contributors) {
            if (contributor.phase() != phase) {
                continue;
            }
            // Every contributor sees the environment through its own wrapper from guarded, which
            // is reused across phases.
            HookEnvironment view = environment.withInstrumentation(guarded(contributor));
            try {
                // In safe mode every contributor not marked as required is skipped, before its
                // admission check runs.
                if (environment.startupPolicy().safeMode() && !contributor.requiredInSafeMode()) {
                    RuntimeDiagnostics.info(LOG_COMPONENT, contributor.id() + " policy=" + contributor.policyId()
                            + " installation=SKIPPED reason=safe-mode");
                    continue;
                }
                if (!contributor.admitted(view)) {
                    RuntimeDiagnostics.info(LOG_COMPONENT, contributor.id() + " installation=NOT_ADMITTED");
                    continue;
                }
                // Whatever handle install returns is recorded, including one that has nothing to
                // close, so it takes part in later binds and closes.
                AutoCloseable handle = contributor.install(view);
                // The lock is needed because the shutdown-hook thread may read and change this
                // list while the startup thread is still adding to it.
                synchronized (installed) {
                    installed.add(new Installed(contributor, handle));
                }
            } catch (Throwable failure) {
                FatalErrors.rethrowIfFatal(failure);
                RuntimeDiagnostics.error(LOG_COMPONENT, contributor.id() + " installation=FAILED", failure);
            }
        }
    }

    /** Hands the hooks installed in earlier phases the environment of the phase now starting. */
    private void bindInstalled(HookEnvironment environment) {
        List<Installed> current;
        synchronized (installed) {
            // A snapshot is taken so that each bind runs outside the lock and never blocks a
            // concurrent closeHooks.
            current = List.copyOf(installed);
        }
        for (Installed hook : current) {
            try {
                hook.contributor().bind(environment.withInstrumentation(guarded(hook.contributor())));
            } catch (Throwable failure) {
                FatalErrors.rethrowIfFatal(failure);
                RuntimeDiagnostics.error(LOG_COMPONENT, hook.contributor().id() + " bind failed", failure);
            }
        }
    }

    private Instrumentation guarded(HookContributor contributor) {
        synchronized (guarded) {
            // Guarded instances are keyed by identity and created once per contributor under the
            // map's lock. Every later phase therefore reuses the same wrapper, which is what lets
            // it remove what it added.
            return guarded.computeIfAbsent(contributor,
                    hook -> HookInstrumentation.wrap(instrumentation, hook.id()));
        }
    }

    /**
     * Closes, newest first, the hooks that close on process exit ({@code processExit}) or the
     * others (after a failed start).
     */
    private void closeHooks(boolean processExit) {
        List<Installed> closing = new ArrayList<>();
        synchronized (installed) {
            // Walking backwards keeps the indices of entries not yet visited stable while entries
            // are removed, and collects them newest first. For example, with [A, B, C] where A and
            // C match, closing becomes [C, A] and installed keeps [B].
            for (int i = installed.size() - 1; i >= 0; i--) {
                if (installed.get(i).contributor().closesOnProcessExit() == processExit) {
                    closing.add(installed.remove(i));
                }
            }
        }
        for (Installed hook : closing) {
            try {
                // Handles are closed outside the lock, and one failing close does not stop the
                // rest.
                hook.handle().close();
            } catch (Throwable failure) {
                FatalErrors.rethrowIfFatal(failure);
                RuntimeDiagnostics.error(LOG_COMPONENT, hook.contributor().id() + " close failed", failure);
            }
        }
    }
}
