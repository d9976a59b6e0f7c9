/*
 * Lets a plugin add entries to the editor's menu bar. Each entry names a menu path, the action it
 * invokes and its place among siblings, and closing the returned registration removes it again; of
 * builds a plain entry from those three values.
 */
package dev.calnolix.sdk.menu;

import dev.calnolix.sdk.plugin.Registration;

import java.util.Objects;

/**
 * Entries in the editor's menu bar that invoke the plugin's actions.
 */
public interface MenuRegistry {
    /**
     * @param contribution menu entry
     * @return registration that removes the entry
     */
    Registration contribute(MenuContribution contribution);

    /** A menu entry. */
    interface MenuContribution {
        /**
         * @return slash-separated path, the last segment being the entry label, e.g.
         *     {@code "Calnolix/Rename"}
         */
        String menuPath();

        /** @return id of the action the entry invokes */
        String actionId();

        /** @return position among sibling entries, lower first */
        int order();

        /**
         * @return an entry with the given values
         */
        static MenuContribution of(final String menuPath, final String actionId, final int order) {
            // Both strings are checked once, here, so the returned entry's accessors never yield
            // null; order is a primitive and takes any int, negatives included.
            Objects.requireNonNull(menuPath, "menuPath");
            Objects.requireNonNull(actionId, "actionId");
            // The anonymous class captures the three final parameters, so an entry never changes
            // after it is built.
            return new MenuContribution() {
                @Override
                public String menuPath() {
                    return menuPath;
                }

                @Override
                public String actionId() {
                    return actionId;
                }

                @Override
                public int order() {
                    return order;
                }
            };
        }
    }
}
