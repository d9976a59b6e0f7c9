/*
 * Tells runtime-created Swing components from the editor's own by a client-property mark that
 * every descendant inherits through the parent chain, and flattens a component tree into a list
 * that includes menu items. Code marks what it creates with markRuntimeOwned, then tests any
 * component found in a host tree with isRuntimeOwned.
 */
package dev.calnolix.ui.panel;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Objects;

import javax.swing.JComponent;
import javax.swing.JMenu;

/**
 * Walks host component trees and tells the runtime's own components from the host's. A component
 * is runtime-owned when it, or one of its ancestors, was marked by {@link #markRuntimeOwned};
 * theming and host traversal leave such components alone.
 */
public final class NativeComponentTree {
    static final String RUNTIME_OWNED = "calnolix.runtimeOwned";

    private NativeComponentTree() {
    }

    /** Marks a component the runtime created and placed into a host tree. */
    public static <T extends JComponent> T markRuntimeOwned(T component) {
        component.putClientProperty(RUNTIME_OWNED, Boolean.TRUE);
        return component;
    }

    public static boolean isRuntimeOwned(Component component) {
        // Walking up the parents means children added later under a marked component count as
        // runtime-owned without their own mark; null gives false.
        for (Component current = component; current != null; current = current.getParent()) {
            if (current instanceof JComponent swing
                    && Boolean.TRUE.equals(swing.getClientProperty(RUNTIME_OWNED))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every component of the tree, root first, in depth-first order. Menu contents are included,
     * since a menu keeps its items in its popup rather than as children.
     */
    public static List<Component> flatten(Component root) {
        Objects.requireNonNull(root, "root");
        List<Component> components = new ArrayList<>();
        Deque<Component> pending = new ArrayDeque<>();
        pending.push(root);
        while (!pending.isEmpty()) {
            Component current = pending.pop();
            components.add(current);
            // A JMenu's items come from getMenuComponents; other containers give their children,
            // plain components none.
            Component[] children = current instanceof JMenu menu
                    ? menu.getMenuComponents()
                    : current instanceof Container container ? container.getComponents() : new Component[0];
            // Pushing last-to-first makes the first child pop next, keeping preorder: root with
            // children A, B, where A holds A1, yields root, A, A1, B.
            for (int index = children.length - 1; index >= 0; index--) {
                pending.push(children[index]);
            }
        }
        return components;
    }
}
