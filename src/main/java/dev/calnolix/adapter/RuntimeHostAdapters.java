/*
 * Declares the seven host adapters of one connection and supplies a shared, all-unavailable
 * implementation for sessions with no host. The Unavailable enum singleton holds the unavailable
 * project, recent-file, screenshot, preview and toolbar adapters in static fields, so every
 * disconnected session receives the same objects. uiResources and uiSurface instead ask their own
 * factories on each call.
 */
package dev.calnolix.adapter;

import dev.calnolix.adapter.cubism.ProjectWorkspaceAdapter;
import dev.calnolix.adapter.cubism.RecentFileAdapter;
import dev.calnolix.adapter.cubism.RecentPreviewAdapter;
import dev.calnolix.adapter.cubism.ScreenshotCaptureAdapter;
import dev.calnolix.adapter.cubism.StatusToolbarAdapter;
import dev.calnolix.adapter.cubism.UiSurfaceAdapter;
import dev.calnolix.adapter.ui.SafeModeDiagnostic;
import dev.calnolix.sdk.ui.resource.UiResourceService;

/**
 * The host adapters of one connection: each reads or drives one area of the editor. An area the
 * connection's evidence does not cover answers through its unavailable form, so callers never see
 * null.
 */
public interface RuntimeHostAdapters {

    ProjectWorkspaceAdapter projectWorkspace();

    UiResourceService uiResources();

    RecentFileAdapter recentFiles();

    ScreenshotCaptureAdapter screenshots();

    RecentPreviewAdapter recentPreviews();

    StatusToolbarAdapter statusToolbar();

    UiSurfaceAdapter uiSurface();

    /** The adapters of a session with no host connected: every read reports ADAPTER_UNAVAILABLE. */
    static RuntimeHostAdapters unavailable() {
        // The same enum instance is returned every time, so disconnected sessions can be compared
        // by identity.
        return Unavailable.INSTANCE;
    }

    /** Shared adapters of a disconnected session. */
    enum Unavailable implements RuntimeHostAdapters {
        /**
         * The enum constant makes this a single JVM-wide instance per class loader, created when
         * the enum class initialises.
         */
        INSTANCE;

        /**
         * Only the project workspace adapter carries an explicit diagnostic, the
         * ADAPTER_UNAVAILABLE code with a fixed message. The other adapters come from their own
         * parameterless unavailable factories.
         */
        private static final ProjectWorkspaceAdapter PROJECT_WORKSPACE = ProjectWorkspaceAdapter.unavailable(
                new SafeModeDiagnostic(SafeModeDiagnostic.Code.ADAPTER_UNAVAILABLE, "No host adapter is connected."));
        private static final RecentFileAdapter RECENT_FILES = RecentFileAdapter.unavailable();
        private static final ScreenshotCaptureAdapter SCREENSHOTS = ScreenshotCaptureAdapter.unavailable();
        private static final RecentPreviewAdapter RECENT_PREVIEWS = RecentPreviewAdapter.unavailable();
        private static final StatusToolbarAdapter STATUS_TOOLBAR = StatusToolbarAdapter.unavailable();

        @Override
        public ProjectWorkspaceAdapter projectWorkspace() {
            return PROJECT_WORKSPACE;
        }

        @Override
        public UiResourceService uiResources() {
            // This is not cached in a static field; each call goes back to
            // UiResourceService.unavailable().
            return UiResourceService.unavailable();
        }

        @Override
        public RecentFileAdapter recentFiles() {
            return RECENT_FILES;
        }

        @Override
        public ScreenshotCaptureAdapter screenshots() {
            return SCREENSHOTS;
        }

        @Override
        public RecentPreviewAdapter recentPreviews() {
            return RECENT_PREVIEWS;
        }

        @Override
        public StatusToolbarAdapter statusToolbar() {
            return STATUS_TOOLBAR;
        }

        @Override
        public UiSurfaceAdapter uiSurface() {
            // The UI surface uses none() rather than an unavailable form and is fetched on each
            // call, like uiResources.
            return UiSurfaceAdapter.none();
        }
    }
}
