/*
 * Greys out and blocks a parameter row's drag and value editors while one or more owners ask for
 * it. apply keeps one Overlay per row, created on the first disabling request and removed once no
 * owner still disables it. The Overlay is a transparent child stacked on top of the row. It
 * disables the editors and all their descendants, takes mouse input only over those editors, and
 * paints a grayscale snapshot of each one. restore puts back every enabled flag it changed.
 */
package dev.calnolix.ui.appearance.control;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.color.ColorSpace;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

final class ParameterEditingTracker {
    /**
     * Client property set to TRUE on each component this tracker disabled, and cleared when that
     * component is re-enabled.
     */
    static final String MARKER = "calnolix.parameterEditing.disabled";

    private final Map<JComponent, Overlay> rows = new WeakHashMap<>();

    void apply(
        Component owner,
        ParameterEditorControls controls,
        boolean disabled
    ) {
        // Null controls are ignored. Enabling a row that has no overlay does nothing, so an
        // overlay is never built just to be removed.
        if (controls == null) return;
        var overlay = rows.get(controls.row());
        if (overlay == null && !disabled) return;
        if (overlay == null) {
            overlay = new Overlay(controls.row());
            rows.put(controls.row(), overlay);
        }
        overlay.set(owner, controls, disabled);
        // After the last owner releases the row, the overlay is detached and its entry dropped, so
        // a later disable builds a fresh one.
        if (overlay.empty()) {
            overlay.restore();
            rows.remove(controls.row());
        }
    }

    void restoreAll() {
        // Values are copied before restoring; the map is cleared afterwards.
        for (var overlay : new ArrayList<>(rows.values())) overlay.restore();
        rows.clear();
    }

    private static final class Overlay extends JComponent {
        private final WeakReference<JComponent> row;
        /**
         * Each owner currently disabling the row maps to weak references to the drag and value
         * editors it named. The row stays disabled while any owner remains.
         */
        private final Map<Component, List<WeakReference<JComponent>>> owners =
            new WeakHashMap<>();
        /**
         * Enabled flag each component had before this overlay first disabled it. Only components
         * the overlay currently keeps disabled are present.
         */
        private final Map<JComponent, Boolean> originalEnabled =
            new WeakHashMap<>();
        private final ComponentAdapter resize = new ComponentAdapter() {
            @Override public void componentResized(ComponentEvent event) {
                fit();
            }
        };

        Overlay(JComponent row) {
            this.row = new WeakReference<>(row);
            setOpaque(false);
            // Empty listeners make the overlay a mouse event target, so presses, moves and wheel
            // turns inside contains stop here instead of reaching the editors beneath.
            addMouseListener(new MouseAdapter() {});
            addMouseMotionListener(new MouseMotionAdapter() {});
            addMouseWheelListener(MouseWheelEvent::consume);
            row.add(this);
            // Z-order 0 puts the overlay in front of the row's other children, for both painting
            // and hit testing.
            row.setComponentZOrder(this, 0);
            row.addComponentListener(resize);
            fit();
        }

        void set(
            Component owner,
            ParameterEditorControls controls,
            boolean disabled
        ) {
            if (disabled) {
                owners.put(owner, List.of(
                    new WeakReference<>(controls.drag()),
                    new WeakReference<>(controls.value())
                ));
            } else {
                owners.remove(owner);
            }

            // The locked set is rebuilt from every owner's editors, not only the changed one. A
            // component released by one owner therefore stays disabled while another still names
            // it.
            var locked = Collections.<JComponent>newSetFromMap(new IdentityHashMap<>());
            for (var controlsSet : owners.values()) {
                for (var ref : controlsSet) {
                    var component = ref.get();
                    if (component != null) collect(component, locked);
                }
            }
            // Components no longer locked get their recorded flag back. The entries are copied
            // because they are removed while looping.
            for (var entry : new ArrayList<>(originalEnabled.entrySet())) {
                if (locked.contains(entry.getKey())) continue;
                entry.getKey().setEnabled(entry.getValue());
                entry.getKey().putClientProperty(MARKER, null);
                originalEnabled.remove(entry.getKey());
            }
            for (var component : locked) {
                // putIfAbsent keeps the flag from before the first lock, so re-locking an editor
                // that is already disabled does not record false as its original state.
                originalEnabled.putIfAbsent(component, component.isEnabled());
                component.setEnabled(false);
                component.putClientProperty(MARKER, Boolean.TRUE);
                // Focus is moved off a component once it is disabled.
                if (component.isFocusOwner()) component.transferFocus();
            }
            fit();
            repaint();
        }

        private static void collect(JComponent component, Set<JComponent> out) {
            // A component already in the set is not walked again.
            if (!out.add(component)) return;
            for (var child : component.getComponents()) {
                if (child instanceof JComponent nested) collect(nested, out);
            }
        }

        boolean empty() { return owners.isEmpty(); }

        private void fit() {
            var component = row.get();
            if (component != null) {
                setBounds(0, 0, component.getWidth(), component.getHeight());
            }
        }

        /**
         * The overlay covers the whole row but claims a point only inside a visible editor that is
         * still within the row. Anywhere else, mouse events reach the row's other components.
         */
        @Override public boolean contains(int x, int y) {
            for (var controls : owners.values()) {
                for (var ref : controls) {
                    var component = ref.get();
                    if (component != null
                        && attached(component)
                        && component.isVisible()
                        && bounds(component).contains(x, y)) return true;
                }
            }
            return false;
        }

        private boolean attached(JComponent component) {
            var current = row.get();
            return current != null && SwingUtilities.isDescendingFrom(component, current);
        }

        private Rectangle bounds(JComponent component) {
            return SwingUtilities.convertRectangle(
                component,
                new Rectangle(0, 0, component.getWidth(), component.getHeight()),
                this
            );
        }

        @Override protected void paintComponent(Graphics graphics) {
            // Skips an editor already drawn when several owners name the same component.
            var painted = Collections.<JComponent>newSetFromMap(new IdentityHashMap<>());
            for (var controls : owners.values()) {
                for (var ref : controls) {
                    var component = ref.get();
                    if (component == null
                        || !attached(component)
                        || !component.isVisible()
                        || !painted.add(component)
                        || component.getWidth() <= 0
                        || component.getHeight() <= 0) continue;

                    var bounds = bounds(component);
                    var transform = graphics instanceof Graphics2D graphics2
                        ? graphics2.getTransform()
                        : new AffineTransform();
                    // The axis scale is the length of each transformed unit vector, kept at least
                    // 1. With a 2x transform and no shear, a 100 x 20 editor renders into a 200 x
                    // 40 image and is drawn back into 100 x 20, so it stays sharp.
                    var scaleX = Math.max(
                        1.0,
                        Math.hypot(transform.getScaleX(), transform.getShearY())
                    );
                    var scaleY = Math.max(
                        1.0,
                        Math.hypot(transform.getScaleY(), transform.getShearX())
                    );
                    var native2 = new BufferedImage(
                        (int) Math.ceil(bounds.width * scaleX),
                        (int) Math.ceil(bounds.height * scaleY),
                        BufferedImage.TYPE_INT_RGB
                    );
                    var nativeGraphics = native2.createGraphics();
                    try {
                        nativeGraphics.scale(scaleX, scaleY);
                        // The RGB image has no alpha, so it is filled first with the editor's
                        // background, or the overlay's when the editor has none.
                        var background = component.getBackground();
                        nativeGraphics.setColor(background != null ? background : getBackground());
                        nativeGraphics.fillRect(0, 0, bounds.width, bounds.height);
                        component.printAll(nativeGraphics);
                    } finally {
                        nativeGraphics.dispose();
                    }
                    // Converting to the gray color space drops all color from the snapshot.
                    var op = new ColorConvertOp(
                        ColorSpace.getInstance(ColorSpace.CS_GRAY),
                        null
                    );
                    var gray = op.filter(native2, null);
                    graphics.drawImage(
                        gray,
                        bounds.x,
                        bounds.y,
                        bounds.width,
                        bounds.height,
                        null
                    );
                    // Releases the images' cached resources after each editor is drawn.
                    gray.flush();
                    native2.flush();
                }
            }
        }

        /**
         * Returns every disabled component to its recorded flag, then detaches the overlay and its
         * resize listener from the row.
         */
        void restore() {
            for (var entry : originalEnabled.entrySet()) {
                entry.getKey().setEnabled(entry.getValue());
                entry.getKey().putClientProperty(MARKER, null);
            }
            originalEnabled.clear();
            owners.clear();
            var component = row.get();
            if (component != null) {
                component.removeComponentListener(resize);
                component.remove(this);
                component.repaint();
            }
        }
    }
}
