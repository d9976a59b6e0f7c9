/*
 * Pairs a plugin's context-menu contribution with its plugin id and a cross-plugin entry id. All
 * three parts are required to be non-null.
 */
package dev.calnolix.ui.context;

import dev.calnolix.sdk.ui.context.ContextMenuRegistry;

import java.util.Objects;

/**
 * A plugin's context-menu entry as it goes to the editor.
 *
 * @param pluginId     the contributing plugin
 * @param extensionId  the entry's id across plugins, {@code pluginId/contributionId}
 * @param contribution the entry as the plugin contributed it
 */
public record ContextMenuContributionDescriptor(
        String pluginId,
        String extensionId,
        ContextMenuRegistry.ContextMenuContribution contribution) {

    /**
     * Null parts fail here, so every descriptor carries all three.
     */
    public ContextMenuContributionDescriptor {
        Objects.requireNonNull(pluginId, "pluginId");
        Objects.requireNonNull(extensionId, "extensionId");
        Objects.requireNonNull(contribution, "contribution");
    }

    static ContextMenuContributionDescriptor of(String pluginId, ContextMenuRegistry.ContextMenuContribution contribution) {
        // For plugin "p" and contribution "c", the entry id is "p/c".
        return new ContextMenuContributionDescriptor(pluginId, pluginId + "/" + contribution.id(), contribution);
    }
}
