/*
 * Turns loaded plugins into close summaries. Each plugin is wrapped as close content and adopted
 * into an admission-controlled handle; the handle is fenced, then asked to close, and the outcome
 * of the attempt decides which failures are reported and whether the generation is unloaded or
 * retained. The hook registries kept here serve both the close content and the removal of an
 * owner's hooks.
 */
package dev.calnolix.kernel;

import dev.calnolix.adapter.cubism.lifecycle.EditorObjectHookRegistry;
import dev.calnolix.adapter.cubism.lifecycle.ParameterHookRegistry;
import dev.calnolix.adapter.cubism.lifecycle.PartHookRegistry;
import dev.calnolix.adapter.cubism.lifecycle.ProjectLifecycleHookRegistry;
import dev.calnolix.core.event.PluginEventOwnerKey;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Closes loaded plugin generations: fencing first, so a generation takes no new work, then the
 * staged close on the lifecycle lane under the close deadline. A close that cannot finish (its
 * callbacks or SDK calls still running, or its worker overrunning) leaves the generation retained
 * until its remaining cleanup succeeds.
 */
final class KernelPluginShutdown {
    private final KernelLog log;
    private final LocalPluginRuntime.PluginCloseHook closeHook;
    private final ParameterHookRegistry parameterHookRegistry;
    private final PartHookRegistry partHookRegistry;
    private final EditorObjectHookRegistry editorObjectHookRegistry;
    private final ProjectLifecycleHookRegistry projectLifecycleHookRegistry;
    private final PluginLifecycleEvents lifecycleEvents;
    private final KernelPluginShutdownStages stages;
    private final AdmittedGeneration.Admission admission;

    KernelPluginShutdown(KernelLog log,
            LocalPluginRuntime.PluginCloseHook closeHook,
            ParameterHookRegistry parameterHookRegistry,
            PartHookRegistry partHookRegistry,
            EditorObjectHookRegistry editorObjectHookRegistry,
            ProjectLifecycleHookRegistry projectLifecycleHookRegistry,
            PluginLifecycleLane lane,
            PluginLifecyclePolicy policy,
            RetainedPluginGenerations retention,
            PluginLifecycleEvents lifecycleEvents) {
        this.log = Objects.requireNonNull(log, "log");
        this.closeHook = Objects.requireNonNull(closeHook, "closeHook");
        this.parameterHookRegistry = Objects.requireNonNull(parameterHookRegistry, "parameterHookRegistry");
        this.partHookRegistry = Objects.requireNonNull(partHookRegistry, "partHookRegistry");
        this.editorObjectHookRegistry =
                Objects.requireNonNull(editorObjectHookRegistry, "editorObjectHookRegistry");
        this.projectLifecycleHookRegistry =
                Objects.requireNonNull(projectLifecycleHookRegistry, "projectLifecycleHookRegistry");
        this.lifecycleEvents = Objects.requireNonNull(lifecycleEvents, "lifecycleEvents");
        // One stages object and one admission are shared by every close that this instance
        // performs.
        this.stages = new KernelPluginShutdownStages(log);
        this.admission = new AdmittedGeneration.Admission(policy, lane, retention, log);
    }

    /** Stops the generations taking new work: SDK calls, event deliveries and executor work. */
    void fence(List<LocalPluginRuntime.LoadedPlugin> plugins) {
        for (LocalPluginRuntime.LoadedPlugin plugin : plugins) {
            // Each plugin gets new close content and a new handle just for fencing; unloadOne
            // builds its own again.
            AdmittedGeneration.adopt(closeContent(plugin), admission)
                    .fence(AdmittedGeneration.Cause.CLOSE);
        }
    }

    /** Closes one generation; its unload state is SUCCEEDED only when everything was released. */
    LocalPluginRuntime.LoadedPluginSummary unloadOne(LocalPluginRuntime.LoadedPlugin plugin) {
        PluginCloseContent content = closeContent(plugin);
        AdmittedGeneration.Handle handle = AdmittedGeneration.adopt(content, admission);
        // unloadOne fences on its own, so it can be called without fence having run first.
        handle.fence(AdmittedGeneration.Cause.CLOSE);
        AdmittedGeneration.CloseAttempt attempt = handle.close(null);
        List<LocalPluginRuntime.PluginSummaryFailure> failures = new ArrayList<>();
        long generation = plugin.eventOwner().key().generation();
        // The generation is retained unless a successful close reports its teardown complete;
        // every other outcome keeps it.
        boolean retain = true;
        switch (attempt.outcome()) {
            case SUCCEEDED -> {
                failures.addAll(content.failures());
                AdmittedGeneration.TeardownReport report = attempt.report();
                // A deferred teardown adds its deferral failures and stays retained, so only a
                // SUCCEEDED attempt whose report is complete and not deferred leads to unloaded.
                if (report.deferred()) {
                    failures.addAll(content.recordDeferral(report.gate()));
                } else {
                    retain = !report.complete();
                }
            }
            case FAILED -> {
                // The content's own stage failures are reported ahead of the close failure itself.
                failures.addAll(content.failures());
                failures.add(new LocalPluginRuntime.PluginSummaryFailure("PLUGIN_CLOSE_FAILED",
                        "close", String.valueOf(attempt.failure())));
                log.error(plugin.runtime().id(), "Plugin lifecycle: close failed", attempt.failure());
            }
            // REJECTED and TIMED_OUT report only the outcome, with no stage failures taken from
            // the content.
            case REJECTED -> {
                failures.add(new LocalPluginRuntime.PluginSummaryFailure("PLUGIN_CLOSE_REJECTED",
                        "close", "Plugin lifecycle lane is saturated or closed"));
                log.warn(plugin.runtime().id(), "Plugin lifecycle: close rejected by the lifecycle lane");
            }
            case TIMED_OUT -> {
                failures.add(new LocalPluginRuntime.PluginSummaryFailure("PLUGIN_CLOSE_TIMED_OUT",
                        "close", "Plugin close exceeded its deadline"));
                log.warn(plugin.runtime().id(), "Plugin lifecycle: close exceeded its deadline");
            }
        }
        // A retained generation is announced as close-deferred, and only the other branch emits
        // unloaded.
        if (retain) {
            // Any unload state the stages already set is kept; only an unset state becomes
            // RETAINED.
            if (content.report().unloadState == null) {
                content.report().unloadState = KernelPluginShutdownStages.RETAINED;
            }
            handle.retain(attempt.workerDone(), AdmittedGeneration.Cause.CLOSE, null, null);
            lifecycleEvents.closeDeferred(plugin.runtime().id(), generation);
        } else {
            lifecycleEvents.unloaded(plugin.runtime().id(), generation);
        }
        // The failures are copied into an unmodifiable list for the summary.
        return KernelPluginSummaryFactory.closed(plugin, content.report(), List.copyOf(failures));
    }

    /**
     * Closes every generation: all are fenced first, then closed newest first, so a plugin is
     * closed before the plugins it depends on.
     */
    List<LocalPluginRuntime.LoadedPluginSummary> unloadAll(List<LocalPluginRuntime.LoadedPlugin> plugins) {
        List<LocalPluginRuntime.LoadedPlugin> order = new ArrayList<>(plugins);
        fence(order);
        List<LocalPluginRuntime.LoadedPluginSummary> summaries = new ArrayList<>();
        // Walking the indexes backwards closes the last loaded plugin first: with [A, B], where B
        // was loaded after A, B closes and then A.
        for (int index = order.size() - 1; index >= 0; index--) {
            summaries.add(unloadOne(order.get(index)));
        }
        return summaries;
    }

    /** Removes every hook the owner registered, in reverse registration order. */
    void unregisterOwnedHooks(PluginEventOwnerKey owner) {
        projectLifecycleHookRegistry.unregister(owner);
        editorObjectHookRegistry.unregister(owner);
        partHookRegistry.unregister(owner);
        parameterHookRegistry.unregister(owner);
    }

    private PluginCloseContent closeContent(LocalPluginRuntime.LoadedPlugin plugin) {
        return new PluginCloseContent(plugin, stages, parameterHookRegistry, partHookRegistry,
                editorObjectHookRegistry, projectLifecycleHookRegistry, closeHook, log);
    }
}
