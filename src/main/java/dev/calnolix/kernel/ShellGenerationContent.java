/*
 * Supplies the core shell's part of an admitted generation: start builds a resource class loader,
 * a disposable scope and a plugin context, admits the shell, registers it for events, starts it
 * and activates it through the lease's commit. The close-side stages are hook cleanup, backup
 * quiescence, shell close, scope close and loader close; each rethrows fatal errors, logs others
 * with a stage code and reports an outcome instead of throwing. bind must run before start,
 * because start reads the guard it installs. The fields set during start are read by the close
 * stages, which skip work on null so they also cope with a start that stopped early.
 */
package dev.calnolix.kernel;

import dev.calnolix.core.runtime.work.FatalErrors;
import dev.calnolix.internal.core.ShellAdmission;
import dev.calnolix.internal.core.ShellHandle;
import dev.calnolix.internal.core.ShellServices;
import dev.calnolix.sdk.plugin.DisposableScope;
import dev.calnolix.ui.host.EdtDispatch;
import dev.calnolix.ui.host.EdtDispatchException;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.CodeSource;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/** Generation content for the core shell; it claims no executors. */
final class ShellGenerationContent
        implements AdmittedGeneration.Content<ShellGenerationContent> {
    /** Upper bound for a single probe of the host event queue. */
    static final Duration SHELL_EDT_PROBE_BOUND = Duration.ofSeconds(5);
    /**
     * Optional override, in seconds, for the startup wait on the host event queue.
     * Unset or malformed values keep {@link #DEFAULT_SHELL_EDT_WAIT}; a non-positive
     * value disables the wait.
     */
    static final String SHELL_EDT_WAIT_PROPERTY = "calnolix.preview.shellStartupEdtWaitSeconds";
    /**
     * How long runtime startup tolerates an unresponsive host event queue before it
     * proceeds anyway. The {@link #SHELL_EDT_WAIT_PROPERTY} override moves the budget.
     */
    static final Duration DEFAULT_SHELL_EDT_WAIT = Duration.ofMinutes(3);
    /**
     * Resource whose location marks the message catalog's classpath root; its length is also used
     * to trim file URLs back to that root in anchorSource.
     */
    private static final String CATALOG_ANCHOR = "META-INF/calnolix/i18n/messages.properties";

    private final KernelPluginContextFactory contexts;
    private final KernelPluginShutdown hookCleanup;
    private final ShellAdmission admission;
    private final ShellServices services;
    private final PluginLifecyclePolicy policy;
    private final KernelLog log;

    /**
     * Assigned in order during start and left null if start throws before reaching them; the close
     * stages test for null before using them.
     */
    private URLClassLoader resources;
    private PluginContextBundle context;
    private ShellHandle shell;

    ShellGenerationContent(
            KernelPluginContextFactory contexts,
            KernelPluginShutdown hookCleanup,
            ShellAdmission admission,
            ShellServices services,
            PluginLifecyclePolicy policy,
            KernelLog log) {
        this.contexts = Objects.requireNonNull(contexts, "contexts");
        this.hookCleanup = Objects.requireNonNull(hookCleanup, "hookCleanup");
        this.admission = Objects.requireNonNull(admission, "admission");
        this.services = Objects.requireNonNull(services, "services");
        this.policy = Objects.requireNonNull(policy, "policy");
        this.log = Objects.requireNonNull(log, "log");
    }

    @Override
    public String id() {
        return "calnolix.core";
    }

    @Override
    public boolean claimsExecutors() {
        return false;
    }

    @Override
    public void bind(AdmittedGeneration.GenerationState shared) {
        // The guard must exist before start, which wraps the shell's context with it and reads
        // isFenced in the context's liveness check.
        shared.guard = new PluginGenerationGuard("calnolix.core");
    }

    @Override
    public ShellGenerationContent start(
            AdmittedGeneration.GenerationState shared,
            PluginLifecycleLease lease)
            throws Exception {
        // Bound EDT dispatches made while the shell loads.
        try (AutoCloseable ignored = EdtDispatch.defaultAcceptTimeoutScope(
                policy.shellLoadTimeout())) {
            // Taken before any startup work so the ready message reports the whole startup time.
            long startupStartedAt = System.nanoTime();
            resources = shellResourceLoader();
            // Stored in shared state rather than a field so closeScope can dispose it even when a
            // later startup step throws.
            shared.scope = new DisposableScope();
            context = contexts.create(
                    ShellManifest.descriptor(),
                    resources,
                    shared.scope,
                    () -> !shared.guard.isFenced());
            // Published to shared state before the shell is admitted, so unregisterHooks can still
            // remove owned hooks if admission or shell start fails.
            shared.eventOwner = context.eventOwner();
            log.info("calnolix.core", "Shell startup: begin");
            context.eventOwner().beginInitializing();
            shell = admission.create(services);
            // A null shell is turned into a failure here; otherwise closeBody would treat it as a
            // shell that was never created.
            if (shell == null) {
                throw new IllegalStateException("Shell admission returned no shell");
            }
            context.eventOwner()
                    .registerAnnotated(List.of(), List.of(shell));
            lease.checkpoint();
            shell.start(shared.guard.wrap(context.context()));
            // Event phases advance in a fixed order: initializing before registration, enabling
            // after the shell starts, and activation only inside the commit callback.
            context.eventOwner().beginEnabling();
            lease.checkpoint();
            // Activation and the ready log run only in the callback handed to commit; for example,
            // 1,500,000,000 elapsed nanoseconds are logged as "ready after 1500 ms".
            return lease.commit(() -> {
                context.eventOwner().activate();
                log.info("calnolix.core", "Shell startup: ready after "
                        + TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startupStartedAt)
                        + " ms");
                return this;
            });
        }
    }

    @Override
    public void claimExecutors(
            AdmittedGeneration.GenerationState shared,
            AdmittedGeneration.Cause cause) {
        // The shell claims no executors.
    }

    @Override
    public void unregisterHooks(AdmittedGeneration.GenerationState shared) {
        // No event owner means start stopped before the context was created, so there are no owned
        // hooks to remove.
        if (shared.eventOwner == null) {
            return;
        }
        try {
            hookCleanup.unregisterOwnedHooks(shared.eventOwner.key());
        } catch (Throwable failure) {
            // Fatal errors propagate; anything else is logged so this stage returns normally.
            FatalErrors.rethrowIfFatal(failure);
            logStageFailure("SHELL_HOOK_CLEANUP_FAILED", failure);
        }
    }

    @Override
    public boolean quiesceBackup(AdmittedGeneration.GenerationState shared) {
        // Without a context there are no backup operations, so the stage reports them as quiesced.
        if (context == null) {
            return true;
        }
        try {
            context.context().quiesceBackupOperations();
            return true;
        } catch (Throwable failure) {
            FatalErrors.rethrowIfFatal(failure);
            logStageFailure("SHELL_BACKUP_QUIESCENCE_FAILED", failure);
            // False reports that backup work did not quiesce.
            return false;
        }
    }

    @Override
    public void closeBody(
            AdmittedGeneration.GenerationState shared,
            AdmittedGeneration.Cause cause) {
        // A null shell means admission never produced one, so there is nothing to close.
        if (shell == null) {
            return;
        }
        try {
            shell.close();
        } catch (Throwable failure) {
            FatalErrors.rethrowIfFatal(failure);
            logStageFailure("SHELL_CLOSE_FAILED", failure);
        }
    }

    @Override
    public AdmittedGeneration.StageOutcome closeScope(AdmittedGeneration.GenerationState shared) {
        // Read from shared state, where start stored it.
        DisposableScope scope = shared.scope;
        if (scope == null) {
            return AdmittedGeneration.StageOutcome.succeeded();
        }
        try {
            scope.close();
            return AdmittedGeneration.StageOutcome.succeeded();
        } catch (Throwable failure) {
            FatalErrors.rethrowIfFatal(failure);
            logStageFailure("SHELL_SCOPE_CLOSE_FAILED", failure);
            return AdmittedGeneration.StageOutcome.failed();
        }
    }

    @Override
    public AdmittedGeneration.StageOutcome closeResources(AdmittedGeneration.GenerationState shared) {
        // The loader is closed only after shared state marks the scope closed; until then this
        // stage reports failure and leaves the loader open.
        if (!shared.scopeClosed) {
            return AdmittedGeneration.StageOutcome.failed();
        }
        if (resources == null) {
            return AdmittedGeneration.StageOutcome.succeeded();
        }
        try {
            resources.close();
            return AdmittedGeneration.StageOutcome.succeeded();
        } catch (Throwable failure) {
            FatalErrors.rethrowIfFatal(failure);
            logStageFailure("SHELL_RESOURCE_LOADER_CLOSE_FAILED", failure);
            return AdmittedGeneration.StageOutcome.failed();
        }
    }

    @Override
    public void finishDisposal(AdmittedGeneration.GenerationState shared) {
        // Nothing left to dispose.
    }

    @Override
    public void releaseExecutors(
            AdmittedGeneration.GenerationState shared,
            AdmittedGeneration.Cause cause) {
        // The shell claims no executors.
    }

    @Override
    public String incompleteMessage() {
        return "Shell generation retained because cleanup did not quiesce";
    }

    @Override
    public String retainedMessage() {
        return "Shell generation retained until lifecycle work quiesces";
    }

    /**
     * Blocks shell startup until the host event queue accepts work or
     * {@link #DEFAULT_SHELL_EDT_WAIT} (or the
     * {@link #SHELL_EDT_WAIT_PROPERTY} override's budget) elapses. Returns early
     * when the probe is interrupted; after the budget runs out it logs a warning
     * and proceeds.
     */
    static void awaitHostEventQueue(KernelLog log) {
        Duration budget = shellEdtWaitBudget();
        // A zero budget comes only from a non-positive override and skips probing entirely.
        if (budget.isZero()) {
            return;
        }
        long deadline = System.nanoTime() + budget.toNanos();
        boolean announced = false;
        // Failed probes are retried immediately with no pause between them; if each rejection
        // takes the full 5-second probe bound, the default 3-minute budget allows about 36 probes
        // before the warning.
        while (true) {
            try {
                EdtDispatch.call("shell-startup-edt-probe", SHELL_EDT_PROBE_BOUND, () -> null);
                // The acceptance message is logged only when a waiting message was logged first.
                if (announced) {
                    log.info("calnolix.core", "Shell startup: host event queue accepted work");
                }
                return;
            } catch (EdtDispatchException rejected) {
                // An interrupted probe ends the wait at once, without the warning.
                if (rejected.reason() == EdtDispatchException.Reason.INTERRUPTED) {
                    return;
                }
                if (!announced) {
                    announced = true;
                    log.info("calnolix.core", "Shell startup: waiting for the host event queue");
                }
                // The deadline is checked only after a rejection, so the total wait can exceed the
                // budget by up to one probe.
                if (System.nanoTime() >= deadline) {
                    log.warn("calnolix.core",
                            "Shell startup: host event queue still busy after "
                                    + budget + "; proceeding");
                    return;
                }
            }
        }
    }

    /**
     * Returns {@link #DEFAULT_SHELL_EDT_WAIT} when the override is absent or
     * malformed. A non-positive value disables the wait.
     */
    static Duration shellEdtWaitBudget() {
        // Surrounding whitespace is trimmed before parsing: "90" gives 90 seconds, "0" or "-5"
        // give zero, and "abc" or "1.5" fall back to 3 minutes.
        String override = System.getProperty(SHELL_EDT_WAIT_PROPERTY, "").trim();
        if (override.isEmpty()) {
            return DEFAULT_SHELL_EDT_WAIT;
        }
        try {
            long seconds = Long.parseLong(override);
            return seconds <= 0L ? Duration.ZERO : Duration.ofSeconds(seconds);
        } catch (NumberFormatException invalid) {
            return DEFAULT_SHELL_EDT_WAIT;
        }
    }

    static URLClassLoader shellResourceLoader() {
        // A null loader means bootstrap loading, so the catalog is looked up through the system
        // class loader instead.
        ClassLoader parent = ShellGenerationContent.class.getClassLoader();
        // Holds at most two roots: the catalog's root and this class's code location.
        List<URL> roots = new ArrayList<>(2);
        URL anchor = parent != null
                ? parent.getResource(CATALOG_ANCHOR)
                : ClassLoader.getSystemResource(CATALOG_ANCHOR);
        if (anchor != null) {
            try {
                roots.add(anchorSource(anchor));
            } catch (MalformedURLException | URISyntaxException failure) {
                throw new IllegalStateException(
                        "shell resource source is invalid",
                        failure);
            }
        }
        CodeSource codeSource = ShellGenerationContent.class.getProtectionDomain()
                .getCodeSource();
        // The code location is added only if it is not already present, so a catalog root equal to
        // it is not listed twice.
        if (codeSource != null && codeSource.getLocation() != null
                && !roots.contains(codeSource.getLocation())) {
            roots.add(codeSource.getLocation());
        }
        // Startup fails only when neither the catalog nor a code location was found.
        if (roots.isEmpty()) {
            throw new IllegalStateException("shell resource anchor is missing");
        }
        // The new loader delegates to this class's loader as parent and adds the collected roots.
        return new URLClassLoader(roots.toArray(URL[]::new), parent);
    }

    static URL anchorSource(URL anchor)
            throws MalformedURLException, URISyntaxException {
        String spec = anchor.toExternalForm();
        if ("jar".equals(anchor.getProtocol())) {
            // For "jar:file:/lib/core.jar!/META-INF/calnolix/i18n/messages.properties", the text
            // between the leading "jar:" (four characters) and "!/" gives "file:/lib/core.jar".
            int separator = spec.indexOf("!/");
            if (separator > 0) {
                return URI.create(spec.substring(4, separator)).toURL();
            }
            // A jar URL with no "!/" separator after its start is returned unchanged.
            return anchor;
        }
        // A directory anchor is trimmed back to its classpath root, so
        // "file:/out/classes/META-INF/calnolix/i18n/messages.properties" gives
        // "file:/out/classes/". Other protocols keep the full anchor URL.
        if ("file".equals(anchor.getProtocol()) && spec.endsWith(CATALOG_ANCHOR)) {
            return URI.create(spec.substring(0, spec.length() - CATALOG_ANCHOR.length())).toURL();
        }
        return anchor;
    }

    private void logStageFailure(String code, Throwable failure) {
        // Logs at error level with the stage code; the calling stage decides what outcome to
        // report.
        log.error("calnolix.core", "Shell close stage failed safely: " + code, failure);
    }
}
