/*
 * Takes one host adapter connection through its life. connect obtains a candidate and its
 * adapters. attach wires the candidate's resolvers, icon lookups and runtime sources into the
 * session coordinators. installEditorUiProviders builds the editor UI contributions for a
 * generation, and commit then publishes the candidate as the active connection. release undoes
 * this in order, detaching surfaces and bindings, then closing providers and finally the
 * connection; closes that fail are parked in pending-cleanup fields, retried by the next release,
 * and keep isCurrent false meanwhile. Every mutable field is read and written only while holding
 * the caller's monitor, while most coordinator calls and every close run outside it.
 */
package dev.calnolix.adapter.host;

import dev.calnolix.adapter.HostVerificationEvidence;
import dev.calnolix.adapter.RuntimeHostAdapters;
import dev.calnolix.adapter.cubism.textureatlas.TextureAtlasDataModelCapture;
import dev.calnolix.core.runtime.work.FatalErrors;
import dev.calnolix.mapping.verification.VerifiedMemberResolver;
import dev.calnolix.runtime.log.RuntimeDiagnostics;
import dev.calnolix.ui.appearance.control.VerifiedParameterEditingSource;
import dev.calnolix.ui.appearance.control.VerifiedParameterRowSource;
import dev.calnolix.ui.context.NativeObjectContextMenuBridge;
import dev.calnolix.ui.context.NativeParameterPointContextMenuBridge;
import dev.calnolix.ui.contribution.EditorUiContributionProvider;
import dev.calnolix.ui.contribution.EditorUiProviderAdmission;
import dev.calnolix.ui.filter.PaletteFilterContributionProvider;
import dev.calnolix.ui.host.EditorUiFamily;
import dev.calnolix.ui.provider.EditorUiProviderInstaller;
import dev.calnolix.ui.table.SceneTableHostOperations;
import dev.calnolix.ui.toolbar.PaletteToolbarContributionProvider;
import dev.calnolix.ui.workspace.WorkspaceHostProvider;
import dev.calnolix.ui.workspace.layout.WorkspaceLayoutCoordinator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

final class HostConnectionBinding {

    /**
     * Diagnostic channel and message texts passed to RuntimeDiagnostics; the unbindable-ingress
     * text is a prefix that gets the exception class name appended.
     */
    private static final String HOST_SESSION_DIAGNOSTIC = "host-session";

    private static final String ADAPTER_CONNECT_THREW = "Host adapter connect threw";

    private static final String EDITOR_UI_INSTALL_THREW = "Editor UI provider install threw";

    private static final String PRESENTATION_REFRESH_FAILED = "Host presentation refresh failed safely";

    private static final String NATIVE_EDIT_INGRESS_UNBINDABLE = "Native edit ingress could not bind: ";

    private static final String FAILURE_SEPARATOR = ": ";
    /**
     * Session coordinators that every attach, binding and release step forwards to; checked
     * non-null at construction.
     */
    private final HostSessionCoordinators coordinators;
    /**
     * Lock supplied by the caller that guards every mutable field below.
     */
    private final Object monitor;
    /**
     * Committed connection; release clears activeKey at once but keeps this set until the
     * connection closes successfully, so a failed close is retried later.
     */
    private HostAdapterConnection active;
    private HostConnectionKey activeKey;
    /**
     * Union of capability names taken from the descriptor's evidence at commit; reset to an empty
     * set only once the active connection closes.
     */
    private Set<String> admittedCapabilities = Set.of();
    private EditorUiProviderInstaller.Installation activeProviders;
    /**
     * Provider installation whose close failed during release; it is retried on the next release
     * and, while set, keeps any connection from being closed.
     */
    private EditorUiProviderInstaller.Installation pendingProviderCleanup;
    /**
     * Connection whose close failed in closeCandidate; release retries it once provider cleanup
     * has settled.
     */
    private HostAdapterConnection pendingConnectionCleanup;
    /**
     * Menu handlers and layout coordinator taken from the candidate at commit and handed out by
     * the getters; null before the first commit.
     */
    private NativeObjectContextMenuBridge.Handler objectContextMenuHandler;
    private NativeParameterPointContextMenuBridge.Handler parameterPointMenuHandler;
    private WorkspaceLayoutCoordinator workspaceLayoutCoordinator;

    HostConnectionBinding(HostSessionCoordinators coordinators, Object monitor) {
        this.coordinators = Objects.requireNonNull(coordinators, "coordinators");
        this.monitor = Objects.requireNonNull(monitor, "monitor");
    }

    /**
     * True only when a connection is committed, the key matches activeKey and neither a provider
     * nor a connection close is still pending, so it turns false as soon as release starts or
     * leaves cleanup behind.
     */
    boolean isCurrent(HostConnectionKey key) {
        synchronized (monitor) {
            return active != null && key.matches(activeKey)
                    && pendingConnectionCleanup == null && pendingProviderCleanup == null;
        }
    }

    /**
     * Wires the candidate into the coordinators before commit makes it active: scene table,
     * dynamic adapters, icon resolvers for both palette coordinators, model, runtime and
     * appearance sources, then the generation-scoped atlas, edit-ingress and optional layout
     * bindings, and last the parameter surfaces. Exceptions from the unguarded calls propagate to
     * the caller; the three helper bindings absorb resolver unavailability instead.
     */
    void attach(
            HostAdapterConnection candidate,
            RuntimeHostAdapters adapters,
            HostVerificationEvidence.Slice sceneEvidence,
            long editorUiGeneration) {
        // The scene table connects from the verified artifact and host class loader of the
        // evidence slice, not from the candidate.
        coordinators.sceneTableHost().connect(sceneEvidence.verifiedArtifact(), sceneEvidence.hostClassLoader());
        coordinators.dynamic().connect(adapters);
        coordinators.paletteSurfaceCoordinator().bindNativeIconResolver(candidate::resolveUiIcon);
        coordinators.paletteAppearanceCoordinator().bindNativeIconResolver(candidate::resolveUiIcon);
        coordinators.dynamicModelAccess().connect(candidate.modelAccess());
        coordinators.dynamicCoreRuntime().connect(candidate.coreRuntimeInfo());
        coordinators.dynamicAppearance().connect(candidate.appearanceProvider());
        coordinators.paletteAppearanceCoordinator().replaceHostGeneration(editorUiGeneration);
        bindTextureAtlasEditorSession(editorUiGeneration, candidate);
        bindNativeEditIngress(editorUiGeneration, candidate);
        // Atlas layouts are connected only when the candidate offers a layout provider; otherwise
        // that coordinator is left untouched.
        candidate.textureAtlasLayoutProvider()
                .ifPresent(coordinators.textureAtlasLayouts()::connect);
        coordinators.dynamicEditorCommands().connect(candidate.editorCommands());
        coordinators.editorUiLifecycle().connected(editorUiGeneration);
        bindParameterSurfaces(candidate);
    }

    /**
     * Builds this generation's contribution providers and installs them into the editor UI
     * contributions; a runtime exception or error is logged on the host-session channel and
     * rethrown unchanged to the caller.
     */
    EditorUiProviderInstaller.Installation installEditorUiProviders(
            HostAdapterConnection candidate,
            long editorUiGeneration) {
        try {
            return EditorUiProviderInstaller.install(
                    editorUiGeneration,
                    coordinators.editorUiContributions(),
                    contributionProviders(candidate, editorUiGeneration));
        } catch (final RuntimeException | Error throwable) {
            RuntimeDiagnostics.error(HOST_SESSION_DIAGNOSTIC, EDITOR_UI_INSTALL_THREW, throwable);
            throw throwable;
        }
    }

    /**
     * Publishes the candidate together with its key, admitted capabilities, providers and
     * per-generation menu handlers in one locked block, so no reader under the monitor sees a
     * half-updated set. Only after the lock is released are the ready families reported and a
     * workspace provider connected, when the candidate has one.
     */
    void commit(
            HostInstanceDescriptor descriptor,
            HostAdapterConnection candidate,
            HostConnectionKey key,
            EditorUiProviderInstaller.Installation providers,
            long editorUiGeneration) {
        synchronized (monitor) {
            this.active = candidate;
            this.activeKey = key;
            this.admittedCapabilities = admittedCapabilities(descriptor.verificationEvidence());
            this.activeProviders = providers;
            this.workspaceLayoutCoordinator = candidate.workspaceLayoutCoordinator();
            this.objectContextMenuHandler = candidate.objectContextMenuHandler(editorUiGeneration);
            this.parameterPointMenuHandler = candidate.parameterPointMenuHandler(editorUiGeneration);
        }
        coordinators.editorUiLifecycle().ready(editorUiGeneration, providers.readyFamilies());
        if (candidate.workspaceProvider() != null) {
            coordinators.workspaceCoordinator().connect(candidate.workspaceProvider());
        }
    }

    /**
     * Tears down in a fixed order and folds each close failure into the returned outcome instead
     * of throwing; only throwables that rethrowIfFatal rethrows escape. Host surfaces detach
     * first, then the workspace provider disconnects and host bindings detach.
     */
    HostSessionCoordinators.Outcome release() {
        HostSessionCoordinators.Outcome outcome = coordinators.detachHostSurfaces();
        final HostAdapterConnection connection;
        final WorkspaceHostProvider workspaceProvider;
        synchronized (monitor) {
            // Clearing the key first makes isCurrent false while teardown runs; active is kept so
            // it can still be closed below.
            this.activeKey = null;
            connection = this.active;
            workspaceProvider = connection == null ? null : connection.workspaceProvider();
            this.workspaceLayoutCoordinator = null;
        }
        if (workspaceProvider != null) {
            coordinators.workspaceCoordinator().disconnect(workspaceProvider);
        }
        // Outcomes accumulate through combine, so a failure in any step is still reported after
        // later steps succeed.
        outcome = outcome.combine(coordinators.detachHostBindings());
        // Ownership of the installed providers moves to this call, and a previously failed
        // installation is read so it can be retried.
        final EditorUiProviderInstaller.Installation ownedProviders;
        final EditorUiProviderInstaller.Installation pendingProviders;
        synchronized (monitor) {
            ownedProviders = this.activeProviders;
            this.activeProviders = null;
            pendingProviders = this.pendingProviderCleanup;
        }
        if (ownedProviders != null) {
            try {
                ownedProviders.close();
            } catch (final Throwable throwable) {
                FatalErrors.rethrowIfFatal(throwable);
                synchronized (monitor) {
                    this.pendingProviderCleanup = ownedProviders;
                }
                outcome = outcome.combine(HostSessionCoordinators.Outcome.failed(throwable));
            }
        }
        // Retries an installation left by an earlier failed release; success empties the pending
        // slot.
        if (pendingProviders != null) {
            try {
                pendingProviders.close();
                synchronized (monitor) {
                    this.pendingProviderCleanup = null;
                }
            } catch (final Throwable throwable) {
                FatalErrors.rethrowIfFatal(throwable);
                outcome = outcome.combine(HostSessionCoordinators.Outcome.failed(throwable));
            }
        }
        // Connections are closed only when no provider cleanup is outstanding, so provider
        // installations close before the connection they came from.
        final boolean providersSettled;
        HostAdapterConnection pendingConnection;
        synchronized (monitor) {
            providersSettled = this.pendingProviderCleanup == null;
            pendingConnection = this.pendingConnectionCleanup;
        }
        // On success the active connection, its capabilities and menu handlers are cleared; on
        // failure they stay set and the same connection is retried by the next release.
        if (connection != null && providersSettled) {
            try {
                connection.close();
                synchronized (monitor) {
                    this.active = null;
                    this.admittedCapabilities = Set.of();
                    this.objectContextMenuHandler = null;
                    this.parameterPointMenuHandler = null;
                }
            } catch (final Throwable throwable) {
                FatalErrors.rethrowIfFatal(throwable);
                outcome = outcome.combine(HostSessionCoordinators.Outcome.failed(throwable));
            }
        }
        // Retries a candidate whose close failed in closeCandidate, under the same
        // settled-providers condition.
        if (pendingConnection != null && providersSettled) {
            try {
                pendingConnection.close();
                synchronized (monitor) {
                    this.pendingConnectionCleanup = null;
                }
            } catch (final Throwable throwable) {
                FatalErrors.rethrowIfFatal(throwable);
                outcome = outcome.combine(HostSessionCoordinators.Outcome.failed(throwable));
            }
        }
        return outcome;
    }

    /**
     * Requires both the connection and its adapters to be non-null; any non-fatal failure,
     * including those null checks, is logged and returned in the attempt rather than thrown.
     * Example: a connection whose adapters() returns null yields an attempt holding that
     * candidate, null adapters and the NullPointerException, so succeeded() is false and the
     * caller can still close it.
     */
    ConnectAttempt connect(HostAdapterConnector connector, HostInstanceDescriptor descriptor) {
        HostAdapterConnection candidate = null;
        try {
            candidate = Objects.requireNonNull(connector.connect(descriptor), "connector.connect()");
            return new ConnectAttempt(candidate, Objects.requireNonNull(
                    candidate.adapters(),
                    "connection.adapters()"), null);
        } catch (final Throwable connectionFailure) {
            FatalErrors.rethrowIfFatal(connectionFailure);
            RuntimeDiagnostics.error(HOST_SESSION_DIAGNOSTIC, ADAPTER_CONNECT_THREW, connectionFailure);
            return new ConnectAttempt(candidate, null, connectionFailure);
        }
    }

    /**
     * A null candidate counts as success. A close failure parks the candidate in
     * pendingConnectionCleanup for release to retry and is reported as a failed outcome.
     */
    HostSessionCoordinators.Outcome closeCandidate(HostAdapterConnection candidate) {
        if (candidate == null) {
            return HostSessionCoordinators.Outcome.success();
        }
        try {
            candidate.close();
            return HostSessionCoordinators.Outcome.success();
        } catch (final Throwable closeFailure) {
            FatalErrors.rethrowIfFatal(closeFailure);
            synchronized (monitor) {
                pendingConnectionCleanup = candidate;
            }
            return HostSessionCoordinators.Outcome.failed(closeFailure);
        }
    }

    /**
     * Reads the active connection under the monitor but refreshes outside it; non-fatal failures
     * are logged and swallowed.
     */
    void refreshPresentation() {
        final HostAdapterConnection connection;
        synchronized (monitor) {
            connection = active;
        }
        if (connection == null) {
            return;
        }
        try {
            connection.refreshPresentation();
        } catch (final Throwable failure) {
            FatalErrors.rethrowIfFatal(failure);
            RuntimeDiagnostics.error(HOST_SESSION_DIAGNOSTIC, PRESENTATION_REFRESH_FAILED, failure);
        }
    }

    /**
     * Reconnects the scene table only from DISCONNECTED or FAILED, so a call in any other state
     * leaves the bridge alone.
     */
    void reconnectSceneBridgeIfNeeded(HostVerificationEvidence.Slice evidence) {
        final SceneTableHostOperations sceneTableHost = coordinators.sceneTableHost();
        final SceneTableHostOperations.State sceneState = sceneTableHost.state();
        if (sceneState == SceneTableHostOperations.State.DISCONNECTED
                || sceneState == SceneTableHostOperations.State.FAILED) {
            sceneTableHost.connect(evidence.verifiedArtifact(), evidence.hostClassLoader());
        }
    }

    /**
     * Throws when nothing is active; exceptions from the connection's resolver lookup propagate
     * unchanged.
     */
    VerifiedMemberResolver editorModelResolver() {
        synchronized (monitor) {
            if (active == null) {
                throw new IllegalStateException("No verified active Editor model resolver is available.");
            }
            return active.editorModelResolver();
        }
    }

    /**
     * Both no active connection and an IllegalStateException from the lookup mean empty; other
     * exceptions still propagate.
     */
    Optional<VerifiedMemberResolver> optionalEditorModelResolver() {
        synchronized (monitor) {
            if (active == null) {
                return Optional.empty();
            }
            try {
                return Optional.of(active.editorModelResolver());
            } catch (final IllegalStateException ignored) {
                return Optional.empty();
            }
        }
    }

    TextureAtlasDataModelCapture textureAtlasDataModelCapture() {
        synchronized (monitor) {
            if (active == null) {
                throw new IllegalStateException("No verified active texture-atlas capture is available.");
            }
            return active.textureAtlasDataModelCapture();
        }
    }

    /**
     * Same absence rules as optionalEditorModelResolver, applied to the bounding-box overlay
     * resolver.
     */
    Optional<VerifiedMemberResolver> boundingBoxOverlayResolver() {
        synchronized (monitor) {
            if (active == null) {
                return Optional.empty();
            }
            try {
                return Optional.of(active.boundingBoxOverlayResolver());
            } catch (final IllegalStateException ignored) {
                return Optional.empty();
            }
        }
    }

    /**
     * Subtracts the resolver's unavailable capabilities from those admitted at commit, each read
     * under its own lock. Example: admitted {a, b, c} and unavailable {b} give an immutable {a,
     * c}; with no resolver or nothing unavailable the admitted set is returned as is.
     */
    Set<String> admittedCubismCapabilities() {
        final Set<String> disabled = optionalEditorModelResolver()
                .map(VerifiedMemberResolver::unavailableCapabilities)
                .orElse(Set.of());
        final Set<String> admitted;
        synchronized (monitor) {
            admitted = admittedCapabilities;
        }
        if (disabled.isEmpty()) {
            return admitted;
        }
        final Set<String> available = new HashSet<>(admitted);
        available.removeAll(disabled);
        return Set.copyOf(available);
    }

    /**
     * Null before commit and again after the active connection closes successfully in release.
     */
    NativeObjectContextMenuBridge.Handler objectContextMenuHandler() {
        synchronized (monitor) {
            return objectContextMenuHandler;
        }
    }

    NativeParameterPointContextMenuBridge.Handler parameterPointMenuHandler() {
        synchronized (monitor) {
            return parameterPointMenuHandler;
        }
    }

    /**
     * Cleared early in release, before any close is attempted, unlike the menu handlers.
     */
    WorkspaceLayoutCoordinator workspaceLayoutCoordinator() {
        synchronized (monitor) {
            return workspaceLayoutCoordinator;
        }
    }

    /**
     * Any RuntimeException, from the lookup or the bind, deactivates ingress and logs a warning,
     * so attach continues without it. Example: IllegalStateException with message x gives "Native
     * edit ingress could not bind: java.lang.IllegalStateException: x"; with no message the
     * separator is omitted.
     */
    private void bindNativeEditIngress(long generation, HostAdapterConnection connection) {
        try {
            coordinators.nativeEditIngress().bind(generation, connection.editorModelResolver());
        } catch (final RuntimeException unavailable) {
            coordinators.nativeEditIngress().deactivate();
            RuntimeDiagnostics.warn(HOST_SESSION_DIAGNOSTIC,
                    NATIVE_EDIT_INGRESS_UNBINDABLE + unavailable.getClass().getName()
                    + (unavailable.getMessage() == null ? "" : FAILURE_SEPARATOR + unavailable.getMessage()));
        }
    }

    /**
     * Only IllegalStateException deactivates the atlas session, silently; other runtime exceptions
     * escape to attach's caller.
     */
    private void bindTextureAtlasEditorSession(long generation, HostAdapterConnection connection) {
        try {
            coordinators.textureAtlasEditorUi().bind(generation, connection.editorModelResolver());
        } catch (final IllegalStateException unavailable) {
            coordinators.textureAtlasEditorUi().deactivate();
        }
    }

    /**
     * All three parameter sources use the editor model resolver; if any lookup throws
     * IllegalStateException, all three are cleared, undoing earlier binds so no palette keeps a
     * partial binding.
     */
    private void bindParameterSurfaces(HostAdapterConnection candidate) {
        try {
            coordinators.paletteSurfaceCoordinator().bindParameterRowsResolver(
                    candidate.editorModelResolver());
            coordinators.paletteAppearanceCoordinator().bindParameterEditorSource(
                    new VerifiedParameterEditingSource(candidate.editorModelResolver()));
            coordinators.paletteAppearanceCoordinator().bindParameterRowSource(
                    new VerifiedParameterRowSource(candidate.editorModelResolver()));
        } catch (final IllegalStateException unavailable) {
            coordinators.paletteSurfaceCoordinator().clearParameterRowsResolver();
            coordinators.paletteAppearanceCoordinator().clearParameterRowSource();
            coordinators.paletteAppearanceCoordinator().clearParameterEditorSource();
        }
    }

    /**
     * When a PALETTE_TOOLBAR provider exists, every toolbar and filter provider is replaced by
     * local ones: the first toolbar's admission is reused, and its verification evidence admits a
     * new PALETTE_FILTER for the same generation, failing in orElseThrow if absent. Example:
     * [toolbar t, filter f, x] becomes [x, new toolbar, new filter]; without a toolbar the copy is
     * returned, filters included.
     */
    private List<EditorUiContributionProvider> contributionProviders(
            HostAdapterConnection candidate, long editorUiGeneration) {
        // Copying keeps removeIf and add from touching the list the candidate returned.
        final List<EditorUiContributionProvider> providers = new ArrayList<>(
                candidate.editorUiProviders(editorUiGeneration));
        final Optional<EditorUiContributionProvider> paletteEvidenceProvider = providers.stream()
                .filter(provider -> provider.family() == EditorUiFamily.PALETTE_TOOLBAR)
                .findFirst();
        if (paletteEvidenceProvider.isEmpty()) {
            return providers;
        }
        final EditorUiProviderAdmission toolbarAdmission = paletteEvidenceProvider.orElseThrow().admission();
        providers.removeIf(provider -> provider.family() == EditorUiFamily.PALETTE_TOOLBAR
                || provider.family() == EditorUiFamily.PALETTE_FILTER);
        providers.add(new PaletteToolbarContributionProvider(
                toolbarAdmission,
                coordinators.paletteSurfaceCoordinator(),
                coordinators.editorUiActionRouter()));
        providers.add(new PaletteFilterContributionProvider(EditorUiProviderAdmission.admitted(
                EditorUiFamily.PALETTE_FILTER,
                editorUiGeneration,
                toolbarAdmission.verificationEvidence().orElseThrow()),
                coordinators.paletteSurfaceCoordinator()));
        return providers;
    }

    /**
     * succeeded means failure is null, and then candidate and adapters are both non-null; on
     * failure adapters is null and candidate is null only when the connector itself threw.
     */
    record ConnectAttempt(HostAdapterConnection candidate, RuntimeHostAdapters adapters, Throwable failure) {

        boolean succeeded() {
            return failure == null;
        }
    }

    /**
     * Collects names from the project workspace evidence, which is always included, and from every
     * present optional slice, in the listed order; LinkedHashSet drops duplicates before
     * Set.copyOf makes the result immutable.
     */
    private static Set<String> admittedCapabilities(HostVerificationEvidence evidence) {
        final Set<String> capabilities = new LinkedHashSet<>();
        Stream.of(
                Optional.of(evidence.projectWorkspace()),
                evidence.clipMask(),
                evidence.editorModel(),
                evidence.coreRuntime(),
                evidence.mainToolbar(),
                evidence.embeddedPanel(),
                evidence.topMenu(),
                evidence.boundingBoxOverlayButton(),
                evidence.workspaceControl(),
                evidence.statusBar(),
                evidence.autoBackup())
                .forEach(slice -> slice.ifPresent(value -> capabilities.addAll(value.capabilities())));
        return Set.copyOf(capabilities);
    }

}
