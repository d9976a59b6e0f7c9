package dev.calnolix.ui.context;

import dev.calnolix.sdk.plugin.Registration;
import dev.calnolix.sdk.ui.context.ContextMenuRegistry;
import dev.calnolix.sdk.ui.context.ContextMenuSelection;

/// Host boundary for adding context-menu items and augmenting native menus.
public interface ContextMenuHostOperations extends NativeObjectContextMenuBridge.Handler {

    /// Adds a menu item for the descriptor and returns its registration.
    Registration addItem(ContextMenuContributionDescriptor descriptor, MenuAction action);

    /// By default leaves the menu unchanged.
    @Override
    default Object augment(
            Object menu,
            ContextMenuRegistry.Location location,
            Object source) {
        // Returning the same menu object means nothing was added; an implementation may return a
        // different menu.
        return menu;
    }

    /// Callback invoked when a contributed menu item runs.
    @FunctionalInterface
    interface MenuAction {
        void run(ContextMenuSelection selection, String extensionId);
    }
}
