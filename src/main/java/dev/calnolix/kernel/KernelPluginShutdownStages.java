/*
 * Runs the separate stages of closing one plugin generation, which a caller calls in order: backup
 * quiescence, disable, shutdown, scope close, class-loader close, then the unload decision. Each
 * stage catches non-fatal throwables, rethrows fatal ones through FatalErrors, and logs the rest.
 * Results feed forward: closeScope's closed flag and the caller's event-quiescence flag gate
 * closeClassLoader. The class-loader state, together with both flags, then decides unload. Scope
 * and class-loader outcomes also go to the generation's cleanup evidence collector when it has
 * one.
 */
package dev.calnolix.kernel;

import dev.calnolix.cleanup.CleanupEvidenceCollector;
import dev.calnolix.core.lifecycle.PluginLifecycleState;
import dev.calnolix.core.runtime.ContextClassLoaderScope;
import dev.calnolix.core.runtime.work.FatalErrors;
import dev.calnolix.sdk.plugin.CalnolixPlugin;

import java.util.List;
import java.util.Objects;

/**
 * The stages of closing one loaded plugin generation. Each returns its state as text
 * (SUCCEEDED, FAILED or SKIPPED) and adds what went wrong to the shared failure list; a stage never
 * throws for a plugin's fault, so the stages after it still run.
 */
final class KernelPluginShutdownStages {
    static final String SUCCEEDED = "SUCCEEDED";
    static final String FAILED = "FAILED";
    /** The stage was not run because an earlier one left the generation in use. */
    static final String SKIPPED = "SKIPPED";
    /** The generation is kept until its remaining work quiesces. */
    static final String RETAINED = "RETAINED";

    /** The state of each stage of one close; null while the stage has not run. */
    static final class CloseReport {
        /**
         * The caller writes each field as its stage finishes. volatile makes a state written on
         * the closing thread visible to a thread that later builds the summary.
         */
        volatile String disableState;
        volatile String shutdownState;
        volatile String scopeState;
        volatile String classloaderState;
        volatile String unloadState;
    }

    /**
     * closed is the value closeClassLoader and unload take as scopeClosed. closeScope sets it true
     * only together with SUCCEEDED.
     */
    record ScopeResult(String state, boolean closed) {
        ScopeResult {
            Objects.requireNonNull(state, "state");
        }
    }

    private final KernelLog log;

    KernelPluginShutdownStages(KernelLog log) {
        this.log = Objects.requireNonNull(log, "log");
    }

    /**
     * Returns false instead of throwing when the context's backup quiescence fails. Unlike the
     * other stages it adds nothing to the failure list; it only logs.
     */
    boolean quiesceBackup(LocalPluginRuntime.LoadedPlugin plugin) {
        try {
            plugin.context().quiesceBackupOperations();
            return true;
        } catch (Throwable failure) {
            FatalErrors.rethrowIfFatal(failure);
            log.error(plugin.runtime().id(), "Plugin backup quiescence failed", failure);
            return false;
        }
    }

    /** Disables every entrypoint, newest first; the plugin ends DISABLED only when all succeed. */
    String disable(LocalPluginRuntime.LoadedPlugin plugin,
            List<LocalPluginRuntime.PluginSummaryFailure> failures) {
        boolean clean = true;
        List<CalnolixPlugin> entrypoints = plugin.entrypoints();
        // Walks from the last entrypoint to the first and keeps going after a failure, so every
        // entrypoint is asked to disable. With entrypoints A, B, C and B throwing, C, B and A are
        // all called and the result is FAILED.
        for (int index = entrypoints.size() - 1; index >= 0; index--) {
            // Binds the plugin's class loader as the context loader for this one call. The
            // try-with-resources restores the previous loader even when disable throws.
            try (var ignored = ContextClassLoaderScope.bind(plugin.classLoader())) {
                entrypoints.get(index).disable();
            } catch (Throwable failure) {
                FatalErrors.rethrowIfFatal(failure);
                clean = false;
                record(plugin, failures, "PLUGIN_DISABLE_FAILED", "disable", failure);
            }
        }
        // An empty entrypoint list leaves clean true, so such a plugin still moves to DISABLED.
        // Any failure leaves the lifecycle state where it was.
        if (clean) {
            plugin.runtime().transitionTo(PluginLifecycleState.DISABLED);
        }
        return clean ? SUCCEEDED : FAILED;
    }

    /** Shuts every entrypoint down, newest first, whether or not disable succeeded. */
    String shutdown(LocalPluginRuntime.LoadedPlugin plugin,
            List<LocalPluginRuntime.PluginSummaryFailure> failures) {
        boolean clean = true;
        List<CalnolixPlugin> entrypoints = plugin.entrypoints();
        // Uses the same reverse walk as disable, but no lifecycle transition follows, and a FAILED
        // result here does not stop the caller's later stages.
        for (int index = entrypoints.size() - 1; index >= 0; index--) {
            try (var ignored = ContextClassLoaderScope.bind(plugin.classLoader())) {
                entrypoints.get(index).shutdown();
            } catch (Throwable failure) {
                FatalErrors.rethrowIfFatal(failure);
                clean = false;
                record(plugin, failures, "PLUGIN_SHUTDOWN_FAILED", "shutdown", failure);
            }
        }
        return clean ? SUCCEEDED : FAILED;
    }

    ScopeResult closeScope(LocalPluginRuntime.LoadedPlugin plugin,
            List<LocalPluginRuntime.PluginSummaryFailure> failures) {
        try {
            // Evidence is recorded only after close returns. A throwing close is therefore
            // recorded as FAILED, with the throwable's text as the detail.
            plugin.scope().close();
            evidence(plugin, "scope", CleanupEvidenceCollector.Outcome.RELEASED, "");
            return new ScopeResult(SUCCEEDED, true);
        } catch (Throwable failure) {
            FatalErrors.rethrowIfFatal(failure);
            record(plugin, failures, "PLUGIN_SCOPE_CLEANUP_FAILED", "scope-cleanup", failure);
            evidence(plugin, "scope", CleanupEvidenceCollector.Outcome.FAILED, String.valueOf(failure));
            return new ScopeResult(FAILED, false);
        }
    }

    /**
     * Closes the plugin's class loader, but only once its scope closed and its callbacks
     * quiesced; otherwise code of the plugin may still run and the loader stays open.
     */
    String closeClassLoader(LocalPluginRuntime.LoadedPlugin plugin, boolean scopeClosed,
            boolean eventOwnerQuiesced, List<LocalPluginRuntime.PluginSummaryFailure> failures) {
        // If either flag is false, the loader is left open and SKIPPED is returned without adding
        // an entry to the failure list. unload later maps SKIPPED to RETAINED.
        if (!scopeClosed || !eventOwnerQuiesced) {
            evidence(plugin, "classloader", CleanupEvidenceCollector.Outcome.SKIPPED,
                    "scope or event callbacks still open");
            return SKIPPED;
        }
        try {
            plugin.classLoader().close();
            evidence(plugin, "classloader", CleanupEvidenceCollector.Outcome.RELEASED, "");
            return SUCCEEDED;
        } catch (Throwable failure) {
            FatalErrors.rethrowIfFatal(failure);
            record(plugin, failures, "PLUGIN_CLASSLOADER_CLEANUP_FAILED", "classloader-cleanup", failure);
            evidence(plugin, "classloader", CleanupEvidenceCollector.Outcome.FAILED, String.valueOf(failure));
            return FAILED;
        }
    }

    /** The plugin is UNLOADED only when its scope, callbacks and class loader were all released. */
    String unload(LocalPluginRuntime.LoadedPlugin plugin, boolean scopeClosed,
            boolean eventOwnerQuiesced, String classloaderState) {
        // All three conditions are required. With scope closed, callbacks quiesced and the class
        // loader FAILED, this returns FAILED and there is no UNLOADED transition.
        if (scopeClosed && eventOwnerQuiesced && SUCCEEDED.equals(classloaderState)) {
            plugin.runtime().transitionTo(PluginLifecycleState.UNLOADED);
            return SUCCEEDED;
        }
        // A class-loader stage that never ran (null) or was SKIPPED yields RETAINED. Any other
        // state, such as FAILED, yields FAILED.
        return classloaderState == null || SKIPPED.equals(classloaderState) ? RETAINED : FAILED;
    }

    private static void evidence(LocalPluginRuntime.LoadedPlugin plugin, String resource,
            CleanupEvidenceCollector.Outcome outcome, String detail) {
        // LoadedPlugin does not require cleanupEvidence, so a generation without a collector
        // records no evidence.
        if (plugin.cleanupEvidence() != null) {
            plugin.cleanupEvidence().record(resource, outcome, detail);
        }
    }

    private void record(LocalPluginRuntime.LoadedPlugin plugin,
            List<LocalPluginRuntime.PluginSummaryFailure> failures,
            String code, String phase, Throwable failure) {
        // Falls back to the simple class name when the throwable has no message. An
        // IllegalStateException thrown without one is recorded as IllegalStateException.
        String message = failure.getMessage() == null
                ? failure.getClass().getSimpleName() : failure.getMessage();
        failures.add(new LocalPluginRuntime.PluginSummaryFailure(code, phase, message));
        log.error(plugin.runtime().id(), "Plugin lifecycle stage failed safely: " + code, failure);
    }
}
