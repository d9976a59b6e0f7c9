/*
 * Lists every service the runtime and its plugins use to reach the host session: adapters, model
 * and core access, lifecycle coordinators, texture-atlas, mesh, physics and modeling tools, UI and
 * workspace coordinators. Values tied to the active connection, such as the editor-model resolver,
 * the bounding-box overlay resolver, the Cubism version and the session generation, are Optional
 * here. This differs from the connection itself, which throws or returns null when a slice is
 * absent.
 */
package dev.calnolix.adapter.host;

import dev.calnolix.adapter.RuntimeHostAdapters;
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
import dev.calnolix.adapter.cubism.textureatlas.TextureAtlasLayoutCoordinator;
import dev.calnolix.adapter.cubism.textureatlas.TextureAtlasNativeInvocationCoordinator;
import dev.calnolix.mapping.verification.VerifiedMemberResolver;
import dev.calnolix.permissions.CubismPermissionGate;
import dev.calnolix.sdk.cubism.CubismFacade;
import dev.calnolix.sdk.cubism.SelectionSnapshot;
import dev.calnolix.sdk.cubism.command.EditorCommandService;
import dev.calnolix.sdk.cubism.core.CubismCoreRuntime;
import dev.calnolix.sdk.cubism.model.CubismModelAccess;
import dev.calnolix.sdk.plugin.PluginDescriptor;
import dev.calnolix.sdk.runtime.CubismLogService;
import dev.calnolix.task.RuntimePluginTaskScheduler;
import dev.calnolix.ui.action.RuntimeEditorUiActionRouter;
import dev.calnolix.ui.appearance.AppearanceCoordinator;
import dev.calnolix.ui.contribution.EditorUiContributionAuthority;
import dev.calnolix.ui.panel.RuntimeDockMaintenanceCoordinator;
import dev.calnolix.ui.panel.RuntimeEmbeddedPanelActivationCoordinator;
import dev.calnolix.ui.panel.RuntimeHostViewPanelRegistry;
import dev.calnolix.ui.table.RuntimeSceneTableService;
import dev.calnolix.ui.workspace.WorkspaceCoordinator;
import dev.calnolix.ui.workspace.layout.WorkspaceLayoutCoordinator;

import java.util.Optional;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * What the runtime and its plugins reach the host session through. Every service outlives the
 * connection it currently serves: while the session is in safe mode the host-backed ones answer
 * through their unavailable forms.
 */
public interface RuntimeHostAdapterAccess {

    /**
     * The host adapters of the current connection, such as project workspace, recent files,
     * screenshots, UI surface and status toolbar.
     */
    RuntimeHostAdapters adapters();

    /**
     * Session-wide model access, with no permission check in this contract;
     * PluginScopedCubismModelAccess is the wrapper that adds the model-read check for one plugin.
     */
    CubismModelAccess modelAccess();

    /**
     * Core runtime over the current connection; the verified connection serves it only when it
     * holds a core slice and answers with CubismCoreRuntime.unavailable() otherwise.
     */
    CubismCoreRuntime coreRuntime();

    /**
     * Editor commands; the verified connection always answers with
     * EditorCommandService.unavailable(), since none of its slices verifies a command member.
     */
    EditorCommandService editorCommands();

    /** The editor-model resolver of the active connection; empty when the session has none. */
    Optional<VerifiedMemberResolver> editorModelResolver();

    /** The capabilities the active connection admits, less those its resolver reports unavailable. */
    Set<String> admittedCapabilities();

    /** The editor UI generation of the active connection; empty while none is active. */
    Optional<Long> sessionGeneration();

    /**
     * The Cubism facade of one plugin generation: every read and write is checked against the
     * plugin's permissions and refused once the generation is no longer admitted.
     */
    CubismFacade cubismFacade(PluginDescriptor descriptor, CubismPermissionGate permissions,
            RuntimePluginTaskScheduler pluginTasks, BooleanSupplier generationAdmission);

    /** The Cubism version the active connection was verified for; empty while none is active. */
    Optional<String> cubismEditorVersion();

    /** The editor's current selection. */
    SelectionSnapshot currentHostSelection();

    /** Empty when the active connection has no bounding-box overlay slice. */
    Optional<VerifiedMemberResolver> boundingBoxOverlayResolver();

    /**
     * Lifecycle coordinators, one per kind of editor object (parameters, parts, editor objects,
     * project files), plus the editor's own lifecycle events.
     */
    ParameterLifecycleCoordinator parameterLifecycle();

    PartLifecycleCoordinator partLifecycle();

    EditorObjectLifecycleCoordinator editorObjectLifecycle();

    ProjectFileLifecycleCoordinator projectFileLifecycle();

    EditorLifecycleCoordinator editorLifecycleEvents();

    /**
     * The texture-atlas services; the verified connection offers no layout provider and refuses
     * data-model capture, so layout reads cannot be served through it.
     */
    RuntimeTextureAtlasLayoutAlgorithmRegistry textureAtlasAlgorithms();

    TextureAtlasLayoutCoordinator textureAtlasLayouts();

    TextureAtlasNativeInvocationCoordinator textureAtlasNativeInvocations();

    RuntimeTextureAtlasEditorSession textureAtlasEditorSession();

    /**
     * Registry of the runtime's preview surfaces.
     */
    RuntimePreviewSurfaceRegistry previewSurfaces();

    PhysicsEditorCoordinator physicsEditorCoordinator();

    /**
     * Tool coordinators and services for mesh, modeling and mirror-axis editing.
     */
    MeshToolCoordinator meshToolCoordinator();

    ModelingToolCoordinator modelingToolCoordinator();

    RuntimeMeshMirrorAxisService meshMirrorAxisService();

    RuntimeMeshEditUiService meshEditUiService();

    /**
     * The log service exposed to Cubism-facing code.
     */
    CubismLogService cubismLog();

    /**
     * UI coordinators for appearance refresh, dock upkeep, action routing, contributions, embedded
     * panels, host views and the scene table.
     */
    AppearanceCoordinator appearanceCoordinator();

    RuntimeDockMaintenanceCoordinator dockMaintenance();

    RuntimeEditorUiActionRouter editorUiActionRouter();

    EditorUiContributionAuthority editorUiContributions();

    RuntimeEmbeddedPanelActivationCoordinator embeddedPanelActivation();

    RuntimeHostViewPanelRegistry hostViewPanels();

    RuntimeSceneTableService sceneTable();

    /**
     * Always returned, unlike the layout coordinator below; the verified connection's workspace
     * provider, by contrast, may be null when it lacks a workspace-control slice.
     */
    WorkspaceCoordinator workspaceCoordinator();

    /** Null when the active connection has no workspace-control slice. */
    WorkspaceLayoutCoordinator workspaceLayoutCoordinator();
}
