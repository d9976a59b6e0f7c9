/*
 * Loads one plugin JAR into its own class loader, creates and checks the entrypoint classes it
 * declares, builds a plugin context, then runs init and enable on each entrypoint before
 * committing through a lifecycle lease that activates events and registers hooks. Along the way
 * start moves the runtime through CLASSLOADER_CREATED, CONSTRUCTED, LOADED and ENABLED, and
 * records phase timings and EDT contention. The other callbacks are teardown stages for the same
 * generation: unregister hooks, quiesce backups, disable and shut down entrypoints in reverse
 * order, close the scope, then close the class loader, which reports failure unless the shared
 * state says the scope closed. The counters and hook flags record how far start got, so teardown
 * undoes only the steps that ran.
 */
package dev.calnolix.kernel;

import dev.calnolix.adapter.cubism.lifecycle.EditorObjectHookRegistry;
import dev.calnolix.adapter.cubism.lifecycle.ParameterHookRegistry;
import dev.calnolix.adapter.cubism.lifecycle.PartHookRegistry;
import dev.calnolix.adapter.cubism.lifecycle.ProjectLifecycleHookRegistry;
import dev.calnolix.core.event.EventSubscriberDescriptor;
import dev.calnolix.core.event.EventSubscriptionPermissionCatalog;
import dev.calnolix.core.event.GeneratedSubscriberCatalogLoader;
import dev.calnolix.core.lifecycle.PluginLifecycleState;
import dev.calnolix.core.plugin.PluginRuntime;
import dev.calnolix.core.runtime.ContextClassLoaderScope;
import dev.calnolix.core.runtime.work.FatalErrors;
import dev.calnolix.sdk.plugin.DisposableScope;
import dev.calnolix.sdk.plugin.PluginDescriptor;
import dev.calnolix.sdk.plugin.CalnolixPlugin;
import dev.calnolix.ui.host.EdtDispatch;

import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Most fields are plain mutable state written by start and read by the teardown callbacks; only
 * the profile methods are synchronized and only the EDT counters are volatile.
 */
final class PluginGenerationContent
        implements AdmittedGeneration.Content<LocalPluginRuntime.LoadedPlugin> {
    private final PreviewPluginCandidate candidate;
    private final PluginRuntime runtime;
    private final KernelPluginContextFactory contextFactory;
    private final KernelLog log;
    private final ParameterHookRegistry parameterHookRegistry;
    private final PartHookRegistry partHookRegistry;
    private final EditorObjectHookRegistry editorObjectHookRegistry;
    private final ProjectLifecycleHookRegistry projectLifecycleHookRegistry;
    /**
     * Filled in descriptor order by start and only ever appended to; the teardown loops walk it by
     * index in reverse.
     */
    private final List<CalnolixPlugin> entrypoints = new ArrayList<>();
    /**
     * The first profile mark measures from construction, so the "queue" phase is the wait between
     * creating this object and start running.
     */
    private final long profileCreatedNanos = System.nanoTime();
    private long profileMarkNanos = profileCreatedNanos;
    private final StringBuilder profilePhases = new StringBuilder();
    /**
     * Volatile so that edtAttribution, which may run on another thread, sees the snapshots start
     * wrote.
     */
    private volatile long edtCallsAtStart;
    private volatile long edtWaitAtStart;
    private volatile long edtCallsAtEnd;
    private volatile long edtWaitAtEnd;
    private URLClassLoader classLoader;
    private PluginContextBundle contextBundle;
    /**
     * Counts entrypoints whose init or enable returned normally, incremented only after the call,
     * so a throwing entrypoint is never counted.
     */
    private int initialized;
    private int enabled;
    /**
     * Set one at a time in registerHooks; if a registry throws midway, later flags stay false and
     * unregisterHooks skips those registries.
     */
    private boolean parameterHooksRegistered;
    private boolean partHooksRegistered;
    private boolean editorObjectHooksRegistered;
    private boolean projectLifecycleHooksRegistered;

    PluginGenerationContent(
            PreviewPluginCandidate candidate,
            PluginRuntime runtime,
            KernelPluginContextFactory contextFactory,
            KernelLog log,
            ParameterHookRegistry parameterHookRegistry,
            PartHookRegistry partHookRegistry,
            EditorObjectHookRegistry editorObjectHookRegistry,
            ProjectLifecycleHookRegistry projectLifecycleHookRegistry) {
        this.candidate = Objects.requireNonNull(candidate, "candidate");
        this.runtime = Objects.requireNonNull(runtime, "runtime");
        this.contextFactory = Objects.requireNonNull(contextFactory, "contextFactory");
        this.log = Objects.requireNonNull(log, "log");
        this.parameterHookRegistry = Objects.requireNonNull(
                parameterHookRegistry, "parameterHookRegistry");
        this.partHookRegistry = Objects.requireNonNull(partHookRegistry, "partHookRegistry");
        this.editorObjectHookRegistry = Objects.requireNonNull(
                editorObjectHookRegistry, "editorObjectHookRegistry");
        this.projectLifecycleHookRegistry = Objects.requireNonNull(
                projectLifecycleHookRegistry, "projectLifecycleHookRegistry");
    }

    @Override
    public String id() {
        return candidate.descriptor().id();
    }

    @Override
    public boolean claimsExecutors() {
        return true;
    }

    @Override
    public void bind(AdmittedGeneration.GenerationState shared) {
        // The guard exists before start runs; the context liveness check and the wrapped context
        // passed to init both consult it.
        shared.guard = new PluginGenerationGuard(id());
    }

    @Override
    public LocalPluginRuntime.LoadedPlugin start(
            AdmittedGeneration.GenerationState shared,
            PluginLifecycleLease lease) throws Exception {
        // Snapshot EDT counters before any work, and again in the finally block, so edtAttribution
        // covers both successful and failed loads.
        var edtBefore = EdtDispatch.threadContention();
        edtCallsAtStart = edtBefore.calls();
        edtWaitAtStart = edtBefore.waitMillis();
        profileMark("queue");
        try {
            var descriptor = candidate.descriptor();
            // The loader lists only the plugin JAR; verifyEntrypoint relies on it defining the
            // entrypoint classes itself rather than delegating to the parent.
            classLoader = new URLClassLoader(
                    new URL[] {candidate.jar().toUri().toURL()},
                    PluginClassLoader.resolvePluginParent(
                            CalnolixPlugin.class.getClassLoader()));
            runtime.transitionTo(PluginLifecycleState.CLASSLOADER_CREATED);
            profileMark("classloader");
            // instantiateAll builds its own list, so if any class fails, entrypoints stays empty
            // and closeBody has nothing to shut down.
            entrypoints.addAll(instantiateAll(descriptor, classLoader));
            runtime.setEntrypoints(entrypoints);
            List<EventSubscriberDescriptor> eventSubscribers =
                    new GeneratedSubscriberCatalogLoader().inspect(entrypoints, classLoader);
            runtime.transitionTo(PluginLifecycleState.CONSTRUCTED);
            profileMark("construct");

            shared.scope = new DisposableScope();
            // The supplier reports the context as live until the guard is fenced.
            contextBundle = contextFactory.create(descriptor, classLoader, shared.scope,
                    () -> !shared.guard.isFenced());
            shared.eventOwner = contextBundle.eventOwner();
            // Permission and declaration checks run only when at least one subscriber was found;
            // registerAnnotated still runs with an empty list.
            if (!eventSubscribers.isEmpty()) {
                requireEventSubscribePermission(descriptor);
                EventSubscriptionPermissionCatalog.requireDeclared(descriptor, eventSubscribers);
            }
            contextBundle.eventOwner().registerAnnotated(eventSubscribers, entrypoints);
            runtime.setContext(contextBundle.context());
            log.debug(descriptor.id(), "Localization active locale="
                    + contextBundle.localization().locale().toLanguageTag()
                    + " catalogs=" + descriptor.i18n().locales());
            // Entrypoints receive the guarded wrapper, while the runtime keeps the raw context set
            // above.
            var guardedContext = shared.guard.wrap(contextBundle.context());
            contextBundle.eventOwner().beginInitializing();
            profileMark("context");

            for (var entrypoint : entrypoints) {
                // The lease checkpoint before each entrypoint lets the load stop between
                // entrypoints by throwing out of start.
                lease.checkpoint();
                // The thread context class loader is the plugin loader only while init runs and is
                // restored when the scope closes.
                try (var ignored = ContextClassLoaderScope.bind(classLoader)) {
                    entrypoint.init(guardedContext);
                }
                initialized++;
            }
            runtime.transitionTo(PluginLifecycleState.LOADED);
            log.info(descriptor.id(), "Plugin lifecycle: initialized entrypoints=" + initialized);
            profileMark("init");

            contextBundle.eventOwner().beginEnabling();
            enableAll(lease);
            profileMark("enable");
            // Event activation and hook registration happen inside the commit callback, and the
            // LoadedPlugin it builds is what start returns.
            var committed = lease.commit(() -> {
                contextBundle.eventOwner().activate();
                registerHooks(shared.scope);
                return new LocalPluginRuntime.LoadedPlugin(
                        candidate.jar(),
                        runtime,
                        entrypoints,
                        shared.scope,
                        classLoader,
                        contextBundle.localization(),
                        contextBundle.cleanupEvidence(),
                        contextBundle.eventOwner(),
                        contextBundle.context(),
                        shared.guard);
            });
            profileMark("commit");
            return committed;
        } finally {
            var edtAfter = EdtDispatch.threadContention();
            edtCallsAtEnd = edtAfter.calls();
            edtWaitAtEnd = edtAfter.waitMillis();
        }
    }

    @Override
    public void claimExecutors(
            AdmittedGeneration.GenerationState shared,
            AdmittedGeneration.Cause cause) {
        var eventOwner = shared.eventOwner;
        // A null owner means start failed before the context bundle was created, so there is
        // nothing to claim.
        if (eventOwner == null) {
            return;
        }
        try {
            eventOwner.claimExecutors();
        } catch (Throwable failure) {
            // Fatal errors propagate; anything else is logged so the remaining teardown stages
            // still run.
            FatalErrors.rethrowIfFatal(failure);
            log.error(id(), "Plugin executor claim after load failure failed safely", failure);
        }
    }

    @Override
    public void unregisterHooks(AdmittedGeneration.GenerationState shared) {
        // Registries are unregistered in the reverse of registerHooks order, and each flag is
        // cleared so a second call does nothing.
        if (projectLifecycleHooksRegistered) {
            projectLifecycleHookRegistry.unregister(shared.eventOwner.key());
            projectLifecycleHooksRegistered = false;
        }
        if (editorObjectHooksRegistered) {
            editorObjectHookRegistry.unregister(shared.eventOwner.key());
            editorObjectHooksRegistered = false;
        }
        if (partHooksRegistered) {
            partHookRegistry.unregister(shared.eventOwner.key());
            partHooksRegistered = false;
        }
        if (parameterHooksRegistered) {
            parameterHookRegistry.unregister(shared.eventOwner.key());
            parameterHooksRegistered = false;
        }
    }

    @Override
    public boolean quiesceBackup(AdmittedGeneration.GenerationState shared) {
        // No context bundle means the plugin never got a context, which counts as already
        // quiesced.
        if (contextBundle == null) {
            return true;
        }
        try {
            contextBundle.context().quiesceBackupOperations();
            return true;
        } catch (Throwable failure) {
            FatalErrors.rethrowIfFatal(failure);
            // The logged exception is a new one carrying the fixed code; the caught failure itself
            // is not passed to the log.
            log.error(id(), "Plugin lifecycle stage failed safely: PLUGIN_BACKUP_QUIESCENCE_FAILED",
                    new IllegalStateException("PLUGIN_BACKUP_QUIESCENCE_FAILED"));
            return false;
        }
    }

    @Override
    public void closeBody(
            AdmittedGeneration.GenerationState shared,
            AdmittedGeneration.Cause cause) {
        // Disables only the first enabled entrypoints, last enabled first; e.g. if the third of
        // five threw from enable, enabled is 2 and indices 1 then 0 are disabled.
        for (int index = enabled - 1; index >= 0; index--) {
            try (var ignored = ContextClassLoaderScope.bind(classLoader)) {
                entrypoints.get(index).disable();
            } catch (Throwable exception) {
                FatalErrors.rethrowIfFatal(exception);
                log.error(id(), "Plugin enable rollback failed", exception);
            }
        }
        // Shutdown runs for every instantiated entrypoint in reverse order regardless of
        // initialized; each call has its own try so one failure does not skip the rest.
        for (int index = entrypoints.size() - 1; index >= 0; index--) {
            try (var ignored = ContextClassLoaderScope.bind(classLoader)) {
                entrypoints.get(index).shutdown();
            } catch (Throwable exception) {
                FatalErrors.rethrowIfFatal(exception);
                log.error(id(), "Plugin cleanup after load failure failed", exception);
            }
        }
    }

    @Override
    public AdmittedGeneration.StageOutcome closeScope(AdmittedGeneration.GenerationState shared) {
        var scope = shared.scope;
        // The scope is null when start failed before the context stage created it.
        if (scope == null) {
            return AdmittedGeneration.StageOutcome.succeeded();
        }
        try {
            scope.close();
            return AdmittedGeneration.StageOutcome.succeeded();
        } catch (Exception exception) {
            log.error(id(), "Plugin scope cleanup after load failure failed", exception);
            return AdmittedGeneration.StageOutcome.failed();
        }
    }

    @Override
    public AdmittedGeneration.StageOutcome closeResources(
            AdmittedGeneration.GenerationState shared) {
        // The class loader stays open unless the scope was reported closed, since code in that
        // scope may still need classes from the plugin JAR.
        if (!shared.scopeClosed) {
            return AdmittedGeneration.StageOutcome.failed();
        }
        if (classLoader == null) {
            return AdmittedGeneration.StageOutcome.succeeded();
        }
        try {
            classLoader.close();
            return AdmittedGeneration.StageOutcome.succeeded();
        } catch (Throwable failure) {
            FatalErrors.rethrowIfFatal(failure);
            log.error(id(), "Plugin classloader cleanup after load failure failed safely",
                    failure);
            return AdmittedGeneration.StageOutcome.failed();
        }
    }

    @Override
    public void finishDisposal(AdmittedGeneration.GenerationState shared) {
    }

    @Override
    public void releaseExecutors(
            AdmittedGeneration.GenerationState shared,
            AdmittedGeneration.Cause cause) {
        var eventOwner = shared.eventOwner;
        if (eventOwner == null) {
            return;
        }
        try {
            // A failed load discards its executors; any other cause releases them.
            if (cause == AdmittedGeneration.Cause.LOAD_FAILED) {
                eventOwner.discardExecutors();
            } else {
                eventOwner.releaseExecutors();
            }
        } catch (Throwable failure) {
            FatalErrors.rethrowIfFatal(failure);
            log.error(id(), "Plugin executor release after load failure failed safely", failure);
        }
    }

    @Override
    public String incompleteMessage() {
        return "Plugin classloader retained after load failure because cleanup did not quiesce";
    }

    @Override
    public String retainedMessage() {
        return "Plugin lifecycle: failed generation retained until lifecycle work quiesces";
    }

    URLClassLoader classLoader() {
        return classLoader;
    }

    int entrypointCount() {
        return entrypoints.size();
    }

    /**
     * Appends " phase=millis" for the time since the previous mark, truncated to whole
     * milliseconds; e.g. created at 0 ms, start at 12 ms and loader ready at 15.9 ms give "
     * queue=12 classloader=3".
     */
    private synchronized void profileMark(String phase) {
        long now = System.nanoTime();
        profilePhases.append(' ').append(phase).append('=')
                .append(Duration.ofNanos(now - profileMarkNanos).toMillis());
        profileMarkNanos = now;
    }

    /**
     * Synchronized to match profileMark, so a reader sees whole appended phases.
     */
    synchronized String profileTimeline() {
        return profilePhases.toString();
    }

    String edtAttribution() {
        // Empty when no EDT calls happened between the snapshots, including when start never ran
        // and all four values are zero; e.g. calls 40 then 43 and wait 100 then 130 give "
        // edtCalls=3 edtWaitMs=30".
        long calls = edtCallsAtEnd - edtCallsAtStart;
        return calls <= 0L ? ""
                : " edtCalls=" + calls + " edtWaitMs=" + (edtWaitAtEnd - edtWaitAtStart);
    }

    long admittedGeneration() {
        // Returns -1 until start has created the context bundle.
        return contextBundle == null ? -1L : contextBundle.eventOwner().key().generation();
    }

    private void enableAll(PluginLifecycleLease lease) throws Exception {
        log.info(id(), "Plugin lifecycle: enable started");
        try {
            // Each enable runs after a lease checkpoint and under the plugin context class loader,
            // as init does.
            for (var entrypoint : entrypoints) {
                lease.checkpoint();
                try (var ignored = ContextClassLoaderScope.bind(classLoader)) {
                    entrypoint.enable();
                }
                enabled++;
            }
            runtime.transitionTo(PluginLifecycleState.ENABLED);
            log.info(id(), "Plugin lifecycle: enable succeeded entrypoints=" + enabled);
        } catch (Throwable failure) {
            FatalErrors.rethrowIfFatal(failure);
            runtime.transitionTo(PluginLifecycleState.ENABLE_FAILED);
            log.error(id(), "Plugin lifecycle: enable failed", failure);
            throw failure;
        }
    }

    private void registerHooks(DisposableScope scope) {
        var descriptor = candidate.descriptor();
        var logger = contextBundle.context().logger();
        var key = contextBundle.eventOwner().key();
        // Every registry gets the same scope, event broker and owner key; unregisterHooks later
        // removes entries by that key.
        parameterHookRegistry.register(descriptor, entrypoints, logger, scope,
                contextFactory.eventBroker(), key);
        parameterHooksRegistered = true;
        partHookRegistry.register(descriptor, entrypoints, logger, scope,
                contextFactory.eventBroker(), key);
        partHooksRegistered = true;
        editorObjectHookRegistry.register(descriptor, entrypoints, logger, scope,
                contextFactory.eventBroker(), key);
        editorObjectHooksRegistered = true;
        projectLifecycleHookRegistry.register(descriptor, entrypoints, logger, scope,
                contextFactory.eventBroker(), key);
        projectLifecycleHooksRegistered = true;
    }

    private List<CalnolixPlugin> instantiateAll(
            PluginDescriptor descriptor,
            URLClassLoader classLoader) throws Exception {
        List<CalnolixPlugin> instances = new ArrayList<>();
        for (String className : descriptor.entrypoints()) {
            // Passing true runs the class's static initializers while loading, before
            // verifyEntrypoint checks it.
            Class<?> type = Class.forName(className, true, classLoader);
            verifyEntrypoint(type, classLoader);
            // A constructor that throws surfaces as InvocationTargetException from newInstance and
            // aborts the whole list.
            instances.add((CalnolixPlugin) type.getDeclaredConstructor().newInstance());
        }
        // The immutable copy is what start appends to entrypoints.
        return List.copyOf(instances);
    }

    private static void verifyEntrypoint(Class<?> type, URLClassLoader classLoader)
            throws NoSuchMethodException {
        // Rejects a name that resolves through the parent loader, such as a host or SDK class,
        // since it would not be defined by this plugin loader.
        if (type.getClassLoader() != classLoader) {
            throw new IllegalArgumentException(
                    "Plugin entrypoint must be defined by its own plugin JAR");
        }
        if (!CalnolixPlugin.class.isAssignableFrom(type)) {
            throw new IllegalArgumentException(
                    "Plugin entrypoint does not implement CalnolixPlugin: " + type.getName());
        }
        // getDeclaredConstructor throws NoSuchMethodException when the class has no no-arg
        // constructor, before the public checks run.
        var constructor = type.getDeclaredConstructor();
        if (!Modifier.isPublic(type.getModifiers())
                || !Modifier.isPublic(constructor.getModifiers())) {
            throw new IllegalArgumentException(
                    "Plugin entrypoint and no-arg constructor must be public: " + type.getName());
        }
    }

    private static void requireEventSubscribePermission(
            dev.calnolix.sdk.plugin.PluginDescriptor descriptor) {
        // The permission must match this id exactly; with no permissions at all, anyMatch is false
        // and loading fails.
        boolean allowed = descriptor.permissions().stream()
                .anyMatch(permission -> "calnolix.event.subscribe".equals(permission.id()));
        if (!allowed) {
            throw new IllegalArgumentException("@SubscribeEvent requires calnolix.event.subscribe: "
                    + descriptor.id());
        }
    }
}
