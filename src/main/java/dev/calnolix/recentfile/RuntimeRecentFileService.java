/*
 * Reports recent-file support as the adapter's availability, asking the adapter again on every
 * call.
 */
package dev.calnolix.recentfile;

import dev.calnolix.adapter.cubism.RecentFileAdapter;
import dev.calnolix.permissions.PermissionChecker;
import dev.calnolix.sdk.cubism.recentfile.RecentFileService;

import java.util.Objects;

/**
 * One plugin's view of the editor's recent-file list. The service has no operation of its own
 * yet, so the permission checker is only required, not consulted.
 */
public final class RuntimeRecentFileService implements RecentFileService {

    private final RecentFileAdapter adapter;

    public RuntimeRecentFileService(RecentFileAdapter adapter, PermissionChecker permissionChecker) {
        this.adapter = Objects.requireNonNull(adapter, "adapter");
        // The checker is null-checked and then discarded, so construction still fails without one
        // even though no field keeps it.
        Objects.requireNonNull(permissionChecker, "permissionChecker");
    }

    @Override
    public boolean isAvailable() {
        return adapter.available();
    }
}
