/*
 * Lays an overlay panel over a native mesh canvas component so that left-button presses and drags
 * move a mesh-space anchor, while other mouse input is re-dispatched to the component underneath.
 * Callers show a preview layout of vertices and edges, which is projected with the anchor into
 * component coordinates and drawn on the overlay. Committing a layout adds its points and edges
 * through the host and selects the new vertices. Native work goes through a Host; production
 * builds one tied to an activation lease and permission checks. install must run before input is
 * handled, close tears it down, and most calls require the lease to still revalidate; Escape
 * deactivates and a held Space lets input through for navigation.
 */
package dev.calnolix.adapter.cubism.mesh;

import dev.calnolix.core.runtime.work.FatalErrors;
import dev.calnolix.mapping.verification.VerifiedMemberResolver;
import dev.calnolix.permissions.PermissionChecker;
import dev.calnolix.sdk.cubism.mesh.MeshCanvasSession;
import dev.calnolix.sdk.cubism.mesh.MeshEditor;
import dev.calnolix.sdk.cubism.mesh.MeshTool;
import dev.calnolix.sdk.cubism.mesh.SelectionMode;
import dev.calnolix.sdk.cubism.mesh.VertexSelection;
import dev.calnolix.sdk.cubism.model.Point2;
import dev.calnolix.sdk.plugin.Registration;
import dev.calnolix.ui.host.EdtDispatch;

import java.awt.Component;
import java.awt.Container;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

final class RuntimeMeshCanvasSession implements MeshCanvasSession {
    /**
     * Bound on deferred positionOverlay attempts while the component still has zero size; once
     * spent, the overlay waits for a later move or resize event.
     */
    private static final int MAX_POSITION_RETRIES = 20;
    /**
     * Action-map key for escapeAction on the overlay; whatever held this key before install is
     * restored by cleanupOnEdt.
     */
    private static final String ESCAPE_ACTION_KEY = "calnolix:mesh-canvas-deactivate";
    private static final KeyStroke ESCAPE = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);

    private final Host host;
    private final MeshCanvasOverlayPanel overlay;
    /**
     * Flips once, in close; operational, requireOpen and each wrapped anchor listener consult it.
     */
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Copy-on-write, so a listener may register or remove itself while
     * updateAnchorFromComponentPoint is iterating.
     */
    private final List<Consumer<Point2>> anchorListeners = new CopyOnWriteArrayList<>();
    /**
     * Volatile because showPreview and clearPreview may write it off the EDT while EDT refreshes
     * read it.
     */
    private volatile Preview preview;

    /**
     * Mesh-space anchor: the host default (or the origin) after install, then replaced only by
     * finite unprojections during a claimed left drag.
     */
    private Point2 anchor;
    /**
     * True from a claimed left press until its release; while set, drags move the anchor and a
     * held Space no longer releases capture.
     */
    private boolean draggingAnchor;
    private boolean installed;
    /**
     * Set while a copied event is dispatched, so an event arriving back at this session's
     * listeners is not forwarded again.
     */
    private boolean forwarding;
    /**
     * Counts retries over the session's whole life; it is never reset.
     */
    private int positionRetries;

    /** Set on the EDT during {@link #install}; read on the EDT thereafter. */
    private JComponent component;
    /**
     * Escape entries found on the overlay before install, put back during cleanup; null means the
     * entry is removed instead.
     */
    private Object previousEscapeBinding;
    private Action previousEscapeAction;

    /**
     * Captured at install and nulled at cleanup; while null, dispatchKeyEvent ignores every key.
     */
    private KeyboardFocusManager keyboard;
    /**
     * Held in a field because each method-reference evaluation yields a new object, and removal
     * needs the same instance that was added.
     */
    private final KeyEventDispatcher keyboardDispatcher = this::dispatchKeyEvent;
    /**
     * Set by a consumed Escape press, so only a release that follows such a press triggers
     * deactivation.
     */
    private boolean escapePressed;
    /**
     * True while Space is held in a relevant window; left presses are then forwarded instead of
     * claimed.
     */
    private boolean navigationPressed;

    /**
     * Reached through the overlay's input map or directly from dispatchKeyEvent with a null event;
     * non-fatal failures are swallowed so a key press cannot end input handling with an exception.
     */
    private final AbstractAction escapeAction = new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent event) {
            if (!operational()) {
                return;
            }
            try {
                deactivate();
            } catch (Throwable throwable) {
                FatalErrors.rethrowIfFatal(throwable);
            }
        }
    };
    private final MouseAdapter mouse = new MouseAdapter() {
        // A left press without Space held is consumed before primaryPress, so the native canvas
        // never sees it even if primaryPress then ignores it.
        @Override public void mousePressed(MouseEvent event) {
            if (event.getButton() == MouseEvent.BUTTON1 && !navigationPressed) {
                event.consume();
                primaryPress(event);
            } else {
                forward(event);
            }
        }
        // Only a release ending a claimed drag is swallowed; other releases are forwarded and the
        // preview is re-projected because the native view may have moved.
        @Override public void mouseReleased(MouseEvent event) {
            if (event.getButton() == MouseEvent.BUTTON1 && draggingAnchor) {
                event.consume();
                draggingAnchor = false;
            } else {
                forward(event);
                schedulePreviewRefresh();
            }
        }
        // Left clicks are swallowed under the same condition as presses, so the canvas does not
        // get a click without its press.
        @Override public void mouseClicked(MouseEvent event) {
            if (event.getButton() == MouseEvent.BUTTON1 && !navigationPressed) {
                event.consume();
            } else {
                forward(event);
            }
        }
        @Override public void mouseEntered(MouseEvent event) { forward(event); }
        @Override public void mouseExited(MouseEvent event) { forward(event); }
    };
    private final MouseMotionListener motion = new MouseMotionListener() {
        // The anchor moves only during a claimed drag with Space released; otherwise the drag
        // belongs to the native canvas and the preview follows its view.
        @Override public void mouseDragged(MouseEvent event) {
            if (draggingAnchor && !navigationPressed) {
                event.consume();
                primaryDrag(event);
            } else {
                forward(event);
                schedulePreviewRefresh();
            }
        }
        @Override public void mouseMoved(MouseEvent event) { forward(event); }
    };
    /** Forwards the wheel to the canvas and refreshes the preview after the view changes. */
    private final MouseWheelListener wheel = event -> {
        forward(event);
        schedulePreviewRefresh();
    };
    /**
     * Keeps the overlay covering the component and re-projects the preview for the new bounds.
     */
    private final ComponentAdapter bounds = new ComponentAdapter() {
        @Override public void componentMoved(ComponentEvent event) {
            positionOverlay();
            refreshOverlayPreview();
        }
        @Override public void componentResized(ComponentEvent event) {
            positionOverlay();
            refreshOverlayPreview();
        }
    };
    private final ContainerAdapter children = new ContainerAdapter() {
        // A newly added child could sit above the overlay, so the overlay is moved back to the
        // front.
        @Override public void componentAdded(ContainerEvent event) { keepTopmost(); }
    };

    /**
     * The overlay is given capturesInputAt to decide, per component-space point, whether it takes
     * input there.
     */
    RuntimeMeshCanvasSession(Host host) {
        this.host = Objects.requireNonNull(host, "host");
        overlay = new MeshCanvasOverlayPanel(this::capturesInputAt);
    }

    /**
     * The capability flag is tested first, so a missing capability throws IllegalStateException
     * before any permission check; both read and write permissions must then pass.
     */
    static void requireOwner(boolean pointAndEdgeLayoutGranted, PermissionChecker permissions) {
        Objects.requireNonNull(permissions, "permissions");
        if (!pointAndEdgeLayoutGranted) {
            throw new IllegalStateException(
                    "mesh canvas session requires the cubism.mesh.point-and-edge-layout capability");
        }
        permissions.check("calnolix.cubism.model.read", "mesh.point-and-edge-layout.activate");
        permissions.check("calnolix.cubism.model.write", "mesh.point-and-edge-layout.activate");
    }

    /**
     * Builds a session over the lease's native mesh-tool session, rejecting any other session type
     * or a missing resolver or JComponent. Every Host method except revalidate and deactivate
     * first requires the lease to be current, and those touching model data also check a read or
     * write permission labelled with the operation.
     */
    static RuntimeMeshCanvasSession production(
            MeshEditor editor,
            MeshToolCoordinator.ActivationLease lease,
            Runnable deactivate,
            MeshTool tool,
            PermissionChecker permissions,
            boolean pointAndEdgeLayoutGranted
    ) {
        Objects.requireNonNull(editor, "editor");
        Objects.requireNonNull(lease, "lease");
        Objects.requireNonNull(deactivate, "deactivate");
        lease.requireCurrent();
        Objects.requireNonNull(tool, "tool");
        Objects.requireNonNull(permissions, "permissions");
        requireOwner(pointAndEdgeLayoutGranted, permissions);
        if (!(lease.session() instanceof NativeMeshToolSession session)) {
            throw new IllegalStateException("mesh canvas session requires an exact native mesh-tool session");
        }
        VerifiedMemberResolver resolver = session.resolver();
        Object rawComponent = session.identity().component();
        if (resolver == null || !(rawComponent instanceof JComponent component)) {
            throw new IllegalStateException("mesh canvas session exact component or resolver is unavailable");
        }

        // Runs once per production session, before the Host is built or any overlay is installed.
        NativeMeshMirrorBridge.disarmNativePointAddPreview(resolver.hostClassLoader());
        return new RuntimeMeshCanvasSession(new Host() {
            @Override public JComponent component() {
                lease.requireCurrent();
                return component;
            }
            @Override public boolean nativeControlAt(int x, int y) {
                lease.requireCurrent();
                return NativeMeshControls.contains(resolver, session.identity().modelingView(), x, y);
            }
            @Override public Point2 defaultAnchor() {
                lease.requireCurrent();
                permissions.check("calnolix.cubism.model.read",
                        "mesh.point-and-edge-layout.default-anchor");
                return NativeMeshVertexProjector.defaultMeshCenter(resolver, session.identity());
            }
            @Override public Point2 unprojectToMesh(float x, float y) {
                lease.requireCurrent();
                permissions.check("calnolix.cubism.model.read",
                        "mesh.point-and-edge-layout.unproject-anchor");
                return NativeMeshVertexProjector.unprojectToMesh(resolver, session.identity(), x, y);
            }
            @Override public List<Point2> projectPositions(float[] positions) {
                lease.requireCurrent();
                permissions.check("calnolix.cubism.model.read",
                        "mesh.point-and-edge-layout.project-preview");
                return NativeMeshVertexProjector.projectPositions(resolver, session.identity(), positions);
            }
            @Override public List<Integer> commitPlan(float[] positions, int[] edgePairs) {
                lease.requireCurrent();
                permissions.check("calnolix.cubism.model.write",
                        "mesh.point-and-edge-layout.commit-points-edges");
                // Only reflective failures are wrapped; other runtime failures from the bridge
                // reach the caller unchanged.
                try {
                    return NativeMeshMirrorBridge.addGeometricPointsAndEdges(
                            session.identity().mode(), session.identity().editableMesh(),
                            session.identity().completePack(),
                            tool.label(), positions, edgePairs);
                } catch (ReflectiveOperationException exception) {
                    throw new IllegalStateException("failed to commit mesh canvas points and edges", exception);
                }
            }
            @Override public void selectVertices(List<Integer> indices) {
                lease.requireCurrent();
                // An empty or null result leaves the current selection untouched; otherwise it
                // replaces the selection and marks the selection bounding box dirty.
                if (indices == null || indices.isEmpty()) {
                    return;
                }
                editor.select(new VertexSelection(indices), SelectionMode.REPLACE);
                NativeMeshMirrorBridge.markSelectionBoundingBoxDirty(
                        session.identity().mode(), session.identity().completePack());
            }
            @Override public boolean revalidate() {
                // Unlike the other methods this does not throw on a stale lease, which lets
                // operational treat staleness as a plain false.
                return lease.revalidate();
            }
            @Override public void deactivate() {
                deactivate.run();
            }
        });
    }

    /**
     * The closed and lease checks run on the calling thread, then the rest runs on the EDT; a
     * second install is ignored through installed.
     */
    void install() {
        requireOpen();
        if (!host.revalidate()) {
            throw new IllegalStateException("mesh canvas session activation lease is stale");
        }
        runOnEdt(() -> {
            if (installed) {
                return;
            }
            JComponent target = Objects.requireNonNull(host.component(), "host.component()");
            component = target;
            InputMap inputMap = overlay.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
            ActionMap actionMap = overlay.getActionMap();
            // Captured before the puts below overwrite them, so cleanup can restore exactly what
            // was there.
            previousEscapeBinding = inputMap.get(ESCAPE);
            previousEscapeAction = actionMap.get(ESCAPE_ACTION_KEY);

            overlay.addMouseListener(mouse);
            overlay.addMouseMotionListener(motion);
            overlay.addMouseWheelListener(wheel);
            inputMap.put(ESCAPE, ESCAPE_ACTION_KEY);
            actionMap.put(ESCAPE_ACTION_KEY, escapeAction);
            target.addComponentListener(bounds);
            target.addContainerListener(children);
            // Set before the risky steps because cleanupOnEdt returns immediately when installed
            // is false; set here, a failure below still removes the listeners and bindings already
            // added.
            installed = true;
            try {
                keyboard = KeyboardFocusManager.getCurrentKeyboardFocusManager();
                keyboard.addKeyEventDispatcher(keyboardDispatcher);
                target.add(overlay);
                // Right after adding, the overlay is forced to z-order 0, the front position for
                // painting and hit testing.
                keepTopmost();
                positionOverlay();
                initializeAnchor();
                target.repaint();
            } catch (RuntimeException | Error failure) {
                // Attachment failure must not leave the native canvas intercepted.
                cleanupOnEdt();
                throw failure;
            }
        });
    }

    /**
     * Any non-fatal failure from the host falls back to the mesh origin (0, 0).
     */
    private void initializeAnchor() {
        // A failed initial centroid cannot invalidate installation; the next drag
        // supplies a finite native-derived replacement through the same strict boundary.
        try {
            anchor = host.defaultAnchor();
        } catch (Throwable throwable) {
            FatalErrors.rethrowIfFatal(throwable);
            anchor = new Point2(0f, 0f);
        }
    }

    @Override
    public Point2 anchor() {
        requireCurrent();
        return anchor;
    }

    @Override
    public Registration observeAnchorMoved(Consumer<Point2> listener) {
        Objects.requireNonNull(listener, "listener");
        requireCurrent();
        Consumer<Point2> observed = next -> {
            if (closed.get()) {
                return;
            }
            listener.accept(next);
        };
        anchorListeners.add(observed);
        return () -> anchorListeners.remove(observed);
    }

    @Override
    public void showPreview(List<Point2> vertices, int[] edgePairs) {
        requireCurrent();
        Preview next = preview(vertices, edgePairs);
        preview = next;
        if (SwingUtilities.isEventDispatchThread()) {
            refreshOverlayPreview();
        } else {
            EdtDispatch.post("mesh canvas preview", this::refreshOverlayPreview);
        }
    }

    @Override
    public void clearPreview() {
        requireCurrent();
        preview = null;
        if (SwingUtilities.isEventDispatchThread()) {
            overlay.clearPreview();
        } else {
            EdtDispatch.post("mesh canvas preview clear", overlay::clearPreview);
        }
    }

    @Override
    public List<Integer> commit(List<Point2> vertices, int[] edgePairs) {
        // Revalidate before either the caller or this adapter touches native state.
        requireCurrent();
        Preview layout = preview(vertices, edgePairs);
        return EdtDispatch.call("mesh canvas commit", () -> {
            // The lease may have gone stale while waiting for the EDT; recheck before committing.
            requireCurrent();
            List<Integer> added = host.commitPlan(flatten(layout.vertices()), layout.edgePairs());
            host.selectVertices(added);
            preview = null;
            overlay.clearPreview();
            if (component != null) {
                component.repaint();
            }
            return added;
        });
    }

    @Override
    public void deactivate() {
        if (closed.get()) {
            return;
        }
        preview = null;
        overlay.clearPreview();
        host.deactivate();
    }

    @Override
    public void close() {
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        anchorListeners.clear();
        runOnEdtEventually(this::cleanupOnEdt);
    }

    JComponent overlayForTests() { return overlay; }

    /**
     * A press while not operational sets no drag, so its drags and release go to the native
     * canvas.
     */
    private void primaryPress(MouseEvent event) {
        if (!operational()) {
            return;
        }
        draggingAnchor = true;
        updateAnchorFromComponentPoint(event.getX(), event.getY());
    }

    /**
     * A lease that goes stale mid-drag ends the drag rather than leaving it claimed.
     */
    private void primaryDrag(MouseEvent event) {
        if (!draggingAnchor) {
            return;
        }
        if (!operational()) {
            draggingAnchor = false;
            return;
        }
        updateAnchorFromComponentPoint(event.getX(), event.getY());
    }

    /**
     * Listeners are notified one at a time with non-fatal failures isolated, so one bad listener
     * cannot block the rest or the preview refresh.
     */
    private void updateAnchorFromComponentPoint(int x, int y) {
        try {
            Point2 next = host.unprojectToMesh(x, y);
            if (next == null || !Float.isFinite(next.x()) || !Float.isFinite(next.y())) {
                // Invalid native math invalidates only this drag update; no anchor mutates.
                return;
            }
            anchor = next;
            for (Consumer<Point2> listener : anchorListeners) {
                try {
                    listener.accept(next);
                } catch (Throwable listenerFailure) {
                    FatalErrors.rethrowIfFatal(listenerFailure);
                }
            }
            refreshOverlayPreview();
        } catch (Throwable throwable) {
            FatalErrors.rethrowIfFatal(throwable);
            // Native projection uncertainty invalidates the pointer update without
            // corrupting the retained anchor or ending the exact activation.
        }
    }

    /** Native preview uncertainty is a nonfatal loss of presentation only. */
    private void refreshOverlayPreview() {
        Preview current = preview;
        if (!operational() || current == null || anchor == null) {
            overlay.clearPreview();
            return;
        }
        try {
            List<Point2> vertices = current.vertices();
            float[] combined = new float[2 + vertices.size() * 2];
            combined[0] = anchor.x();
            combined[1] = anchor.y();
            for (int index = 0; index < vertices.size(); index++) {
                Point2 vertex = vertices.get(index);
                combined[2 + index * 2] = vertex.x();
                combined[3 + index * 2] = vertex.y();
            }
            List<Point2> projected = host.projectPositions(combined);
            // An empty projection clears the overlay; a single point draws the anchor with no
            // vertices.
            if (projected.isEmpty()) {
                overlay.clearPreview();
                return;
            }
            Point2 centerScreen = projected.get(0);
            List<Point2> verticesScreen = projected.size() > 1
                    ? projected.subList(1, projected.size())
                    : List.of();
            overlay.updatePreview(centerScreen, verticesScreen, current.edgePairs());
        } catch (Throwable throwable) {
            FatalErrors.rethrowIfFatal(throwable);
            overlay.clearPreview();
        }
    }

    /** Schedules an EDT-safe preview refresh after native projection inputs change. */
    private void schedulePreviewRefresh() {
        if (!operational() || preview == null) {
            return;
        }
        SwingUtilities.invokeLater(() -> {
            if (operational() && preview != null) {
                refreshOverlayPreview();
            }
        });
    }

    /** Tracks Space for navigation and handles Escape before focused components receive them. */
    private boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() != KeyEvent.VK_ESCAPE && event.getKeyCode() != KeyEvent.VK_SPACE
                || keyboard == null || component == null) {
            return false;
        }
        Window window = SwingUtilities.getWindowAncestor(component);
        Window focused = keyboard.getFocusedWindow();
        boolean relevantWindow = window != null
                && (focused == window || focused != null && focused.getOwner() == window);
        if (!relevantWindow || !overlay.isShowing() || !operational()) {
            navigationPressed = false;
            return false;
        }
        if (event.getKeyCode() == KeyEvent.VK_SPACE) {
            if (event.getID() == KeyEvent.KEY_PRESSED) {
                navigationPressed = true;
            }
            if (event.getID() == KeyEvent.KEY_RELEASED) {
                navigationPressed = false;
            }
            return false;
        }
        if (event.getID() == KeyEvent.KEY_PRESSED) {
            event.consume();
            escapePressed = true;
            return true;
        }
        if (event.getID() == KeyEvent.KEY_RELEASED && escapePressed) {
            event.consume();
            escapePressed = false;
            escapeAction.actionPerformed(null);
            return true;
        }
        return false;
    }

    /**
     * Closed or uninstalled sessions are never operational; a throwing revalidation counts as not
     * operational.
     */
    private boolean operational() {
        if (closed.get() || !installed) {
            return false;
        }
        try {
            return host.revalidate();
        } catch (Throwable throwable) {
            FatalErrors.rethrowIfFatal(throwable);
            return false;
        }
    }

    /**
     * Returns whether the overlay captures input at a component-space point. Native controls,
     * held navigation and native failures let the input pass through.
     */
    private boolean capturesInputAt(int x, int y) {
        if (!operational()) {
            return false;
        }
        if (navigationPressed && !draggingAnchor) {
            return false;
        }
        try {
            return !host.nativeControlAt(x, y);
        } catch (Throwable throwable) {
            FatalErrors.rethrowIfFatal(throwable);
            return false;
        }
    }

    private void requireOpen() { if (closed.get()) throw new IllegalStateException("mesh canvas session is closed"); }

    /**
     * Same checks as operational, but throwing instead of answering false.
     */
    private void requireCurrent() {
        requireOpen();
        if (!host.revalidate()) {
            throw new IllegalStateException("mesh canvas session activation lease is stale");
        }
    }

    /**
     * Skips setBounds when the overlay already covers the component at its origin, which avoids
     * needless repaints on repeated events.
     */
    private void positionOverlay() {
        if (!installed || component == null) {
            return;
        }
        if (component.getWidth() <= 0 || component.getHeight() <= 0) {
            // Retry a bounded number of times until the component has been laid out.
            if (positionRetries < MAX_POSITION_RETRIES) {
                positionRetries++;
                SwingUtilities.invokeLater(this::positionOverlay);
            }
            return;
        }
        keepTopmost();
        if (overlay.getX() == 0 && overlay.getY() == 0
                && overlay.getWidth() == component.getWidth()
                && overlay.getHeight() == component.getHeight()) {
            return;
        }
        overlay.setBounds(0, 0, component.getWidth(), component.getHeight());
        overlay.repaint();
    }

    /**
     * Does nothing unless the overlay is still a child of the component.
     */
    private void keepTopmost() {
        if (!installed || component == null || overlay.getParent() != component) {
            return;
        }
        if (component.getComponentZOrder(overlay) != 0) {
            component.setComponentZOrder(overlay, 0);
        }
    }

    /**
     * Finds the deepest visible component under the point, converts coordinates into it and
     * dispatches a synchronous copy; wheel events are copied with their scroll fields so the
     * canvas can scroll or zoom.
     */
    private void forward(MouseEvent event) {
        if (forwarding || component == null) {
            return;
        }
        Component target = underlyingComponentAt(component, event.getX(), event.getY());
        if (target == null) {
            return;
        }
        Point converted = SwingUtilities.convertPoint(overlay, event.getPoint(), target);
        MouseEvent copy = event instanceof MouseWheelEvent wheelEvent ? new MouseWheelEvent(
                target, wheelEvent.getID(), wheelEvent.getWhen(), wheelEvent.getModifiersEx(),
                converted.x, converted.y, wheelEvent.getXOnScreen(), wheelEvent.getYOnScreen(),
                wheelEvent.getClickCount(), wheelEvent.isPopupTrigger(), wheelEvent.getScrollType(),
                wheelEvent.getScrollAmount(), wheelEvent.getWheelRotation(),
                wheelEvent.getPreciseWheelRotation()) : new MouseEvent(
                target, event.getID(), event.getWhen(), event.getModifiersEx(),
                converted.x, converted.y, event.getXOnScreen(), event.getYOnScreen(),
                event.getClickCount(), event.isPopupTrigger(), event.getButton());
        forwarding = true;
        try {
            target.dispatchEvent(copy);
        } finally {
            forwarding = false;
        }
    }

    /**
     * Walks children in index order, front first, skipping the overlay and hidden children.
     * Example: point (50, 40) over a child at (10, 10) recurses with (40, 30). With no child hit,
     * the container itself is returned, so a point over bare canvas reaches the canvas.
     */
    private Component underlyingComponentAt(Container container, int x, int y) {
        int count = container.getComponentCount();
        for (int index = 0; index < count; index++) {
            Component child = container.getComponent(index);
            if (child == overlay || !child.isVisible()) {
                continue;
            }
            int childX = x - child.getX();
            int childY = y - child.getY();
            if (child.contains(childX, childY)) {
                if (child instanceof Container nested) {
                    Component deepest = underlyingComponentAt(nested, childX, childY);
                    if (deepest != null) {
                        return deepest;
                    }
                }
                return child;
            }
        }
        return container == overlay ? null : container;
    }

    /**
     * Safe to call twice because installed gates it; it restores the saved Escape entries and
     * detaches the overlay from the component it was added to.
     */
    private void cleanupOnEdt() {
        if (!installed) {
            return;
        }
        installed = false;
        draggingAnchor = false;
        escapePressed = false;
        navigationPressed = false;
        preview = null;
        anchorListeners.clear();
        overlay.clearPreview();
        overlay.removeMouseListener(mouse);
        overlay.removeMouseMotionListener(motion);
        overlay.removeMouseWheelListener(wheel);
        if (keyboard != null) {
            keyboard.removeKeyEventDispatcher(keyboardDispatcher);
            keyboard = null;
        }
        InputMap inputMap = overlay.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        ActionMap actionMap = overlay.getActionMap();
        if (previousEscapeBinding == null) {
            inputMap.remove(ESCAPE);
        } else {
            inputMap.put(ESCAPE, previousEscapeBinding);
        }
        if (previousEscapeAction == null) {
            actionMap.remove(ESCAPE_ACTION_KEY);
        } else {
            actionMap.put(ESCAPE_ACTION_KEY, previousEscapeAction);
        }
        JComponent target = component;
        component = null;
        if (target != null) {
            target.removeComponentListener(bounds);
            target.removeContainerListener(children);
            if (overlay.getParent() == target) {
                target.remove(overlay);
                target.repaint();
            }
        }
    }

    /**
     * Copies the vertex list and edge array so later caller changes cannot alter them. Example:
     * three vertices with edges {0, 2, 1} fail the even-length check, and {0, 3} fails because
     * index 3 is outside 0..2.
     */
    private static Preview preview(List<Point2> vertices, int[] edgePairs) {
        List<Point2> points = List.copyOf(Objects.requireNonNull(vertices, "vertices"));
        Objects.requireNonNull(edgePairs, "edgePairs");
        if ((edgePairs.length & 1) != 0) {
            throw new IllegalArgumentException("edge pairs must have even length");
        }
        int[] edges = edgePairs.clone();
        for (int element : edges) {
            if (element < 0 || element >= points.size()) {
                throw new IllegalArgumentException("edge pair names a vertex outside the layout");
            }
        }
        return new Preview(points, edges);
    }

    /**
     * Example: [(x0, y0), (x1, y1)] becomes [x0, y0, x1, y1]; an empty list gives an empty array.
     */
    private static float[] flatten(List<Point2> vertices) {
        float[] positions = new float[vertices.size() * 2];
        for (int index = 0; index < vertices.size(); index++) {
            Point2 vertex = vertices.get(index);
            positions[index * 2] = vertex.x();
            positions[index * 2 + 1] = vertex.y();
        }
        return positions;
    }

    /**
     * Adapts a Runnable to the value-returning EdtDispatch.call by returning null.
     */
    private static void runOnEdt(Runnable action) {
        EdtDispatch.call("mesh canvas EDT install", () -> {
            action.run();
            return null;
        });
    }

    /**
     * Used by close, which needs teardown on the EDT without waiting for it.
     */
    private static void runOnEdtEventually(Runnable action) {
        EdtDispatch.runEventually("mesh canvas EDT cleanup", action);
    }

    /**
     * Stored collections are copied on construction, and edgePairs returns a fresh clone, so no
     * caller can change a preview after it is built.
     */
    private record Preview(List<Point2> vertices, int[] edgePairs) {
        private Preview {
            vertices = List.copyOf(vertices);
            edgePairs = edgePairs.clone();
        }

        @Override public int[] edgePairs() { return edgePairs.clone(); }
    }

    /** Native canvas operations the session relies on. */
    interface Host {
        JComponent component();
        /** Queried on the EDT just before an event is delivered; defaults to no native control. */
        default boolean nativeControlAt(int x, int y) { return false; }
        /**
         * May throw; initializeAnchor then falls back to the origin.
         */
        Point2 defaultAnchor();
        /**
         * A null or non-finite result is ignored and the anchor keeps its last value.
         */
        Point2 unprojectToMesh(float screenX, float screenY);
        /**
         * Projects a flat {@code float[x0,y0,x1,y1,...]} array of mesh-local points to
         * component coordinates.
         */
        List<Point2> projectPositions(float[] meshPositions);
        /**
         * Returns the indices of the added vertices, which commit passes on to selectVertices.
         */
        List<Integer> commitPlan(float[] meshPositions, int[] edgePairs);
        default void selectVertices(List<Integer> indices) {}
        /**
         * Returns false rather than throwing when the activation is no longer current.
         */
        boolean revalidate();
        void deactivate();
    }
}
