/*
 * Overlays a clickable leading action icon onto a JLabel and can undo it later. apply first
 * reverts any earlier binding for the label, then installs a Binding that acts as both the label's
 * border and its icon. The border widens the left inset by a slot and paints the action icon
 * there, while the icon still paints the label's own icon. The Binding's mouse listener keeps left
 * clicks on the action icon for the action and passes every other mouse event up to an ancestor.
 * Each change is recorded, so restore and restoreAll put back only values the label still holds
 * from the binding.
 */
package dev.calnolix.ui.appearance.control;

import dev.calnolix.core.runtime.work.FatalErrors;
import dev.calnolix.sdk.ui.appearance.PaletteRowAction;
import dev.calnolix.sdk.ui.resource.CubismIcon;
import dev.calnolix.sdk.ui.resource.UiIconRef;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;

final class NativeRowActionTracker {
    /**
     * Client property set on a bound label to the action's state, and cleared to null on restore.
     */
    static final String MARKER = "calnolix.paletteRow.leadingAction";

    /**
     * Holds at most one Binding per label. Weak keys let a label that nothing else references drop
     * its entry without restore being called.
     */
    private final Map<JLabel, Binding> bindings = new WeakHashMap<>();

    /**
     * Restoring first means a second apply replaces the old binding instead of stacking listeners
     * and borders. An empty Optional just leaves the label restored, and components that are not
     * JLabels are ignored.
     */
    void apply(Component component, Optional<PaletteRowAction> action, PaletteAppearanceCoordinator coordinator) {
        if (!(component instanceof JLabel label)) return;
        restore(label);
        if (action.isEmpty()) return;
        var value = action.get();
        // The normal icon is required, and the disabled variant falls back to it when it cannot be
        // resolved.
        var normal = coordinator.resolveIcon(value.icon(), false).orElse(null);
        var disabled = coordinator.resolveIcon(value.icon(), true).orElse(normal);
        if (normal == null) return;
        // For a LOCK icon the unlocked state gets a separate placeholder icon, which must resolve
        // or nothing is installed. Any other icon reuses the disabled variant for the unlocked
        // state.
        var unlocked = value.icon().icon() == CubismIcon.LOCK
            ? coordinator.resolveIcon(new UiIconRef(CubismIcon.LOCK_PLACEHOLDER), false).orElse(null)
            : disabled;
        if (unlocked == null) return;
        var binding = new Binding(label, value, normal, disabled, unlocked);
        bindings.put(label, binding);
        // Only a LOCKED action dims the label text. restore reverts this only while the foreground
        // is still that dimmed color.
        if (value.state() == PaletteRowAction.State.LOCKED) label.setForeground(binding.lockedForeground);
        label.setBorder(binding);
        // A label without its own icon gets a zero-width Binding icon, so the icon-text gap is
        // zeroed to keep the text right after the slot; the slot width already includes the old
        // gap.
        if (binding.originalIcon == null) label.setIconTextGap(0);
        label.setIcon(binding);
        label.setToolTipText(value.tooltip());
        label.putClientProperty(MARKER, value.state());
        // Once the label has mouse listeners, AWT delivers mouse events to it rather than to the
        // enclosing container. That is why the listener forwards everything it does not handle to
        // an ancestor.
        label.addMouseListener(binding.listener);
        label.addMouseMotionListener(binding.listener);
        // Insets and icon size changed, so layout must be redone.
        label.revalidate();
        label.repaint();
    }

    /**
     * Each step reverts a property only while the label still holds the value this binding set, so
     * a value that other code changed after apply is kept. Removing the map entry first makes a
     * second restore of the same label do nothing.
     */
    private void restore(JLabel label) {
        var binding = bindings.remove(label);
        if (binding == null) return;
        label.removeMouseListener(binding.listener);
        label.removeMouseMotionListener(binding.listener);
        if (binding.lockedForeground.equals(label.getForeground())) {
            label.setForeground(binding.originalForeground);
        }
        if (label.getIcon() == binding) label.setIcon(binding.originalIcon);
        if (label.getBorder() == binding) label.setBorder(binding.originalBorder);
        // The gap was zeroed only for labels without an icon, and it is put back only if it is
        // still zero.
        if (binding.originalIcon == null && label.getIconTextGap() == 0) {
            label.setIconTextGap(binding.originalIconTextGap);
        }
        if (binding.action.tooltip().equals(label.getToolTipText())) {
            label.setToolTipText(binding.originalTooltip);
        }
        label.putClientProperty(MARKER, null);
        label.revalidate();
        label.repaint();
    }

    void restoreAll() {
        // The keys are copied because restore removes entries from the map being iterated.
        for (var label : new ArrayList<>(bindings.keySet())) restore(label);
    }

    /**
     * A single object serves as both Border and Icon so it can reserve a slot left of the label's
     * own icon. The border paints the action icon in the extra left inset, and the icon reproduces
     * the original one.
     */
    private static final class Binding implements Icon, Border {
        /**
         * Held weakly because the binding is a value in a WeakHashMap keyed by this label; a
         * strong reference from the value would keep the key from ever being cleared.
         */
        private final WeakReference<JLabel> label;
        private final PaletteRowAction action;
        private final Icon normal;
        private final Icon disabled;
        private final Icon unlocked;
        private final Icon originalIcon;
        private final String originalTooltip;
        private final Color originalForeground;
        private final Color lockedForeground;
        private final Border originalBorder;
        private final int originalIconTextGap;
        private final int slotWidth;
        private final MouseAdapter listener = new MouseAdapter() {
            // Set when a left press lands on the action icon. The drag and release that follow are
            // then swallowed instead of forwarded.
            private boolean pressedOnIcon;

            private boolean iconContains(JLabel current, MouseEvent event) {
                // Returns false once the label is gone, hidden, or no longer shows this binding as
                // its icon. The rectangle matches where paintBorder draws: at the original
                // border's left inset, vertically centered. For example, a 24 px tall label with a
                // 16 px icon gives y = 4.
                if (current == null || !current.isShowing() || current.getIcon() != Binding.this) return false;
                var insets = originalInsets(current);
                var y = (current.getHeight() - normal.getIconHeight()) / 2;
                var icon = new Rectangle(
                    insets.left,
                    y,
                    normal.getIconWidth(),
                    normal.getIconHeight()
                );
                return icon.contains(event.getPoint());
            }

            private void forward(MouseEvent event) {
                // Forwarding stops if the label has been collected or a listener already consumed
                // the event.
                var current = label.get();
                if (current == null || event.isConsumed()) return;
                var target = targetAncestor(current, event);
                if (target == null) return;
                var converted = convert(current, event, target);
                target.dispatchEvent(converted);
                if (event.getID() == MouseEvent.MOUSE_DRAGGED
                    && !SwingUtilities.isDescendingFrom(current, target)) {
                    var window = SwingUtilities.getWindowAncestor(target);
                    if (window != null) {
                        var point = SwingUtilities.convertPoint(target, converted.getPoint(), window);
                        window.dispatchEvent(new MouseEvent(
                            window,
                            MouseEvent.MOUSE_MOVED,
                            event.getWhen(),
                            0,
                            point.x,
                            point.y,
                            event.getXOnScreen(),
                            event.getYOnScreen(),
                            0,
                            false,
                            MouseEvent.NOBUTTON
                        ));
                    }
                }
            }

            // convertMouseEvent is used when both components are showing. Otherwise an event with
            // the same fields is built by hand, with its point translated into the target's
            // coordinates.
            private static MouseEvent convert(JLabel source, MouseEvent event, Container target) {
                if (source.isShowing() && target.isShowing()) {
                    return SwingUtilities.convertMouseEvent(source, event, target);
                }
                var point = SwingUtilities.convertPoint(source, event.getPoint(), target);
                return new MouseEvent(
                    target,
                    event.getID(),
                    event.getWhen(),
                    event.getModifiersEx(),
                    point.x,
                    point.y,
                    event.getClickCount(),
                    event.isPopupTrigger(),
                    event.getButton()
                );
            }

            // Moves and drags go to the nearest ancestor with motion listeners, and all other
            // mouse events go to the nearest ancestor with plain mouse listeners. For a label in a
            // panel without listeners, inside a list that has them, the list is chosen. If no
            // ancestor has listeners, the direct parent receives the event.
            private static Container targetAncestor(Component source, MouseEvent event) {
                var motion = event.getID() == MouseEvent.MOUSE_MOVED
                    || event.getID() == MouseEvent.MOUSE_DRAGGED;
                for (var parent = source.getParent(); parent != null; parent = parent.getParent()) {
                    var listeners = motion ? parent.getMouseMotionListeners() : parent.getMouseListeners();
                    if (listeners.length > 0) return parent;
                }
                return source.getParent();
            }

            // Non-left buttons, popup triggers and presses outside the icon are forwarded and
            // clear the flag. A left press on the icon is consumed, so the ancestor never sees it.
            @Override public void mousePressed(MouseEvent event) {
                var current = label.get();
                if (!SwingUtilities.isLeftMouseButton(event) || event.isPopupTrigger()
                    || !iconContains(current, event)) {
                    pressedOnIcon = false;
                    forward(event);
                    return;
                }
                pressedOnIcon = true;
                event.consume();
            }

            @Override public void mouseReleased(MouseEvent event) {
                var current = label.get();
                // A release is swallowed only if the press began on the icon, so every forwarded
                // press is matched by a forwarded release. The flag is cleared either way.
                var onIcon = pressedOnIcon;
                pressedOnIcon = false;
                if (onIcon) {
                    event.consume();
                    return;
                }
                forward(event);
            }

            @Override public void mouseDragged(MouseEvent event) {
                // A drag that began on the icon is swallowed for its whole length, so the ancestor
                // never sees a drag without its press.
                if (pressedOnIcon) {
                    event.consume();
                    return;
                }
                forward(event);
            }

            @Override public void mouseMoved(MouseEvent event) { forward(event); }
            @Override public void mouseEntered(MouseEvent event) { forward(event); }
            @Override public void mouseExited(MouseEvent event) { forward(event); }

            // Clicks on the icon are consumed whatever their count, but the action runs only when
            // the count is 1. A double click therefore fires it once, on its first click, not
            // twice.
            @Override public void mouseClicked(MouseEvent event) {
                var current = label.get();
                if (!SwingUtilities.isLeftMouseButton(event) || event.isPopupTrigger()
                    || !iconContains(current, event)) {
                    forward(event);
                    return;
                }
                event.consume();
                if (event.getClickCount() != 1) return;
                try {
                    action.onClick().run();
                } catch (Throwable throwable) {
                    // The throwable is handed to FatalErrors.rethrowIfFatal; whatever that call
                    // does not rethrow stops here, so a failing action does not escape the event
                    // handler.
                    FatalErrors.rethrowIfFatal(throwable);
                }
            }
        };

        Binding(
            JLabel label,
            PaletteRowAction action,
            Icon normal,
            Icon disabled,
            Icon unlocked
        ) {
            this.label = new WeakReference<>(label);
            this.action = action;
            this.normal = normal;
            this.disabled = disabled;
            this.unlocked = unlocked;
            // Captures the label's current icon, tooltip, foreground, border and gap before apply
            // changes them, so restore can put them back.
            originalIcon = label.getIcon();
            originalTooltip = label.getToolTipText();
            originalForeground = label.getForeground();
            var themeDisabled = UIManager.getColor("Label.disabledForeground");
            // Dimmed text follows the look and feel's disabled label color, or gray when none is
            // defined.
            lockedForeground = themeDisabled != null ? themeDisabled : Color.GRAY;
            originalBorder = label.getBorder();
            originalIconTextGap = label.getIconTextGap();
            // The slot holds the action icon plus a gap. A 16 px icon beside an original icon
            // gives 16 + 2 = 18. With no original icon and a label gap of 4, it gives 20, standing
            // in for the gap that apply zeroes.
            var gap = originalIcon != null ? 2 : originalIconTextGap;
            slotWidth = normal.getIconWidth() + gap;
        }

        /**
         * Only the original icon's width counts, because the action icon lives in the border
         * inset. Without an original icon the width is 0.
         */
        @Override public int getIconWidth() {
            var original = originalIcon != null ? originalIcon.getIconWidth() : 0;
            return original;
        }
        @Override public int getIconHeight() {
            var original = originalIcon != null ? originalIcon.getIconHeight() : 0;
            // Taking the larger height keeps the label tall enough for the action icon painted in
            // the border.
            return Math.max(normal.getIconHeight(), original);
        }

        /**
         * Insets of the original border alone, or zero when the label had none. Both the hit test
         * and the painting place the action icon at its left edge.
         */
        private Insets originalInsets(Component component) {
            return originalBorder != null
                ? originalBorder.getBorderInsets(component)
                : new Insets(0, 0, 0, 0);
        }

        @Override public Insets getBorderInsets(Component component) {
            var inset = originalInsets(component);
            // The slot is added to the original left inset. With a left inset of 3 and an 18 px
            // slot, the label's content starts at 21.
            return new Insets(inset.top, inset.left + slotWidth, inset.bottom, inset.right);
        }
        @Override public boolean isBorderOpaque() { return false; }

        @Override public void paintBorder(
            Component component,
            Graphics graphics,
            int x,
            int y,
            int width,
            int height
        ) {
            if (originalBorder != null) {
                originalBorder.paintBorder(component, graphics, x, y, width, height);
            }
            // The icon drawn depends on the state: MIXED shows the disabled variant, LOCKED the
            // normal icon, and UNLOCKED the unlocked icon.
            var visible = switch (action.state()) {
                case MIXED -> disabled;
                case LOCKED -> normal;
                case UNLOCKED -> unlocked;
            };
            if (visible == null) return;
            var inset = originalInsets(component);
            // Vertically centered in the border area. A 24 px height with a 16 px icon draws it 4
            // px below y.
            var iconY = y + (height - visible.getIconHeight()) / 2;
            visible.paintIcon(component, graphics, x + inset.left, iconY);
        }

        @Override public void paintIcon(
            Component component,
            Graphics graphics,
            int x,
            int y
        ) {
            if (originalIcon == null) return;
            // Centered within this icon's height, which may be the action icon's taller height.
            // With a height of 16 and a 12 px original, the original is drawn 2 px lower.
            var iconY = y + (getIconHeight() - originalIcon.getIconHeight()) / 2;
            originalIcon.paintIcon(component, graphics, x, iconY);
        }
    }
}
