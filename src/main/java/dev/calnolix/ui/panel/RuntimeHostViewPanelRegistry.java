/*
 * Attaches plugin-supplied panel views to native host views for a fixed set of anchor names.
 * Callers attach content to an anchor and get back handles, while the host pushes its live view
 * object through bind or through the consumer from ingress. When handles, content or the bound
 * view change, the registry rebuilds the rendered component list outside its locks. It then
 * reconciles a marker-tagged south panel in the host container on the EDT, and removal from a view
 * that is no longer bound is queued for later. Handles render lazily, re-render on content changes
 * and track whether they are showing through a hierarchy listener.
 */
package dev.calnolix.ui.panel;

import dev.calnolix.sdk.ui.HostViewPanel;
import dev.calnolix.sdk.ui.HostViewPanelHandle;
import dev.calnolix.sdk.ui.PanelView;
import dev.calnolix.ui.host.EdtDispatch;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.HierarchyEvent;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

/// Installs Runtime-API panels through host-declared native editor anchors.
///
/// Thread-safety: the registry lock owns the anchor map and close flag; each anchor's lock owns its handles,
/// their order and sequence, and its bound view. Component mutations run on the EDT. Host views are held
/// through weak references. Handles are shown in order, then in attachment sequence, inside a plugin panel
/// added to the south of the bound host view.
public final class RuntimeHostViewPanelRegistry implements HostViewPanel, AutoCloseable {
    /**
     * Any anchor outside this set fails in surface with IllegalArgumentException before the
     * registry lock is taken.
     */
    private static final Set<String> SUPPORTED_ANCHORS = Set.of(
            "cubism.view.texture-atlas-editor");
    /**
     * Lower order comes first; equal orders fall back to the attach sequence, so two handles with
     * order 5 appear in the order they were attached.
     */
    private static final Comparator<Handle> ORDER = Comparator
            .comparingInt(Handle::order)
            .thenComparingLong(Handle::sequence);
    /**
     * Guarded by this registry's monitor; entries are created on first use and never removed, not
     * even by closeAnchor.
     */
    private final Map<String, AnchorSurface> anchors = new HashMap<>();
    /**
     * Volatile so isAvailable can read it without locking; the write happens under the monitor in
     * close.
     */
    private volatile boolean closed;

    @Override
    public boolean isAvailable() {
        return !closed;
    }

    @Override
    public HostViewPanelHandle attach(
            String anchor,
            PanelView content,
            int order) {
        Objects.requireNonNull(content, "content");
        return surface(anchor).attach(content, order);
    }

    /**
     * Validates and creates the anchor now, so an unsupported name or a closed registry fails here
     * rather than when the host later delivers a view.
     */
    public Consumer<Object> ingress(String anchor) {
        surface(anchor);
        return view -> bind(anchor, view);
    }

    public void bind(String anchor, Object view) {
        surface(anchor).bind(view);
    }

    /**
     * Detaches the plugin panels from the anchor's current host view without closing the anchor.
     *
     * Closing an anchor drops its registered handles, later attach calls fail and later binds are ignored.
     * Deactivation only unbinds the host view; the registered handles stay and are shown again once a new
     * host view is bound.
     */
    public void deactivate(String anchor) {
        AnchorSurface surface = surfaceOrNull(anchor);
        if (surface != null) {
            surface.deactivate();
        }
    }

    /**
     * The closed anchor stays in the map, so surface keeps returning it: later attach calls throw
     * and later binds are dropped.
     */
    public void closeAnchor(String anchor) {
        AnchorSurface surface = surfaceOrNull(anchor);
        if (surface != null) {
            surface.close();
        }
    }

    /** Returns the currently bound host view, or null when none is bound or the anchor is closed. */
    public Object view(String anchor) {
        AnchorSurface surface = surfaceOrNull(anchor);
        return surface == null ? null : surface.view();
    }

    @Override
    public void close() {
        // Anchors are copied under the registry monitor and closed after it is released, so close
        // does not hold it while each anchor takes its own monitor.
        List<AnchorSurface> surfaces;
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            surfaces = List.copyOf(anchors.values());
        }
        surfaces.forEach(AnchorSurface::close);
    }

    private AnchorSurface surface(String anchor) {
        Objects.requireNonNull(anchor, "anchor");
        if (!SUPPORTED_ANCHORS.contains(anchor)) {
            throw new IllegalArgumentException("host view panel anchor is not supported: " + anchor);
        }
        synchronized (this) {
            if (closed) {
                throw new IllegalStateException("host view panel registry is closed");
            }
            return anchors.computeIfAbsent(anchor, AnchorSurface::new);
        }
    }

    /**
     * Unlike surface, this neither validates nor creates; an anchor never used yields null, which
     * makes deactivate, closeAnchor and view no-ops for it.
     */
    private AnchorSurface surfaceOrNull(String anchor) {
        Objects.requireNonNull(anchor, "anchor");
        synchronized (this) {
            return anchors.get(anchor);
        }
    }

    private final class AnchorSurface {
        private final String anchor;
        private final List<Handle> handles = new ArrayList<>();
        /**
         * Held weakly so a discarded host view can be collected while still bound; a cleared
         * reference counts as no binding.
         */
        private WeakReference<Object> view = new WeakReference<>(null);
        /**
         * Starts at zero, so the first handle gets sequence 1.
         */
        private long sequence;
        private boolean closed;
        private AnchorSurface(String anchor) {
            this.anchor = anchor;
        }

        private HostViewPanelHandle attach(PanelView content, int order) {
            Handle handle;
            Object current;
            synchronized (this) {
                if (closed) {
                    throw new IllegalStateException(
                            "host view panel anchor is closed: " + anchor);
                }
                handle = new Handle(this, content, order, ++sequence);
                handles.add(handle);
                // Sorting on each attach keeps the list in display order, so sync can render it in
                // list order.
                handles.sort(ORDER);
                current = view.get();
            }
            // sync runs after this monitor is released, and it takes the monitor again from the
            // EDT through isClosed, view and snapshot.
            if (current != null) {
                onEdt("host view panel attach", () -> sync(current));
            }
            return handle;
        }

        private void bind(Object next) {
            Object previous;
            synchronized (this) {
                if (closed || next == null) {
                    return;
                }
                previous = view.get();
                view = new WeakReference<>(next);
            }
            // Rebinding the same view skips the detach; a different previous view has its panel
            // removed later, and detach then checks that this view was not bound again.
            if (previous != null && previous != next) {
                onEdtEventually("host view panel detach", () -> detach(previous));
            }
            onEdt("host view panel attach", () -> sync(next));
        }

        /**
         * Unbinds the current host view and queues removal of the plugin panels from it. The registered
         * handles stay attached to this anchor.
         */
        private void deactivate() {
            Object current;
            synchronized (this) {
                if (closed) {
                    return;
                }
                current = view.get();
                // Only the binding is cleared; the handles stay and are shown again on the next
                // bind.
                view = new WeakReference<>(null);
            }
            if (current != null) {
                onEdtEventually("host view panel detach", () -> detach(current));
            }
        }

        private void close() {
            List<Handle> registered;
            Object current;
            synchronized (this) {
                if (closed) {
                    return;
                }
                closed = true;
                // The handles are copied and cleared under the lock, then closed outside it; each
                // Handle.close calls remove, which finds the list empty and queues no sync.
                registered = List.copyOf(handles);
                handles.clear();
                current = view.get();
                view = new WeakReference<>(null);
            }
            registered.forEach(Handle::close);
            if (current != null) {
                onEdtEventually("host view panel detach", () -> detach(current));
            }
        }

        private Object view() {
            synchronized (this) {
                return closed ? null : view.get();
            }
        }

        private List<Handle> snapshot() {
            synchronized (this) {
                return List.copyOf(handles);
            }
        }

        private boolean isClosed() {
            synchronized (this) {
                return closed;
            }
        }

        private void remove(Handle handle) {
            Object current;
            synchronized (this) {
                // A second remove of the same handle finds nothing and queues no sync.
                if (!handles.remove(handle)) {
                    return;
                }
                current = view.get();
            }
            if (current != null) {
                onEdtEventually("host view panel removal", () -> sync(current));
            }
        }

        private void sync(Object hostView) {
            // A queued sync may run after a rebind, deactivation or close, so it acts only on a
            // Container that is still the bound view.
            if (!(hostView instanceof Container container) || isClosed()) {
                return;
            }
            if (view() != hostView) {
                return;
            }
            List<JComponent> rendered = new ArrayList<>();
            for (Handle handle : snapshot()) {
                // A closed handle returns null and is dropped; other handles may render for the
                // first time here.
                JComponent component = handle.rendered();
                if (component != null) {
                    rendered.add(component);
                }
            }
            JPanel existing = pluginPanels(container);
            // With nothing to show, the marker panel is removed from the container rather than
            // left empty.
            if (rendered.isEmpty()) {
                if (existing != null) {
                    container.remove(existing);
                    existing.removeAll();
                    refresh(container);
                }
                return;
            }
            JPanel target = existing == null ? createPluginPanels(container) : existing;
            // Components are replaced only when the list differs: the same two components in the
            // same order cause no removeAll and no revalidate.
            if (!Arrays.asList(target.getComponents()).equals(rendered)) {
                target.removeAll();
                for (JComponent component : rendered) {
                    target.add(component);
                }
                refresh(container);
            }
        }

        private void detach(Object hostView) {
            // A queued detach is skipped when the same view has been bound again in the meantime.
            if (!(hostView instanceof Container container) || view() == hostView) {
                return;
            }
            JPanel existing = pluginPanels(container);
            if (existing == null) {
                return;
            }
            container.remove(existing);
            existing.removeAll();
            refresh(container);
        }

        private JPanel pluginPanels(Container container) {
            for (Component component : container.getComponents()) {
                // The marker is a client property keyed by this AnchorSurface, so each anchor
                // finds only its own panel, and only among direct children.
                if (component instanceof JPanel panel
                        && Boolean.TRUE.equals(panel.getClientProperty(this))) {
                    return panel;
                }
            }
            return null;
        }

        private JPanel createPluginPanels(Container container) {
            JPanel panel = new JPanel();
            panel.putClientProperty(this, Boolean.TRUE);
            // Vertical stacking shows handles top to bottom in sort order.
            panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
            container.add(panel, BorderLayout.SOUTH);
            return panel;
        }
    }

    private final class Handle implements HostViewPanelHandle {
        private final AnchorSurface surface;
        private final int order;
        private final long sequence;
        private PanelView content;
        /**
         * Volatile so rendered(), isVisible and the hierarchy listener can read these fields
         * without the handle monitor.
         */
        private volatile JComponent rendered;
        private volatile boolean visible;
        private volatile boolean closed;
        private Handle(
                AnchorSurface surface,
                PanelView content,
                int order,
                long sequence) {
            this.surface = surface;
            this.content = content;
            this.order = order;
            this.sequence = sequence;
        }

        @Override
        public void setContent(PanelView next) {
            Objects.requireNonNull(next, "content");
            synchronized (this) {
                if (closed) {
                    return;
                }
                content = next;
                // Before the first render only the stored content changes; the later lazy render
                // uses it. With no bound view, the stored content likewise changes without a
                // re-render.
                if (rendered == null) {
                    return;
                }
            }
            Object current = surface.view();
            if (current == null) {
                return;
            }
            onEdt(
                    "host view panel content",
                    () -> {
                        // rebuild puts a new component in rendered, so sync sees a changed list
                        // and swaps it into the panel.
                        rebuild();
                        surface.sync(current);
                    });
        }

        @Override
        public boolean isVisible() {
            // Reports false once the handle is closed, whether or not the component is still
            // showing.
            return !closed && visible;
        }

        @Override
        public void close() {
            synchronized (this) {
                if (closed) {
                    return;
                }
                closed = true;
            }
            // closed is set first, so a sync that runs meanwhile gets null from rendered() and
            // drops this handle.
            surface.remove(this);
        }

        private int order() {
            return order;
        }

        private long sequence() {
            return sequence;
        }

        private void rebuild() {
            PanelView value;
            synchronized (this) {
                if (closed) {
                    return;
                }
                value = content;
            }
            JComponent component = SwingPanelViewRenderer.render(
                    value,
                    (actionId, event) -> {
                    });
            // The listener compares against the current rendered field, so a component replaced by
            // a later rebuild no longer changes visible.
            component.addHierarchyListener(event -> {
                if ((event.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0
                        && rendered == component) {
                    visible = component.isShowing();
                }
            });
            synchronized (this) {
                // close may run while the component is built outside the lock; in that case the
                // new component is discarded.
                if (closed) {
                    return;
                }
                rendered = component;
                visible = component.isShowing();
            }
        }

        private JComponent rendered() {
            // Checks closed without the lock first; the lazy render then happens under the handle
            // monitor, and rebuild can take that same monitor because Java monitors are reentrant.
            if (closed) {
                return null;
            }
            synchronized (this) {
                if (rendered == null) {
                    rebuild();
                }
                return rendered;
            }
        }
    }

    private static void refresh(Object hostView) {
        if (hostView instanceof Component component) {
            // revalidate and repaint make the layout show added or removed children.
            component.revalidate();
            component.repaint();
        }
    }

    private static void onEdt(String label, Runnable task) {
        // Attach and content changes go through call, while detach and removal go through
        // runEventually in onEdtEventually.
        EdtDispatch.call(label, () -> { task.run(); return null; });
    }

    private static void onEdtEventually(String label, Runnable task) {
        EdtDispatch.runEventually(label, task);
    }
}
