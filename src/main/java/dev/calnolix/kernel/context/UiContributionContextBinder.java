/*
 * Binds a plugin's five UI contribution registries to one editor authority. Each registry that is
 * a PluginContributionRegistry gets bind(authority). Any other registry, including a null one, is
 * skipped, because instanceof is false for null.
 */
package dev.calnolix.kernel.context;

import dev.calnolix.sdk.menu.MenuRegistry;
import dev.calnolix.sdk.ui.context.ContextMenuRegistry;
import dev.calnolix.sdk.ui.filter.PaletteFilterRegistry;
import dev.calnolix.sdk.ui.toolbar.MainToolbarRegistry;
import dev.calnolix.sdk.ui.toolbar.PaletteToolbarRegistry;
import dev.calnolix.ui.contribution.EditorUiContributionAuthority;
import dev.calnolix.ui.contribution.PluginContributionRegistry;

import java.util.Objects;

/**
 * Connects one plugin's contribution registries (menu bar, main toolbar, palette toolbar, palette
 * filters, context menu) to the host session's editor UI authority, so their present and later
 * contributions reach the editor. Registries of other implementations are left alone.
 */
final class UiContributionContextBinder {
    /**
     * Static helper only; no instances.
     */
    private UiContributionContextBinder() {
    }

    static void bind(MenuRegistry menus,
            MainToolbarRegistry mainToolbar,
            PaletteToolbarRegistry paletteToolbar,
            PaletteFilterRegistry paletteFilter,
            ContextMenuRegistry contextMenu,
            EditorUiContributionAuthority authority) {
        Objects.requireNonNull(authority, "authority");
        // Only authority is required to be non-null. A null registry in this array simply fails
        // the instanceof test.
        for (Object registry : new Object[] {menus, mainToolbar, paletteToolbar, paletteFilter, contextMenu}) {
            if (registry instanceof PluginContributionRegistry contributions) {
                contributions.bind(authority);
            }
        }
    }
}
