/*
 * Owns the runtime's connection to the host editor and the services that outlive it. publish and
 * close both ask a lifecycle gate to begin a transition and end it in a finally block; publish
 * releases the old connection, opens a new one through the connector, attaches it and installs
 * editor UI providers, then commits ACTIVE or records a failure in SAFE_MODE. The Access inner
 * class hands runtime and plugin code the session-wide forwarding objects held by the
 * coordinators, so those references stay valid across reconnects. A close the gate reports as
 * still pending after publish is carried out right then.
 */
package dev.calnolix.adapter.host;

import dev.calnolix.adapter.RuntimeHostAdapters;
import dev.calnolix.adapter.cubism.CubismFacadeImpl;
import dev.calnolix.adapter.cubism.editor.EditorParameterCombinedAccess;
import dev.calnolix.adapter.cubism.editor.history.EditorHistoryPort;
import dev.calnolix.adapter.cubism.lifecycle.EditorLifecycleCoordinator;
import dev.calnolix.adapter.cubism.lifecycle.EditorObjectLifecycleCoordinator;
import dev.calnolix.adapter.cubism.lifecycle.ParameterLifecycleCoordinator;
import dev.calnolix.adapter.cubism.lifecycle.PartLifecycleCoordinator;
import dev.calnolix.adapter.cubism.lifecycle.ProjectFileLifecycleCoordinator;
import dev.calnolix.adapter.cubism.mesh.MeshToolCoordinator;
import dev.calnolix.adapter.cubism.mesh.RuntimeMeshEditUiService;
import dev.calnolix.adapter.cubism.mesh.RuntimeMeshMirrorAxisService;
import dev.calnolix.adapter.cubism.modeling.ModelingToolCoordinator;
import dev.calnolix.adapter.cubism.physics.PhysicsEditorCoordinator;
import dev.calnolix.adapter.cubism.preview.RuntimePreviewSurfaceRegistry;
import dev.calnolix.adapter.cubism.textureatlas.RuntimeTextureAtlasEditorSession;
import dev.calnolix.adapter.cubism.textureatlas.RuntimeTextureAtlasLayoutAlgorithmRegistry;
import dev.calnolix.adapter.cubism.textureatlas.RuntimeTextureAtlasLayoutService;
import dev.calnolix.adapter.cubism.textureatlas.TextureAtlasAutoLayoutSelection;
import dev.calnolix.adapter.cubism.textureatlas.TextureAtlasLayoutCoordinator;
import dev.calnolix.adapter.cubism.textureatlas.TextureAtlasNativeInvocationCoordinator;
import dev.calnolix.core.runtime.work.FatalErrors;
import dev.calnolix.mapping.verification.VerifiedMemberResolver;
import dev.calnolix.permissions.CubismPermissionGate;
import dev.calnolix.runtime.log.RuntimeDiagnostics;
import dev.calnolix.sdk.cubism.CubismFacade;
import dev.calnolix.sdk.cubism.SelectionSnapshot;
import dev.calnolix.sdk.cubism.command.EditorCommandService;
import dev.calnolix.sdk.cubism.core.CubismCoreRuntime;
import dev.calnolix.sdk.cubism.model.CubismModelAccess;
import dev.calnolix.sdk.cubism.transaction.AuthoringTransactionOptions;
import dev.calnolix.sdk.cubism.transaction.AuthoringTransactionResult;
import dev.calnolix.sdk.cubism.transaction.AuthoringTransactionService;
import dev.calnolix.sdk.plugin.PluginDescriptor;
import dev.calnolix.sdk.plugin.Registration;
import dev.calnolix.sdk.runtime.CubismLogService;
import dev.calnolix.task.RuntimePluginTaskScheduler;
import dev.calnolix.ui.action.RuntimeEditorUiActionRouter;
import dev.calnolix.ui.appearance.AppearanceCoordinator;
import dev.calnolix.ui.context.NativeObjectContextMenuBridge;
import dev.calnolix.ui.context.NativeParameterPointContextMenuBridge;
import dev.calnolix.ui.contribution.EditorUiContributionAuthority;
import dev.calnolix.ui.panel.RuntimeDockMaintenanceCoordinator;
import dev.calnolix.ui.panel.RuntimeEmbeddedPanelActivationCoordinator;
import dev.calnolix.ui.panel.RuntimeHostViewPanelRegistry;
import dev.calnolix.ui.provider.EditorUiProviderInstaller;
import dev.calnolix.ui.table.RuntimeSceneTableService;
import dev.calnolix.ui.workspace.WorkspaceCoordinator;
import dev.calnolix.ui.workspace.layout.WorkspaceLayoutCoordinator;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * The runtime's session with the host editor. It starts in SAFE_MODE; publishing a host instance
 * connects the adapters its verification evidence allows and, when the connection and the editor
 * UI providers are in place, makes the session ACTIVE. Any failure on the way leaves the session
 * in SAFE_MODE with the failure recorded, and every host-backed service answers through its
 * unavailable form. Closing releases the connection and every coordinator; a closed session stays
 * closed.
 */
public final class HostSession implements AutoCloseable {
    /**
     * Source tag for every warning and error this class logs.
     */
    private static final String DIAGNOSTIC = "host-session";

    /** The session's lifecycle states. */
    public enum State {
        /** No host connection is active; host-backed services are unavailable. */
        SAFE_MODE,
        /** A verified host connection is active. */
        ACTIVE,
        /** The session was closed and serves nothing any more. */
        CLOSED
    }

    /**
     * One shared empty selection, an empty list and an empty Optional, returned by every
     * currentHostSelection call.
     */
    private static final SelectionSnapshot NO_SELECTION = new SelectionSnapshot(List.of(), Optional.empty());

    /**
     * Lock shared with the binding; editorAccess and editorAccessResolver are not volatile, so
     * they are always read and written together under it.
     */
    private final Object monitor = new Object();
    private final HostSessionLifecycleGate gate = new HostSessionLifecycleGate();
    private final HostSessionCoordinators coordinators;
    private final HostConnectionBinding binding;
    private final HostAdapterConnector connector;
    /**
     * Incremented once per connect attempt that gets past the release step, so every new
     * connection, even to the same instance, gets a fresh generation.
     */
    private final AtomicLong editorUiGeneration = new AtomicLong();
    private final RuntimeHostAdapterAccess access = new Access();
    /** The editor's object and key-point menus go through the handlers of the connection active at each call. */
    private final Registration contextMenus = installContextMenus();
    /**
     * Last descriptor that reached ACTIVE; nothing clears it on failure or close, so
     * refreshPresentation also checks the state before using it.
     */
    private volatile HostInstanceDescriptor published;
    /**
     * Set only after a successful connect and cleared on every connect attempt and on close;
     * cubismEditorVersion also gates it on ACTIVE.
     */
    private volatile String cubismVersion;
    /**
     * Cached editor-model access paired with the resolver it was built from in the field below;
     * editorAccess(resolver, id) keeps the two in step.
     */
    private EditorParameterCombinedAccess editorAccess;
    private VerifiedMemberResolver editorAccessResolver;

    /** A session that connects through the host's verified members. */
    public HostSession(TextureAtlasAutoLayoutSelection.Persistence selectionPersistence) {
        this.coordinators = new HostSessionCoordinators(selectionPersistence);
        this.binding = new HostConnectionBinding(coordinators, monitor);
        this.connector = descriptor -> VerifiedHostAdapterConnection.open(descriptor, coordinators,
                resolver -> editorAccess(resolver, descriptor.instanceId()));
    }

    /**
     * Package-private form taking any connector; the coordinators and binding are set up as in the
     * public constructor, and only the connector differs.
     */
    HostSession(HostAdapterConnector connector, TextureAtlasAutoLayoutSelection.Persistence selectionPersistence) {
        this.coordinators = new HostSessionCoordinators(selectionPersistence);
        this.binding = new HostConnectionBinding(coordinators, monitor);
        this.connector = Objects.requireNonNull(connector, "connector");
    }

    /**
     * Connects to the described host instance, replacing any earlier connection, and returns the
     * state the session is in afterwards. A session being closed, or closed, is left as it is.
     */
    public State publish(HostInstanceDescriptor descriptor) {
        Objects.requireNonNull(descriptor, "descriptor");
        // The first flag is true only for close; when the gate refuses to begin, for example once
        // the session is closed, the current state is returned untouched.
        if (!gate.beginTransition(false, false)) {
            return gate.state();
        }
        State reached;
        try {
            reached = connect(descriptor);
        } finally {
            // Ended in finally so an exception escaping connect, such as a fatal error rethrown
            // there, still ends the transition.
            gate.endTransition();
        }
        // Checked only after endTransition, so close can begin its own transition; publish then
        // reports the state close left rather than the one connect reached.
        if (gate.closeStillPending()) {
            close();
            return gate.state();
        }
        return reached;
    }

    public State state() {
        return gate.state();
    }

    public Optional<HostSessionFailure> lastFailure() {
        return gate.lastFailure();
    }

    public RuntimeHostAdapterAccess adapterAccess() {
        return access;
    }

    /**
     * @throws IllegalStateException when no connection is active or it has no editor-model resolver
     */
    public VerifiedMemberResolver editorModelResolver() {
        return binding.editorModelResolver();
    }

    /**
     * Applies the host's presentation again and reconnects the scene bridge if it dropped. Failures
     * are logged; the session stays as it is.
     */
    public void refreshPresentation() {
        binding.refreshPresentation();
        HostInstanceDescriptor current = published;
        // Reconnects only while ACTIVE with a published descriptor; that descriptor's
        // project-workspace evidence is what the binding gets.
        if (current != null && gate.state() == State.ACTIVE) {
            binding.reconnectSceneBridgeIfNeeded(current.verificationEvidence().projectWorkspace());
        }
    }

    /** Releases the connection and closes every coordinator; a failing step does not stop the rest. */
    @Override
    public void close() {
        // When the gate refuses, for example once the session is already closed, close returns
        // without touching anything.
        if (!gate.beginTransition(true, false)) {
            return;
        }
        try {
            // Menus are detached first so no menu opened during teardown reaches a handler of the
            // connection being released.
            contextMenus.close();
            // Release and closeAll both run before any check, and combine folds their outcomes
            // into one, so a failed release does not stop the coordinators from closing.
            HostSessionCoordinators.Outcome outcome = binding.release()
                    .combine(coordinators.closeAll(List.of()));
            // The state becomes CLOSED either way; only whether a CLOSE_FAILED failure is recorded
            // differs.
            if (outcome.succeeded()) {
                gate.commit(State.CLOSED, Optional.empty());
            } else {
                RuntimeDiagnostics.error(DIAGNOSTIC, "Host session closed with failures", outcome.failure());
                gate.commit(State.CLOSED, Optional.of(
                        HostSessionFailure.of(HostSessionFailure.CLOSE_FAILED, outcome.failure())));
            }
            cubismVersion = null;
        } finally {
            gate.endTransition();
        }
    }

    private State connect(HostInstanceDescriptor descriptor) {
        // The earlier connection is released before any new attempt, so a failed publish leaves no
        // connection rather than the old one.
        HostSessionCoordinators.Outcome released = binding.release();
        cubismVersion = null;
        // A failed release stops here, before the generation advances.
        if (!released.succeeded()) {
            return safeMode(HostSessionFailure.RELEASE_FAILED, released.failure());
        }
        // Advanced before connecting so the new key and providers carry a generation no earlier
        // connection used; a failed attempt after this point still uses one up.
        long generation = editorUiGeneration.incrementAndGet();
        HostConnectionBinding.ConnectAttempt attempt = binding.connect(connector, descriptor);
        if (!attempt.succeeded()) {
            // closeCandidate runs even on failure, so whatever the attempt handed back is
            // released.
            binding.closeCandidate(attempt.candidate());
            return safeMode(HostSessionFailure.ADAPTER_CONNECT_FAILED, attempt.failure());
        }
        HostAdapterConnection candidate = attempt.candidate();
        final EditorUiProviderInstaller.Installation providers;
        try {
            // attach must precede the provider install, which is given the candidate it attached;
            // a failure in either step lands in the same catch.
            binding.attach(candidate, attempt.adapters(),
                    descriptor.verificationEvidence().projectWorkspace(), generation);
            providers = binding.installEditorUiProviders(candidate, generation);
        } catch (RuntimeException | Error failure) {
            // Fatal errors propagate unchanged, with publish's finally still ending the
            // transition; any other throwable becomes an EDITOR_UI_INSTALL_FAILED safe-mode
            // result.
            FatalErrors.rethrowIfFatal(failure);
            // The candidate was never published, so only the bindings attach made are undone.
            coordinators.detachHostSurfaces().combine(coordinators.detachHostBindings());
            // Closed only after the detach, so the host surfaces and bindings are gone before the
            // candidate itself is released.
            binding.closeCandidate(candidate);
            return safeMode(HostSessionFailure.EDITOR_UI_INSTALL_FAILED, failure);
        }
        // Reached only after both attach and install succeeded; the key pairs the instance id with
        // this attempt's generation.
        binding.commit(descriptor, candidate,
                new HostConnectionKey(descriptor.instanceId(), generation), providers, generation);
        published = descriptor;
        cubismVersion = candidate.cubismVersion();
        // Returns what the gate committed, which publish hands back unless a close was still
        // pending.
        return gate.commit(State.ACTIVE, Optional.empty());
    }

    /**
     * Runs from a field initializer, before the constructor body assigns binding, so the lambdas
     * may only touch binding once a menu actually opens; each call asks the binding for the
     * current handler and returns the menu unchanged when there is none.
     */
    private Registration installContextMenus() {
        Registration objects = NativeObjectContextMenuBridge.install((menu, location, source) -> {
            NativeObjectContextMenuBridge.Handler handler = binding.objectContextMenuHandler();
            return handler == null ? menu : handler.augment(menu, location, source);
        });
        Registration points = NativeParameterPointContextMenuBridge.install((menu, row) -> {
            NativeParameterPointContextMenuBridge.Handler handler = binding.parameterPointMenuHandler();
            return handler == null ? menu : handler.augment(menu, row);
        });
        // The combined registration closes the two bridges in the reverse order of install.
        return () -> {
            points.close();
            objects.close();
        };
    }

    /**
     * The editor-model access of the active connection, the one its model access was made from;
     * empty while the connection has none.
     */
    private Optional<EditorParameterCombinedAccess> editorAccess() {
        // With no resolver the cache is dropped under the monitor, so a resolver seen later always
        // gets a freshly built access.
        Optional<VerifiedMemberResolver> resolver = binding.optionalEditorModelResolver();
        if (resolver.isEmpty()) {
            synchronized (monitor) {
                editorAccess = null;
                editorAccessResolver = null;
            }
            return Optional.empty();
        }
        HostInstanceDescriptor current = published;
        // Falls back to the identity "session" while no descriptor has been published.
        return Optional.of(editorAccess(resolver.get(), current == null ? "session" : current.instanceId()));
    }

    /**
     * The editor-model access of one editor-model resolver, made once per resolver, so the model
     * access and the authoring transactions share one generation binding and one coordinator.
     */
    private EditorParameterCombinedAccess editorAccess(VerifiedMemberResolver resolver, String sessionIdentity) {
        synchronized (monitor) {
            // Identity comparison: a different resolver object always builds a new access, and for
            // the same resolver the sessionIdentity of later calls is ignored.
            if (editorAccessResolver != resolver) {
                editorAccess = new EditorParameterCombinedAccess(resolver, sessionIdentity);
                editorAccessResolver = resolver;
            }
            return editorAccess;
        }
    }

    /** One plugin's authoring transactions over the editor-model access current at each call. */
    private final class SessionAuthoringTransactions implements AuthoringTransactionService {
        private final String pluginId;

        private SessionAuthoringTransactions(String pluginId) {
            this.pluginId = pluginId;
        }

        /**
         * Looked up on every call, so each operation uses the editor access of the connection
         * active then; with no editor model it falls back to the unavailable service.
         */
        private AuthoringTransactionService current() {
            return editorAccess().map(access -> access.authoringTransactions(pluginId))
                    .orElse(AuthoringTransactionService.unavailable());
        }

        @Override
        public <T> AuthoringTransactionResult<T> execute(AuthoringTransactionOptions options, Supplier<T> work) {
            // The work runs under whichever service current() chose at this moment; a reconnect
            // during the call does not switch it.
            return current().execute(options, work);
        }

        @Override
        public void batchStoredSourceWrites(Runnable writes) {
            current().batchStoredSourceWrites(writes);
        }

        @Override
        public boolean isAvailable() {
            return current().isAvailable();
        }
    }

    /**
     * Logs a warning with the failure's code and message, then commits SAFE_MODE with the failure
     * recorded and returns the state the gate reports.
     */
    private State safeMode(String code, Throwable failure) {
        HostSessionFailure recorded = HostSessionFailure.of(code, failure);
        RuntimeDiagnostics.warn(DIAGNOSTIC, "Host session stays in safe mode: " + recorded.code()
                + " " + recorded.message());
        return gate.commit(State.SAFE_MODE, Optional.of(recorded));
    }

    /** The session's services as the runtime and plugin contexts reach them. */
    private final class Access implements RuntimeHostAdapterAccess {
        @Override
        public RuntimeHostAdapters adapters() {
            // Always the same view instance, which forwards to whatever adapters are connected.
            return coordinators.dynamic().view();
        }

        @Override
        public CubismModelAccess modelAccess() {
            return coordinators.dynamicModelAccess();
        }

        @Override
        public CubismCoreRuntime coreRuntime() {
            return coordinators.dynamicCoreRuntime();
        }

        @Override
        public EditorCommandService editorCommands() {
            return coordinators.dynamicEditorCommands();
        }

        @Override
        public Optional<VerifiedMemberResolver> editorModelResolver() {
            // Empty rather than throwing, unlike HostSession.editorModelResolver, which throws
            // IllegalStateException.
            return binding.optionalEditorModelResolver();
        }

        @Override
        public Set<String> admittedCapabilities() {
            return binding.admittedCubismCapabilities();
        }

        @Override
        public Optional<Long> sessionGeneration() {
            // Empty outside ACTIVE, so callers never see a generation while the gate reports no
            // active connection.
            return gate.state() == State.ACTIVE ? Optional.of(editorUiGeneration.get()) : Optional.empty();
        }

        /**
         * The facade reaches the session's services through their session-wide forms, so it keeps
         * working across reconnects; the plugin's task scheduler is not needed, since the facade
         * runs no background work of its own.
         */
        @Override
        public CubismFacade cubismFacade(PluginDescriptor descriptor, CubismPermissionGate permissions,
                RuntimePluginTaskScheduler pluginTasks, BooleanSupplier generationAdmission) {
            Objects.requireNonNull(descriptor, "descriptor");
            String pluginId = descriptor.id();
            // When there is no editor access, history comes from a fresh EditorHistoryPort with an
            // empty source and the session's generation counter, so a snapshot is still produced.
            // Each facade gets its own transactions object for this plugin id and its own layout
            // service binding this plugin's permissions to the shared texture-atlas coordinators.
            return new CubismFacadeImpl(pluginId, permissions, generationAdmission,
                    coordinators.editorObjectLifecycle(), new CubismFacadeImpl.Services(
                            coordinators.dynamic().view().projectWorkspace(),
                            this::currentHostSelection,
                            coordinators.dynamicModelAccess(),
                            coordinators.dynamicCoreRuntime(),
                            () -> editorAccess().map(EditorParameterCombinedAccess::historySnapshot)
                                    .orElseGet(() -> new EditorHistoryPort(Optional::empty,
                                            editorUiGeneration::get).snapshot()),
                            new SessionAuthoringTransactions(pluginId),
                            coordinators.textureAtlasAlgorithms(),
                            new RuntimeTextureAtlasLayoutService(coordinators.textureAtlasLayouts(),
                                    permissions, coordinators.textureAtlasNativeInvocations())));
        }

        @Override
        public Optional<String> cubismEditorVersion() {
            // ofNullable covers the span in publish where cubismVersion has already been cleared
            // while the gate may still report ACTIVE from the previous connection.
            return gate.state() == State.ACTIVE ? Optional.ofNullable(cubismVersion) : Optional.empty();
        }

        /**
         * The editor's selection is not reachable through verified members, so the session reports
         * none.
         */
        @Override
        public SelectionSnapshot currentHostSelection() {
            return NO_SELECTION;
        }

        @Override
        public Optional<VerifiedMemberResolver> boundingBoxOverlayResolver() {
            return binding.boundingBoxOverlayResolver();
        }

        @Override
        public ParameterLifecycleCoordinator parameterLifecycle() {
            // These members delegate straight to the coordinators object, which is created once in
            // the constructor and kept for the session's whole life.
            return coordinators.parameterLifecycle();
        }

        @Override
        public PartLifecycleCoordinator partLifecycle() {
            return coordinators.partLifecycle();
        }

        @Override
        public EditorObjectLifecycleCoordinator editorObjectLifecycle() {
            return coordinators.editorObjectLifecycle();
        }

        @Override
        public ProjectFileLifecycleCoordinator projectFileLifecycle() {
            return coordinators.projectFileLifecycle();
        }

        @Override
        public EditorLifecycleCoordinator editorLifecycleEvents() {
            return coordinators.editorLifecycleEvents();
        }

        @Override
        public RuntimeTextureAtlasLayoutAlgorithmRegistry textureAtlasAlgorithms() {
            return coordinators.textureAtlasAlgorithms();
        }

        @Override
        public TextureAtlasLayoutCoordinator textureAtlasLayouts() {
            return coordinators.textureAtlasLayouts();
        }

        @Override
        public TextureAtlasNativeInvocationCoordinator textureAtlasNativeInvocations() {
            return coordinators.textureAtlasNativeInvocations();
        }

        @Override
        public RuntimeTextureAtlasEditorSession textureAtlasEditorSession() {
            return coordinators.textureAtlasEditorSession();
        }

        @Override
        public RuntimePreviewSurfaceRegistry previewSurfaces() {
            return coordinators.previewSurfaces();
        }

        @Override
        public PhysicsEditorCoordinator physicsEditorCoordinator() {
            return coordinators.physicsEditorCoordinator();
        }

        @Override
        public MeshToolCoordinator meshToolCoordinator() {
            return coordinators.meshToolCoordinator();
        }

        @Override
        public ModelingToolCoordinator modelingToolCoordinator() {
            return coordinators.modelingToolCoordinator();
        }

        @Override
        public RuntimeMeshMirrorAxisService meshMirrorAxisService() {
            return coordinators.meshMirrorAxisService();
        }

        @Override
        public RuntimeMeshEditUiService meshEditUiService() {
            return coordinators.meshEditUiService();
        }

        @Override
        public CubismLogService cubismLog() {
            return coordinators.cubismLog();
        }

        @Override
        public AppearanceCoordinator appearanceCoordinator() {
            return coordinators.appearanceCoordinator();
        }

        @Override
        public RuntimeDockMaintenanceCoordinator dockMaintenance() {
            return coordinators.dockMaintenance();
        }

        @Override
        public RuntimeEditorUiActionRouter editorUiActionRouter() {
            return coordinators.editorUiActionRouter();
        }

        @Override
        public EditorUiContributionAuthority editorUiContributions() {
            return coordinators.editorUiContributions();
        }

        @Override
        public RuntimeEmbeddedPanelActivationCoordinator embeddedPanelActivation() {
            return coordinators.embeddedPanelActivation();
        }

        @Override
        public RuntimeHostViewPanelRegistry hostViewPanels() {
            return coordinators.hostViewPanels();
        }

        @Override
        public RuntimeSceneTableService sceneTable() {
            return coordinators.sceneTable();
        }

        @Override
        public WorkspaceCoordinator workspaceCoordinator() {
            return coordinators.workspaceCoordinator();
        }

        @Override
        public WorkspaceLayoutCoordinator workspaceLayoutCoordinator() {
            // Read from the binding rather than the coordinators, unlike the coordinator members
            // above, so the answer depends on the current connection.
            return binding.workspaceLayoutCoordinator();
        }
    }
}
