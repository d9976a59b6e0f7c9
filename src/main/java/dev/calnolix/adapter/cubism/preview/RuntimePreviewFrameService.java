/*
 * Hands plugins the currently focused preview surface as a PreviewFrameSource, with a permission
 * check on every lookup. One Source is cached under the lock and reused while the focused surface
 * id stays the same. A different or missing focus, a sealed scope, an unavailable registry or
 * close retires it. Each new Source is registered in the plugin's DisposableScope, and closing the
 * Source closes that registration; capture, controls and sizing are delegated to the surface
 * registry.
 */
package dev.calnolix.adapter.cubism.preview;

import dev.calnolix.permissions.PermissionChecker;
import dev.calnolix.sdk.action.UiActionEvent;
import dev.calnolix.sdk.cubism.preview.PreviewFrame;
import dev.calnolix.sdk.cubism.preview.PreviewFrameService;
import dev.calnolix.sdk.cubism.preview.PreviewFrameSource;
import dev.calnolix.sdk.cubism.preview.PreviewFrameSourceClosedException;
import dev.calnolix.sdk.plugin.DisposableScope;
import dev.calnolix.sdk.plugin.PluginDescriptor;
import dev.calnolix.sdk.plugin.Registration;
import dev.calnolix.sdk.ui.PanelView;

import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.BiConsumer;

public final class RuntimePreviewFrameService implements PreviewFrameService {

    public static final String PERMISSION = "calnolix.ui.viewport.read";
    public static final String OPERATION = "cubism.preview.capture";
    public static final String CAPABILITY = "cubism.preview.capture";

    private final RuntimePreviewSurfaceRegistry registry;
    private final PermissionChecker permissionChecker;
    private final DisposableScope scope;
    private final Object lock = new Object();
    /**
     * Guarded by lock: the source handed out most recently, or null.
     */
    private Source current;
    private boolean closed;

    public RuntimePreviewFrameService(RuntimePreviewSurfaceRegistry registry, PermissionChecker permissionChecker,
        DisposableScope scope) {
        this.registry = Objects.requireNonNull(registry, "registry");
        this.permissionChecker = Objects.requireNonNull(permissionChecker, "permissionChecker");
        this.scope = Objects.requireNonNull(scope, "scope");
    }

    /**
     * A null descriptor throws NullPointerException.
     */
    public static boolean declaredBy(PluginDescriptor descriptor) {
        return Objects.requireNonNull(descriptor, "descriptor").capabilities()
            .contains("cubism.preview.capture");
    }

    @Override
    public Optional<PreviewFrameSource> focused() {
        permissionChecker.check("calnolix.ui.viewport.read", "cubism.preview.capture");
        // Each refused lookup also retires the cached source, so a plugin's earlier source stops
        // working once the service becomes unusable.
        if (closed || !registry.isAvailable() || scope.isSealed()) {
            retire();
            return Optional.empty();
        }
        Optional<RuntimePreviewSurfaceRegistry.Surface> focused = registry.focused();
        if (focused.isEmpty()) {
            retire();
            return Optional.empty();
        }
        RuntimePreviewSurfaceRegistry.Surface surface = focused.get();
        synchronized (lock) {
            // Ids come from the component's identity hash, so the same component keeps its id even
            // though the registry builds a new Surface on every lookup.
            if (current != null && current.surfaceId().equals(surface.surfaceId()) && !current.isClosed()) {
                return Optional.of(current);
            }
        }
        retire();
        Source source = new Source(surface);
        Registration adoption;
        // If the scope refuses the registration, the new source is closed and nothing is returned;
        // its adoption is still the no-op default, so that close does not touch the scope.
        try {
            adoption = scope.register(source);
        } catch (RuntimeException fenced) {
            source.close();
            return Optional.empty();
        }
        source.adopt(adoption);
        // close may have run while the source was being registered; this recheck under the lock
        // keeps a closed service from caching a new source.
        synchronized (lock) {
            if (closed) {
                source.close();
                return Optional.empty();
            }
            current = source;
        }
        return Optional.of(source);
    }

    @Override
    public boolean isAvailable() {
        return !closed && registry.isAvailable() && !scope.isSealed();
    }

    /**
     * Afterwards focused returns empty, and live Source methods refuse work because they read this
     * flag too.
     */
    public void close() {
        closed = true;
        retire();
    }

    /**
     * Swaps the cached source out under the lock and closes it outside the lock, so closing its
     * scope registration never runs while the lock is held.
     */
    private void retire() {
        Source stale;
        synchronized (lock) {
            stale = current;
            current = null;
        }
        if (stale != null) {
            stale.close();
        }
    }

    private final class Source implements PreviewFrameSource {

        private final RuntimePreviewSurfaceRegistry.Surface surface;
        private volatile boolean sourceClosed;
        /**
         * A no-op until adopt replaces it, so closing a source that was never adopted is harmless.
         */
        private Registration adoption = () -> {
        };

        private Source(RuntimePreviewSurfaceRegistry.Surface surface) {
            this.surface = surface;
        }

        @Override
        public String surfaceId() {
            return surface.surfaceId();
        }

        @Override
        public int width() {
            // Clamped to at least 1, so a component that is not yet laid out with width 0 reports
            // 1.
            return Math.max(1, surface.component().getWidth());
        }

        @Override
        public int height() {
            return Math.max(1, surface.component().getHeight());
        }

        @Override
        public CompletionStage<PreviewFrame> capture() {
            // Returns an already failed future instead of throwing, so callers see closure the
            // same way as read failures; an undisplayable component counts as closed.
            if (sourceClosed || closed || !surface.component().isDisplayable()) {
                CompletableFuture<PreviewFrame> fenced = new CompletableFuture<>();
                fenced.completeExceptionally(new PreviewFrameSourceClosedException());
                return fenced;
            }
            return registry.capture(surface);
        }

        @Override
        public Registration attachControls(PanelView content,
            BiConsumer<String, Optional<UiActionEvent>> actionIds) {
            // Unlike updateControls, which quietly does nothing, attaching to a closed source
            // throws.
            if (sourceClosed || closed) {
                throw new PreviewFrameSourceClosedException();
            }
            return registry.attachControls(surface, content, actionIds);
        }

        @Override
        public void updateControls(PanelView content) {
            if (sourceClosed || closed) {
                return;
            }
            registry.updateControls(surface, content);
        }

        private boolean isClosed() {
            return sourceClosed;
        }

        private void adopt(Registration registration) {
            adoption = registration;
        }

        @Override
        public void close() {
            sourceClosed = true;
            adoption.close();
        }
    }
}
