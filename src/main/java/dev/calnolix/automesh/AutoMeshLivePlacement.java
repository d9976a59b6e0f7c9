/*
 * Resolves the container to an AWT or Swing component, either directly or through a reflective
 * no-argument getter, then invalidates it, validates its window and grows the window only along
 * the axes where the preferred size exceeds the current one. A container with no resolvable
 * component produces a diagnostic instead of an exception, and a diagnostics consumer that throws
 * is silenced unless the error is fatal.
 */
package dev.calnolix.automesh;

import dev.calnolix.core.runtime.work.FatalErrors;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.util.function.Consumer;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Lays the host's Auto Mesh dialog out again after the selector changed what it shows: the
 * container is revalidated and repainted, and its window grows to its preferred size when the
 * new content no longer fits. The window never shrinks, so the user's own sizing is kept.
 */
final class AutoMeshLivePlacement {
    private static final String COMPONENT_GETTER = "getJComponent";

    private AutoMeshLivePlacement() {
    }

    /**
     * @param container the host container, either an AWT component or a host widget exposing
     *                  {@code getJComponent()}
     */
    static void place(final Object container, final Consumer<String> diagnostics) {
        final Component component = componentOf(container);
        if (component == null) {
            report(diagnostics, "auto mesh placement: container " + describe(container)
                    + " has no Swing component");
            return;
        }
        // revalidate queues a layout pass for Swing components; plain AWT components are only
        // marked invalid and are laid out by the window validate below.
        if (component instanceof JComponent swing) {
            swing.revalidate();
        } else {
            component.invalidate();
        }
        final Window window = SwingUtilities.getWindowAncestor(component);
        if (window != null) {
            // Validated first so the preferred size reflects the new content.
            window.validate();
            final Dimension preferred = window.getPreferredSize();
            final Dimension current = window.getSize();
            // Example: current 400x300 and preferred 450x280 give 450x300; only the axis that is
            // too small grows.
            if (preferred.width > current.width || preferred.height > current.height) {
                window.setSize(Math.max(preferred.width, current.width),
                        Math.max(preferred.height, current.height));
                // Validated again so the content is laid out for the new size.
                window.validate();
            }
        }
        component.repaint();
    }

    private static Component componentOf(final Object container) {
        if (container instanceof Component component) {
            return component;
        }
        if (container == null) {
            return null;
        }
        try {
            // getMethod finds only public methods, inherited ones included; any reflective or
            // runtime failure, or a result that is not a Component, counts as no component.
            final Object widget = container.getClass().getMethod(COMPONENT_GETTER).invoke(container);
            return widget instanceof Component component ? component : null;
        } catch (final ReflectiveOperationException | RuntimeException unreachable) {
            return null;
        }
    }

    private static String describe(final Object container) {
        return container == null ? "null" : container.getClass().getName();
    }

    private static void report(final Consumer<String> diagnostics, final String message) {
        try {
            diagnostics.accept(message);
        } catch (final Throwable failure) {
            FatalErrors.rethrowIfFatal(failure);
        }
    }
}
