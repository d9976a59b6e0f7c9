/*
 * Describes what one open connection to a host instance offers: adapters and services, editor UI
 * providers, context-menu handlers, icon lookup, presentation refresh and the resolvers of single
 * evidence slices. Members report an absent slice in different ways, as null, an empty Optional,
 * an unavailable form or an IllegalStateException, so a caller must follow each member's own
 * contract. The members that take an editor UI generation tie what they return to that generation.
 */
package dev.calnolix.adapter.host;

import dev.calnolix.adapter.RuntimeHostAdapters;
import dev.calnolix.adapter.cubism.textureatlas.TextureAtlasDataModelCapture;
import dev.calnolix.adapter.cubism.textureatlas.TextureAtlasLayoutProvider;
import dev.calnolix.mapping.verification.VerifiedMemberResolver;
import dev.calnolix.sdk.cubism.command.EditorCommandService;
import dev.calnolix.sdk.cubism.core.CubismCoreRuntime;
import dev.calnolix.sdk.cubism.model.CubismModelAccess;
import dev.calnolix.sdk.ui.resource.UiIconRef;
import dev.calnolix.ui.appearance.AppearanceHostProvider;
import dev.calnolix.ui.context.NativeObjectContextMenuBridge;
import dev.calnolix.ui.context.NativeParameterPointContextMenuBridge;
import dev.calnolix.ui.contribution.EditorUiContributionProvider;
import dev.calnolix.ui.workspace.WorkspaceHostProvider;
import dev.calnolix.ui.workspace.layout.WorkspaceLayoutCoordinator;

import java.util.List;
import java.util.Optional;

import javax.swing.Icon;

/**
 * One open connection to a host instance: the adapters, services and editor UI pieces built from
 * its verification evidence. A piece whose slice the evidence lacks is absent (null, empty or the
 * unavailable form, as each member says) rather than failing the connection.
 */
interface HostAdapterConnection {

    /** Never null; a connection without adapters counts as failed. */
    RuntimeHostAdapters adapters();

    /**
     * The model, Core runtime, appearance and command members state no absence contract of their
     * own here, so a caller that must tell an absent slice apart relies on what the implementation
     * returns.
     */
    CubismModelAccess modelAccess();

    CubismCoreRuntime coreRuntimeInfo();

    AppearanceHostProvider appearanceProvider();

    EditorCommandService editorCommands();

    /**
     * The editor-model slice's resolver.
     *
     * @throws IllegalStateException when the connection has no usable editor-model slice
     */
    VerifiedMemberResolver editorModelResolver();

    /** The editor UI providers of the UI slices the evidence holds, admitted for this generation. */
    List<EditorUiContributionProvider> editorUiProviders(long editorUiGeneration);

    /**
     * Optional return, so an absent texture-atlas layout provider shows up as empty rather than
     * null, unlike the workspace members below.
     */
    Optional<TextureAtlasLayoutProvider> textureAtlasLayoutProvider();

    /** Null when the evidence has no workspace-control slice. */
    WorkspaceHostProvider workspaceProvider();

    /** Null when the host's workspace layout cannot be read. */
    WorkspaceLayoutCoordinator workspaceLayoutCoordinator();

    /** Null when no object context menu can be reached on this host. */
    NativeObjectContextMenuBridge.Handler objectContextMenuHandler(long editorUiGeneration);

    /** Null when no parameter point context menu can be reached on this host. */
    NativeParameterPointContextMenuBridge.Handler parameterPointMenuHandler(long editorUiGeneration);

    /** The host's icon for the reference at one display-scale variant; empty when it has none. */
    Optional<Icon> resolveUiIcon(UiIconRef icon, boolean disabled, int scalePercent);

    /** Applies the host's presentation (appearance and layout) to its windows again. */
    void refreshPresentation();

    /**
     * @throws IllegalStateException when the texture-atlas data model cannot be captured here
     */
    TextureAtlasDataModelCapture textureAtlasDataModelCapture();

    /**
     * @throws IllegalStateException when the evidence has no bounding-box overlay slice
     */
    VerifiedMemberResolver boundingBoxOverlayResolver();

    /** The Cubism version the connection was verified for. */
    String cubismVersion();

    /** Releases what the connection installed in the host. */
    void close();
}
