/*
 * Gives the session one stable set of host adapters whose every call is routed to the adapter set
 * connected at that moment. connect and deactivate replace a single volatile reference; the View
 * and its anonymous adapters read that reference on each call instead of caching the adapters it
 * held. Callers therefore keep working after a reconnect, and while nothing is connected they
 * reach the unavailable adapters. The one exception is uiResources, which hands back the current
 * service itself rather than a forwarding wrapper.
 */
package dev.calnolix.adapter.host;

import dev.calnolix.adapter.RuntimeHostAdapters;
import dev.calnolix.adapter.cubism.HostSnapshotSource;
import dev.calnolix.adapter.cubism.ProjectWorkspaceAdapter;
import dev.calnolix.adapter.cubism.RecentFileAdapter;
import dev.calnolix.adapter.cubism.RecentPreviewAdapter;
import dev.calnolix.adapter.cubism.ScreenshotCaptureAdapter;
import dev.calnolix.adapter.cubism.StatusToolbarAdapter;
import dev.calnolix.adapter.cubism.UiSurfaceAdapter;
import dev.calnolix.sdk.cubism.recentfile.RecentFileId;
import dev.calnolix.sdk.cubism.recentpreview.RecentPreviewRenderer;
import dev.calnolix.sdk.cubism.screenshot.ScreenshotCaptureRequest;
import dev.calnolix.sdk.cubism.screenshot.ScreenshotCaptureResult;
import dev.calnolix.sdk.hostread.ProjectWorkspaceSnapshot;
import dev.calnolix.sdk.plugin.Registration;
import dev.calnolix.sdk.ui.CanvasHintHandle;
import dev.calnolix.sdk.ui.CanvasHintNotification;
import dev.calnolix.sdk.ui.ChoiceDialogRequest;
import dev.calnolix.sdk.ui.FileChooserRequest;
import dev.calnolix.sdk.ui.StatusNotification;
import dev.calnolix.sdk.ui.resource.UiResourceService;

import java.awt.Window;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletionStage;

/**
 * The session's host adapters across reconnects. The view hands out adapters that outlive any one
 * connection: each call goes to the adapters connected at that moment, or to the unavailable ones
 * while none are.
 */
final class DynamicRuntimeHostAdapters {
    /**
     * Volatile because connect and deactivate may run on a different thread from the adapter calls
     * that read it; it is never null, since it starts unavailable and connect rejects null.
     */
    private volatile RuntimeHostAdapters current = RuntimeHostAdapters.unavailable();
    /**
     * Built once, so every caller of view() gets the same instance for the life of this object.
     */
    private final RuntimeHostAdapters view = new View();

    void connect(RuntimeHostAdapters adapters) {
        current = Objects.requireNonNull(adapters, "adapters");
    }

    void deactivate() {
        current = RuntimeHostAdapters.unavailable();
    }

    RuntimeHostAdapters view() {
        return view;
    }

    /**
     * Inner class so each forwarding method reads the outer current field at call time; the
     * adapters below are created once with the view and hold no reference to any connected adapter
     * set.
     */
    private final class View implements RuntimeHostAdapters {
        /**
         * Each method looks up projectWorkspace() on the current set anew, so a snapshot taken
         * after a reconnect comes from the newly connected host.
         */
        private final ProjectWorkspaceAdapter projectWorkspace = new ProjectWorkspaceAdapter() {
            @Override
            public AdapterResult<ProjectWorkspaceSnapshot> projectWorkspaceSnapshot() {
                return current.projectWorkspace().projectWorkspaceSnapshot();
            }

            @Override
            public AdapterResult<Optional<HostSnapshotSource.HostProject>> activeProject() {
                return current.projectWorkspace().activeProject();
            }
        };
        private final RecentFileAdapter recentFiles = new RecentFileAdapter() {
            @Override
            public boolean available() {
                // Asked of the current adapters every time, so the answer can change between two
                // calls once a reconnect or deactivate happens.
                return current.recentFiles().available();
            }

            @Override
            public Optional<RecentFileId> current() {
                return current.recentFiles().current();
            }
        };
        private final ScreenshotCaptureAdapter screenshots = new ScreenshotCaptureAdapter() {
            @Override
            public CompletionStage<ScreenshotCaptureResult> capture(ScreenshotCaptureRequest request) {
                // The returned stage is the one the adapter current at the call produced; this
                // view does not move it to adapters connected later.
                return current.screenshots().capture(request);
            }

            @Override
            public boolean available() {
                return current.screenshots().available();
            }
        };
        private final RecentPreviewAdapter recentPreviews = new RecentPreviewAdapter() {
            @Override
            public boolean available() {
                return current.recentPreviews().available();
            }

            @Override
            public Registration contribute(RecentPreviewRenderer renderer) {
                // The returned Registration is the one the then-current adapter made; closing it
                // later acts through that Registration, not through adapters connected since.
                return current.recentPreviews().contribute(renderer);
            }

            @Override
            public void refresh() {
                current.recentPreviews().refresh();
            }
        };
        private final StatusToolbarAdapter statusToolbar = new StatusToolbarAdapter() {
            @Override
            public boolean available() {
                return current.statusToolbar().available();
            }

            @Override
            public Registration show(String ownerId, StatusNotification notification) {
                return current.statusToolbar().show(ownerId, notification);
            }
        };
        private final UiSurfaceAdapter uiSurface = new UiSurfaceAdapter() {
            @Override
            public Optional<Window> ownerWindow() {
                return current.uiSurface().ownerWindow();
            }

            @Override
            public CanvasHintHandle showCanvasHint(String ownerId, CanvasHintNotification notification) {
                // As with show, the hint handle is made by the adapter current at the call and is
                // not carried over to a later connection.
                return current.uiSurface().showCanvasHint(ownerId, notification);
            }

            @Override
            public Optional<String> choose(ChoiceDialogRequest request) {
                return current.uiSurface().choose(request);
            }

            @Override
            public Optional<Path> requestFile(FileChooserRequest request) {
                return current.uiSurface().requestFile(request);
            }
        };

        @Override
        public ProjectWorkspaceAdapter projectWorkspace() {
            return projectWorkspace;
        }

        /** The resource service of the connection current now; resources are not rebound later. */
        @Override
        public UiResourceService uiResources() {
            return current.uiResources();
        }

        @Override
        public RecentFileAdapter recentFiles() {
            return recentFiles;
        }

        @Override
        public ScreenshotCaptureAdapter screenshots() {
            return screenshots;
        }

        @Override
        public RecentPreviewAdapter recentPreviews() {
            return recentPreviews;
        }

        @Override
        public StatusToolbarAdapter statusToolbar() {
            return statusToolbar;
        }

        @Override
        public UiSurfaceAdapter uiSurface() {
            return uiSurface;
        }
    }
}
