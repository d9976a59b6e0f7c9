/*
 * Gives one plugin contribution and refresh calls on the recent-preview adapter. Both calls go
 * through the same permission and operation name before the adapter is touched. Availability is
 * passed straight through with no permission check. Registrations come from the adapter unchanged,
 * so whatever undoes a contribution is the adapter's own handle.
 */
package dev.calnolix.recentpreview;

import dev.calnolix.adapter.cubism.RecentPreviewAdapter;
import dev.calnolix.permissions.PermissionChecker;
import dev.calnolix.sdk.cubism.recentpreview.RecentPreviewContributionService;
import dev.calnolix.sdk.cubism.recentpreview.RecentPreviewRenderer;
import dev.calnolix.sdk.plugin.Registration;

import java.util.Objects;

/** Permission-checked recent-preview contributions for one plugin. */
public final class RuntimeRecentPreviewContributionService implements RecentPreviewContributionService {

    /**
     * The permission and the operation name are always passed together to check, for both
     * contribute and refresh.
     */
    private static final String PERMISSION = "calnolix.ui.recent-preview.contribute";
    private static final String OPERATION = "ui.recent-preview.contribute";

    private final RecentPreviewAdapter adapter;
    private final PermissionChecker permissionChecker;

    public RuntimeRecentPreviewContributionService(RecentPreviewAdapter adapter, PermissionChecker permissionChecker) {
        this.adapter = Objects.requireNonNull(adapter, "adapter");
        this.permissionChecker = Objects.requireNonNull(permissionChecker, "permissionChecker");
    }

    @Override
    public Registration contribute(RecentPreviewRenderer renderer) {
        // The permission is checked first, so a caller without it sees the permission outcome even
        // for a null renderer.
        permissionChecker.check(PERMISSION, OPERATION);
        // If check throws, the renderer is never inspected and the adapter is never reached.
        return adapter.contribute(Objects.requireNonNull(renderer, "renderer"));
    }

    @Override
    public void refresh() {
        // Refresh needs the same permission as contributing, so a plugin that cannot contribute
        // cannot trigger a redraw either.
        permissionChecker.check(PERMISSION, OPERATION);
        adapter.refresh();
    }

    @Override
    public boolean isAvailable() {
        // Deliberately unchecked, so any plugin can ask whether previews are supported before
        // calling contribute.
        return adapter.available();
    }
}
