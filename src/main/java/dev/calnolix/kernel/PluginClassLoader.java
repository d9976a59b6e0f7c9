/*
 * Loads a plugin candidate in two phases. submitLoad builds a PluginRuntime moved to RESOLVED and
 * a PluginGenerationContent wired to the four hook registries, then submits that content through
 * one shared AdmittedGeneration.Admission with the policy's load timeout, returning a PendingLoad
 * that carries these pieces forward. finishLoad awaits the submission, logs timing, and turns the
 * outcome kind into either an active summary or a recorded failure plus a lifecycle event. load
 * simply runs both phases back to back. Successful plugins are appended to the caller's loaded
 * list, and elapsed time from every finished load accumulates in a counter.
 */
package dev.calnolix.kernel;

import dev.calnolix.adapter.cubism.lifecycle.EditorObjectHookRegistry;
import dev.calnolix.adapter.cubism.lifecycle.ParameterHookRegistry;
import dev.calnolix.adapter.cubism.lifecycle.PartHookRegistry;
import dev.calnolix.adapter.cubism.lifecycle.ProjectLifecycleHookRegistry;
import dev.calnolix.core.lifecycle.PluginLifecycleState;
import dev.calnolix.core.plugin.PluginRuntime;
import dev.calnolix.sdk.plugin.PluginDescriptor;

import java.net.URLClassLoader;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

final class PluginClassLoader {
    /**
     * Read once at class initialisation with Boolean.getBoolean, so it is true only when the
     * system property is set to "true" (case-insensitive); when true, every load profile is logged
     * at info level.
     */
    private static final boolean PROFILE_ALL_LOADS = Boolean.getBoolean("calnolix.plugin.loadProfile");

    private final KernelPluginContextFactory contextFactory;
    private final KernelLog log;
    /**
     * Caller-owned list shared with the rest of the runtime; finishLoad appends only on SUCCEEDED
     * and does no synchronisation of its own.
     */
    private final List<LocalPluginRuntime.LoadedPlugin> loaded;
    private final ParameterHookRegistry parameterHookRegistry;
    private final PartHookRegistry partHookRegistry;
    private final EditorObjectHookRegistry editorObjectHookRegistry;
    private final ProjectLifecycleHookRegistry projectLifecycleHookRegistry;
    private final PluginLifecyclePolicy policy;
    private final PluginLifecycleEvents lifecycleEvents;
    private final AdmittedGeneration.Admission admission;
    /**
     * Running total of elapsed load time in milliseconds, counting failed, rejected and timed-out
     * loads as well as successful ones.
     */
    private final AtomicLong consumedLoadMillis = new AtomicLong();

    PluginClassLoader(
            KernelPluginContextFactory contextFactory,
            KernelLog log,
            List<LocalPluginRuntime.LoadedPlugin> loaded,
            ParameterHookRegistry parameterHookRegistry,
            PartHookRegistry partHookRegistry,
            EditorObjectHookRegistry editorObjectHookRegistry,
            ProjectLifecycleHookRegistry projectLifecycleHookRegistry,
            PluginLifecycleLane lane,
            PluginLifecyclePolicy policy,
            RetainedPluginGenerations retention) {
        // contextFactory, log and loaded are not null-checked like the registries, though
        // contextFactory is dereferenced below, so a null factory still fails in this constructor.
        this.contextFactory = contextFactory;
        this.log = log;
        this.loaded = loaded;
        this.parameterHookRegistry = Objects.requireNonNull(parameterHookRegistry, "parameterHookRegistry");
        this.partHookRegistry = Objects.requireNonNull(partHookRegistry, "partHookRegistry");
        this.editorObjectHookRegistry =
                Objects.requireNonNull(editorObjectHookRegistry, "editorObjectHookRegistry");
        this.projectLifecycleHookRegistry =
                Objects.requireNonNull(projectLifecycleHookRegistry, "projectLifecycleHookRegistry");
        this.policy = Objects.requireNonNull(policy, "policy");
        this.lifecycleEvents = new PluginLifecycleEvents(contextFactory.eventBroker(), log);
        // A single Admission built here is reused by every submitLoad, so all loads from this
        // instance go through the same lane, policy and retention.
        this.admission = new AdmittedGeneration.Admission(
                this.policy,
                Objects.requireNonNull(lane, "lane"),
                Objects.requireNonNull(retention, "retention"),
                log);
    }

    LocalPluginRuntime.LoadedPluginSummary load(
            PreviewPluginCandidate candidate, List<LocalPluginRuntime.PluginFailure> failures) {
        return finishLoad(beginLoad(candidate), failures);
    }

    /**
     * Only delegates to submitLoad; both return the same kind of PendingLoad.
     */
    PendingLoad beginLoad(PreviewPluginCandidate candidate) {
        return submitLoad(candidate);
    }

    PendingLoad submitLoad(PreviewPluginCandidate candidate) {
        PluginDescriptor descriptor = candidate.descriptor();
        log.info(descriptor.id(), "Plugin lifecycle: load started name="
                + descriptor.name() + " version=" + descriptor.version());
        PluginRuntime runtime = new PluginRuntime(descriptor.id(), descriptor);
        // The runtime reaches RESOLVED before submission; recordFailure later moves it from
        // whatever state the content left it in.
        runtime.transitionTo(PluginLifecycleState.RESOLVED);
        PluginGenerationContent content = new PluginGenerationContent(
                candidate,
                runtime,
                contextFactory,
                log,
                parameterHookRegistry,
                partHookRegistry,
                editorObjectHookRegistry,
                projectLifecycleHookRegistry);
        // Submission starts here, before finishLoad awaits it, so the load proceeds between the
        // two phases, bounded by policy.loadTimeout().
        return new PendingLoad(
                candidate,
                runtime,
                content,
                AdmittedGeneration.submit(content, admission, policy.loadTimeout()));
    }

    LocalPluginRuntime.LoadedPluginSummary finishLoad(PendingLoad pending,
            List<LocalPluginRuntime.PluginFailure> failures) {
        PreviewPluginCandidate candidate = pending.candidate();
        PluginDescriptor descriptor = candidate.descriptor();
        PluginRuntime runtime = pending.runtime();
        PluginGenerationContent content = pending.content();

        // Blocks until the submission reports an outcome; elapsedMillis comes from the outcome,
        // not from a clock read here.
        AdmittedGeneration.Outcome<LocalPluginRuntime.LoadedPlugin> outcome =
                pending.submission().await();
        long elapsedMillis = outcome.elapsedMillis();
        // The slow-load warning fires for any outcome kind above 5000 ms, independently of the
        // profile log below.
        if (elapsedMillis > 5000L) {
            log.warn(descriptor.id(), "Plugin lifecycle: slow load detected elapsedMs=" + elapsedMillis);
        }
        // Added before the outcome kind is examined, so every kind counts toward the total.
        consumedLoadMillis.addAndGet(elapsedMillis);
        String profile = "Plugin load profile: totalMs=" + elapsedMillis
                + content.profileTimeline()
                + content.edtAttribution();
        // Fast successful loads only log their profile at debug level unless profiling is forced.
        if (PROFILE_ALL_LOADS || elapsedMillis >= 200L
                || outcome.kind() != PluginLifecycleLane.Outcome.SUCCEEDED) {
            // For example, a SUCCEEDED load of 150 ms goes to debug, whereas a FAILED load of 150
            // ms, or any load of 200 ms, goes to info.
            log.info(descriptor.id(), profile);
        } else {
            log.debug(descriptor.id(), profile);
        }
        // Only SUCCEEDED yields a summary; every other kind records a failure and yields null, so
        // callers must handle a null result.
        return switch (outcome.kind()) {
            case SUCCEEDED -> {
                LocalPluginRuntime.LoadedPlugin value = outcome.value();
                // The plugin is added to the shared list before the loaded event is published.
                loaded.add(value);
                log.info(descriptor.id(), "Plugin lifecycle: load succeeded name="
                        + descriptor.name() + " version=" + descriptor.version()
                        + " entrypoints=" + content.entrypointCount()
                        + " elapsedMs=" + elapsedMillis);
                lifecycleEvents.loaded(
                        descriptor.id(),
                        value.eventOwner().key().generation());
                yield KernelPluginSummaryFactory.active(value);
            }
            case FAILED -> {
                // content.classLoader() may be null, and recordFailure uses that to pick
                // CLASSLOADER_FAILED over LOAD_FAILED.
                recordFailure(candidate, runtime, content.classLoader(),
                        failures, outcome.failure());
                lifecycleEvents.loadFailed(
                        descriptor.id(), content.admittedGeneration());
                yield null;
            }
            case REJECTED -> {
                recordFailure(candidate, runtime, content.classLoader(), failures,
                        new IllegalStateException(
                                "Plugin lifecycle lane is saturated or closed: " + descriptor.id()));
                // The lane refused the submission, so no admitted generation number exists and -1L
                // is reported instead.
                lifecycleEvents.loadFailed(descriptor.id(), -1L);
                yield null;
            }
            case TIMED_OUT -> {
                // The message embeds the configured timeout through its string form.
                recordFailure(candidate, runtime, content.classLoader(), failures,
                        new TimeoutException(
                                "Plugin load exceeded " + policy.loadTimeout() + ": "
                                        + descriptor.id()));
                lifecycleEvents.loadTimedOut(
                        descriptor.id(),
                        content.admittedGeneration());
                yield null;
            }
        };
    }

    long consumedLoadMillis() {
        return consumedLoadMillis.get();
    }

    /**
     * Carries what finishLoad needs from submitLoad, so the two phases can be called separately.
     */
    record PendingLoad(
            PreviewPluginCandidate candidate,
            PluginRuntime runtime,
            PluginGenerationContent content,
            AdmittedGeneration.Submission<LocalPluginRuntime.LoadedPlugin> submission) {}

    private void recordFailure(
            PreviewPluginCandidate candidate,
            PluginRuntime runtime,
            URLClassLoader classLoader,
            List<LocalPluginRuntime.PluginFailure> failures,
            Throwable failure) {
        // An ENABLE_FAILED state is kept as is; otherwise a missing class loader means
        // CLASSLOADER_FAILED and a present one means LOAD_FAILED.
        if (runtime.state() != PluginLifecycleState.ENABLE_FAILED) {
            runtime.transitionTo(classLoader == null
                    ? PluginLifecycleState.CLASSLOADER_FAILED
                    : PluginLifecycleState.LOAD_FAILED);
        }
        // The failure entry stores the state name after the transition above, plus a non-null
        // message from safeMessage.
        failures.add(new LocalPluginRuntime.PluginFailure(
                candidate.descriptor().id(), candidate.jar(), runtime.state().name(), safeMessage(failure)));
        log.error(candidate.descriptor().id(), "Plugin lifecycle: load failed state="
                + runtime.state(), failure);
    }

    /**
     * Parent for plugin class loaders: the SDK loader, or the platform loader when it is null,
     * passed through PluginParentBoundary.denyImplementationNamespaces.
     */
    static ClassLoader resolvePluginParent(ClassLoader sdkClassLoader) {
        return PluginParentBoundary.denyImplementationNamespaces(
                sdkClassLoader != null ? sdkClassLoader : ClassLoader.getPlatformClassLoader());
    }

    /**
     * Example: null gives "unknown", and new TimeoutException() with no message gives
     * "TimeoutException".
     */
    private static String safeMessage(Throwable failure) {
        if (failure == null) {
            return "unknown";
        }
        String message = failure.getMessage();
        return message == null ? failure.getClass().getSimpleName() : message;
    }
}
