/*
 * One plugin's handle on the editor-wide action catalog, whose availability follows the host
 * session's action router. Only the router is kept. The plugin id, gate and logger are required to
 * be non-null and are then dropped.
 */
package dev.calnolix.ui.action;

import dev.calnolix.permissions.CubismPermissionGate;
import dev.calnolix.sdk.action.ActionCatalogService;
import dev.calnolix.sdk.plugin.PluginLogger;

import java.util.Objects;

/**
 * One plugin's view of the editor-wide action catalog of a host session: available while the
 * session's action router routes. The catalog offers no reads yet, so the plugin's gate and log
 * are only checked to be present.
 */
public final class RuntimeActionCatalogService implements ActionCatalogService {
    private final RuntimeEditorUiActionRouter router;

    public RuntimeActionCatalogService(
            String pluginId,
            RuntimeEditorUiActionRouter router,
            CubismPermissionGate gate,
            PluginLogger logger) {
        // Each argument must be non-null even though only the router is stored.
        Objects.requireNonNull(pluginId, "pluginId");
        this.router = Objects.requireNonNull(router, "router");
        Objects.requireNonNull(gate, "gate");
        Objects.requireNonNull(logger, "logger");
    }

    @Override
    public boolean isAvailable() {
        // Reports false for good once the router has been closed.
        return router.isOpen();
    }
}
