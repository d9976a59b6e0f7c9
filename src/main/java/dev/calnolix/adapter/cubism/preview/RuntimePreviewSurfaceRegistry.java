/*
 * Tracks Cubism preview panels through weak references and serves them in three ways: finding the
 * surface whose window has focus, reading its GL framebuffer as a PNG-encoded PreviewFrame, and
 * inserting a strip of plugin controls above the panel's existing top component. Registration,
 * focus probing and all Swing changes go through EdtDispatch onto the EDT, while framebuffer reads
 * are queued on the readback executor and complete a CompletableFuture. The lock guards entries
 * and closed, and close detaches every strip and fails queued reads.
 */
package dev.calnolix.adapter.cubism.preview;

import dev.calnolix.core.runtime.work.FatalErrors;
import dev.calnolix.runtime.exec.RuntimeThreads;
import dev.calnolix.runtime.log.RuntimeDiagnostics;
import dev.calnolix.sdk.action.UiActionEvent;
import dev.calnolix.sdk.cubism.preview.PreviewFrame;
import dev.calnolix.sdk.cubism.preview.PreviewFrameSourceClosedException;
import dev.calnolix.sdk.plugin.Registration;
import dev.calnolix.sdk.ui.PanelView;
import dev.calnolix.ui.host.EdtDispatch;
import dev.calnolix.ui.panel.SwingPanelViewRenderer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public final class RuntimePreviewSurfaceRegistry implements AutoCloseable {

    private final Object lock = new Object();
    private final List<Entry> entries = new ArrayList<>();
    /**
     * Capture tasks queue here; once close calls shutdownNow, execute rejects and capture reports
     * the source as closed.
     */
    private final ExecutorService readback =
        RuntimeThreads.serialLane(
            RuntimeThreads.daemonThreadsWithFixedName("calnolix-preview-readback"));
    /**
     * Decides which registered component counts as focused; the public constructor uses
     * isFocusedOnHost, and the package constructor accepts another predicate.
     */
    private final Predicate<JComponent> focusProbe;
    private boolean closed;

    public RuntimePreviewSurfaceRegistry() {
        this(RuntimePreviewSurfaceRegistry::isFocusedOnHost);
    }

    RuntimePreviewSurfaceRegistry(Predicate<JComponent> focusProbe) {
        this.focusProbe = Objects.requireNonNull(focusProbe, "focusProbe");
    }

    /**
     * Registration is handed to EdtDispatch.post; a panel that fails the checks in registerOnEdt
     * is dropped without telling the caller.
     */
    public void register(Object previewPanel) {
        Objects.requireNonNull(previewPanel, "previewPanel");
        EdtDispatch.post("preview surface register", () -> registerOnEdt(previewPanel));
    }

    public Optional<Surface> focused() {
        return EdtDispatch.call("preview surface focus probe", this::focusOnEdt);
    }

    /**
     * Closed state is never thrown here: the future fails with PreviewFrameSourceClosedException
     * if the registry closes before or while the task is queued, and with the read error
     * otherwise.
     */
    public CompletionStage<PreviewFrame> capture(Surface surface) {
        Objects.requireNonNull(surface, "surface");
        CompletableFuture<PreviewFrame> result = new CompletableFuture<>();
        if (isClosed()) {
            result.completeExceptionally(new PreviewFrameSourceClosedException());
            return result;
        }
        try {
            readback.execute(() -> {
                try {
                    result.complete(readFrame(surface));
                } catch (Throwable failure) {
                    FatalErrors.rethrowIfFatal(failure);
                    result.completeExceptionally(failure);
                }
            });
        } catch (RejectedExecutionException fenced) {
            result.completeExceptionally(new PreviewFrameSourceClosedException());
        }
        return result;
    }

    /**
     * Waits for the attach through EdtDispatch.call; the returned Registration passes the detach
     * to EdtDispatch.runEventually rather than waiting for it.
     */
    public Registration attachControls(Surface surface, PanelView content,
        BiConsumer<String, Optional<UiActionEvent>> actionIds) {
        Objects.requireNonNull(surface, "surface");
        Objects.requireNonNull(content, "content");
        Objects.requireNonNull(actionIds, "actionIds");
        if (isClosed()) {
            throw new PreviewFrameSourceClosedException();
        }
        EdtDispatch.call("preview controls attach", () -> {
            attachOnEdt(surface, content, actionIds);
            return null;
        });
        return () -> EdtDispatch.runEventually(
            "preview controls detach", () -> detachOnEdt(surface));
    }

    /**
     * Ignored once closed; otherwise the update keeps the action sink that was given at attach
     * time.
     */
    public void updateControls(Surface surface, PanelView content) {
        Objects.requireNonNull(surface, "surface");
        Objects.requireNonNull(content, "content");
        if (isClosed()) {
            return;
        }
        EdtDispatch.runEventually(
            "preview controls update", () -> updateOnEdt(surface, content));
    }

    public boolean isAvailable() {
        return !isClosed();
    }

    @Override
    public void close() {
        // Live surfaces are gathered under the lock before entries are cleared, so the detach runs
        // without the lock; a second close returns at the flag check.
        List<Surface> stale = new ArrayList<>();
        synchronized (lock) {
            if (closed) {
                return;
            }
            closed = true;
            for (Entry entry : entries) {
                Surface surface = entry.liveSurface();
                if (surface != null) {
                    stale.add(surface);
                }
            }
            entries.clear();
        }
        EdtDispatch.runEventually("preview surfaces detach",
            () -> stale.forEach(this::detachOnEdt));
        // After this, new captures are rejected and reported as closed.
        // Captures still queued run here and fail at once as closed, so their futures complete.
        readback.shutdownNow().forEach(Runnable::run);
    }

    private boolean isClosed() {
        synchronized (lock) {
            return closed;
        }
    }

    /**
     * Only BorderLayout components are kept because controls go into their NORTH slot; the same
     * component registered twice keeps one entry, and entries whose component was collected are
     * pruned along the way.
     */
    private void registerOnEdt(Object previewPanel) {
        if (isClosed()) {
            return;
        }
        try {
            Object component = PreviewFramebufferCapture.invoke(previewPanel, "getJComponent");
            if (!(component instanceof JComponent surface)
                || !(surface.getLayout() instanceof BorderLayout)) {
                return;
            }
            synchronized (lock) {
                for (Iterator<Entry> iterator = entries.iterator(); iterator.hasNext();) {
                    Entry entry = iterator.next();
                    JComponent registered = entry.liveView();
                    if (registered == null) {
                        iterator.remove();
                        continue;
                    }
                    if (registered == surface) {
                        return;
                    }
                }
                entries.add(new Entry(
                    new WeakReference<>(previewPanel), new WeakReference<>(surface)));
            }
        } catch (Throwable failure) {
            FatalErrors.rethrowIfFatal(failure);
            RuntimeDiagnostics.error("preview-capture", "Preview surface could not be registered",
                failure);
        }
    }

    private Optional<Surface> focusOnEdt() {
        if (isClosed()) {
            return Optional.empty();
        }
        // Live surfaces are copied under the lock and probed outside it; the first match in
        // registration order wins.
        List<Surface> candidates = new ArrayList<>();
        synchronized (lock) {
            for (Iterator<Entry> iterator = entries.iterator(); iterator.hasNext();) {
                Entry entry = iterator.next();
                Surface surface = entry.liveSurface();
                if (surface == null) {
                    iterator.remove();
                    continue;
                }
                candidates.add(surface);
            }
        }
        for (Surface surface : candidates) {
            if (focusProbe.test(surface.component())) {
                return Optional.of(surface);
            }
        }
        return Optional.empty();
    }

    /**
     * The component must be displayable and showing, and its window ancestor must currently hold
     * focus.
     */
    private static boolean isFocusedOnHost(JComponent component) {
        if (!component.isDisplayable() || !component.isShowing()) {
            return false;
        }
        Window window = SwingUtilities.getWindowAncestor(component);
        return window != null && window.isFocused();
    }

    private void attachOnEdt(Surface surface, PanelView content,
        BiConsumer<String, Optional<UiActionEvent>> actionIds) {
        JComponent component = surface.component();
        if (!(component.getLayout() instanceof BorderLayout layout)) {
            return;
        }
        // A surface keeps at most one strip, found through its client property; attaching again
        // swaps content and action sink in place.
        Strip existing = stripOf(component);
        if (existing != null) {
            existing.replace(content, actionIds);
            return;
        }
        JPanel wrapper = new JPanel(new BorderLayout());
        wrapper.setOpaque(false);
        // Adding the original NORTH component to the wrapper's CENTER moves it out of the surface,
        // so the wrapper can take NORTH with the controls stacked above the original.
        Component original = layout.getLayoutComponent(BorderLayout.NORTH);
        if (original != null) {
            wrapper.add(original, BorderLayout.CENTER);
        }
        Strip strip = new Strip(component, wrapper, original, content, actionIds);
        component.putClientProperty(Strip.MARKER, strip);
        strip.render();
        component.add(wrapper, BorderLayout.NORTH);
        component.revalidate();
        component.repaint();
    }

    private void updateOnEdt(Surface surface, PanelView content) {
        Strip strip = stripOf(surface.component());
        if (strip != null) {
            strip.replace(content, strip.actions);
        }
    }

    private void detachOnEdt(Surface surface) {
        JComponent component = surface.component();
        Strip strip = stripOf(component);
        if (strip == null) {
            return;
        }
        // Clearing the marker first makes a later attach build a new strip instead of reusing this
        // disposed one.
        component.putClientProperty(Strip.MARKER, null);
        strip.dispose();
        component.revalidate();
        component.repaint();
    }

    private static Strip stripOf(JComponent component) {
        return component.getClientProperty(Strip.MARKER) instanceof Strip strip ? strip : null;
    }

    /**
     * Rechecked on the readback thread because the registry may close or the component may be
     * removed after capture queued the task; this check is also what fails the tasks that close
     * runs itself.
     */
    private PreviewFrame readFrame(Surface surface) throws Exception {
        if (isClosed() || !surface.component().isDisplayable()) {
            throw new PreviewFrameSourceClosedException();
        }
        // A fresh helper is built for each frame and closed by try-with-resources, which disposes
        // its reader inside the GL context.
        try (PreviewFramebufferCapture capture = new PreviewFramebufferCapture(surface.panel())) {
            BufferedImage image = capture.capture();
            ByteArrayOutputStream encoded = new ByteArrayOutputStream();
            // ImageIO.write returns false when no PNG writer is found.
            if (!ImageIO.write(image, "png", encoded)) {
                throw new IllegalStateException("PNG encoder unavailable");
            }
            return new PreviewFrame(image.getWidth(), image.getHeight(), encoded.toByteArray());
        }
    }

    public record Surface(String surfaceId, Object panel, JComponent component) {
        public Surface {
            Objects.requireNonNull(surfaceId, "surfaceId");
            Objects.requireNonNull(panel, "panel");
            Objects.requireNonNull(component, "component");
        }
    }

    /**
     * Both references are weak, so an entry does not keep a panel alive; liveSurface returns null
     * once either has been collected.
     */
    private record Entry(WeakReference<Object> panel, WeakReference<JComponent> view) {
        private JComponent liveView() {
            return view.get();
        }

        private Surface liveSurface() {
            Object host = panel.get();
            JComponent component = view.get();
            if (host == null || component == null) {
                return null;
            }
            // For example, an identity hash of 305419896 gives "cubism.preview.12345678"; the id
            // stays stable for one component, which the service relies on when comparing.
            return new Surface("cubism.preview." + Integer.toHexString(
                System.identityHashCode(component)), host, component);
        }
    }

    private static final class Strip {

        private static final String MARKER = "calnolix.preview.controls";

        private final JComponent surface;
        private final JPanel wrapper;
        private final Component original;
        private final String surfaceId;
        private JComponent rendered;
        private PanelView content;
        private BiConsumer<String, Optional<UiActionEvent>> actions;

        private Strip(JComponent surface, JPanel wrapper, Component original,
            PanelView content, BiConsumer<String, Optional<UiActionEvent>> actions) {
            this.surface = surface;
            this.wrapper = wrapper;
            this.original = original;
            // Same id format as Surface, used as the source tag when an action failure is logged.
            this.surfaceId = "cubism.preview."
                + Integer.toHexString(System.identityHashCode(surface));
            this.content = content;
            this.actions = actions;
        }

        private void replace(PanelView next,
            BiConsumer<String, Optional<UiActionEvent>> nextActions) {
            this.content = next;
            this.actions = nextActions;
            render();
            wrapper.revalidate();
            wrapper.repaint();
        }

        private void render() {
            JComponent previous = rendered;
            if (previous != null) {
                wrapper.remove(previous);
            }
            // The previous rendering is removed first so replace never stacks two control panels
            // in the wrapper.
            rendered = SwingPanelViewRenderer.render(content, this::dispatch);
            wrapper.add(rendered, BorderLayout.NORTH);
        }

        private void dispatch(String actionId, Optional<UiActionEvent> event) {
            // Read once into a local because dispose nulls actions; a click after dispose is
            // dropped, and a throwing action is logged instead of propagating into Swing.
            BiConsumer<String, Optional<UiActionEvent>> sink = actions;
            if (sink == null) {
                return;
            }
            try {
                sink.accept(actionId, event);
            } catch (Throwable failure) {
                FatalErrors.rethrowIfFatal(failure);
                RuntimeDiagnostics.error(surfaceId, "Preview control action failed", failure);
            }
        }

        /**
         * Reverses attachOnEdt by emptying the wrapper, removing it and putting the original top
         * component back in NORTH.
         */
        private void dispose() {
            wrapper.removeAll();
            surface.remove(wrapper);
            if (original != null) {
                surface.add(original, BorderLayout.NORTH);
            }
            rendered = null;
            content = null;
            actions = null;
        }
    }
}
