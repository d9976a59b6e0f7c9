/*
 * A plugin-scoped contribution registry bound to the main toolbar family, with no behavior of its
 * own.
 */
package dev.calnolix.ui.toolbar;

import dev.calnolix.sdk.ui.toolbar.MainToolbarRegistry;
import dev.calnolix.ui.contribution.PluginContributionRegistry;
import dev.calnolix.ui.host.EditorUiFamily;

/** One plugin's view of the editor's main toolbar: available while the toolbar family is ready. */
public final class RuntimeMainToolbarRegistry extends PluginContributionRegistry implements MainToolbarRegistry {

    /**
     * Fixes the family; all contribution handling is inherited.
     */
    public RuntimeMainToolbarRegistry(String pluginId) {
        super(pluginId, EditorUiFamily.MAIN_TOOLBAR);
    }
}
