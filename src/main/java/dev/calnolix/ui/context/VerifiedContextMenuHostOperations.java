/*
 * Adds a listener to Swing's shared MenuSelectionManager. Each popup that becomes the only element
 * of the selected path and is not yet visible is tested against the verified dock-tab popup class.
 * For a match, the popup's palette id is compared with host palette ids created on first use, and
 * the popup is sent through the object-menu bridge under the matching location. When this object
 * is the installed handler, augment drops runtime-owned items left by an earlier opening and
 * appends one item per visible entry. Entries change under the entries lock from any thread. close
 * detaches the listener; nothing else does.
 */
package dev.calnolix.ui.context;

import dev.calnolix.core.runtime.work.FatalErrors;
import dev.calnolix.mapping.verification.UiEmbeddedPanelAliases;
import dev.calnolix.mapping.verification.VerifiedMemberResolver;
import dev.calnolix.runtime.log.RuntimeDiagnostics;
import dev.calnolix.sdk.plugin.Registration;
import dev.calnolix.sdk.ui.context.ContextMenuRegistry;
import dev.calnolix.sdk.ui.context.ContextMenuSelection;
import dev.calnolix.ui.filter.PaletteFilterHostOperations;
import dev.calnolix.ui.panel.NativeComponentTree;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.event.ChangeListener;

/// Puts plugin context-menu entries into the popup menus of the editor's dock tabs, through the
/// verified embedded-panel members.
///
/// Every popup menu about to open is checked against the verified dock-tab popup. The palette of a
/// dock-tab popup is read from it; the Parts, Deformer and Parameter palettes stand for the lists of
/// their tabs. The Parameter palette's id is the one the runtime's palette filters use; `parts` and
/// `deformer` are the ids the host stand-in gives its Parts and Deformer palettes. Their popups go
/// through [NativeObjectContextMenuBridge] as the menus of those lists, and the active session's
/// handler, this object, appends the entries of the list there, ordered by priority. The menu is
/// opened on no object, so the entries see an empty selection. Object menus inside the lists and on
/// the canvas are not reached; their menus are left unchanged.
public final class VerifiedContextMenuHostOperations implements ContextMenuHostOperations, AutoCloseable {
    /**
     * The four members used here are the popup's palette field, its append method, the palette-id
     * getter and the palette-id constructor.
     */
    public static final Set<String> REQUIRED_ALIASES = Set.of(
            UiEmbeddedPanelAliases.DOCK_TAB_POPUP_PALETTE_FIELD,
            UiEmbeddedPanelAliases.DOCK_TAB_POPUP_MENU_APPEND,
            UiEmbeddedPanelAliases.PALETTE_ID,
            UiEmbeddedPanelAliases.PALETTE_ID_CREATE);
    private static final String DIAGNOSTIC = "ui.context-menu";
    /**
     * Map.of iterates in an unspecified order, and popupOpening stops at the first location whose
     * id matches.
     */
    private static final Map<ContextMenuRegistry.Location, String> TAB_PALETTES = Map.of(
            ContextMenuRegistry.Location.PART_TAB, "parts",
            ContextMenuRegistry.Location.DEFORMER_TAB, "deformer",
            ContextMenuRegistry.Location.PARAMETER_TAB, PaletteFilterHostOperations.PARAMETER_PALETTE);
    /**
     * One empty selection is shared by the visibility tests and the actions, since tab menus open
     * on no object.
     */
    private static final ContextMenuSelection NO_OBJECTS = new ContextMenuSelection(List.of());
    /**
     * Lower priority comes first. Equal priorities keep the order in which addItem received them,
     * through the sequence number.
     */
    private static final Comparator<Entry> ORDER = Comparator
            .comparingInt((Entry entry) -> entry.descriptor.contribution().priority())
            .thenComparingLong(Entry::sequence);

    private final VerifiedMemberResolver resolver;
    /**
     * The owner's internal name with slashes turned into dots, such as a/b/C becoming a.b.C. It is
     * compared with Class.getName in isTabPopup.
     */
    private final String popupClass;
    private final List<Entry> entries = new ArrayList<>();
    /** The host's ids of the tab palettes, made on the EDT on first use. */
    private final Map<ContextMenuRegistry.Location, Object> paletteIds =
            new EnumMap<>(ContextMenuRegistry.Location.class);
    /**
     * Held in a field so close removes the exact listener instance the constructor added.
     */
    private final ChangeListener popups = event -> popupOpening();
    /**
     * Guarded by the entries lock. It only rises, so every entry gets a distinct tie-breaker.
     */
    private long sequence;

    /** Starts watching the popup menus the editor opens, until {@link #close}. */
    public VerifiedContextMenuHostOperations(VerifiedMemberResolver resolver) {
        this.resolver = Objects.requireNonNull(resolver, "resolver");
        this.popupClass = resolver.verifiedSelector(UiEmbeddedPanelAliases.DOCK_TAB_POPUP_PALETTE_FIELD)
                .ownerInternalName().replace('/', '.');
        // The default manager is shared by the whole process, so the listener sees every menu
        // selection change until close.
        MenuSelectionManager.defaultManager().addChangeListener(popups);
    }

    @Override
    public Registration addItem(ContextMenuContributionDescriptor descriptor, MenuAction action) {
        Objects.requireNonNull(descriptor, "descriptor");
        Objects.requireNonNull(action, "action");
        Entry entry;
        synchronized (entries) {
            entry = new Entry(descriptor, action, ++sequence);
            entries.add(entry);
        }
        return () -> {
            synchronized (entries) {
                // Removes by record equality; the unique sequence makes only this entry equal.
                // Items already appended stay in an open popup until its next opening.
                entries.remove(entry);
            }
        };
    }

    /** Appends the list's entries to a dock-tab popup, replacing those of an earlier opening. */
    @Override
    public Object augment(Object menu, ContextMenuRegistry.Location location, Object source) {
        // Every other menu passes through unchanged, so as the object-menu handler this touches
        // only dock-tab popups.
        if (!(menu instanceof JPopupMenu popup) || !isTabPopup(popup)) {
            return menu;
        }
        // Items this runtime added on an earlier opening are removed first, so reopening does not
        // stack duplicates. getComponents returns an array, so removing while looping over it is
        // fine.
        for (Component item : popup.getComponents()) {
            if (NativeComponentTree.isRuntimeOwned(item)) {
                popup.remove(item);
            }
        }
        List<Entry> shown;
        // Taken as a snapshot under the lock, so the Swing work below runs without it and
        // concurrent addItem calls cannot disturb the loop.
        synchronized (entries) {
            shown = entries.stream().filter(entry -> entry.descriptor.contribution().location() == location)
                    .sorted(ORDER).toList();
        }
        for (Entry entry : shown) {
            // Tested with the empty selection, so an entry whose predicate is false for no objects
            // never shows in tab menus.
            if (!entry.descriptor.contribution().visibleWhen().test(NO_OBJECTS)) {
                continue;
            }
            String extensionId = entry.descriptor.extensionId();
            JMenuItem item = NativeComponentTree.markRuntimeOwned(new JMenuItem(entry.descriptor.contribution().label()));
            item.setName(extensionId);
            // The listener captures the entry, so the action still runs after removeItem for as
            // long as this item stays in the popup.
            item.addActionListener(event -> entry.action.run(NO_OBJECTS, extensionId));
            // Marked runtime-owned before it is appended, so the next opening can find and remove
            // it.
            resolver.invoke(UiEmbeddedPanelAliases.DOCK_TAB_POPUP_MENU_APPEND, popup, item);
        }
        // The same popup, changed in place, goes back to the bridge.
        return menu;
    }

    @Override
    public void close() {
        MenuSelectionManager.defaultManager().removeChangeListener(popups);
    }

    /** Swing sets a popup as the selected path just before it shows; only the first setting counts. */
    private void popupOpening() {
        MenuElement[] path = MenuSelectionManager.defaultManager().getSelectedPath();
        // Only a one-element path holding a popup that is not yet visible counts as an opening.
        // Later changes while it shows, such as item paths, are longer or find it visible, and are
        // skipped.
        if (path.length != 1 || !(path[0] instanceof JPopupMenu popup) || popup.isVisible() || !isTabPopup(popup)) {
            return;
        }
        try {
            Object palette = resolver.readField(UiEmbeddedPanelAliases.DOCK_TAB_POPUP_PALETTE_FIELD, popup);
            // A popup with no palette gives id null. No created id equals null, so nothing is
            // appended.
            Object id = palette == null ? null : resolver.invoke(UiEmbeddedPanelAliases.PALETTE_ID, palette);
            for (ContextMenuRegistry.Location location : TAB_PALETTES.keySet()) {
                if (paletteId(location).equals(id)) {
                    // Going through the bridge means only the installed session handler acts and
                    // its failures are caught there. The bridge's valueOf turns location.name()
                    // back into this enum.
                    NativeObjectContextMenuBridge.augment(popup, location.name(), palette);
                    return;
                }
            }
        } catch (RuntimeException failure) {
            // Failures while reading the palette or creating ids are logged, and the popup then
            // opens with the host's items only.
            FatalErrors.rethrowIfFatal(failure);
            RuntimeDiagnostics.error(DIAGNOSTIC, "Dock tab popup kept unchanged", failure);
        }
    }

    private Object paletteId(ContextMenuRegistry.Location location) {
        // Cached per location. When construct throws, computeIfAbsent stores nothing, so the next
        // opening tries again.
        return paletteIds.computeIfAbsent(location, tab ->
                resolver.construct(UiEmbeddedPanelAliases.PALETTE_ID_CREATE, TAB_PALETTES.get(tab)));
    }

    /** Whether the popup is of the verified dock-tab popup class of the host. */
    private boolean isTabPopup(JPopupMenu popup) {
        // The walk up the superclasses lets subclasses match too. Both the name and the host class
        // loader must agree, so a class of the same name from another loader does not count.
        for (Class<?> type = popup.getClass(); type != null; type = type.getSuperclass()) {
            if (type.getName().equals(popupClass) && type.getClassLoader() == resolver.hostClassLoader()) {
                return true;
            }
        }
        return false;
    }

    private record Entry(ContextMenuContributionDescriptor descriptor, MenuAction action, long sequence) {
    }
}
