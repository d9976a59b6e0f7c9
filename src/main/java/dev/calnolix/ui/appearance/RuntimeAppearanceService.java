/*
 * Gives one plugin generation an appearance service whose availability follows the coordinator.
 * Building it records the generation as a holder, so the coordinator can later restore the
 * editor's appearance for it.
 */
package dev.calnolix.ui.appearance;

import dev.calnolix.permissions.PermissionChecker;
import dev.calnolix.sdk.appearance.AppearanceService;

import java.util.Objects;

/**
 * One plugin generation's appearance service. It holds the session's appearance until the
 * generation's scope restores it through {@link AppearanceCoordinator#restore}.
 */
public final class RuntimeAppearanceService implements AppearanceService {
    private final AppearanceCoordinator coordinator;

    public RuntimeAppearanceService(
            String pluginId, long generation, PermissionChecker permissions, AppearanceCoordinator coordinator) {
        // Permissions must be non-null but are not kept.
        Objects.requireNonNull(permissions, "permissions");
        this.coordinator = Objects.requireNonNull(coordinator, "coordinator");
        // Attaching in the constructor means building a service fails once the coordinator is
        // closed.
        coordinator.attach(pluginId, generation);
    }

    @Override
    public boolean isAvailable() {
        return coordinator.isAvailable();
    }
}
