/*
 * Builds one host connection from a host's verification evidence and serves the runtime's
 * host-backed services from it. open resolves each slice; the project-workspace slice must
 * authorize and bind, or open throws. Each other slice goes through optional, which logs a failure
 * and yields empty. The constructor then wires the adapters, the editor access and the
 * context-menu operations from whichever slices were kept. Later calls pick a verified service or
 * an unavailable, empty, null or throwing answer depending on the slices held. close releases the
 * context-menu watch.
 */
package dev.calnolix.adapter.host;

import dev.calnolix.adapter.HostVerificationEvidence;
import dev.calnolix.adapter.RuntimeHostAdapters;
import dev.calnolix.adapter.cubism.ProjectWorkspaceAdapter;
import dev.calnolix.adapter.cubism.RecentFileAdapter;
import dev.calnolix.adapter.cubism.RecentPreviewAdapter;
import dev.calnolix.adapter.cubism.ScreenshotCaptureAdapter;
import dev.calnolix.adapter.cubism.StatusToolbarAdapter;
import dev.calnolix.adapter.cubism.UiSurfaceAdapter;
import dev.calnolix.adapter.cubism.VerifiedProjectWorkspaceAdapter;
import dev.calnolix.adapter.cubism.VerifiedRecentFileAdapter;
import dev.calnolix.adapter.cubism.VerifiedStatusToolbarAdapter;
import dev.calnolix.adapter.cubism.WindowScreenshotCaptureAdapter;
import dev.calnolix.adapter.cubism.core.VerifiedCoreRuntime;
import dev.calnolix.adapter.cubism.editor.EditorParameterCombinedAccess;
import dev.calnolix.adapter.cubism.textureatlas.TextureAtlasDataModelCapture;
import dev.calnolix.adapter.cubism.textureatlas.TextureAtlasLayoutProvider;
import dev.calnolix.core.runtime.work.FatalErrors;
import dev.calnolix.mapping.verification.ClipMaskVerificationManifest;
import dev.calnolix.mapping.verification.EditorModelVerificationManifest;
import dev.calnolix.mapping.verification.EmbeddedPanelVerificationManifest;
import dev.calnolix.mapping.verification.ProjectWorkspaceVerificationManifest;
import dev.calnolix.mapping.verification.StatusBarVerificationManifest;
import dev.calnolix.mapping.verification.VerifiedMemberResolver;
import dev.calnolix.mapping.verification.WorkspaceControlVerificationManifest;
import dev.calnolix.runtime.log.RuntimeDiagnostics;
import dev.calnolix.sdk.cubism.command.EditorCommandService;
import dev.calnolix.sdk.cubism.core.CubismCoreRuntime;
import dev.calnolix.sdk.cubism.model.CubismModelAccess;
import dev.calnolix.sdk.ui.resource.UiIconRef;
import dev.calnolix.sdk.ui.resource.UiResourceService;
import dev.calnolix.ui.appearance.AppearanceHostProvider;
import dev.calnolix.ui.context.ContextMenuContributionProvider;
import dev.calnolix.ui.context.NativeObjectContextMenuBridge;
import dev.calnolix.ui.context.NativeParameterPointContextMenuBridge;
import dev.calnolix.ui.context.VerifiedContextMenuHostOperations;
import dev.calnolix.ui.contribution.EditorUiContributionProvider;
import dev.calnolix.ui.contribution.EditorUiProviderAdmission;
import dev.calnolix.ui.host.EditorUiFamily;
import dev.calnolix.ui.host.EdtDispatch;
import dev.calnolix.ui.menu.TopMenuContributionProvider;
import dev.calnolix.ui.resource.RuntimeUiResourceService;
import dev.calnolix.ui.toolbar.PaletteToolbarContributionProvider;
import dev.calnolix.ui.workspace.VerifiedWorkspaceHostProvider;
import dev.calnolix.ui.workspace.WorkspaceHostProvider;
import dev.calnolix.ui.workspace.layout.WorkspaceLayoutCoordinator;

import java.awt.Window;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.Icon;
import javax.swing.SwingUtilities;

/**
 * A host connection built from the slices of the verification evidence. The project-workspace
 * slice is required: its resolver must cover the slice's capability and aliases, and every one of
 * those aliases must link through the host class loader, or the connection fails. Every other slice
 * is optional; one that cannot be resolved is logged and left out, and what it would serve answers
 * through its unavailable form.
 */
final class VerifiedHostAdapterConnection implements HostAdapterConnection {
    /**
     * Channel name under which dropped slices are reported to RuntimeDiagnostics.
     */
    private static final String DIAGNOSTIC = "host-session";

    /**
     * Taken from the project-workspace resolver, the one slice every connection is guaranteed to
     * hold.
     */
    private final String cubismVersion;
    private final Optional<VerifiedMemberResolver> editorModel;
    /**
     * Present exactly when the editor-model slice is; derived once at construction through the
     * caller's function.
     */
    private final Optional<EditorParameterCombinedAccess> editorAccess;
    private final Optional<VerifiedMemberResolver> boundingBoxOverlay;
    private final Optional<VerifiedMemberResolver> topMenu;
    private final Optional<VerifiedMemberResolver> mainToolbar;
    private final Optional<VerifiedMemberResolver> clipMask;
    private final Optional<VerifiedMemberResolver> coreRuntime;
    private final HostSessionCoordinators coordinators;
    private final RuntimeHostAdapters adapters;
    /**
     * One provider per connection; refresh re-applies the current look and feel to all editor
     * windows.
     */
    private final AppearanceHostProvider appearance = new SwingAppearanceProvider();
    private final Optional<VerifiedMemberResolver> embeddedPanel;
    /** The dock-tab menus of the embedded-panel slice; watching the editor's popups until close. */
    private final Optional<VerifiedContextMenuHostOperations> contextMenus;
    /**
     * Null, not an Optional, when the workspace-control slice is absent; workspaceProvider hands
     * that null on as-is.
     */
    private final WorkspaceHostProvider workspace;

    private VerifiedHostAdapterConnection(VerifiedMemberResolver projectWorkspace,
            Optional<VerifiedMemberResolver> editorModel, Optional<VerifiedMemberResolver> boundingBoxOverlay,
            Optional<VerifiedMemberResolver> topMenu, HostSessionCoordinators coordinators,
            Function<VerifiedMemberResolver, EditorParameterCombinedAccess> editorAccess,
            Optional<VerifiedMemberResolver> statusBar, Optional<VerifiedMemberResolver> mainToolbar,
            Optional<VerifiedMemberResolver> embeddedPanel, Optional<VerifiedMemberResolver> workspaceControl,
            Optional<VerifiedMemberResolver> clipMask, Optional<VerifiedMemberResolver> coreRuntime) {
        this.cubismVersion = projectWorkspace.cubismVersion();
        this.editorModel = editorModel;
        // The caller's function only runs when an editor-model resolver was kept.
        this.editorAccess = editorModel.map(editorAccess);
        this.boundingBoxOverlay = boundingBoxOverlay;
        this.topMenu = topMenu;
        this.mainToolbar = mainToolbar;
        this.clipMask = clipMask;
        this.coreRuntime = coreRuntime;
        this.coordinators = coordinators;
        this.embeddedPanel = embeddedPanel;
        // Present exactly when embeddedPanel is, which editorUiProviders relies on when it unwraps
        // embeddedPanel with orElseThrow.
        this.contextMenus = embeddedPanel.map(VerifiedContextMenuHostOperations::new);
        this.workspace = workspaceControl.map(VerifiedWorkspaceHostProvider::new).orElse(null);
        // One surface object backs both the screenshot adapter and the uiSurface adapter, so both
        // act on the same active-window surface.
        UiSurfaceAdapter surface = UiSurfaceAdapter.activeWindow();
        this.adapters = new Adapters(
                new VerifiedProjectWorkspaceAdapter(projectWorkspace, editorModel),
                new RuntimeUiResourceService(this::resolveUiIcon),
                new VerifiedRecentFileAdapter(projectWorkspace),
                new WindowScreenshotCaptureAdapter(surface),
                surface,
                statusBar.<StatusToolbarAdapter>map(VerifiedStatusToolbarAdapter::new)
                        .orElseGet(StatusToolbarAdapter::unavailable));
    }

    /**
     * @param editorAccess the session's editor-model access of a verified editor-model resolver
     * @throws IOException when the project-workspace slice's record or artifact cannot be read
     * @throws IllegalStateException when the project-workspace slice does not verify or link
     */
    static VerifiedHostAdapterConnection open(HostInstanceDescriptor descriptor, HostSessionCoordinators coordinators,
            Function<VerifiedMemberResolver, EditorParameterCombinedAccess> editorAccess) throws IOException {
        HostVerificationEvidence evidence = descriptor.verificationEvidence();
        // Reading the project-workspace resolver may throw IOException, and requireLinked may
        // throw IllegalStateException; neither is caught here, so either makes open fail.
        VerifiedMemberResolver projectWorkspace = evidence.projectWorkspace().resolver();
        requireLinked(projectWorkspace, ProjectWorkspaceVerificationManifest.ADAPTER_SLICE_ID,
                ProjectWorkspaceVerificationManifest.CAPABILITY_IDS,
                ProjectWorkspaceVerificationManifest.REQUIRED_ALIASES);
        // Each optional slice is checked inside optional, so a failed authorization or bind only
        // drops that slice and open still succeeds.
        Optional<VerifiedMemberResolver> editorModel = optional("editor-model", evidence.editorModel(), resolver ->
                requireLinked(resolver, EditorModelVerificationManifest.ADAPTER_SLICE_ID,
                        EditorModelVerificationManifest.CAPABILITY_IDS, EditorModelVerificationManifest.REQUIRED_ALIASES));
        // Bounding-box overlay, top menu, main toolbar and core slices are kept as soon as their
        // resolver is read, with no authorization or binding step.
        Optional<VerifiedMemberResolver> boundingBoxOverlay =
                optional("ui-bounding-box-overlay", evidence.boundingBoxOverlayButton(), resolver -> {
                });
        Optional<VerifiedMemberResolver> topMenu = optional("ui-top-menu", evidence.topMenu(), resolver -> {
        });
        // The status bar is checked against the aliases the status toolbar adapter uses, rather
        // than a manifest alias set.
        Optional<VerifiedMemberResolver> statusBar = optional("ui-status-bar", evidence.statusBar(), resolver ->
                requireLinked(resolver, StatusBarVerificationManifest.ADAPTER_SLICE_ID,
                        StatusBarVerificationManifest.CAPABILITY_IDS, VerifiedStatusToolbarAdapter.ALIASES));
        Optional<VerifiedMemberResolver> mainToolbar = optional("ui-main-toolbar", evidence.mainToolbar(),
                resolver -> {
                });
        // The embedded-panel slice must cover the context-menu operations' aliases, since those
        // operations are what the slice serves here.
        Optional<VerifiedMemberResolver> embeddedPanel = optional("ui-embedded-panel", evidence.embeddedPanel(),
                resolver -> requireLinked(resolver, EmbeddedPanelVerificationManifest.ADAPTER_SLICE_ID,
                        EmbeddedPanelVerificationManifest.CAPABILITY_IDS,
                        VerifiedContextMenuHostOperations.REQUIRED_ALIASES));
        Optional<VerifiedMemberResolver> workspaceControl = optional("workspace-control",
                evidence.workspaceControl(), resolver -> requireLinked(resolver,
                        WorkspaceControlVerificationManifest.ADAPTER_SLICE_ID,
                        WorkspaceControlVerificationManifest.CAPABILITY_IDS,
                        VerifiedWorkspaceHostProvider.REQUIRED_ALIASES));
        Optional<VerifiedMemberResolver> clipMask = optional("clipmask", evidence.clipMask(), resolver ->
                requireLinked(resolver, ClipMaskVerificationManifest.ADAPTER_SLICE_ID,
                        ClipMaskVerificationManifest.CAPABILITY_IDS, ClipMaskVerificationManifest.REQUIRED_ALIASES));
        Optional<VerifiedMemberResolver> coreRuntime = optional("core-model-read", evidence.coreRuntime(), resolver -> {
        });
        return new VerifiedHostAdapterConnection(projectWorkspace, editorModel, boundingBoxOverlay, topMenu,
                coordinators, editorAccess, statusBar, mainToolbar, embeddedPanel, workspaceControl, clipMask, coreRuntime);
    }

    @Override
    public RuntimeHostAdapters adapters() {
        return adapters;
    }

    /**
     * The model services over the editor-model slice serve only reviewed builds; on any other host,
     * and without the slice, the model reads answer through the unavailable form. Clip masks are
     * read through the clip-mask slice, when the connection holds one.
     */
    @Override
    public CubismModelAccess modelAccess() {
        // Evaluated on every call; the clip-mask Optional is passed through, and an empty one
        // leaves clip masks unread.
        return editorAccess.map(access -> access.modelAccess(clipMask)).orElse(CubismModelAccess.unavailable());
    }

    /** The Core library over the core slice, which inspects MOC3 data; unavailable without the slice. */
    @Override
    public CubismCoreRuntime coreRuntimeInfo() {
        // A new VerifiedCoreRuntime is built on each call from the core resolver.
        return coreRuntime.<CubismCoreRuntime>map(VerifiedCoreRuntime::new).orElse(CubismCoreRuntime.unavailable());
    }

    @Override
    public AppearanceHostProvider appearanceProvider() {
        return appearance;
    }

    /** No slice of this connection verifies a member that runs an editor command. */
    @Override
    public EditorCommandService editorCommands() {
        return EditorCommandService.unavailable();
    }

    @Override
    public VerifiedMemberResolver editorModelResolver() {
        // Throws rather than returning empty; RuntimeHostAdapterAccess exposes this as an
        // Optional.
        return editorModel.orElseThrow(() -> new IllegalStateException(
                "The host connection has no verified Editor model resolver."));
    }

    /**
     * The top-menu slice admits the menu-bar provider, the main-toolbar slice the palette toolbar
     * provider, whose evidence the binding admits the palette toolbar and filter with, and the
     * embedded-panel slice the context-menu provider, whose entries go into the dock-tab menus.
     */
    @Override
    public List<EditorUiContributionProvider> editorUiProviders(long editorUiGeneration) {
        // A fresh list on every call, in a fixed order: top menu, palette toolbar, context menu.
        // Each admission is stamped with the given UI generation and its slice's resolver.
        List<EditorUiContributionProvider> providers = new ArrayList<>();
        topMenu.ifPresent(resolver -> providers.add(new TopMenuContributionProvider(
                EditorUiProviderAdmission.admitted(EditorUiFamily.TOP_MENU, editorUiGeneration, resolver),
                coordinators.editorUiActionRouter())));
        mainToolbar.ifPresent(resolver -> providers.add(new PaletteToolbarContributionProvider(
                EditorUiProviderAdmission.admitted(EditorUiFamily.PALETTE_TOOLBAR, editorUiGeneration, resolver),
                coordinators.paletteSurfaceCoordinator(), coordinators.editorUiActionRouter())));
        contextMenus.ifPresent(operations -> providers.add(new ContextMenuContributionProvider(
                EditorUiProviderAdmission.admitted(EditorUiFamily.CONTEXT_MENU, editorUiGeneration,
                        embeddedPanel.orElseThrow()),
                operations, coordinators.editorUiActionRouter())));
        return providers;
    }

    /**
     * The texture-atlas members the tree names (VerifiedTextureAtlasSelectorContract) append pages
     * with entries placed on them; none reads where an entry sits on its page or the atlas's layout
     * settings, so the open atlas cannot be captured as a layout state nor a plan checked against
     * one.
     */
    @Override
    public Optional<TextureAtlasLayoutProvider> textureAtlasLayoutProvider() {
        return Optional.empty();
    }

    @Override
    public WorkspaceHostProvider workspaceProvider() {
        return workspace;
    }

    /**
     * No slice names a member that tells a dock split's orientation or a palette id's text, so the
     * layout cannot be read.
     */
    @Override
    public WorkspaceLayoutCoordinator workspaceLayoutCoordinator() {
        return null;
    }

    /** The dock-tab menus; the object menus inside the editor's lists are not reached. */
    @Override
    public NativeObjectContextMenuBridge.Handler objectContextMenuHandler(long editorUiGeneration) {
        // Null when the embedded-panel slice was not kept; the same operations instance is
        // returned for every generation.
        return contextMenus.orElse(null);
    }

    /** No slice names the editor's parameter key-point menu. */
    @Override
    public NativeParameterPointContextMenuBridge.Handler parameterPointMenuHandler(long editorUiGeneration) {
        return null;
    }

    /** No slice of this connection names the host's icon members, so the host offers no icons. */
    @Override
    public Optional<Icon> resolveUiIcon(UiIconRef icon, boolean disabled, int scalePercent) {
        return Optional.empty();
    }

    @Override
    public void refreshPresentation() {
        // Delegates to the Swing provider, which queues the refresh rather than running it inline.
        appearance.refresh();
    }

    /** Refused, as the layout provider is: no verified member reads an atlas entry's placement. */
    @Override
    public TextureAtlasDataModelCapture textureAtlasDataModelCapture() {
        // Always throws, whatever slices the connection holds.
        throw new IllegalStateException("The texture-atlas data model is not captured on this host.");
    }

    @Override
    public VerifiedMemberResolver boundingBoxOverlayResolver() {
        // Throws when the slice was not kept; RuntimeHostAdapterAccess exposes the same resolver
        // as an Optional.
        return boundingBoxOverlay.orElseThrow(() -> new IllegalStateException(
                "The host connection has no bounding-box overlay slice."));
    }

    @Override
    public String cubismVersion() {
        return cubismVersion;
    }

    /** Stops watching the editor's popups; providers are closed by the binding. */
    @Override
    public void close() {
        // Only the context-menu operations hold anything to release here; with no embedded-panel
        // slice, close does nothing.
        contextMenus.ifPresent(VerifiedContextMenuHostOperations::close);
    }

    /**
     * The resolver must serve the slice with its capabilities and aliases, and every alias must link.
     */
    private static void requireLinked(VerifiedMemberResolver resolver, String slice, Set<String> capabilities,
            Set<String> aliases) {
        // Binding only starts after the resolver authorizes the slice with all its capabilities
        // and aliases.
        if (!resolver.authorizes(slice, capabilities, aliases)) {
            throw new IllegalStateException("Slice " + slice + " did not verify its base aliases on this host.");
        }
        // Every alias is bound, and the first failure propagates: it fails open for the required
        // slice, and inside optional it drops the slice.
        aliases.forEach(resolver::bind);
    }

    private static Optional<VerifiedMemberResolver> optional(String name, Optional<HostVerificationEvidence.Slice> slice,
            Consumer<VerifiedMemberResolver> check) {
        // An absent slice is dropped silently; only slices that fail resolving or checking are
        // logged.
        if (slice.isEmpty()) {
            return Optional.empty();
        }
        try {
            // Both reading the resolver and the check may throw, including IOException, which is
            // why Throwable is caught.
            VerifiedMemberResolver resolver = slice.get().resolver();
            check.accept(resolver);
            return Optional.of(resolver);
        } catch (Throwable unavailable) {
            // Fatal errors are rethrown before anything is logged, so only non-fatal failures turn
            // into a dropped slice.
            FatalErrors.rethrowIfFatal(unavailable);
            RuntimeDiagnostics.warn(DIAGNOSTIC, "Slice " + name + " is unavailable: "
                    + unavailable.getClass().getName() + ": " + unavailable.getMessage());
            return Optional.empty();
        }
    }

    /**
     * The connection's host adapters; recent previews have no slice, so recentPreviews always
     * answers with the unavailable form.
     */
    private record Adapters(
            ProjectWorkspaceAdapter projectWorkspace,
            UiResourceService uiResources,
            RecentFileAdapter recentFiles,
            ScreenshotCaptureAdapter screenshots,
            UiSurfaceAdapter uiSurface,
            StatusToolbarAdapter statusToolbar) implements RuntimeHostAdapters {
        @Override
        public RecentPreviewAdapter recentPreviews() {
            return RecentPreviewAdapter.unavailable();
        }
    }

    /** Applies the look and feel in force to every window of the editor again. */
    private static final class SwingAppearanceProvider implements AppearanceHostProvider {
        @Override
        public boolean isAvailable() {
            // Always true, since refreshing needs only Swing and no verified host member.
            return true;
        }

        @Override
        public void refresh() {
            // Swing components must be updated on the event dispatch thread, so the pass is handed
            // to EdtDispatch under a label instead of running on the caller's thread.
            EdtDispatch.runEventually("host appearance refresh", () -> {
                for (Window window : Window.getWindows()) {
                    // Windows that are not displayable have no native peer, so they are skipped.
                    if (window.isDisplayable()) {
                        // Re-installs the current look and feel's UI delegates on every component
                        // of the window, then repaints so the change shows.
                        SwingUtilities.updateComponentTreeUI(window);
                        window.repaint();
                    }
                }
            });
        }
    }
}
