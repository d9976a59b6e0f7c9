/*
 * Binds one plugin's palette filter registry to the PALETTE_FILTER family through the shared
 * PluginContributionRegistry base, and adds no members of its own.
 */
package dev.calnolix.ui.filter;

import dev.calnolix.sdk.ui.filter.PaletteFilterRegistry;
import dev.calnolix.ui.contribution.PluginContributionRegistry;
import dev.calnolix.ui.host.EditorUiFamily;

/** One plugin's view of the palette filters: available while the filter family is ready. */
public final class RuntimePaletteFilterRegistry extends PluginContributionRegistry implements PaletteFilterRegistry {

    public RuntimePaletteFilterRegistry(String pluginId) {
        super(pluginId, EditorUiFamily.PALETTE_FILTER);
    }
}
