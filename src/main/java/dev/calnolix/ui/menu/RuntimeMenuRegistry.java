/*
 * Turns a plugin's MenuContribution into a TopMenuEntry parsed from its menu path and action id.
 * It registers the entry through the shared base, keyed by that path with the contribution's
 * order, on the TOP_MENU family.
 */
package dev.calnolix.ui.menu;

import dev.calnolix.sdk.menu.MenuRegistry;
import dev.calnolix.sdk.plugin.Registration;
import dev.calnolix.ui.contribution.PluginContributionRegistry;
import dev.calnolix.ui.host.EditorUiFamily;

import java.util.Objects;

/** One plugin's entries in the editor's menu bar; a menu path is one entry per plugin. */
public final class RuntimeMenuRegistry extends PluginContributionRegistry implements MenuRegistry {

    public RuntimeMenuRegistry(String pluginId) {
        super(pluginId, EditorUiFamily.TOP_MENU);
    }

    @Override
    public Registration contribute(MenuContribution contribution) {
        Objects.requireNonNull(contribution, "contribution");
        String menuPath = contribution.menuPath();
        TopMenuEntry entry = TopMenuEntry.fromPath(menuPath, contribution.actionId());
        return contribute(menuPath, contribution.order(), entry);
    }
}
