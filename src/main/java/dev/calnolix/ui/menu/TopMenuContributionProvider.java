/*
 * Builds plugin menu items on the EDT. contribute finds the main menu bar, walks or creates the
 * runtime-owned menus named by the entry's path, and inserts a runtime-owned item positioned by
 * its ORDER client property. The returned registration removes the item, then prunes every runtime
 * menu that removal leaves empty, moving outward through popup invokers. Lookups and pruning only
 * consider components marked as runtime-owned, so host menus are never reused or removed.
 */
package dev.calnolix.ui.menu;

import dev.calnolix.sdk.plugin.Registration;
import dev.calnolix.ui.action.EditorUiActionRouter;
import dev.calnolix.ui.contribution.EditorUiContribution;
import dev.calnolix.ui.contribution.EditorUiContributionProvider;
import dev.calnolix.ui.contribution.EditorUiProviderAdmission;
import dev.calnolix.ui.host.EdtDispatch;
import dev.calnolix.ui.panel.NativeComponentTree;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.util.Objects;
import java.util.Optional;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/// Puts plugin menu entries into the editor main window's menu bar.
///
/// The menus on an entry's path are the runtime's own: created on first use, shared by every entry
/// below them, and removed with their last entry. Entries of one menu are ordered by contribution
/// order, and choosing one runs the plugin's action. The main window is the largest showing frame
/// with a menu bar that the runtime did not create, preferring frames of the host's class loader.
public final class TopMenuContributionProvider implements EditorUiContributionProvider {
    private static final String ORDER = "calnolix.menu.order";

    private final EditorUiProviderAdmission admission;
    private final EditorUiActionRouter actions;

    public TopMenuContributionProvider(EditorUiProviderAdmission admission, EditorUiActionRouter actions) {
        this.admission = Objects.requireNonNull(admission, "admission");
        this.actions = Objects.requireNonNull(actions, "actions");
    }

    @Override
    public EditorUiProviderAdmission admission() {
        return admission;
    }

    @Override
    public Registration contribute(EditorUiContribution contribution) {
        TopMenuEntry entry = contribution.descriptor(TopMenuEntry.class);
        // The host class loader is read before the EDT hop. When there is no verification evidence
        // it is null, and no frame gets a preference.
        Optional<ClassLoader> hostLoader = admission.verificationEvidence().map(resolver -> resolver.hostClassLoader());
        JMenuItem item = EdtDispatch.call("top menu entry", () -> {
            JMenuBar bar = mainMenuBar(hostLoader.orElse(null));
            // The first label names a top-level menu. Each later label opens a submenu inside the
            // previous one, so [Plugins, Tools] puts the item in Plugins > Tools.
            JMenu menu = menu(bar, entry.menus().get(0));
            for (String label : entry.menus().subList(1, entry.menus().size())) {
                // A submenu takes the order of the entry that first creates it. Later entries
                // under it do not move it.
                menu = submenu(menu, label, contribution.order());
            }
            JMenuItem created = NativeComponentTree.markRuntimeOwned(new JMenuItem(entry.label()));
            created.setName(contribution.pluginId() + ":" + contribution.contributionId());
            created.putClientProperty(ORDER, contribution.order());
            created.addActionListener(event -> actions.invoke(contribution.pluginId(), entry.actionId(), Optional.empty()));
            // The entry's order decides where the item goes among its siblings. Entries of equal
            // order keep the order they were contributed in.
            menu.insert(created, insertionIndex(menu, contribution.order()));
            bar.revalidate();
            return created;
        });
        // Removal is queued and not awaited. After the first removal the item has no parent, so a
        // repeat does nothing.
        return () -> EdtDispatch.runEventually("top menu entry removal", () -> remove(item));
    }

    /**
     * Host-loader frames beat all others, and the larger area wins within the same kind. A host
     * frame of 800x600 beats a non-host frame of 1920x1080. The area is a long, so large sizes
     * cannot overflow. Starting at -1 lets even a zero-area frame qualify, and equal areas keep
     * the first frame seen.
     */
    static JMenuBar mainMenuBar(ClassLoader hostLoader) {
        JFrame best = null;
        long bestArea = -1;
        boolean bestIsHost = false;
        for (Frame frame : Frame.getFrames()) {
            if (!(frame instanceof JFrame candidate) || !candidate.isShowing() || candidate.getJMenuBar() == null
                    || NativeComponentTree.isRuntimeOwned(candidate.getRootPane())) {
                continue;
            }
            boolean isHost = hostLoader != null && candidate.getClass().getClassLoader() == hostLoader;
            long area = (long) candidate.getWidth() * candidate.getHeight();
            if ((isHost && !bestIsHost) || (isHost == bestIsHost && area > bestArea)) {
                best = candidate;
                bestArea = area;
                bestIsHost = isHost;
            }
        }
        if (best == null) {
            throw new IllegalStateException("the editor main window has no menu bar yet");
        }
        return best.getJMenuBar();
    }

    private static JMenu menu(JMenuBar bar, String label) {
        for (int index = 0; index < bar.getMenuCount(); index++) {
            JMenu existing = bar.getMenu(index);
            // Only runtime-owned menus are reused. A host menu with the same text gets a separate
            // runtime menu beside it, appended at the end of the bar.
            if (existing != null && NativeComponentTree.isRuntimeOwned(existing) && label.equals(existing.getText())) {
                return existing;
            }
        }
        JMenu created = NativeComponentTree.markRuntimeOwned(new JMenu(label));
        bar.add(created);
        return created;
    }

    /** A new submenu takes the order of the entry that opens it. */
    private static JMenu submenu(JMenu parent, String label, int order) {
        for (Component component : parent.getMenuComponents()) {
            if (component instanceof JMenu existing && NativeComponentTree.isRuntimeOwned(existing)
                    && label.equals(existing.getText())) {
                return existing;
            }
        }
        JMenu created = NativeComponentTree.markRuntimeOwned(new JMenu(label));
        created.putClientProperty(ORDER, order);
        parent.insert(created, insertionIndex(parent, order));
        return created;
    }

    /** After every entry of a lower or equal order, so equal orders keep contribution order. */
    private static int insertionIndex(JMenu menu, int order) {
        Component[] components = menu.getMenuComponents();
        int index = components.length;
        while (index > 0 && components[index - 1] instanceof JMenuItem previous
                && previous.getClientProperty(ORDER) instanceof Integer previousOrder && previousOrder > order) {
            index--;
        }
        return index;
    }

    private static void remove(JMenuItem item) {
        // The owner is taken before detaching, because detaching clears the parent.
        Component owner = ownerOf(item);
        detach(item);
        // Runtime menus left empty go too, innermost first.
        while (owner instanceof JMenu menu && NativeComponentTree.isRuntimeOwned(menu)
                && menu.getMenuComponentCount() == 0) {
            Component next = ownerOf(menu);
            detach(menu);
            owner = next;
        }
    }

    private static Component ownerOf(JMenuItem item) {
        Container parent = item.getParent();
        // An item inside a JMenu is parented by that menu's popup, whose invoker is the JMenu
        // itself. A top-level menu's parent is the menu bar.
        return parent instanceof JPopupMenu popup ? popup.getInvoker() : parent;
    }

    private static void detach(Component component) {
        Container parent = component.getParent();
        // A component without a parent is already detached, so this step does nothing.
        if (parent != null) {
            parent.remove(component);
            parent.revalidate();
            parent.repaint();
        }
    }
}
