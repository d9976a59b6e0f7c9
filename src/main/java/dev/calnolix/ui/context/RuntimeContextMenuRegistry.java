/*
 * Turns each SDK context-menu contribution into a keyed record of the shared registry base, under
 * the CONTEXT_MENU family. Priority becomes the placement order, and the descriptor is built with
 * this plugin's id.
 */
package dev.calnolix.ui.context;

import dev.calnolix.sdk.plugin.Registration;
import dev.calnolix.sdk.ui.context.ContextMenuRegistry;
import dev.calnolix.ui.contribution.PluginContributionRegistry;
import dev.calnolix.ui.host.EditorUiFamily;

import java.util.Objects;

/**
 * One plugin's entries in the editor's object context menus, ordered by their priority. An entry is
 * known by its id within its location's menu, so one id may stand in several menus.
 */
public final class RuntimeContextMenuRegistry extends PluginContributionRegistry implements ContextMenuRegistry {

    public RuntimeContextMenuRegistry(String pluginId) {
        super(pluginId, EditorUiFamily.CONTEXT_MENU);
    }

    @Override
    public Registration contribute(ContextMenuContribution contribution) {
        Objects.requireNonNull(contribution, "contribution");
        // The key joins location and id: a location whose string form is PART_TAB with id rename
        // gives PART_TAB/rename. The same id can therefore stand in two locations, while repeating
        // it in one location trips the base class's duplicate check.
        return contribute(contribution.location() + "/" + contribution.id(), contribution.priority(),
                ContextMenuContributionDescriptor.of(pluginId(), contribution));
    }
}
