/*
 * Adapts a loaded plugin's teardown to the AdmittedGeneration.Content contract, so the generation
 * machinery drives close as stage callbacks instead of an admission body. bind copies the plugin's
 * guard, event owner and scope into the shared state; closeBody runs the close hook, then the
 * disable and shutdown stages; closeScope, closeResources and finishDisposal each store a stage
 * state in one CloseReport. The later stages read scopeClosed and eventOwnerQuiesced from shared
 * state, and finishDisposal reads the classloader state that closeResources stored, so it relies
 * on that stage running first. Failures gather in a list that closeBody replaces; recordDeferral
 * turns a quiescence gate into a failure entry.
 */
package dev.calnolix.kernel;

import dev.calnolix.adapter.cubism.lifecycle.EditorObjectHookRegistry;
import dev.calnolix.adapter.cubism.lifecycle.ParameterHookRegistry;
import dev.calnolix.adapter.cubism.lifecycle.PartHookRegistry;
import dev.calnolix.adapter.cubism.lifecycle.ProjectLifecycleHookRegistry;
import dev.calnolix.core.event.PluginEventOwnerKey;
import dev.calnolix.core.runtime.UncheckedThrowableException;
import dev.calnolix.core.runtime.work.FatalErrors;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

final class PluginCloseContent implements AdmittedGeneration.Content<Void> {
    private final LocalPluginRuntime.LoadedPlugin loadedPlugin;
    private final KernelPluginShutdownStages stages;
    private final ParameterHookRegistry parameterHookRegistry;
    private final PartHookRegistry partHookRegistry;
    private final EditorObjectHookRegistry editorObjectHookRegistry;
    private final ProjectLifecycleHookRegistry projectLifecycleHookRegistry;
    private final LocalPluginRuntime.PluginCloseHook closeHook;
    private final KernelLog log;
    /**
     * One report per instance, filled field by field; fields whose stage never ran stay null and
     * are printed as NOT_STARTED.
     */
    private final KernelPluginShutdownStages.CloseReport report =
            new KernelPluginShutdownStages.CloseReport();
    /**
     * Replaced rather than cleared in closeBody, and appended to by the disable, shutdown, scope
     * and classloader stages; failures() hands out a copy.
     */
    private List<LocalPluginRuntime.PluginSummaryFailure> failures = new ArrayList<>();

    PluginCloseContent(
            LocalPluginRuntime.LoadedPlugin loadedPlugin,
            KernelPluginShutdownStages stages,
            ParameterHookRegistry parameterHookRegistry,
            PartHookRegistry partHookRegistry,
            EditorObjectHookRegistry editorObjectHookRegistry,
            ProjectLifecycleHookRegistry projectLifecycleHookRegistry,
            LocalPluginRuntime.PluginCloseHook closeHook,
            KernelLog log) {
        this.loadedPlugin = Objects.requireNonNull(loadedPlugin, "loadedPlugin");
        this.stages = Objects.requireNonNull(stages, "stages");
        this.parameterHookRegistry =
                Objects.requireNonNull(parameterHookRegistry, "parameterHookRegistry");
        this.partHookRegistry = Objects.requireNonNull(partHookRegistry, "partHookRegistry");
        this.editorObjectHookRegistry =
                Objects.requireNonNull(editorObjectHookRegistry, "editorObjectHookRegistry");
        this.projectLifecycleHookRegistry =
                Objects.requireNonNull(projectLifecycleHookRegistry, "projectLifecycleHookRegistry");
        this.closeHook = Objects.requireNonNull(closeHook, "closeHook");
        this.log = Objects.requireNonNull(log, "log");
    }

    @Override public String id() { return loadedPlugin.runtime().id(); }
    @Override public boolean claimsExecutors() { return true; }
    @Override public void bind(AdmittedGeneration.GenerationState shared) {
        // Reuses the loaded generation's own guard, event owner and scope, so close acts on the
        // same objects the load produced.
        shared.guard = loadedPlugin.guard();
        shared.eventOwner = loadedPlugin.eventOwner();
        shared.scope = loadedPlugin.scope();
    }

    @Override public Void start(AdmittedGeneration.GenerationState shared, PluginLifecycleLease lease) {
        // A close generation is never started; any call here fails immediately.
        throw new IllegalStateException("a close generation has no admission body: " + id());
    }

    @Override
    public void claimExecutors(AdmittedGeneration.GenerationState shared, AdmittedGeneration.Cause cause) {
        // Non-fatal failures are logged and swallowed so close continues; fatal ones are rethrown
        // by FatalErrors.rethrowIfFatal.
        try {
            loadedPlugin.eventOwner().claimExecutors();
        } catch (Throwable failure) {
            FatalErrors.rethrowIfFatal(failure);
            log.error(id(), "Plugin executor claim failed safely", failure);
        }
    }

    @Override public void unregisterHooks(AdmittedGeneration.GenerationState shared) {
        // All four registries are cleared under the same event-owner key, in project,
        // editor-object, part, then parameter order.
        PluginEventOwnerKey key = loadedPlugin.eventOwner().key();
        projectLifecycleHookRegistry.unregister(key);
        editorObjectHookRegistry.unregister(key);
        partHookRegistry.unregister(key);
        parameterHookRegistry.unregister(key);
    }

    @Override public boolean quiesceBackup(AdmittedGeneration.GenerationState shared) {
        return stages.quiesceBackup(loadedPlugin);
    }

    @Override
    public void closeBody(AdmittedGeneration.GenerationState shared, AdmittedGeneration.Cause cause) {
        // A fresh list keeps failures from an earlier closeBody out of this run's results.
        failures = new ArrayList<>();
        // The hook runs before the close-started log and before disable; if it throws, the
        // exception propagates and disable and shutdown do not run.
        runCloseHook();
        log.info(id(), "Plugin lifecycle: close started");
        report.disableState = stages.disable(loadedPlugin, failures);
        report.shutdownState = stages.shutdown(loadedPlugin, failures);
    }

    @Override public AdmittedGeneration.StageOutcome closeScope(AdmittedGeneration.GenerationState shared) {
        KernelPluginShutdownStages.ScopeResult scope = stages.closeScope(loadedPlugin, failures);
        report.scopeState = scope.state();
        // The stage outcome follows scope.closed() alone; the state string is only recorded.
        return scope.closed()
                ? AdmittedGeneration.StageOutcome.succeeded()
                : AdmittedGeneration.StageOutcome.failed();
    }

    @Override public AdmittedGeneration.StageOutcome closeResources(AdmittedGeneration.GenerationState shared) {
        // The classloader stage is given the shared scopeClosed and eventOwnerQuiesced flags set
        // by earlier stages.
        report.classloaderState = stages.closeClassLoader(
                loadedPlugin, shared.scopeClosed, shared.eventOwnerQuiesced, failures);
        // Only the exact string "SUCCEEDED" counts as success; any other value, including null,
        // gives a failed outcome.
        return "SUCCEEDED".equals(report.classloaderState)
                ? AdmittedGeneration.StageOutcome.succeeded()
                : AdmittedGeneration.StageOutcome.failed();
    }

    @Override public void finishDisposal(AdmittedGeneration.GenerationState shared) {
        // Unload receives the classloader state from the report, which is still null if
        // closeResources did not run.
        report.unloadState = stages.unload(
                loadedPlugin,
                shared.scopeClosed,
                shared.eventOwnerQuiesced,
                report.classloaderState);
        log.info(id(), "Plugin lifecycle: close complete disable="
                + orNotStarted(report.disableState)
                + " shutdown=" + orNotStarted(report.shutdownState)
                + " unload=" + orNotStarted(report.unloadState));
        log.info(id(), "Plugin unloaded with state " + loadedPlugin.runtime().state());
    }

    @Override
    public void releaseExecutors(AdmittedGeneration.GenerationState shared, AdmittedGeneration.Cause cause) {
        try {
            loadedPlugin.eventOwner().releaseExecutors();
        } catch (Throwable failure) {
            FatalErrors.rethrowIfFatal(failure);
            log.error(id(), "Plugin executor release failed safely", failure);
        }
    }

    @Override public String incompleteMessage() { return null; }
    @Override public String retainedMessage() {
        return "Plugin close deferred: generation retained until lifecycle work quiesces";
    }

    /**
     * Maps one gate to at most one failure entry plus an error and a warning log, returned as an
     * immutable list.
     */
    List<LocalPluginRuntime.PluginSummaryFailure> recordDeferral(AdmittedGeneration.Gate gate) {
        List<LocalPluginRuntime.PluginSummaryFailure> deferral = new ArrayList<>(1);
        switch (gate) {
            case EVENT_QUIESCENCE -> {
                deferral.add(failure(
                        "PLUGIN_EVENT_QUIESCENCE_FAILED",
                        "event-quiescence",
                        "Plugin event callbacks did not quiesce before cleanup."));
                logFailure("PLUGIN_EVENT_QUIESCENCE_FAILED");
                log.warn(id(), "Plugin lifecycle: close deferred until event callbacks quiesce");
            }
            case BACKUP_QUIESCENCE -> {
                deferral.add(failure(
                        "PLUGIN_BACKUP_QUIESCENCE_FAILED",
                        "backup-quiescence",
                        "Plugin backup work did not quiesce before lifecycle shutdown."));
                logFailure("PLUGIN_BACKUP_QUIESCENCE_FAILED");
                log.warn(id(), "Plugin lifecycle: close deferred until backup work quiesces");
            }
            case SDK_DRAIN -> {
                deferral.add(failure(
                        "PLUGIN_SDK_DRAIN_FAILED",
                        "sdk-drain",
                        "Plugin SDK calls admitted before fencing did not drain before teardown."));
                logFailure("PLUGIN_SDK_DRAIN_FAILED");
                log.warn(id(), "Plugin lifecycle: close deferred until admitted SDK calls drain");
            }
            // Any other gate yields an empty list and logs nothing.
            default -> {}
        }
        return List.copyOf(deferral);
    }

    KernelPluginShutdownStages.CloseReport report() { return report; }
    List<LocalPluginRuntime.PluginSummaryFailure> failures() { return List.copyOf(failures); }

    private void runCloseHook() {
        try {
            closeHook.run(id(), "close");
        } catch (Throwable failure) {
            FatalErrors.rethrowIfFatal(failure);
            // Errors are rethrown unchanged; every other throwable, unchecked ones included, is
            // wrapped in UncheckedThrowableException.
            if (failure instanceof Error error) throw error;
            throw new UncheckedThrowableException(failure);
        }
    }

    private static String orNotStarted(String state) {
        return state == null ? "NOT_STARTED" : state;
    }
    private static LocalPluginRuntime.PluginSummaryFailure failure(
            String code, String phase, String message) {
        return new LocalPluginRuntime.PluginSummaryFailure(code, phase, message);
    }
    private void logFailure(String code) {
        // A synthetic IllegalStateException carrying the code gives the error log a stack trace at
        // this call site.
        log.error(id(), "Plugin lifecycle stage failed safely: " + code,
                new IllegalStateException(code));
    }

}
