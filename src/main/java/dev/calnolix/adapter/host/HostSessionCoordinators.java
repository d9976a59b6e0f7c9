/*
 * Builds one instance of each host-session coordinator, service and dynamic adapter, and wires
 * several of them together as fields are initialized. For example, the texture-atlas editor
 * session reads the editor UI's binding, and native edit ingress publishes through the
 * editor-object lifecycle and schedules work with SwingUtilities.invokeLater. The constructor
 * finishes the texture-atlas auto-layout chain, which needs the caller's selection persistence. It
 * also registers a project-file listener that rebinds edit ingress after a model opens and
 * releases per-content state after a close. Accessors hand out the shared instances. Teardown is
 * split into detachHostSurfaces, detachHostBindings and closeAll, each reporting through an
 * Outcome.
 */
package dev.calnolix.adapter.host;

import dev.calnolix.adapter.cubism.HostSnapshotSource;
import dev.calnolix.adapter.cubism.editor.history.NativeEditIngressSession;
import dev.calnolix.adapter.cubism.lifecycle.EditorLifecycleCoordinator;
import dev.calnolix.adapter.cubism.lifecycle.EditorObjectLifecycleCoordinator;
import dev.calnolix.adapter.cubism.lifecycle.ParameterLifecycleCoordinator;
import dev.calnolix.adapter.cubism.lifecycle.PartLifecycleCoordinator;
import dev.calnolix.adapter.cubism.lifecycle.ProjectFileLifecycleCoordinator;
import dev.calnolix.adapter.cubism.mesh.MeshToolCoordinator;
import dev.calnolix.adapter.cubism.mesh.NativeMeshMirrorBridge;
import dev.calnolix.adapter.cubism.mesh.RuntimeMeshEditUiService;
import dev.calnolix.adapter.cubism.mesh.RuntimeMeshMirrorAxisService;
import dev.calnolix.adapter.cubism.modeling.ModelingToolCoordinator;
import dev.calnolix.adapter.cubism.physics.PhysicsEditorCoordinator;
import dev.calnolix.adapter.cubism.preview.RuntimePreviewSurfaceRegistry;
import dev.calnolix.adapter.cubism.service.log.CubismLogServiceHost;
import dev.calnolix.adapter.cubism.textureatlas.RuntimeTextureAtlasEditorSession;
import dev.calnolix.adapter.cubism.textureatlas.RuntimeTextureAtlasEditorUi;
import dev.calnolix.adapter.cubism.textureatlas.RuntimeTextureAtlasLayoutAlgorithmRegistry;
import dev.calnolix.adapter.cubism.textureatlas.RuntimeTextureAtlasLayoutService;
import dev.calnolix.adapter.cubism.textureatlas.TextureAtlasAutoLayoutDispatcher;
import dev.calnolix.adapter.cubism.textureatlas.TextureAtlasAutoLayoutSelection;
import dev.calnolix.adapter.cubism.textureatlas.TextureAtlasLayoutCoordinator;
import dev.calnolix.adapter.cubism.textureatlas.TextureAtlasNativeInvocationCoordinator;
import dev.calnolix.adapter.cubism.textureatlas.cache.AtlasCacheReuseDelegate;
import dev.calnolix.core.runtime.work.FatalErrors;
import dev.calnolix.permissions.CubismPermissionGate;
import dev.calnolix.sdk.cubism.ProjectContentKind;
import dev.calnolix.sdk.cubism.ProjectFileOperationType;
import dev.calnolix.sdk.permission.PluginPermission;
import dev.calnolix.sdk.runtime.CubismLogService;
import dev.calnolix.ui.action.RuntimeEditorUiActionRouter;
import dev.calnolix.ui.appearance.AppearanceCoordinator;
import dev.calnolix.ui.appearance.DynamicAppearanceHostProvider;
import dev.calnolix.ui.appearance.control.PaletteAppearanceCoordinator;
import dev.calnolix.ui.contribution.EditorUiContributionAuthority;
import dev.calnolix.ui.host.RuntimeEditorUiHostLifecycle;
import dev.calnolix.ui.palette.PaletteSurfaceCoordinator;
import dev.calnolix.ui.panel.RuntimeDockMaintenanceCoordinator;
import dev.calnolix.ui.panel.RuntimeEmbeddedPanelActivationCoordinator;
import dev.calnolix.ui.panel.RuntimeHostViewPanelRegistry;
import dev.calnolix.ui.table.RuntimeSceneTableService;
import dev.calnolix.ui.table.SceneTableHostOperations;
import dev.calnolix.ui.toolbar.EditorUiPluginResourceRegistry;
import dev.calnolix.ui.workspace.WorkspaceCoordinator;

import java.time.Clock;
import java.util.List;
import java.util.Objects;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

final class HostSessionCoordinators {
    /**
     * Owner, scope and reason for the runtime's own permission gate, which grants the two model
     * permissions used by automatic texture-atlas layout.
     */
    private static final String RUNTIME_GRANT_OWNER = "dev.calnolix.runtime";
    private static final String RUNTIME_GRANT_SCOPE = "runtime";
    private static final String RUNTIME_GRANT_REASON =
            "Runtime-owned texture-atlas automatic-layout dispatch.";
    private final DynamicRuntimeHostAdapters dynamic =
            new DynamicRuntimeHostAdapters();
    private final DynamicCubismModelAccess dynamicModelAccess =
            new DynamicCubismModelAccess();
    /**
     * Reads dynamic and dynamicModelAccess, so it must stay below both. Java runs field
     * initializers in declaration order, and moving this line above them would call view() on a
     * null field.
     */
    private final HostSnapshotSource modelAppearanceSource =
            PluginScopedCubismModelAccess.appearanceSource(
                    dynamic.view().projectWorkspace(), dynamicModelAccess);
    private final DynamicCoreRuntimeInfo dynamicCoreRuntime =
            new DynamicCoreRuntimeInfo();
    private final DynamicEditorCommandAdapter dynamicEditorCommands =
            new DynamicEditorCommandAdapter();
    private final ParameterLifecycleCoordinator parameterLifecycle =
            new ParameterLifecycleCoordinator();
    private final PartLifecycleCoordinator partLifecycle =
            new PartLifecycleCoordinator();
    private final TextureAtlasLayoutCoordinator textureAtlasLayouts =
            new TextureAtlasLayoutCoordinator();
    private final TextureAtlasNativeInvocationCoordinator
            textureAtlasNativeInvocations =
            new TextureAtlasNativeInvocationCoordinator();
    private final RuntimeHostViewPanelRegistry hostViewPanels =
            new RuntimeHostViewPanelRegistry();
    /**
     * Wraps the panel registry declared above it, so this UI and the accessor hostViewPanels()
     * share one registry.
     */
    private final RuntimeTextureAtlasEditorUi textureAtlasEditorUi =
            new RuntimeTextureAtlasEditorUi(hostViewPanels);
    /**
     * The method reference fixes the UI object now but calls binding() on each use, so the session
     * sees whichever binding the UI holds at that moment.
     */
    private final RuntimeTextureAtlasEditorSession textureAtlasEditorSession =
            new RuntimeTextureAtlasEditorSession(textureAtlasEditorUi::binding);
    private final RuntimeTextureAtlasLayoutAlgorithmRegistry
            textureAtlasAlgorithms =
                    new RuntimeTextureAtlasLayoutAlgorithmRegistry();
    /**
     * Assigned in the constructor rather than inline, because the selection needs the persistence
     * argument.
     */
    private final TextureAtlasAutoLayoutSelection textureAtlasSelection;
    private final TextureAtlasAutoLayoutDispatcher
            textureAtlasAutoLayoutDispatch;
    private final EditorObjectLifecycleCoordinator editorObjectLifecycle =
            new EditorObjectLifecycleCoordinator();
    /**
     * semantic() is evaluated once here, so both publish callbacks stay tied to the semantic
     * publisher that existed at construction. Scheduled work is posted to the Swing event dispatch
     * thread through invokeLater.
     */
    private final NativeEditIngressSession nativeEditIngress =
            new NativeEditIngressSession(
                    editorObjectLifecycle.semantic()::publishObserved,
                    editorObjectLifecycle.semantic()::publishObservedStart,
                    SwingUtilities::invokeLater);
    private final ProjectFileLifecycleCoordinator projectFileLifecycle =
            new ProjectFileLifecycleCoordinator();
    private final EditorLifecycleCoordinator editorLifecycleEvents =
            new EditorLifecycleCoordinator();
    private final RuntimePreviewSurfaceRegistry previewSurfaces =
            new RuntimePreviewSurfaceRegistry();
    /**
     * Shares the preview surface registry above with the accessor previewSurfaces(), so the
     * physics editor and other callers see the same surfaces.
     */
    private final PhysicsEditorCoordinator physicsEditorCoordinator =
            new PhysicsEditorCoordinator(previewSurfaces);
    private final RuntimeMeshMirrorAxisService meshMirrorAxisService =
            new RuntimeMeshMirrorAxisService();
    private final RuntimeMeshEditUiService meshEditUiService =
            new RuntimeMeshEditUiService();
    private final MeshToolCoordinator meshToolCoordinator =
            new MeshToolCoordinator();
    private final ModelingToolCoordinator modelingToolCoordinator =
            new ModelingToolCoordinator();
    private final RuntimeEditorUiHostLifecycle editorUiLifecycle =
            new RuntimeEditorUiHostLifecycle();
    /**
     * Built over the UI host lifecycle field, which therefore must be declared first.
     */
    private final EditorUiContributionAuthority editorUiContributions =
            new EditorUiContributionAuthority(editorUiLifecycle);
    private final RuntimeEmbeddedPanelActivationCoordinator
            embeddedPanelActivation =
                    new RuntimeEmbeddedPanelActivationCoordinator();
    private final RuntimeDockMaintenanceCoordinator dockMaintenance =
            new RuntimeDockMaintenanceCoordinator();
    private final RuntimeEditorUiActionRouter editorUiActionRouter =
            new RuntimeEditorUiActionRouter();
    private final EditorUiPluginResourceRegistry editorUiPluginResources =
            new EditorUiPluginResourceRegistry();
    private final DynamicAppearanceHostProvider dynamicAppearance =
            new DynamicAppearanceHostProvider();
    /**
     * Takes the dynamic appearance provider, which detachHostBindings later deactivates while this
     * coordinator stays open until closeAll.
     */
    private final AppearanceCoordinator appearanceCoordinator =
            new AppearanceCoordinator(dynamicAppearance);
    private final SceneTableHostOperations sceneTableHost =
            new SceneTableHostOperations();
    /**
     * Taken once from the host operations, so sceneTable() always returns this same service even
     * after sceneTableHost.disconnect().
     */
    private final RuntimeSceneTableService sceneTable = sceneTableHost.service();
    private final PaletteAppearanceCoordinator paletteAppearanceCoordinator =
            new PaletteAppearanceCoordinator();
    private final PaletteSurfaceCoordinator paletteSurfaceCoordinator =
            new PaletteSurfaceCoordinator(editorUiPluginResources);
    /**
     * Declared by its interface, but always the host implementation; closeAll relies on that to
     * close it.
     */
    private final CubismLogService cubismLog = new CubismLogServiceHost();
    private final WorkspaceCoordinator workspaceCoordinator =
            new WorkspaceCoordinator();

    /**
     * Field initializers have already run when this body starts, so textureAtlasLayouts and
     * textureAtlasNativeInvocations exist when runtimeTextureAtlasLayouts() is called below.
     */
    HostSessionCoordinators(
            TextureAtlasAutoLayoutSelection.Persistence selectionPersistence) {
        textureAtlasSelection =
                new TextureAtlasAutoLayoutSelection(selectionPersistence);
        // The registry and the dispatcher are both handed this one selection instance, so
        // selecting an algorithm and dispatching read the same state.
        textureAtlasAlgorithms.bindSelection(textureAtlasSelection);
        textureAtlasAutoLayoutDispatch =
                new TextureAtlasAutoLayoutDispatcher(textureAtlasAlgorithms,
                        textureAtlasSelection, runtimeTextureAtlasLayouts());
        // Registered last, after every field it touches has been initialized.
        registerProjectContentCleanup();
    }

    DynamicRuntimeHostAdapters dynamic() {
        return dynamic;
    }

    DynamicCubismModelAccess dynamicModelAccess() {
        return dynamicModelAccess;
    }

    HostSnapshotSource modelAppearanceSource() {
        return modelAppearanceSource;
    }

    DynamicCoreRuntimeInfo dynamicCoreRuntime() {
        return dynamicCoreRuntime;
    }

    DynamicEditorCommandAdapter dynamicEditorCommands() {
        return dynamicEditorCommands;
    }

    ParameterLifecycleCoordinator parameterLifecycle() {
        return parameterLifecycle;
    }

    PartLifecycleCoordinator partLifecycle() {
        return partLifecycle;
    }

    TextureAtlasLayoutCoordinator textureAtlasLayouts() {
        return textureAtlasLayouts;
    }

    TextureAtlasNativeInvocationCoordinator textureAtlasNativeInvocations() {
        return textureAtlasNativeInvocations;
    }

    RuntimeHostViewPanelRegistry hostViewPanels() {
        return hostViewPanels;
    }

    RuntimeTextureAtlasEditorUi textureAtlasEditorUi() {
        return textureAtlasEditorUi;
    }

    RuntimeTextureAtlasEditorSession textureAtlasEditorSession() {
        return textureAtlasEditorSession;
    }

    RuntimeTextureAtlasLayoutAlgorithmRegistry textureAtlasAlgorithms() {
        return textureAtlasAlgorithms;
    }

    TextureAtlasAutoLayoutSelection textureAtlasSelection() {
        return textureAtlasSelection;
    }

    /**
     * Hands out only the dispatcher's callback, not the dispatcher itself.
     */
    BooleanSupplier textureAtlasAutoLayoutDispatch() {
        return textureAtlasAutoLayoutDispatch.callback();
    }

    EditorObjectLifecycleCoordinator editorObjectLifecycle() {
        return editorObjectLifecycle;
    }

    NativeEditIngressSession nativeEditIngress() {
        return nativeEditIngress;
    }

    ProjectFileLifecycleCoordinator projectFileLifecycle() {
        return projectFileLifecycle;
    }

    EditorLifecycleCoordinator editorLifecycleEvents() {
        return editorLifecycleEvents;
    }

    RuntimePreviewSurfaceRegistry previewSurfaces() {
        return previewSurfaces;
    }

    PhysicsEditorCoordinator physicsEditorCoordinator() {
        return physicsEditorCoordinator;
    }

    RuntimeMeshMirrorAxisService meshMirrorAxisService() {
        return meshMirrorAxisService;
    }

    RuntimeMeshEditUiService meshEditUiService() {
        return meshEditUiService;
    }

    MeshToolCoordinator meshToolCoordinator() {
        return meshToolCoordinator;
    }

    ModelingToolCoordinator modelingToolCoordinator() {
        return modelingToolCoordinator;
    }

    RuntimeEditorUiHostLifecycle editorUiLifecycle() {
        return editorUiLifecycle;
    }

    EditorUiContributionAuthority editorUiContributions() {
        return editorUiContributions;
    }

    RuntimeEmbeddedPanelActivationCoordinator embeddedPanelActivation() {
        return embeddedPanelActivation;
    }

    RuntimeDockMaintenanceCoordinator dockMaintenance() {
        return dockMaintenance;
    }

    RuntimeEditorUiActionRouter editorUiActionRouter() {
        return editorUiActionRouter;
    }

    EditorUiPluginResourceRegistry editorUiPluginResources() {
        return editorUiPluginResources;
    }

    DynamicAppearanceHostProvider dynamicAppearance() {
        return dynamicAppearance;
    }

    AppearanceCoordinator appearanceCoordinator() {
        return appearanceCoordinator;
    }

    SceneTableHostOperations sceneTableHost() {
        return sceneTableHost;
    }

    RuntimeSceneTableService sceneTable() {
        return sceneTable;
    }

    PaletteAppearanceCoordinator paletteAppearanceCoordinator() {
        return paletteAppearanceCoordinator;
    }

    PaletteSurfaceCoordinator paletteSurfaceCoordinator() {
        return paletteSurfaceCoordinator;
    }

    CubismLogService cubismLog() {
        return cubismLog;
    }

    WorkspaceCoordinator workspaceCoordinator() {
        return workspaceCoordinator;
    }

    /** Withdraws host-provided editor surfaces and resets tool sessions. */
    Outcome detachHostSurfaces() {
        // Steps are called directly rather than through Outcome.attempt. An exception from any of
        // them skips the remaining steps and propagates, so this method returns success only when
        // all eight complete.
        sceneTableHost.disconnect();
        // Static call: the cleared host context is held on the bridge class, not on this object.
        NativeMeshMirrorBridge.clearHostContext();
        textureAtlasEditorUi.deactivate();
        nativeEditIngress.deactivate();
        meshEditUiService.resetSession();
        meshMirrorAxisService.resetSession();
        modelingToolCoordinator.disconnect();
        meshToolCoordinator.endSession();
        return Outcome.success();
    }

    /** Clears host-bound resolvers and deactivates the dynamic adapters. */
    Outcome detachHostBindings() {
        // As in detachHostSurfaces, these calls throw straight to the caller. Only the last step
        // below has its failure captured in the returned Outcome.
        paletteSurfaceCoordinator.clearParameterRowsResolver();
        paletteSurfaceCoordinator.clearNativeIconResolver();
        paletteAppearanceCoordinator.clearNativeIconResolver();
        paletteAppearanceCoordinator.clearParameterRowSource();
        paletteAppearanceCoordinator.clearParameterEditorSource();
        // Runs after the palette resolvers and sources are cleared, and before the palette
        // appearance cache is invalidated.
        dynamicAppearance.deactivate();
        paletteAppearanceCoordinator.invalidate();
        dynamicModelAccess.deactivate();
        dynamicCoreRuntime.deactivate();
        textureAtlasLayouts.deactivate();
        textureAtlasNativeInvocations.deactivate();
        dynamicEditorCommands.deactivate();
        // dynamic::deactivate fits AutoCloseable, so a failure here comes back in the Outcome
        // instead of being thrown.
        return Outcome.attempt(dynamic::deactivate);
    }

    /** Closes every coordinator, then the extra steps, and aggregates all
     * independent errors. */
    Outcome closeAll(List<AutoCloseable> appearanceHost) {
        // Every step runs even after earlier ones fail. combine keeps the first failure and
        // attaches later ones to it as suppressed. For example, if appearanceCoordinator.close
        // throws A and workspaceCoordinator.close throws B, the result holds A with B suppressed.
        // A throwable that FatalErrors.rethrowIfFatal rethrows escapes from attempt and skips all
        // later steps.
        Outcome outcome = Outcome.success();
        outcome = outcome.combine(Outcome.attempt(appearanceCoordinator::close));
        outcome = outcome.combine(Outcome.attempt(paletteAppearanceCoordinator::close));
        outcome = outcome.combine(Outcome.attempt(paletteSurfaceCoordinator::close));
        // The field is typed by the interface, so closing goes through a pattern match. It always
        // matches, because the final field is only ever assigned a CubismLogServiceHost.
        if (cubismLog instanceof CubismLogServiceHost hostLog) {
            outcome = outcome.combine(Outcome.attempt(hostLog::close));
        }
        outcome = outcome.combine(Outcome.attempt(workspaceCoordinator::close));
        outcome = outcome.combine(Outcome.attempt(physicsEditorCoordinator::close));
        outcome = outcome.combine(Outcome.attempt(editorLifecycleEvents::close));
        outcome = outcome.combine(Outcome.attempt(projectFileLifecycle::close));
        outcome = outcome.combine(Outcome.attempt(editorObjectLifecycle::close));
        outcome = outcome.combine(Outcome.attempt(nativeEditIngress::close));
        outcome = outcome.combine(Outcome.attempt(partLifecycle::close));
        outcome = outcome.combine(Outcome.attempt(textureAtlasLayouts::close));
        outcome = outcome.combine(
                Outcome.attempt(textureAtlasNativeInvocations::close));
        outcome = outcome.combine(Outcome.attempt(textureAtlasEditorUi::close));
        outcome = outcome.combine(Outcome.attempt(hostViewPanels::close));
        outcome = outcome.combine(Outcome.attempt(previewSurfaces::close));
        outcome = outcome.combine(Outcome.attempt(parameterLifecycle::close));
        // The two mesh services are reset rather than closed. Their no-argument resetSession
        // methods are adapted to AutoCloseable so their failures are also collected.
        outcome = outcome.combine(Outcome.attempt(meshEditUiService::resetSession));
        outcome = outcome.combine(Outcome.attempt(meshMirrorAxisService::resetSession));
        outcome = outcome.combine(Outcome.attempt(modelingToolCoordinator::close));
        outcome = outcome.combine(Outcome.attempt(meshToolCoordinator::close));
        outcome = outcome.combine(Outcome.attempt(editorUiPluginResources::close));
        outcome = outcome.combine(Outcome.attempt(editorUiActionRouter::close));
        outcome = outcome.combine(Outcome.attempt(embeddedPanelActivation::close));
        outcome = outcome.combine(Outcome.attempt(editorUiContributions::close));
        outcome = outcome.combine(Outcome.attempt(editorUiLifecycle::close));
        // Caller-supplied closeables run last, in list order, after every owned coordinator. A
        // null list throws NullPointerException here, after all the steps above have already run.
        for (AutoCloseable hostCloseable : appearanceHost) {
            outcome = outcome.combine(Outcome.attempt(hostCloseable));
        }
        return outcome;
    }

    /**
     * Called once, from the constructor, to build the service the auto-layout dispatcher uses. The
     * service runs layouts through the same layout and native-invocation coordinators this class
     * exposes. Its gate is owned by the runtime, holds read and write model permissions, uses the
     * UTC system clock, and is given an empty failure consumer.
     */
    private RuntimeTextureAtlasLayoutService runtimeTextureAtlasLayouts() {
        List<PluginPermission> permissions = List.of(
                runtimeAtlasPermission("calnolix.cubism.model.read"),
                runtimeAtlasPermission("calnolix.cubism.model.write"));
        return new RuntimeTextureAtlasLayoutService(textureAtlasLayouts,
                new CubismPermissionGate(RUNTIME_GRANT_OWNER, permissions,
                        failure -> {
                        }, Clock.systemUTC()),
                textureAtlasNativeInvocations);
    }

    /**
     * Anonymous permission that carries the given id and the shared scope and reason. It does not
     * override equals, so two permissions with the same id are distinct objects.
     */
    private static PluginPermission runtimeAtlasPermission(String id) {
        return new PluginPermission() {
            @Override public String id() { return id; }
            @Override public String scope() { return RUNTIME_GRANT_SCOPE; }
            @Override public String reason() { return RUNTIME_GRANT_REASON; }
        };
    }

    private void registerProjectContentCleanup() {
        // The listener makes two independent checks per completed project-file operation. Only a
        // successful CLOSE gets past the second one.
        projectFileLifecycle.registerCompletionListener(result -> {
            // Fires after a successful OPEN or CREATE of a MODEL. For example, a failed OPEN, or a
            // successful OPEN of a non-model kind, skips the retry.
            if (result.succeeded()
                    && result.request().kind() == ProjectContentKind.MODEL
                    && (result.request().operation() == ProjectFileOperationType.OPEN
                    || result.request().operation()
                    == ProjectFileOperationType.CREATE)) {
                nativeEditIngress.retryBinding();
            }
            // Every result except a successful CLOSE stops here, including the OPEN and CREATE
            // results just handled. A failed CLOSE of a model therefore releases nothing.
            if (!result.succeeded()
                    || result.request().operation()
                    != ProjectFileOperationType.CLOSE) {
                return;
            }
            // With no content on the result nothing is released. The palette entry is removed for
            // any content kind, while the borrowed-model and atlas-cache releases happen only for
            // models.
            result.content().ifPresent(content -> {
                paletteAppearanceCoordinator.removeContent(content.contentId());
                if (content.kind() == ProjectContentKind.MODEL) {
                    dynamicModelAccess.releaseUnboundBorrowedModel();
                    // Static call, so the retained outputs released are held by the delegate
                    // class, not by this object.
                    AtlasCacheReuseDelegate.releaseRetainedOutputs();
                }
            });
        });
    }

    /** Result of a cleanup step; holds the failure, if any. */
    record Outcome(Throwable failure) {
        /**
         * A null failure means success, and succeeded() tests exactly that. Calling the canonical
         * constructor with null also yields success.
         */
        static Outcome success() { return new Outcome(null); }
        /**
         * Rejects null, so a failed Outcome always carries a throwable.
         */
        static Outcome failed(Throwable value) {
            return new Outcome(Objects.requireNonNull(value, "failure"));
        }
        /**
         * Works on any AutoCloseable, so method references such as dynamic::deactivate can be
         * passed in. It catches every Throwable, including Errors. Whatever
         * FatalErrors.rethrowIfFatal does not rethrow is wrapped as a failed Outcome.
         */
        static Outcome attempt(AutoCloseable action) {
            try {
                action.close();
                return success();
            } catch (Throwable failure) {
                FatalErrors.rethrowIfFatal(failure);
                return failed(failure);
            }
        }
        boolean succeeded() { return failure == null; }
        /**
         * The first failure stays primary and later ones are added to it as suppressed, which
         * changes that throwable in place. For example, success.combine(B) is B,
         * A.combine(success) is A, and A.combine(B) is A with B suppressed.
         */
        Outcome combine(Outcome other) {
            if (succeeded()) {
                return other;
            }
            if (other.succeeded()) {
                return this;
            }
            // Throwable.addSuppressed throws IllegalArgumentException when given the same object,
            // so combining a failure with itself leaves it unchanged.
            if (failure != other.failure) {
                failure.addSuppressed(other.failure);
            }
            return this;
        }
    }
}
