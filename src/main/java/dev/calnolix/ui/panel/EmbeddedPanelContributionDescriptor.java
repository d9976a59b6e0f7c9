/*
 * Carries what the host needs to install one plugin panel: owning plugin, id, title, placement,
 * ordering priority, declarative content and whether to bring it to the front at once. The compact
 * constructor refuses null for every reference component; priority and the activation flag are
 * primitives and need no check.
 */
package dev.calnolix.ui.panel;

import dev.calnolix.sdk.ui.PanelView;

import java.util.Objects;

/**
 * A plugin panel as it goes into the editor's windows.
 *
 * @param pluginId          the contributing plugin
 * @param contributionId    id unique within the plugin
 * @param title             localized title
 * @param placement         where the editor shows it, such as {@code "viewport"}
 * @param priority          position among panels of the same placement, lower first
 * @param content           what the panel shows
 * @param activateOnInstall whether the panel is brought to the front as soon as it is installed
 */
public record EmbeddedPanelContributionDescriptor(
        String pluginId,
        String contributionId,
        String title,
        String placement,
        int priority,
        PanelView content,
        boolean activateOnInstall) {

    public EmbeddedPanelContributionDescriptor {
        Objects.requireNonNull(pluginId, "pluginId");
        Objects.requireNonNull(contributionId, "contributionId");
        Objects.requireNonNull(title, "title");
        Objects.requireNonNull(placement, "placement");
        Objects.requireNonNull(content, "content");
    }
}
