/*
 * Checks a plugin's palette toolbar contribution and requires the toolbar permission. It then
 * builds a PaletteToolbarButton carrying the plugin's class loader and passes it to the inherited
 * contribute under the contribution's id and order.
 */
package dev.calnolix.ui.toolbar;

import dev.calnolix.permissions.PermissionChecker;
import dev.calnolix.sdk.plugin.Registration;
import dev.calnolix.sdk.ui.toolbar.PaletteToolbarRegistry;
import dev.calnolix.ui.contribution.PluginContributionRegistry;
import dev.calnolix.ui.host.EditorUiFamily;

import java.util.Objects;
import java.util.Optional;

/** One plugin's palette toolbar buttons; contributing needs {@code calnolix.ui.toolbar.contribute}. */
public final class RuntimePaletteToolbarRegistry extends PluginContributionRegistry
        implements PaletteToolbarRegistry {
    /**
     * Permission checked before every contribution.
     */
    static final String PERMISSION = "calnolix.ui.toolbar.contribute";
    /**
     * Operation name passed with the permission check.
     */
    static final String OPERATION = "ui.palette-toolbar.contribute";

    private final ClassLoader resources;
    private final PermissionChecker permissions;

    public RuntimePaletteToolbarRegistry(String pluginId, ClassLoader resources, PermissionChecker permissions) {
        super(pluginId, EditorUiFamily.PALETTE_TOOLBAR);
        this.resources = Objects.requireNonNull(resources, "resources");
        this.permissions = Objects.requireNonNull(permissions, "permissions");
    }

    @Override
    public Registration contribute(PaletteToolbarContribution contribution) {
        // The null checks run before the permission check, so a malformed contribution fails
        // without one.
        Objects.requireNonNull(contribution, "contribution");
        Objects.requireNonNull(contribution.contributionId(), "contributionId");
        Objects.requireNonNull(contribution.labelKey(), "labelKey");
        permissions.check(PERMISSION, OPERATION);
        // The label key goes through the inherited label method. A null native icon becomes an
        // empty Optional. The icon path and anchor pass through even when null.
        return contribute(contribution.contributionId(), contribution.order(), new PaletteToolbarButton(
                Objects.requireNonNull(contribution.actionId(), "actionId"),
                label(contribution.labelKey()),
                contribution.iconResourcePath(),
                Objects.requireNonNull(contribution.paletteId(), "paletteId"),
                contribution.anchor(),
                Optional.ofNullable(contribution.nativeIcon()),
                resources));
    }
}
