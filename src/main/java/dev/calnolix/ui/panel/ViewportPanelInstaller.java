/*
 * Overlays a Swing panel on the largest showing JOGL GLJPanel in the largest qualifying frame, and
 * keeps it positioned and shown only while no document is open. The public install locates the
 * window, viewport and layered pane, then delegates to the package-level install, which builds the
 * host panel, binds it to the viewport's container and starts a Swing timer. The timer and the
 * layout binding share one bounds routine. The returned handle owns all of this state, and closing
 * it stops the timer and removes the host.
 */
package dev.calnolix.ui.panel;

import dev.calnolix.core.reflect.MethodHandleCache;
import dev.calnolix.core.runtime.work.FatalErrors;
import dev.calnolix.mapping.verification.VerifiedMemberResolver;
import dev.calnolix.sdk.plugin.Registration;
import dev.calnolix.ui.host.EdtDispatch;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

/**
 * Installs a contribution panel as an overlay above Cubism's OpenGL viewport.
 *
 * <p>The panel is added to the main window's {@link JLayeredPane} and is
 * shown by a periodic refresh only while no document is open.
 */
final class ViewportPanelInstaller {
    /**
     * Key passed to the resolver's invokeStatic to obtain the application object whose document
     * list decides visibility.
     */
    private static final String APP_INSTANCE =
            "cubism.ui-panel.app-controller.instance";
    /**
     * Compared against the exact runtime class name, so subclasses of this class are not matched.
     */
    private static final String OPENGL_VIEWPORT_CLASS =
            "com.jogamp.opengl.awt.GLJPanel";
    /**
     * Visibility poll period, cast to int for the Swing Timer.
     */
    private static final long REFRESH_MILLIS = 750L;
    /**
     * The first poll fires sooner than later ones so the panel can appear shortly after install.
     */
    private static final int INITIAL_REFRESH_MILLIS = 250;
    private static final int BOARD_VERTICAL_INSET = 16;
    private static final int BOARD_HORIZONTAL_INSET = 16;
    /**
     * Used only when the Look and Feel defines no "Panel.background" colour.
     */
    private static final Color FALLBACK_BACKGROUND = new Color(0x2b2b2b);
    /**
     * Per-side margin by which the viewport's container may exceed the
     * rendered surface and still be covered by the panel instead of the
     * surface alone.
     */
    private static final int CONTAINER_COVER_MARGIN = 64;
    /**
     * Operation label passed to EdtDispatch.call for content updates.
     */
    private static final String CONTENT_UPDATE_OPERATION =
            "viewport panel content update";

    /** Suppresses instantiation of this stateless installer. */
    private ViewportPanelInstaller() {
    }

    /**
     * Fails fast with IllegalStateException when no showing frame has a sized viewport, or when
     * the viewport has no parent, because the layout binding attaches to that parent.
     */
    static EmbeddedPanelHostOperations.PanelHandle install(
            VerifiedMemberResolver resolver,
            EmbeddedPanelContributionDescriptor descriptor,
            BooleanSupplier documentOpen,
            Function<EmbeddedPanelContributionDescriptor, JComponent> contentBuilder) {
        Objects.requireNonNull(resolver, "resolver");
        Objects.requireNonNull(descriptor, "descriptor");
        Objects.requireNonNull(documentOpen, "documentOpen");
        Objects.requireNonNull(contentBuilder, "contentBuilder");
        // Returns null when no frame qualifies, and the instanceof check below also rejects null.
        Window frame = selectMainWindow();
        if (!(frame instanceof RootPaneContainer rootPane)) {
            throw new IllegalStateException(
                    "Cubism main window is not ready for a viewport panel");
        }
        Component viewport = findOpenGlViewport(frame);
        if (viewport == null || viewport.getParent() == null) {
            throw new IllegalStateException(
                    "Cubism OpenGL viewport is not ready");
        }
        // Overlaying through the root pane's layered pane leaves the viewport's own container
        // untouched.
        JLayeredPane layeredPane = rootPane.getRootPane().getLayeredPane();
        return install(frame, viewport, layeredPane, descriptor,
                () -> readDocumentOpen(resolver, documentOpen), contentBuilder);
    }

    /**
     * Installs the UI host around already-located Swing components.
     */
    static EmbeddedPanelHostOperations.PanelHandle install(
            Container frame,
            Component viewport,
            JLayeredPane layeredPane,
            EmbeddedPanelContributionDescriptor descriptor,
            BooleanSupplier documentOpen,
            Function<EmbeddedPanelContributionDescriptor, JComponent>
                    contentBuilder) {
        // Holds the latest descriptor so refreshContent always rebuilds from the most recent
        // update.
        AtomicReference<EmbeddedPanelContributionDescriptor> currentDescriptor =
                new AtomicReference<>(descriptor);
        // Shared by the timer, refreshBounds and close; once set, both callbacks become no-ops.
        AtomicBoolean closed = new AtomicBoolean();
        JPanel contentHolder = new JPanel(new BorderLayout());
        contentHolder.setOpaque(false);
        JPanel host = new JPanel(new BorderLayout()) {
            @Override
            public void updateUI() {
                super.updateUI();
                // Re-read the Look and Feel background on every UI update.
                setBackground(viewportBackground());
            }
        };
        host.setName(descriptor.contributionId());
        host.setOpaque(true);
        host.setBorder(BorderFactory.createEmptyBorder(
                BOARD_VERTICAL_INSET,
                BOARD_HORIZONTAL_INSET,
                BOARD_VERTICAL_INSET,
                BOARD_HORIZONTAL_INSET));
        host.add(contentHolder, BorderLayout.CENTER);
        // Starts hidden; only the timer or activate() make it visible.
        host.setVisible(false);

        // The builder may return the component it already returned, in which case only layout and
        // paint are refreshed and no reparenting happens.
        Runnable refreshContent = () -> {
            JComponent rendered =
                    contentBuilder.apply(currentDescriptor.get());
            if (rendered.getParent() != contentHolder) {
                // Reparent only a component that is not already hosted,
                // removing the previous child first.
                contentHolder.removeAll();
                contentHolder.add(rendered, BorderLayout.CENTER);
            }
            contentHolder.revalidate();
            contentHolder.repaint();
        };
        // Runs once before the host joins the layered pane, so the first time it is shown it
        // already has content.
        refreshContent.run();

        layeredPane.add(host, JLayeredPane.PALETTE_LAYER);

        // Converts the viewport's geometry into layered-pane coordinates and applies it only when
        // it differs, avoiding needless validate passes.
        Runnable refreshBounds = () -> {
            if (closed.get()) {
                return;
            }
            Rectangle bounds = computeViewportBounds(viewport, layeredPane);
            // A zero-size result means the viewport is not laid out yet, so the host keeps its
            // previous bounds.
            if (bounds.width <= 0 || bounds.height <= 0) {
                return;
            }
            if (!bounds.equals(host.getBounds())) {
                host.setBounds(bounds);
                host.validate();
            }
        };

        // Recompute the bounds whenever the viewport's container changes.
        Registration layoutBinding =
                OverlayLayoutBinding.attach(viewport.getParent(), refreshBounds);

        // Swing timers fire on the EDT, so the component changes below need no extra dispatch.
        Timer timer = new Timer((int) REFRESH_MILLIS, ignored -> {
            if (closed.get()) {
                return;
            }
            boolean documentIsOpen = documentOpen.getAsBoolean();
            // Hides when a document is open or when any of the three components is not on screen,
            // for example when the frame is minimised.
            if (documentIsOpen
                    || !viewport.isShowing()
                    || !frame.isShowing()
                    || !layeredPane.isShowing()) {
                if (host.isVisible()) {
                    host.setVisible(false);
                }
                return;
            }
            // Bounds are refreshed on every visible tick, not just on layout events, as a backstop
            // for missed changes.
            refreshBounds.run();
            // The layer is reassigned only on the hidden-to-visible transition.
            if (!host.isVisible()) {
                host.setVisible(true);
                layeredPane.setLayer(host,
                        JLayeredPane.PALETTE_LAYER.intValue());
            }
        });
        timer.setInitialDelay(INITIAL_REFRESH_MILLIS);
        timer.start();

        // Operations are guarded by handleClosed inside EDT tasks, so work queued before close()
        // does nothing once it runs.
        return new EmbeddedPanelHostOperations.PanelHandle() {
            // Volatile because close() may set it off the EDT while queued tasks read it on the
            // EDT.
            private volatile boolean handleClosed;

            @Override
            public void activate() {
                // The next timer tick hides the host again if a document is open, so activation
                // lasts only while no document is open.
                SwingUtilities.invokeLater(() -> {
                    if (handleClosed) {
                        return;
                    }
                    host.setVisible(true);
                    host.requestFocusInWindow();
                });
            }

            @Override
            public void updateContent(
                    EmbeddedPanelContributionDescriptor updated) {
                Objects.requireNonNull(updated, "descriptor");
                // The descriptor is swapped and content rebuilt together on the EDT, so the timer
                // never sees a half-applied update.
                EdtDispatch.call(CONTENT_UPDATE_OPERATION, () -> {
                    if (handleClosed) {
                        return null;
                    }
                    currentDescriptor.set(updated);
                    refreshContent.run();
                    return null;
                });
            }

            @Override
            public void close() {
                // compareAndSet makes close() idempotent: only the first call schedules cleanup.
                if (!closed.compareAndSet(false, true)) {
                    return;
                }
                handleClosed = true;
                // Teardown order stops the timer and layout binding before the host is removed, so
                // neither callback touches a detached host.
                VerifiedEmbeddedPanelHostOperations.runOnEdtLater(() -> {
                    timer.stop();
                    layoutBinding.close();
                    layeredPane.remove(host);
                    layeredPane.revalidate();
                    layeredPane.repaint();
                });
            }
        };
    }

    /**
     * Resolution order: the reflective application state first, then the supplied fallback, then
     * true, so any failure hides the panel.
     */
    private static boolean readDocumentOpen(
            VerifiedMemberResolver resolver,
            BooleanSupplier fallback) {
        try {
            // A null application is read as no open documents, which lets the panel show.
            Object app = resolver.invokeStatic(APP_INSTANCE);
            return app != null && hasOpenDocuments(app);
        } catch (RuntimeException failure) {
            FatalErrors.rethrowIfFatal(failure);
            try {
                return fallback.getAsBoolean();
            } catch (RuntimeException fallbackFailure) {
                FatalErrors.rethrowIfFatal(fallbackFailure);
                // Both sources failed; reporting a document as open keeps the overlay hidden
                // instead of covering an editor.
                return true;
            }
        }
    }

    /**
     * A missing pack throws IllegalStateException, which readDocumentOpen catches as a
     * RuntimeException and answers from its fallback.
     */
    private static boolean hasOpenDocuments(Object app) {
        try {
            Object pack = MethodHandleCache.method(app.getClass(), "getCompletePack").invoke(app);
            if (pack == null) {
                throw new IllegalStateException(
                        "Cubism complete pack is unavailable");
            }
            Object documents =
                    MethodHandleCache.method(pack.getClass(), "getAllDocs").invoke(pack);
            // A result that is not a List counts as no open documents.
            return documents instanceof List<?> list
                    && !list.isEmpty();
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException(
                    "Cubism document list is unavailable", failure);
        }
    }

    private static Rectangle computeViewportBounds(
            Component viewport,
            Container target) {
        Rectangle surface = surfaceBounds(viewport, target);
        Rectangle container = containerBounds(viewport, target);
        if (container == null) {
            return surface;
        }

        // Cover the viewport's container only when it is at most the cover
        // margin per side larger than the rendered surface.
        boolean bounded = container.width - surface.width <= 2
                * CONTAINER_COVER_MARGIN
                && container.height - surface.height <= 2
                * CONTAINER_COVER_MARGIN;
        // With a 800x600 surface, a 900x700 container differs by 100 per axis, at most 128, and is
        // covered; a 1000x600 container differs by 200 in width, so only the surface is covered.
        return bounded ? container : surface;
    }

    /**
     * A visible rectangle smaller than the component, such as a clipped viewport, narrows the
     * overlay to what is actually on screen.
     */
    private static Rectangle surfaceBounds(
            Component viewport,
            Container target) {
        if (viewport instanceof JComponent jComponent) {
            // Prefer the visible rectangle of a Swing surface when it has one.
            Rectangle visible = jComponent.getVisibleRect();
            if (visible.width > 0 && visible.height > 0) {
                return SwingUtilities.convertRectangle(viewport, visible,
                        target);
            }
        }
        return SwingUtilities.convertRectangle(viewport,
                new Rectangle(0, 0, viewport.getWidth(),
                        viewport.getHeight()), target);
    }

    /**
     * A missing or zero-size parent yields null, making computeViewportBounds fall back to the
     * surface alone.
     */
    private static Rectangle containerBounds(
            Component viewport,
            Container target) {
        Component parent = viewport.getParent();
        if (parent == null || parent.getWidth() <= 0
                || parent.getHeight() <= 0) {
            return null;
        }
        return SwingUtilities.convertRectangle(parent,
                new Rectangle(0, 0, parent.getWidth(), parent.getHeight()),
                target);
    }

    /**
     * Picks the showing, displayable Frame with the largest viewport area, or returns null when no
     * frame has one.
     */
    private static Window selectMainWindow() {
        Window best = null;
        // Starting at -1 lets the first match win even though findOpenGlViewport only returns
        // components of positive size.
        long bestArea = -1;
        for (Window window : Window.getWindows()) {
            if (!(window instanceof Frame) || !window.isShowing()
                    || !window.isDisplayable()) {
                continue;
            }
            Component viewport = findOpenGlViewport(window);
            if (viewport == null) {
                continue;
            }
            // The multiplication is done in long so a large width times height cannot overflow
            // int.
            long area = (long) viewport.getWidth() * viewport.getHeight();
            if (area > bestArea) {
                best = window;
                bestArea = area;
            }
        }
        return best;
    }

    /**
     * Depth-first search of the whole subtree for the showing, positively sized match with the
     * largest area; the strict comparisons keep the first one found on ties.
     */
    private static Component findOpenGlViewport(Container root) {
        Component best = null;
        long bestArea = -1;
        for (Component component : root.getComponents()) {
            if (OPENGL_VIEWPORT_CLASS.equals(
                    component.getClass().getName())
                    && component.isShowing()
                    && component.getWidth() > 0
                    && component.getHeight() > 0) {
                long area = (long) component.getWidth() * component.getHeight();
                if (area > bestArea) {
                    best = component;
                    bestArea = area;
                }
            }
            // Every container is searched recursively, including matched components, so a larger
            // nested match can replace its ancestor.
            if (component instanceof Container container) {
                Component nested = findOpenGlViewport(container);
                if (nested != null) {
                    long area =
                            (long) nested.getWidth() * nested.getHeight();
                    if (area > bestArea) {
                        best = nested;
                        bestArea = area;
                    }
                }
            }
        }
        return best;
    }

    /**
     * Called from updateUI, so a Look and Feel switch recolours the host.
     */
    private static Color viewportBackground() {
        Color themed = UIManager.getColor("Panel.background");
        return themed == null ? FALLBACK_BACKGROUND : themed;
    }
}
