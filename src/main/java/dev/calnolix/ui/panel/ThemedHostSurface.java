package dev.calnolix.ui.panel;

import dev.calnolix.ui.appearance.ThemeRuntimeProperties;

import java.awt.Color;
import java.awt.Component;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.UIManager;

/// Themes host panel containers together with their native icons and buttons.
///
/// Entries are keyed by component identity and keep the first host-authored background and opacity
/// together with an ownership count, so a repeated paint does not overwrite the host's values with the
/// applied theme color.
///
/// Release only restores those preserved values once the count returns to zero. Unknown or redundant
/// release calls are no-ops.
public final class ThemedHostSurface {
    private static final String BACKGROUND_KEY = "Panel.background";
    private static final Color FALLBACK_BACKGROUND = new Color(0x2B2B2B);
    private static final int FIRST_OWNER = 1;
    /**
     * Both maps compare keys by identity. Each entry holds one component's saved values and its
     * owner count.
     */
    private final Map<JComponent, Surface> surfaces = new IdentityHashMap<>();
    private final Map<JComponent, Tree> trees = new IdentityHashMap<>();
    private final ThemedNativeIcons icons;
    private final ThemedNativeButtons buttons;
    public ThemedHostSurface() {
        this(ThemeRuntimeProperties::isPublished);
    }

    /// Uses the given check to decide whether icon and button theming is active.
    ThemedHostSurface(BooleanSupplier themeActive) {
        BooleanSupplier verdict = Objects.requireNonNull(themeActive, "themeActive");
        icons = new ThemedNativeIcons(verdict);
        buttons = new ThemedNativeButtons(verdict);
    }

    /**
     * Each call adds one owner. It must be balanced by one release before the host values come
     * back.
     */
    public void paint(JComponent surface) {
        Objects.requireNonNull(surface, "surface");
        own(surface);
        icons.decorate(surface);
        buttons.decorate(surface);
    }

    public void release(JComponent surface) {
        if (surface == null) {
            return;
        }
        Surface existing = surfaces.get(surface);
        if (existing == null) {
            return;
        }
        // Surfaces also owned through a tree share this count. Host values return only when every
        // owner has released.
        existing.owners--;
        if (existing.owners > 0) {
            return;
        }
        surfaces.remove(surface);
        icons.restore(surface);
        buttons.restore(surface);
        restore(surface, existing);
    }

    /// Adds an owner to the root and themes every panel container in its tree that the runtime does not own.
    /// Containers already seen in the tree are only re-themed; newly seen ones are taken into ownership.
    public void paintTree(JComponent root) {
        Objects.requireNonNull(root, "root");
        Tree existing = trees.get(root);
        if (existing == null) {
            // The tree count is separate from the surface counts. The whole tree adds a single
            // owner to each of its surfaces.
            trees.put(root, new Tree(FIRST_OWNER));
        } else {
            existing.owners++;
        }
        applyTree(root);
    }

    public void releaseTree(JComponent root) {
        if (root == null) {
            return;
        }
        Tree existing = trees.get(root);
        if (existing == null) {
            return;
        }
        existing.owners--;
        if (existing.owners > 0) {
            return;
        }
        trees.remove(root);
        // Each surface loses this tree's single share. A surface also painted directly stays
        // themed until that owner releases it.
        for (JComponent surface : List.copyOf(existing.surfaces)) {
            releaseOwnership(surface);
        }
        if (!surfaces.containsKey(root)) {
            icons.restore(root);
            buttons.restore(root);
        }
    }

    /// Reapplies the current theme to every owned surface and tree.
    public void refresh() {
        icons.refresh();
        buttons.refresh();
        for (JComponent surface : List.copyOf(surfaces.keySet())) {
            // The UIManager color is read again, so a look-and-feel change is picked up for
            // already owned surfaces.
            apply(surface);
            surface.repaint();
        }
        for (JComponent root : List.copyOf(trees.keySet())) {
            applyTree(root);
        }
    }

    private void applyTree(JComponent root) {
        // This is never null, because applyTree is only called for roots already present in trees.
        Tree tree = trees.get(root);
        Set<JComponent> present = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Component component : NativeComponentTree.flatten(root)) {
            if (!isThemedContainer(component)) {
                continue;
            }
            JComponent surface = (JComponent) component;
            present.add(surface);
            // add is true only the first time this tree sees the surface. Only then does the tree
            // take an owner, so repeated paintTree or refresh calls do not inflate the counts.
            if (tree.surfaces.add(surface)) {
                own(surface);
            } else {
                apply(surface);
            }
        }
        // Surfaces that have left the tree drop this tree's share, and are restored if no other
        // owner remains.
        for (JComponent surface : List.copyOf(tree.surfaces)) {
            if (present.contains(surface)) {
                continue;
            }
            tree.surfaces.remove(surface);
            releaseOwnership(surface);
        }
        icons.decorate(root);
        buttons.decorate(root);
    }

    private void own(JComponent surface) {
        Surface existing = surfaces.get(surface);
        if (existing == null) {
            // Host values are captured only by the first owner, before apply overwrites them.
            // Later owners never record the themed color as the host's value.
            surfaces.put(surface, new Surface(surface.getBackground(), surface.isOpaque(), FIRST_OWNER));
        } else {
            existing.owners++;
        }
        apply(surface);
    }

    private void releaseOwnership(JComponent surface) {
        Surface existing = surfaces.get(surface);
        if (existing == null) {
            return;
        }
        existing.owners--;
        if (existing.owners > 0) {
            return;
        }
        surfaces.remove(surface);
        icons.restore(surface);
        buttons.restore(surface);
        restore(surface, existing);
    }

    private static void restore(JComponent surface, Surface existing) {
        surface.setBackground(existing.background);
        surface.setOpaque(existing.opaque);
        surface.repaint();
    }
    private static void apply(JComponent surface) {
        surface.setOpaque(true);
        surface.setBackground(themedBackground());
    }

    private static boolean isThemedContainer(Component component) {
        return component instanceof JPanel && !NativeComponentTree.isRuntimeOwned(component);
    }

    static Color themedBackground() {
        Color themed = UIManager.getColor(BACKGROUND_KEY);
        // Used when the look and feel defines no `Panel.background`.
        return themed == null ? FALLBACK_BACKGROUND : themed;
    }

    private static final class Surface {
        private final Color background;
        private final boolean opaque;
        private int owners;

        private Surface(Color background, boolean opaque, int owners) {
            this.background = background;
            this.opaque = opaque;
            this.owners = owners;
        }
    }

    private static final class Tree {
        private final Set<JComponent> surfaces = Collections.newSetFromMap(new IdentityHashMap<>());
        private int owners;

        private Tree(int owners) {
            this.owners = owners;
        }
    }
}
